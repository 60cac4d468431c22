package jp.gartenia.android.optimization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    ShadowService receive(boolean withData) {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Sale");
        bundle.putString("gcm.n.body", "Today only");
        if (withData) bundle.putString("offer", "10");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(bundle));
        return shadowOf(service);
    }

    @Test
    public void messageWithDataIsShownAndItsTapOpensOptimizationOnce() {
        ShadowService service = receive(true);
        Notification notification = service.getLastForegroundNotification();
        assertEquals(6521, service.getLastForegroundNotificationId());
        assertEquals("my_channel_id_03", notification.getChannelId());
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Today only", notification.extras.getString(Notification.EXTRA_TEXT));
        ShadowPendingIntent tap = shadowOf(notification.contentIntent);
        assertEquals(Optimization.class.getName(), tap.getSavedIntent().getComponent().getClassName());
        assertTrue((tap.getFlags() & PendingIntent.FLAG_ONE_SHOT) != 0);
    }

    @Test
    public void messageWithoutDataShowsNothing() {
        assertNull(receive(false).getLastForegroundNotification());
    }
}
