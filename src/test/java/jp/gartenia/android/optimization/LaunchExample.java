/*
 * Runs the app's own launcher activity inside Robolectric and prints what it produced. It fills in
 * the parts a device would supply. First it installs a fake package for each name in the apps
 * property. Then it resolves the app's launch intent and drives that activity through setup.
 * Finally it reads the toast and the first started activity and service back from the shadows.
 */
package jp.gartenia.android.optimization;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, run by the README's start command and not by the plain test
 * run. It does the device's part: installs the packages named in -Dapps (comma separated) as other
 * apps, starts the launcher activity as the home screen does, and prints the toast and what the
 * app started.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With no property the default empty string splits into one empty name, and doubled commas
        // give more; the check below skips them all.
        for (String name : System.getProperty("apps", "").split(",")) {
            if (name.isEmpty()) continue;
            PackageInfo pkg = new PackageInfo();
            pkg.packageName = name;
            pkg.applicationInfo = new ApplicationInfo();
            pkg.applicationInfo.packageName = name;
            pkg.applicationInfo.processName = name;
            // The label is the package name itself, so anything the app lists by label shows the
            // names passed in.
            pkg.applicationInfo.nonLocalizedLabel = name;
            shadowOf(app.getPackageManager()).installPackage(pkg);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class is loaded by name from the launch intent, so any launcher activity
        // works. asSubclass fails fast if that class is not an Activity, and setup runs create,
        // start and resume.
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        System.out.println("Toast:\n" + ShadowToast.getTextOfLatestToast());
        // Each shadow call takes the next recorded start, so these print null when the app started
        // nothing.
        System.out.println("Started activity: " + shadowOf(app).getNextStartedActivity());
        System.out.println("Started service: " + shadowOf(app).getNextStartedService());
    }
}
