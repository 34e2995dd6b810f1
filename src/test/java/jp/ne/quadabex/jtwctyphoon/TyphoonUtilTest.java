/*
 * Tests TyphoonUtil's parsing of warning files and its two alert calculations. Warning files come
 * either from the stub site's samples or from small files written through tcw() and storm(). The
 * alert tests build storms in memory with stormAt(), each with a single current position, and
 * place the user at a known distance with northOf20(). Throughout, coordinates are passed
 * longitude first, then latitude, except in stormAt's own parameters.
 */
package jp.ne.quadabex.jtwctyphoon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TyphoonUtilTest {

    private static final long BASE = 1474005600000L; // 2016-09-16 06:00 UTC
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes the lines, joined with \n in UTF-8, into a new temporary file and returns its path.
     */
    private String tcw(String... lines) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private String storm(String subject) throws IOException {
        // A minimal warning: a header, a SUBJ line, the time 2016091606 and one T000 line. In that
        // line "105S 1305W" becomes latitude -10.5 and longitude -130.5.
        return tcw("WTPN31 PGTW 160900", "SUBJ:" + subject + " WARNING NR 001//", "2016091606", "T000 105S 1305W 050");
    }

    @Test
    public void sampleFileGivesTimeWindWaveTrackAndRadiiOfEachColumn() {
        TyphoonInfo info = TyphoonUtil.analyzeFiles(app, new String[]{Samples.MALAKAS}).get(0);

        assertEquals(Samples.MALAKAS_NAME, info.getName());
        assertEquals("台風", info.getType());
        assertEquals(BASE, info.getUpdate().getTime());
        assertEquals(130F, info.getWindVelocity(), 0F);
        // The wave height of 38 is converted at 0.3048 per unit, giving about 11.58.
        assertEquals(38 * 0.3048F, info.getWaveHeight(), 0.001F);
        List<Position> track = info.getPositions();
        assertEquals(8, track.size());
        assertEquals(3, info.getCurrentPositionIndex());

        Position past = track.get(0);
        assertTrue(past.isPast());
        // The first past position lies 30 hours before the warning time.
        assertEquals(BASE - 30 * HOUR, past.getUpdateInMillis());
        assertEquals(19.5F, past.getLatitude(), 0.001F);
        assertEquals(127.5F, past.getLongitude(), 0.001F);
        assertEquals(65F, past.getVelocity(), 0F);

        Position now = info.getCurrentPosition();
        assertEquals(0, now.getTime());
        assertEquals(24.0F, now.getLatitude(), 0.001F);
        assertEquals(125.0F, now.getLongitude(), 0.001F);
        // Each radius array has four quadrant values. The quadrant test below shows that index 1
        // is south-east.
        assertArrayEquals(new float[]{40, 35, 30, 40}, now.getR64(), 0F);
        assertArrayEquals(new float[]{70, 60, 50, 70}, now.getR50(), 0F);
        assertArrayEquals(new float[]{140, 120, 100, 130}, now.getR34(), 0F);
        // Index 4 is the T012 forecast, 12 hours after the warning time.
        assertEquals(BASE + 12 * HOUR, track.get(4).getUpdateInMillis());

        Position last = track.get(7);
        assertEquals(72, last.getTime());
        // The last forecast has no R64 line, so its R64 array is null rather than zeros.
        assertNull(last.getR64());
        assertArrayEquals(new float[]{50, 40, 30, 50}, last.getR50(), 0F);
        assertArrayEquals(new float[]{200, 180, 150, 190}, last.getR34(), 0F);
    }

    @Test
    public void typeTagsBecomeJapaneseNamesWithSuperTyphoonBeforeTyphoon() throws IOException {
        // The lower-case subject is still recognised and its name is upper-cased. SUPER TYPHOON
        // must be checked before TYPHOON, or it would match as a plain typhoon.
        List<TyphoonInfo> infos = TyphoonUtil.analyzeFiles(app, new String[]{
                storm("SUPER TYPHOON 20W (NEPARTAK)"), storm("tropical storm 21w (lupit)"),
                storm("TROPICAL DEPRESSION 22W (MALOU)"), storm("HURRICANE 05E (ANA)"), storm("TROPICAL CYCLONE 01B (ONE)")});

        String[][] expected = {{"スーパー台風", "スーパー台風 20W (NEPARTAK)"}, {"熱帯低気圧(TS)", "熱帯低気圧(TS) 21W (LUPIT)"},
                {"熱帯低気圧(TD)", "熱帯低気圧(TD) 22W (MALOU)"}, {"ハリケーン", "ハリケーン 05E (ANA)"},
                {"熱帯低気圧(TC)", "熱帯低気圧(TC) 01B (ONE)"}};
        assertEquals(expected.length, infos.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], infos.get(i).getType());
            assertEquals(expected[i][1], infos.get(i).getName());
        }
        Position southWest = infos.get(0).getCurrentPosition();
        assertEquals(-10.5F, southWest.getLatitude(), 0.001F);
        assertEquals(-130.5F, southWest.getLongitude(), 0.001F);
        // The one-line storm has no radius lines, so R34 stays null.
        assertNull(southWest.getR34());
    }

    @Test
    public void pointsAreOrderedByTimeAndFilesThatFailValidationAreDropped() throws IOException {
        // The lines are out of order on purpose, and include one past-track line.
        String unordered = tcw("WTPN31 PGTW 160900", "SUBJ:TYPHOON 16W (MALAKAS)", "2016091606",
                "T024 275N 1280E 090", "T000 240N 1250E 105", "1616091600 228N1255E 100", "T012 255N 1262E 100");
        String noSubject = tcw("WTPN31 PGTW 160900", "TYPHOON 16W (MALAKAS)", "2016091606", "T000 240N 1250E 105");
        String noTrack = tcw("WTPN31 PGTW 160900", "SUBJ:TYPHOON 16W (MALAKAS)", "2016091606");
        String unknownType = storm("INVEST 90W (NONAME)");

        // The file without the SUBJ: prefix, the one without track lines, the one with an unknown
        // INVEST type, and the missing file are each expected to be dropped without an exception.
        List<TyphoonInfo> infos = TyphoonUtil.analyzeFiles(app,
                new String[]{noSubject, unordered, noTrack, unknownType, folder.getRoot() + "/missing.tcw"});

        assertEquals(1, infos.size());
        List<Position> track = infos.get(0).getPositions();
        int[] times = new int[track.size()];
        for (int i = 0; i < times.length; i++) {
            times[i] = track.get(i).getTime();
        }
        // After sorting, the past position gets time -1 and comes first, followed by the forecasts
        // by hour.
        assertArrayEquals(new int[]{-1, 0, 12, 24}, times);
        assertEquals(0, new PositionComparator().compare(track.get(1), track.get(1)));
    }

    /**
     * The Position constructor takes longitude before latitude. stormAt takes latitude first, so
     * the arguments are swapped here.
     */
    private static TyphoonInfo stormAt(String name, float latitude, float longitude, float[] r64, float[] r50, float[] r34) {
        TyphoonInfo info = new TyphoonInfo(name, name + ".tcw");
        Position position = new Position(0, BASE, longitude, latitude, 100);
        position.setR64(r64);
        position.setR50(r50);
        position.setR34(r34);
        info.addPosition(position);
        info.setUpdate(new Date(BASE));
        return info;
    }

    /**
     * Gives the same radius in all four quadrants.
     */
    private static float[] all(float nm) {
        return new float[]{nm, nm, nm, nm};
    }

    /** The latitude due north of 20N 130E at the given distance in km. */
    private static float northOf20(float km) {
        // Bisection over 20N to 45N along the 130E meridian. Sixty halvings of the 25-degree span
        // go far past float precision. Returning low keeps the distance just under km.
        float low = 20F;
        float high = 45F;
        for (int i = 0; i < 60; i++) {
            float middle = (low + high) / 2;
            if (Util.distanceBetweenPoints(130F, 20F, 130F, middle) < km) {
                low = middle;
            } else {
                high = middle;
            }
        }
        return low;
    }

    @Test
    public void warningLevelIsTheHighestWindAreaTheUserIsIn() {
        // R064 93 km, R050 185 km, R034 370 km
        List<TyphoonInfo> storms = Arrays.asList(stormAt("A", 20F, 130F, all(50), all(100), all(200)));
        // At 50 km the user is inside R64, which gives LEVEL_3. At 150 km only R50 reaches, giving
        // LEVEL_2, and at 300 km only R34 reaches, giving LEVEL_1. At 500 km the user is outside
        // every radius, giving LEVEL_0.
        assertEquals(TyphoonUtil.LEVEL_3, TyphoonUtil.calclateWarningLevel(storms, 130F, northOf20(50)));
        assertEquals(TyphoonUtil.LEVEL_2, TyphoonUtil.calclateWarningLevel(storms, 130F, northOf20(150)));
        assertEquals(TyphoonUtil.LEVEL_1, TyphoonUtil.calclateWarningLevel(storms, 130F, northOf20(300)));
        assertEquals(TyphoonUtil.LEVEL_0, TyphoonUtil.calclateWarningLevel(storms, 130F, northOf20(500)));

        // a far storm after a near one does not lower the level; missing radii count as no area
        List<TyphoonInfo> two = Arrays.asList(stormAt("A", 20F, 130F, all(50), all(100), all(200)),
                stormAt("B", 20F, 130.5F, null, null, all(200)));
        // B has only R34, so on its own it could give at most LEVEL_1. The highest level over all
        // the storms is kept.
        assertEquals(TyphoonUtil.LEVEL_3, TyphoonUtil.calclateWarningLevel(two, 130F, northOf20(50)));
        List<TyphoonInfo> none = Arrays.asList(stormAt("C", 20F, 130F, null, null, null));
        // With every radius null the user is inside no area, even 50 km from the centre.
        assertEquals(TyphoonUtil.LEVEL_0, TyphoonUtil.calclateWarningLevel(none, 130F, northOf20(50)));
    }

    @Test
    public void quadrantIsChosenByTheBearingFromTheStormToTheUser() {
        // only the south-east quadrant has a wind area
        List<TyphoonInfo> storms = Arrays.asList(stormAt("A", 20F, 130F, null, null, new float[]{0, 200, 0, 0}));
        // 131E 19N lies about 150 km south-east of the storm, well inside 200 nm. The three other
        // points are just as close but lie north-east, south-west and north-west, so only the
        // quadrant decides the result.
        assertEquals(TyphoonUtil.LEVEL_1, TyphoonUtil.calclateWarningLevel(storms, 131F, 19F));
        assertEquals(TyphoonUtil.LEVEL_0, TyphoonUtil.calclateWarningLevel(storms, 131F, 21F));
        assertEquals(TyphoonUtil.LEVEL_0, TyphoonUtil.calclateWarningLevel(storms, 129F, 19F));
        assertEquals(TyphoonUtil.LEVEL_0, TyphoonUtil.calclateWarningLevel(storms, 129F, 21F));
    }

    @Test
    public void pushLevelIsUpdatedNewOrTheDistanceBandOfTheWatchedStorm() {
        // Both storms carry the update time BASE.
        List<TyphoonInfo> now = Arrays.asList(stormAt("A", 20F, 130F, null, null, null), stormAt("B", 10F, 150F, null, null, null));
        List<TyphoonInfo> same = Arrays.asList(stormAt("A", 20F, 130F, null, null, null), stormAt("B", 10F, 150F, null, null, null));
        List<TyphoonInfo> older = Arrays.asList(stormAt("A", 20F, 130F, null, null, null));
        // A's earlier update time of BASE minus 6 hours makes the current list count as updated.
        older.get(0).setUpdate(new Date(BASE - 6 * HOUR));
        List<TyphoonInfo> withoutB = Arrays.asList(stormAt("A", 20F, 130F, null, null, null));

        assertEquals(TyphoonUtil.PUSH_UPDATED, TyphoonUtil.calclatePushLevel(app, now, older, 130F, 20F));
        assertEquals(TyphoonUtil.PUSH_NEW_TYPHOON, TyphoonUtil.calclatePushLevel(app, now, null, 130F, 20F));
        assertEquals(TyphoonUtil.PUSH_NEW_TYPHOON, TyphoonUtil.calclatePushLevel(app, now, withoutB, 130F, 20F));
        // The same names with the same update times give PUSH_NONE. Nothing is watched yet, so
        // distance plays no part.
        assertEquals(TyphoonUtil.PUSH_NONE, TyphoonUtil.calclatePushLevel(app, now, same, 130F, 20F));

        // Once A is watched, the distance from A to the user picks the band. The pairs
        // 499.9/500.1, 999.9/1000.1 and 1999.9/2000.1 sit on either side of each boundary.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(MainActivity.ONWATCH_KEY, "A").commit();
        float[][] bands = {{499.9F, TyphoonUtil.PUSH_500}, {500.1F, TyphoonUtil.PUSH_1000}, {999.9F, TyphoonUtil.PUSH_1000},
                {1000.1F, TyphoonUtil.PUSH_2000}, {1999.9F, TyphoonUtil.PUSH_2000}, {2000.1F, TyphoonUtil.PUSH_NONE}};
        for (float[] band : bands) {
            // The expected constants are stored in the float table and cast back to int for the
            // comparison.
            assertEquals("at " + band[0] + " km", (int) band[1],
                    TyphoonUtil.calclatePushLevel(app, now, same, 130F, northOf20(band[0])));
        }
    }

    @Test
    public void newStormIsOneWhoseNameWasNotThereBefore() {
        List<TyphoonInfo> now = Arrays.asList(stormAt("A", 20F, 130F, null, null, null));
        // before is now plus storm B.
        List<TyphoonInfo> before = new ArrayList<>(now);
        before.add(stormAt("B", 10F, 150F, null, null, null));

        // With no previous list, every storm counts as new.
        assertTrue(TyphoonUtil.isThereNewTyphonn(now, null));
        assertFalse(TyphoonUtil.isThereNewTyphonn(now, now));
        // B has gone since before, but only a name that appears in the current list and not in the
        // previous one counts.
        assertFalse(TyphoonUtil.isThereNewTyphonn(now, before));
        assertTrue(TyphoonUtil.isThereNewTyphonn(before, now));
    }
}
