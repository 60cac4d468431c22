/*
 * Tests how the messaging service turns an incoming message into a notification. A message counts
 * only when it carries both a data entry and notification fields. The helper builds the message
 * bundle, delivers it to a freshly created service and destroys the service. It then reads
 * notification 6521 from the notification manager. Checking only after destroy shows the
 * notification outlives the service.
 */
package jp.gartenia.android.optimization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    /** Delivers one message, then stops the service as it stops after each message. */
    Notification receive(boolean withData, boolean withNotification) {
        // Keys under gcm.n. make RemoteMessage see a notification part; the separate offer key is
        // the data part.
        Bundle bundle = new Bundle();
        if (withNotification) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", "Sale");
            bundle.putString("gcm.n.body", "Today only");
        }
        if (withData) bundle.putString("offer", "10");
        ServiceController<MyFirebaseMessagingService> service = Robolectric.buildService(MyFirebaseMessagingService.class).create();
        service.get().onMessageReceived(new RemoteMessage(bundle));
        service.destroy();
        NotificationManager manager = (NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing was posted under 6521, the same id the reminder service uses.
        return shadowOf(manager).getNotification(6521);
    }

    @Test
    public void messageWithDataStaysShownAfterTheServiceStopsAndItsTapOpensOptimizationOnce() {
        Notification notification = receive(true, true);
        assertEquals("my_channel_id_03", notification.getChannelId());
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Today only", notification.extras.getString(Notification.EXTRA_TEXT));
        ShadowPendingIntent tap = shadowOf(notification.contentIntent);
        assertEquals(Optimization.class.getName(), tap.getSavedIntent().getComponent().getClassName());
        // FLAG_ONE_SHOT means the tap intent can be sent only once, which is the "opens once" in
        // the test name.
        assertTrue((tap.getFlags() & PendingIntent.FLAG_ONE_SHOT) != 0);
    }

    @Test
    public void messageWithoutDataOrWithoutNotificationShowsNothing() {
        // Each case leaves out one of the two parts, and either omission must post nothing.
        assertNull(receive(false, true));
        assertNull(receive(true, false));
    }
}
