/*
 * Drives the background service under Robolectric through timer ticks. It checks the notification
 * and the badge flag the service produces as the watched storm and the user's last place change.
 * Each tick clears the "show_badge" key, sends a start command and polls until the service writes
 * that key again. That is the signal that the sample files have been analysed. A count of timer
 * threads taken first is compared at the end to show that destroying the service ends its timer.
 */
package jp.ne.quadabex.jtwctyphoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Launch.until;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void serviceStartedByStartActivityNotifiesTheLevelThatPushLevelGives() {
        // The baseline count is taken before anything starts, so the final check compares against
        // it rather than against zero.
        long timers = timerThreads();
        Robolectric.buildActivity(StartActivity.class).create();
        // The intent StartActivity used is reused, so the service is built just as the app starts
        // it.
        Intent intent = shadowOf(app).getNextStartedService();
        sp.edit().putBoolean(ConfigActivity.TOGGLE_PUSH_KEY, true)
                .putBoolean(ConfigActivity.TOGGLE_BADGE_KEY, true).commit();
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class, intent).create();

        // first tick: every storm is new
        tick(service);
        assertEquals(app.getString(R.string.push_message_new_typhoon), text(shownNotification()));
        assertFalse(sp.getBoolean("show_badge", true));

        // same files, no storm watched: PUSH_NONE sends nothing
        tick(service);
        // Still one notification with the same text shows that the second tick posted nothing new.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals(app.getString(R.string.push_message_new_typhoon), text(shownNotification()));

        // same files, the watched storm within 500 km of the user's last place, who is in its wind area
        sp.edit().putString(MainActivity.ONWATCH_KEY, Samples.MALAKAS_NAME)
                .putFloat(StartActivity.KEY_LAST_LATITUDE, 24.5F)
                .putFloat(StartActivity.KEY_LAST_LONGITUDE, 125.5F).commit();
        tick(service);
        assertEquals(app.getString(R.string.push_title_approach), shownNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.push_message_within_500km), text(shownNotification()));
        assertTrue(sp.getBoolean("show_badge", false));

        // each start replaces the timer, and destroying the service stops it
        service.destroy();
        // Polls until the count is back at the baseline. The condition returns null, not false,
        // while it is not yet met.
        until(() -> timerThreads() == timers ? true : null);
    }

    private static long timerThreads() {
        // java.util.Timer's default constructor names its thread "Timer-" plus a number.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    /** One timer tick, waited for until its files are analysed (the badge flag is written then). */
    private void tick(ServiceController<BackgroundService> service) {
        // Removing the key first means its reappearance marks this tick's analysis, not an earlier
        // one.
        sp.edit().remove("show_badge").commit();
        service.startCommand(0, 1);
        until(() -> sp.contains("show_badge") ? true : null);
    }

    private Notification shownNotification() {
        // Reads the notification posted with id 0, the id every check here expects.
        return shadowOf(manager).getNotification(0);
    }

    private static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }
}
