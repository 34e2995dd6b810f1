/*
 * Covers the main screen built from an intent that carries two sample storm files. It checks the
 * storm spinner, the dashboard values for the selected storm, map icons coloured by wind, the
 * warning image for a user position and the no-storm overlay. It also checks the watch buttons
 * backed by shared preferences, the external link buttons and the round trip through the detail
 * screen. The time zone is forced to UTC around each test. mainWithSamples and select are
 * package-level helpers that DetailActivityTest reuses.
 */
package jp.ne.quadabex.jtwctyphoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Launch.image;
import static stubs.Launch.text;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private TimeZone timeZone;

    @Before
    public void utc() {
        timeZone = TimeZone.getDefault();
        // The default time zone is JVM-wide, so each test restores it afterwards to keep other
        // tests unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(timeZone);
    }

    static MainActivity mainWithSamples() {
        // Samples.mainIntent packs the two sample storms into the intent MainActivity reads, and
        // setup() runs the lifecycle through resume.
        return Robolectric.buildActivity(MainActivity.class, Samples.mainIntent(Samples.MALAKAS, Samples.MEGI)).setup().get();
    }

    static void select(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        // Spinner selection callbacks run through the main looper, so it is idled before the
        // dashboard is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void selectedStormFillsTheDashboardAndEveryStormHasAnIconColouredByWind() {
        MainActivity main = mainWithSamples();
        Spinner spinner = (Spinner) main.findViewById(R.id.spinner);
        // Three entries: a leading item at position 0, then the two storms at 1 and 2.
        assertEquals(3, spinner.getCount());
        assertEquals(Samples.MALAKAS_NAME, spinner.getItemAtPosition(1));
        assertEquals(Samples.MEGI_NAME, spinner.getItemAtPosition(2));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.no_suspect_text).getVisibility());

        select(main, R.id.spinner, 1);
        assertEquals("2016/09/16 06:00", text(main, R.id.update_time));
        assertEquals("935hPa", text(main, R.id.center_pressure_text));
        assertEquals("非常に強い", text(main, R.id.strength_text));
        assertEquals("66.9m/s", text(main, R.id.wind_velocity_text));
        assertEquals("11.6m", text(main, R.id.wave_height_text));
        // One icon per storm, told apart by drawable name through the image helper; only the red
        // one carries an animation.
        List<ImageView> icons = icons(main);
        assertEquals(2, icons.size());
        assertEquals("taifume_red", image(icons.get(0)));
        assertNotNull(icons.get(0).getAnimation());
        assertEquals("taifume_yellow", image(icons.get(1)));
        assertNull(icons.get(1).getAnimation());

        select(main, R.id.spinner, 2);
        // The second storm has no pressure value, so the no_info text shows, while the icon count
        // still covers both storms.
        assertEquals(main.getString(R.string.no_info), text(main, R.id.center_pressure_text));
        assertEquals(2, icons(main).size());
    }

    @Test
    public void warningImageShowsTheLevelForTheUsersPlace() {
        // With no user coordinates in the intent, the warning stays at no caution.
        assertEquals("no_caution", image((ImageView) mainWithSamples().findViewById(R.id.warning_image)));

        Intent near = Samples.mainIntent(Samples.MALAKAS, Samples.MEGI)
                .putExtra(StartActivity.USER_LATITUDE_KEY, 24.1F).putExtra(StartActivity.USER_LONGITUDE_KEY, 125.1F);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, near).setup().get();
        assertEquals("keikai_red", image((ImageView) main.findViewById(R.id.warning_image)));
    }

    @Test
    public void withoutFilesTheNoStormOverlayShows() {
        // With zero files the spinner keeps only its leading entry, and the overlay and the
        // no-storm text both show.
        Intent none = new Intent().putExtra(StartActivity.NUM_OF_FILES, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, none).setup().get();
        assertEquals(1, ((Spinner) main.findViewById(R.id.spinner)).getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.black_sheet).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_suspect_text).getVisibility());
    }

    @Test
    public void watchOnStoresTheStormAndSwapsTheButtonsWatchOffClearsIt() {
        MainActivity main = mainWithSamples();
        select(main, R.id.spinner, 1);
        ImageView on = (ImageView) main.findViewById(R.id.watch_on_button);
        ImageView off = (ImageView) main.findViewById(R.id.watch_off_button);
        assertTrue(on.isEnabled());
        assertEquals("kanshi_normal", image(on));

        on.performClick();
        assertEquals(Samples.MALAKAS_NAME,
                PreferenceManager.getDefaultSharedPreferences(main).getString(MainActivity.ONWATCH_KEY, null));
        assertFalse(on.isEnabled());
        assertEquals("kanshi_on", image(on));
        assertTrue(off.isEnabled());
        assertEquals("kaijyo_normal", image(off));

        off.performClick();
        // Turning the watch off writes an empty string rather than removing the key, so the read
        // returns "" and not its null default.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(main).getString(MainActivity.ONWATCH_KEY, null));
        assertTrue(on.isEnabled());
        assertEquals("kanshi_normal", image(on));
        assertFalse(off.isEnabled());
        assertEquals("kaijyo_on", image(off));
    }

    @Test
    public void linkButtonsOpenTheirSites() {
        MainActivity main = mainWithSamples();
        int[][] links = {{R.id.JTWC_button, R.string.url_jtwc}, {R.id.JTWC_typhoon_button, R.string.url_jtwc_typhoon},
                {R.id.kishocho_button, R.string.url_jma}};
        // Each link button must start ACTION_VIEW with its URL string resource as data.
        for (int[] link : links) {
            main.findViewById(link[0]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(main.getString(link[1]), intent.getDataString());
        }
    }

    @Test
    public void backOnTheDetailScreenReturnsToTheMainScreen() {
        MainActivity main = mainWithSamples();
        select(main, R.id.spinner, 1);
        main.findViewById(R.id.zoom_button).performClick();
        ShadowActivity.IntentForResult detailIntent = shadowOf(main).getNextStartedActivityForResult();

        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, detailIntent.intent).setup().get();
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        // Back finishes the detail screen, and feeding its result to main must keep storm 1
        // selected with its values shown.
        shadowOf(main).receiveResult(detailIntent.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());

        assertEquals(1, ((Spinner) main.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertEquals("935hPa", text(main, R.id.center_pressure_text));
    }

    private static List<ImageView> icons(MainActivity main) {
        ViewGroup layout = (ViewGroup) main.findViewById(R.id.main_layout);
        List<ImageView> icons = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Storm icons are ImageViews added to main_layout without an id, which separates them
            // from the views the layout defines.
            if (layout.getChildAt(i).getId() == View.NO_ID && layout.getChildAt(i) instanceof ImageView) {
                icons.add((ImageView) layout.getChildAt(i));
            }
        }
        return icons;
    }
}
