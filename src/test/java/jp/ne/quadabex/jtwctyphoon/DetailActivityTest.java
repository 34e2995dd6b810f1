package jp.ne.quadabex.jtwctyphoon;

import static jp.ne.quadabex.jtwctyphoon.MainActivityTest.mainWithSamples;
import static jp.ne.quadabex.jtwctyphoon.MainActivityTest.select;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Launch.image;
import static stubs.Launch.text;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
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

import java.time.Duration;
import java.util.TimeZone;

/**
 * Opens the detail screen the way the main screen does: it selects the first storm, clicks the
 * zoom button and builds DetailActivity from the captured request. The tests check the dashboard
 * text and digit images and the timed run through forecast points, driven by advancing the main
 * looper clock. They also cover manual prev/next stepping, taps on the TouchImageView and the
 * result sent back to the main screen. The default time zone is set to UTC before each test and
 * restored after, so the shown times do not depend on the machine.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    private TimeZone timeZone;
    private MainActivity main;
    private ShadowActivity.IntentForResult request;
    private DetailActivity detail;

    @Before
    public void openFromTheZoomButton() {
        timeZone = TimeZone.getDefault();
        // UTC must be in place before the activities are built, because their times are formatted
        // while the screens fill.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        main = mainWithSamples();
        select(main, R.id.spinner, 1);
        main.findViewById(R.id.zoom_button).performClick();
        // The request is kept so tests can rebuild the screen from the same intent and feed its
        // result back to main.
        request = shadowOf(main).getNextStartedActivityForResult();
        detail = Robolectric.buildActivity(DetailActivity.class, request.intent).setup().get();
    }

    @After
    public void restore() {
        TimeZone.setDefault(timeZone);
    }

    private static void idleFor(long millis) {
        // Advances the paused main looper clock, running every delayed post that falls due within
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void dashboardDigitsAndTheChaseToTheLastForecastAndBack() {
        assertEquals("935hPa", text(detail, R.id.center_pressure_text));
        assertEquals("台風", text(detail, R.id.type_text));
        assertEquals("24.0N 125.0E", text(detail, R.id.location_text));
        int[] digits = {R.id.y0, R.id.y1, R.id.y2, R.id.y3, R.id.m0, R.id.m1, R.id.d0, R.id.d1, R.id.h0, R.id.h1};
        StringBuilder shown = new StringBuilder();
        for (int id : digits) {
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) detail.findViewById(id)).getDrawable()).getBitmap();
            // Each digit bitmap records the resource it was created from. Dropping the first two
            // characters of that resource name leaves the digit, and the ten views spell year,
            // month, day and hour.
            shown.append(detail.getResources().getResourceEntryName(shadowOf(bitmap).getCreatedFromResId()).substring(2));
        }
        assertEquals("2016091606", shown.toString());

        // past points pass at once, each forecast point is shown for 2.5 s after a 0.5 s start
        idleFor(500 + 4 * 2500 + 600);
        assertEquals("09月19日 06時", text(detail, R.id.expected_time));
        assertEquals("最大風速 30.9m/s", text(detail, R.id.max_wind));
        // Another 5 s brings the run back to the first point, where prev is disabled and next
        // enabled.
        idleFor(5000);
        assertEquals("09月16日 06時", text(detail, R.id.expected_time));
        ImageView prev = (ImageView) detail.findViewById(R.id.prev_time);
        ImageView next = (ImageView) detail.findViewById(R.id.next_time);
        assertFalse(prev.isEnabled());
        assertTrue(next.isEnabled());

        next.performClick();
        assertEquals("09月16日 18時", text(detail, R.id.expected_time));
        assertTrue(prev.isEnabled());
        next.performClick();
        // Three more steps reach the last point, and next then disables.
        next.performClick();
        next.performClick();
        assertEquals("09月19日 06時", text(detail, R.id.expected_time));
        assertFalse(next.isEnabled());
        prev.performClick();
        assertEquals("09月18日 06時", text(detail, R.id.expected_time));
        assertTrue(next.isEnabled());
    }

    @Test
    public void singleTapTogglesTheBirdseyeViewAndDoubleTapTheFullScreen() {
        // 20 s lets the forecast run finish, so its updates cannot move the matrix during the tap
        // checks.
        idleFor(20000);
        TouchImageView map = (TouchImageView) detail.findViewById(R.id.detail_map);
        // Snapshot of the bird's-eye matrix the screen starts in, used to show later toggles
        // restore it.
        float[] birdseye = values(map);

        tap(map, 0);
        // 400 ms outlasts the double-tap timeout, so the single tap is confirmed and any follow-up
        // animation has run.
        idleFor(400);
        float[] flat = values(map);
        assertFalse(java.util.Arrays.equals(birdseye, flat));
        tap(map, 0);
        idleFor(400);
        assertArrayEquals(birdseye, values(map), 0.001F);

        ViewGroup.LayoutParams normal = map.getLayoutParams();
        tap(map, 0);
        // The second down comes 100 ms after the first, inside the double-tap timeout, so the pair
        // is read as a double tap.
        tap(map, 100);
        idleFor(400);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, map.getLayoutParams().height);
        assertNotEquals(normal, map.getLayoutParams());
        tap(map, 0);
        tap(map, 100);
        idleFor(400);
        assertEquals(normal, map.getLayoutParams());
        // Leaving full screen restores both the original layout params and the bird's-eye matrix.
        assertArrayEquals(birdseye, values(map), 0.001F);

        // left in full screen, a reopened detail screen starts in the normal layout
        tap(map, 0);
        tap(map, 100);
        idleFor(400);
        detail.finish();
        // Rebuilt from the same intent. A double tap must enter full screen again, which shows the
        // new screen did not start in full screen.
        DetailActivity reopened = Robolectric.buildActivity(DetailActivity.class, request.intent).setup().get();
        TouchImageView reopenedMap = (TouchImageView) reopened.findViewById(R.id.detail_map);
        tap(reopenedMap, 0);
        tap(reopenedMap, 100);
        idleFor(400);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, reopenedMap.getLayoutParams().height);
    }

    @Test
    public void returnButtonSelectsTheDetailStormInTheMainSpinner() {
        select(detail, R.id.detail_spinner, 1);
        // the chase of the storm shown first stops when another is selected
        idleFor(20000);
        // The second storm's wind shows after 20 s, so the first storm's run did not overwrite it.
        assertEquals("最大風速 23.1m/s", text(detail, R.id.max_wind));
        ImageView watch = (ImageView) detail.findViewById(R.id.watch_on_button_detail);
        watch.performClick();
        assertEquals("kanshi_on", image(watch));
        detail.findViewById(R.id.return_button).performClick();
        assertTrue(detail.isFinishing());

        // Passes the detail screen's result code and intent to main, as the framework does on
        // return.
        shadowOf(main).receiveResult(request.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        Spinner spinner = (Spinner) main.findViewById(R.id.spinner);
        assertEquals(Samples.MEGI_NAME, spinner.getSelectedItem());
    }

    private static float[] values(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values;
    }

    private static void tap(ImageView view, long after) {
        // The after argument shifts the down time, so two calls can form a double tap. Down and up
        // are 10 ms apart at the same point, which makes one tap.
        long time = SystemClock.uptimeMillis() + after;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, 100, 100, 0));
    }
}
