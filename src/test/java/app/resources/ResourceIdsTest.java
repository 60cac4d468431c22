/*
 * Checks that ResourceIds.viewId holds the same value as the generated R.id.web_view id.
 */
package app.resources;

import static org.junit.Assert.assertEquals;

import jp.gartenia.android.optimization.R;

import org.junit.Test;

public class ResourceIdsTest {
    @Test
    public void viewIdIsTheWebViewId() {
        assertEquals(R.id.web_view, ResourceIds.viewId);
    }
}
