package org.pelvibex.keyboardpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a phone would and drops the shared database helper after each test, since
 * each test gets a fresh data folder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity from the manifest and waits for its word import to end. */
    static MainActivity startApp() throws Exception {
        // The launcher is taken from the manifest, so a change there is tested too.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Assumes the launcher is MainActivity; the cast fails otherwise.
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        TextView status = activity.findViewById(R.id.import_status);
        // Waits up to 500 rounds of 10 ms while the status starts "Importing", running posted
        // progress on the main looper. It returns even if the import has not ended.
        for (int i = 0; i < 500 && status.getText().toString().startsWith("Importing"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @After
    public void dropDatabaseHelper() throws Exception {
        // Resets the static singleton. Otherwise the next test would reuse a helper opened on the
        // previous test's data folder.
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((DatabaseHelper) instance.get(null)).close();
        }
        instance.set(null, null);
    }
}
