/*
 * Exercises the settings screen in three areas. First, the push and badge toggles are stored in
 * default shared preferences and restored by a fresh activity. Second, picking a region and then a
 * prefecture on the place screen stores a name and coordinates. Third, the location-permission
 * path stores the default coordinates under the location label once permission is granted. The
 * helpers click a view and then drain the main looper, so work the click posted to the main thread
 * has run before anything is asserted.
 */
package jp.ne.quadabex.jtwctyphoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Launch.until;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

    private static ConfigActivity openPlaceScreen() {
        // setup() runs the lifecycle through resume, so the views exist before the place button is
        // clicked.
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        config.findViewById(R.id.register_place).performClick();
        // Idling lets the switch to the place screen complete before callers look up its buttons.
        shadowOf(Looper.getMainLooper()).idle();
        return config;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushAndBadgeTogglesAreStoredAndShownOnReopening() {
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        ToggleButton push = (ToggleButton) config.findViewById(R.id.push_toggle_button);
        ToggleButton badge = (ToggleButton) config.findViewById(R.id.badge_toggle_button);
        assertFalse(push.isChecked());
        push.performClick();
        badge.performClick();
        // Two badge clicks bring the button back to its start state while still writing the key.
        // The read below uses true as its default, so a false result proves the key was written.
        badge.performClick();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(config);
        assertTrue(sp.getBoolean(ConfigActivity.TOGGLE_PUSH_KEY, false));
        assertFalse(sp.getBoolean(ConfigActivity.TOGGLE_BADGE_KEY, true));

        // A new instance has only the stored preferences to go on, so these checked states prove
        // the values were restored from storage.
        ConfigActivity reopened = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        assertTrue(((ToggleButton) reopened.findViewById(R.id.push_toggle_button)).isChecked());
        assertFalse(((ToggleButton) reopened.findViewById(R.id.badge_toggle_button)).isChecked());
    }

    @Test
    public void regionThenPrefectureStoresThePlaceAndTheListPopsBackShowingIt() {
        ConfigActivity config = openPlaceScreen();
        // The push toggle is hidden while the place screen is open; the return button brings it
        // back.
        assertEquals(View.INVISIBLE, config.findViewById(R.id.push_toggle_button).getVisibility());
        click(config, R.id.location2);   // 関東
        click(config, R.id.location0);   // 東京都

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(config);
        assertEquals("東京都", sp.getString(StartActivity.KEY_SELECTED_LOCATION, null));
        // A delta of 0 demands an exact float match with the stored value.
        assertEquals(35.689445F, sp.getFloat(StartActivity.KEY_SELECTED_LATITUDE, 0), 0F);
        assertEquals(139.69167F, sp.getFloat(StartActivity.KEY_SELECTED_LONGITUDE, 0), 0F);
        TextView shown = (TextView) config.findViewById(R.id.selectedLocation);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals("東京都", shown.getText().toString());

        click(config, R.id.return_button);
        assertEquals(View.VISIBLE, config.findViewById(R.id.push_toggle_button).getVisibility());
    }

    @Test
    public void grantingThePermissionOnThePlaceScreenStoresThePlaceTheClientReports() {
        ConfigActivity config = openPlaceScreen();
        click(config, R.id.get_location_button);

        // Captures the permission request the click started, so it can be answered the way the
        // system would answer it.
        ShadowActivity.IntentForResult request = shadowOf(config).getNextStartedActivityForResult();
        // Granting in the shadow application as well means any later permission check by the
        // activity also passes, not just the result callback.
        shadowOf(config.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED});
        // The answer carries the requested permission names and their grant codes in the extras
        // that a permission result uses.
        shadowOf(config).receiveResult(request.intent, Activity.RESULT_OK, answer);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(config);
        // The place is stored some time after the result is delivered, so the test polls for the
        // latitude key.
        until(() -> sp.contains(StartActivity.KEY_SELECTED_LATITUDE) ? true : null);
        assertEquals("位置情報", sp.getString(StartActivity.KEY_SELECTED_LOCATION, null));
        // The stored coordinates equal StartActivity's default constants.
        assertEquals(StartActivity.DEFAULT_LATITUDE, sp.getFloat(StartActivity.KEY_SELECTED_LATITUDE, 0), 0F);
        assertEquals(StartActivity.DEFAULT_LONGITUDE, sp.getFloat(StartActivity.KEY_SELECTED_LONGITUDE, 0), 0F);
        assertEquals("位置情報取得", ((TextView) config.findViewById(R.id.selectedLocation2)).getText().toString());
    }
}
