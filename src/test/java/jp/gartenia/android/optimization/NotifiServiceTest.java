/*
 * Tests the reminder that NotifiService shows as a foreground notification. It also tests what
 * happens when that reminder is tapped. The service is created and sent one start command, and its
 * shadow exposes the foreground notification. The second test feeds the notification's tap intent
 * back into Optimization and checks the store page is opened. Both tests share the app's "app"
 * preferences with Optimization.
 */
package jp.gartenia.android.optimization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotifiServiceTest {
    /**
     * The package the tap carries as click_action and that the store URL must point at.
     */
    static final String TRIAL = "jp.gartenia.android.autooptimization.trial";

    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = app.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

    ShadowService showReminder() {
        // startCommand(0, 1) delivers one start with no flags and start id 1, which is what makes
        // the service go foreground.
        return shadowOf(Robolectric.buildService(NotifiService.class).create().startCommand(0, 1).get());
    }

    @Test
    public void reminderIsOngoingWithATrialTap() {
        ShadowService service = showReminder();
        Notification notification = service.getLastForegroundNotification();
        assertEquals(6521, service.getLastForegroundNotificationId());
        assertEquals("my_channel_id_03", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.drawable.store_v, notification.getSmallIcon().getResId());
        assertEquals(app.getString(R.string.notifi1), notification.extras.getString(Notification.EXTRA_TITLE));
        // The body text may be any of notifi2 to notifi5, so the test accepts each of them rather
        // than a fixed one.
        assertTrue(List.of(app.getString(R.string.notifi2), app.getString(R.string.notifi3), app.getString(R.string.notifi4),
                app.getString(R.string.notifi5)).contains(notification.extras.getString(Notification.EXTRA_TEXT)));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Optimization.class.getName(), tap.getComponent().getClassName());
        assertEquals(TRIAL, tap.getStringExtra("click_action"));
        // Showing the reminder must record notifi_zumi as true in the shared preferences.
        assertTrue(prefs.getBoolean("notifi_zumi", false));
    }

    @Test
    public void reminderTapOpensTheStorePageAndStopsTheReminder() {
        Intent tap = shadowOf(showReminder().getLastForegroundNotification().contentIntent).getSavedIntent();
        // Launching Optimization with the saved tap intent is the same path a real tap takes.
        Optimization activity = Robolectric.buildActivity(Optimization.class, tap).setup().get();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + TRIAL, store.getDataString());
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(NotifiService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // No toast means the tap path skips the optimization run, which would otherwise toast its
        // result.
        assertNull(ShadowToast.getLatestToast());
        // notifi_time is removed rather than reset, so the next normal launch counts as a first
        // launch.
        assertFalse(prefs.contains("notifi_time"));
        assertTrue(activity.isFinishing());
    }
}
