/*
 * Checks the geometry helpers in Util. It compares distances in kilometres with known geodesic
 * values, checks that the map ratio equals the map pixel divided by the map size, and checks that
 * the bearing is measured in degrees clockwise from north. Each helper takes longitude before
 * latitude for every point.
 */
package jp.ne.quadabex.jtwctyphoon;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void distanceMatchesTheEllipsoidGeodesic() {
        // GRS80 geodesic (Vincenty): 1 degree of latitude and of longitude on the equator, Tokyo to Osaka
        assertEquals(110.574F, Util.distanceBetweenPoints(135F, 0F, 135F, 1F), 0.01F);
        // One degree of longitude on the equator is longer than one degree of latitude from the
        // equator, so both are checked.
        assertEquals(111.319F, Util.distanceBetweenPoints(0F, 0F, 1F, 0F), 0.01F);
        // The city-to-city distance is held only to within 1 km.
        assertEquals(403.83F, Util.distanceBetweenPoints(139.767125F, 35.681236F, 135.495951F, 34.702485F), 1F);
    }

    @Test
    public void mapRatioIsTheMapPointOverTheMapSize() {
        int width = DetailActivity.DETAIL_MAP_WIDTH;
        int height = DetailActivity.DETAIL_MAP_HEIGHT;
        Point point = Util.LatLongToMap(125F, 24F, width, height, DetailActivity.DETAIL_MAP_OFFSET);
        PointF ratio = Util.LatLongToMapRatio(125F, 24F, width, height, DetailActivity.DETAIL_MAP_OFFSET);
        // The two results are allowed to differ by one pixel, because the map point is an integer.
        assertEquals(point.x, ratio.x * width, 1F);
        assertEquals(point.y, ratio.y * height, 1F);
    }

    @Test
    public void bearingRunsClockwiseFromNorth() {
        // The bearing runs from the first point to the second. Due north of the first point gives
        // 0.
        assertEquals(0F, Util.angleFromPointToPoint(130F, 20F, 130F, 21F), 0.001F);
        assertEquals(90F, Util.angleFromPointToPoint(130F, 0F, 131F, 0F), 0.001F);
        assertEquals(180F, Util.angleFromPointToPoint(130F, 21F, 130F, 20F), 0.001F);
        assertEquals(270F, Util.angleFromPointToPoint(131F, 0F, 130F, 0F), 0.001F);
        // The bearing from Tokyo to Osaka is about 255.57 degrees, slightly south of due west.
        assertEquals(255.57F, Util.angleFromPointToPoint(139.767125F, 35.681236F, 135.495951F, 34.702485F), 0.01F);
    }
}
