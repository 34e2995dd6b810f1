// The start command (README): the app started under Robolectric as Android starts the launcher.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import jp.ne.quadabex.jtwctyphoon.BackgroundService;
import jp.ne.quadabex.jtwctyphoon.ConfigActivity;
import jp.ne.quadabex.jtwctyphoon.MainActivity;
import jp.ne.quadabex.jtwctyphoon.R;
import jp.ne.quadabex.jtwctyphoon.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * The app's start under Robolectric, as Android starts the launcher (README: the start command).
 * The location permission is answered yes; the WebView's part is PageWebView's, the sites' part
 * JtwcSite's. It prints what the start and main screens show, then runs the BackgroundService that
 * StartActivity started, with push and badge on, until the file loading of its first timer tick
 * has ended, and prints the notification it posted, if any.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("sites served by " + JtwcSite.get().address());

        ActivityController<StartActivity> start = launch();
        Intent mainIntent = until(() -> nextScreen(start.get()));
        System.out.println("start screen: " + text(start.get(), R.id.loading_message)
                + " " + text(start.get(), R.id.progress_percent));
        System.out.println("next screen: " + mainIntent.getComponent().getShortClassName()
                + ", files: " + mainIntent.getIntExtra(StartActivity.NUM_OF_FILES, 0));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        Spinner spinner = (Spinner) main.findViewById(R.id.spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            System.out.println("spinner " + i + ": " + spinner.getItemAtPosition(i));
        }
        if (spinner.getCount() > 1) {
            spinner.setSelection(1);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("dashboard of " + spinner.getSelectedItem() + ": "
                    + text(main, R.id.update_time) + " | " + text(main, R.id.center_pressure_text)
                    + " | " + text(main, R.id.strength_text) + " | " + text(main, R.id.wind_velocity_text)
                    + " | " + text(main, R.id.wave_height_text));
        } else {
            System.out.println(text(main, R.id.no_suspect_text));
        }
        ImageView warning = (ImageView) main.findViewById(R.id.warning_image);
        System.out.println("warning: " + image(warning));

        Intent service = shadowOf(app).getNextStartedService();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(ConfigActivity.TOGGLE_PUSH_KEY, true)
                .putBoolean(ConfigActivity.TOGGLE_BADGE_KEY, true).commit();
        AtomicInteger loaded = new AtomicInteger();
        ShadowPausedAsyncTask.overrideExecutor(load -> AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            load.run();
            loaded.incrementAndGet();
        }));
        Robolectric.buildService(BackgroundService.class, service).create().startCommand(0, 1);
        until(() -> loaded.get() > 0 ? loaded : null);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        System.out.println(posted.isEmpty() ? "notification: none posted" : "notification: "
                + posted.get(0).extras.getString(Notification.EXTRA_TITLE)
                + " / " + posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        System.out.println("badge: " + PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show_badge", false));
    }

    /** StartActivity started as Android starts the launcher, the location permission answered yes. */
    public static ActivityController<StartActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class, launcher).create();
        String[] asked = shadowOf(start.get()).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        start.get().onRequestPermissionsResult(StartActivity.REQUEST_PERMISSION, asked,
                new int[]{PackageManager.PERMISSION_GRANTED});
        return start.start().resume().visible();
    }

    /** The next screen of the app that activity started, or null (the permission dialog is none). */
    public static Intent nextScreen(android.app.Activity activity) {
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    /** The text a TextView of the activity shows. */
    public static String text(android.app.Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    /** The name of the drawable resource an ImageView shows. */
    public static String image(ImageView view) {
        return view.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    /** Runs the main looper until value gives something (background loads run meanwhile). */
    public static <T> T until(Supplier<T> value) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) {
                return result;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
