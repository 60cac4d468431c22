/*
 * Holds the web_view view id from R in a constant.
 */
package app.resources;

import jp.gartenia.android.optimization.R;

public final class ResourceIds {
    public static final int viewId;

    static {
        viewId = R.id.web_view;
    }
}
