/*
 * Tests Optimization's launch path against fake device services. Device replaces the activity
 * manager: it records each killed package and raises available memory by perKill per kill. That
 * lets the toast's freed-memory figures be predicted exactly. StorageSystem replaces the package
 * manager only in the cache test, reporting success at once and stamping the time. The remaining
 * tests drive the thirty-day reminder rule through the "app" preferences, which persist across
 * launches within a test.
 */
package jp.gartenia.android.optimization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageInfo;
import android.os.RemoteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OptimizationTest.Device.class)
public class OptimizationTest {
    static final long MB = 1024 * 1024;
    static final String OWN = "jp.gartenia.android.optimization";

    /** Plays the device's memory: each killed app frees perKill bytes. */
    @Implements(ActivityManager.class)
    public static class Device extends ShadowActivityManager {
        /**
         * These fields are static and so shared across tests, which is why setUp resets them
         * before each one.
         */
        static List<String> killed = new ArrayList<>();
        static long avail;
        static long perKill;

        @Implementation
        @Override
        protected void killBackgroundProcesses(String name) {
            killed.add(name);
            // Each kill adds perKill to available memory, so a negative perKill can make memory
            // appear to shrink.
            setAvail(avail + perKill);
        }

        void setAvail(long bytes) {
            avail = bytes;
            // The new total is pushed into the shadow's MemoryInfo, where the activity reads
            // available memory.
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            info.availMem = bytes;
            setMemoryInfo(info);
        }
    }

    /** Plays the system that reports back once storage is freed. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class StorageSystem extends ShadowApplicationPackageManager {
        /**
         * The field is volatile so the test's read sees the time written by the callback,
         * whichever thread made the call.
         */
        static volatile long reportedAt;

        @Implementation
        @Override
        protected void freeStorageAndNotify(long size, IPackageDataObserver observer) {
            reportedAt = System.currentTimeMillis();
            try {
                // Reports success with no package name straight away, so the activity's own delay
                // is all the test measures.
                observer.onRemoveCompleted(null, true);
            } catch (RemoteException e) {
                // Turning the exception into an unchecked one fails the test instead of hiding the
                // error.
                throw new RuntimeException(e);
            }
        }
    }

    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
        Device.killed.clear();
        // Start state is 1500 MB available and 50 MB freed per kill; the cast works because the
        // class-level Config installs Device.
        Device.perKill = 50 * MB;
        ((Device) shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))).setAvail(1500 * MB);
    }

    void install(String name) {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = name;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = name;
        pkg.applicationInfo.processName = name;
        // The "Label of " prefix lets the toast's app list be told apart from package names.
        pkg.applicationInfo.nonLocalizedLabel = "Label of " + name;
        shadowOf(app.getPackageManager()).installPackage(pkg);
    }

    Optimization launch() {
        // The launch intent comes from the package manager, as the home screen would get it.
        return Robolectric.buildActivity(Optimization.class, app.getPackageManager().getLaunchIntentForPackage(OWN)).setup().get();
    }

    @Test
    public void optimizeKillsOtherAppsAndToastsFreedMemory() {
        install("com.example.a");
        install("com.example.b");
        Optimization activity = launch();
        // Kills happen in install order, one per installed app other than this one.
        assertEquals(List.of("com.example.a", "com.example.b"), Device.killed);
        // Two kills at 50 MB take memory from 1500 to 1600 MB, so the toast reports 100MB freed.
        // It then shows before and after totals and lists both labels under the separator.
        assertEquals(app.getString(R.string.text1) + app.getString(R.string.text2) + "100MB\n"
                + app.getString(R.string.text3) + "1500" + app.getString(R.string.text4) + "1600MB\n\n"
                + app.getString(R.string.text5) + "================================\n"
                + "- Label of com.example.a\n- Label of com.example.b", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void freedMemoryIsNeverBelowZero() {
        install("com.example.a");
        // One kill at minus 20 MB leaves memory at 1480 MB, a change of minus 20 MB, which the
        // toast must show as 0MB.
        Device.perKill = -20 * MB;
        launch();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(
                app.getString(R.string.text1) + app.getString(R.string.text2) + "0MB\n"));
    }

    @Test
    public void withNoOtherAppShowsText6() {
        launch();
        assertTrue(Device.killed.isEmpty());
        // With nothing to kill, the memory lines are followed by text6 instead of an app list.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("MB\n\n" + app.getString(R.string.text6)));
    }

    @Test
    @Config(shadows = StorageSystem.class)
    public void clearCachesKillsOwnProcessAboutThreeSecondsAfterTheSystemReports() throws Exception {
        launch();
        int pid = android.os.Process.myPid();
        // The test polls every 50 ms for up to 10 s. The 2900 to 4500 ms window below allows about
        // three seconds plus scheduling slack.
        long deadline = System.currentTimeMillis() + 10000;
        while (!ShadowProcess.wasKilled(pid) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        long after = System.currentTimeMillis() - StorageSystem.reportedAt;
        assertTrue(ShadowProcess.wasKilled(pid));
        assertTrue("killed after " + after + " ms", after >= 2900 && after < 4500);
    }

    @Test
    public void firstLaunchWritesPrefsAndStartsNoReminder() {
        long start = System.currentTimeMillis();
        launch();
        assertTrue(prefs.getLong("notifi_time", 0) >= start);
        // The default here is true, so reading false proves both flags were written as false.
        assertFalse(prefs.getBoolean("syokai_notifi_zumi", true));
        assertFalse(prefs.getBoolean("notifi_zumi", true));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void reminderStartsOnceThirtyDaysHavePassed() {
        long start = System.currentTimeMillis();
        // Setting notifi_time 31 days back puts the last start past the thirty-day limit.
        prefs.edit().putLong("notifi_time", start - 31L * 24 * 60 * 60 * 1000).commit();
        launch();
        assertEquals(NotifiService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Starting the reminder also resets notifi_time to now, which restarts the thirty-day
        // count.
        assertTrue(prefs.getLong("notifi_time", 0) >= start);
    }

    @Test
    public void reminderStaysOffWhileTrialOrPremiumIsInstalled() {
        for (String product : new String[] {"trial", "premium"}) {
            install("jp.gartenia.android.autooptimization." + product);
            // notifi_time 0 makes the reminder long overdue, so only the installed product can
            // hold it back.
            prefs.edit().putLong("notifi_time", 0).commit();
            launch();
            assertNull(product, shadowOf(app).getNextStartedService());
            // Removing the package keeps the trial round from affecting the premium round.
            shadowOf(app.getPackageManager()).deletePackage("jp.gartenia.android.autooptimization." + product);
        }
    }
}
