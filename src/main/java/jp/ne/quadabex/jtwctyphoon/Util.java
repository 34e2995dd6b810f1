/*
 * Geometry helpers for placing latitude/longitude on a Mercator-style map image and mapping map
 * points through a frame onto the screen. They also compute distances with the Hubeny formula over
 * a chosen ellipsoid parameter set, and the initial bearing between two points.
 * distanceBetweenPoints and angleFromPointToPoint take (longitude, latitude) floats and pass them
 * on in (latitude, longitude) order to the double versions.
 */
package jp.ne.quadabex.jtwctyphoon;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

public class Util {
	// 定数
	public static final float radiusOfEarth = 6378.137f;
	/**
	 * Codes for calcDistHubery. Any code other than BESSEL or WGS84 uses the GRS80 set.
	 */
	public static final int BESSEL = 0;
	public static final int GRS80 = 1;
	public static final int WGS84 = 2;
	
	/**
	 * Each set is passed as a, e2 and m_num to calcDistHubeny. Distances come out in the units of
	 * a and m_num, which here gives meters.
	 */
	public static final double BESSEL_A = 6377397.155d;
	public static final double BESSEL_E2 = 0.00667436061028297d;
	public static final double BESSEL_MNUM = 6334832.10663254d;
	public static final double GRS80_A = 6378137.000d;
	public static final double GRS80_E2 = 0.00669438002301188d;
	public static final double GRS80_MNUM = 6335439.32708317d;
	public static final double WGS84_A = 6378137.000d;
	public static final double WGS84_E2 = 0.00669437999019758d;
	public static final double WGS84_MNUM = 6335439.32729246d;

	/**
	 * x adds 180 and 360 so the sum stays positive before % 360, then scales to the width;
	 * longitude 135 with offset 0 gives 315/360 = 0.875 of mapWidth. Mercator y is scaled by
	 * mapWidth/2π to match x and measured from the 0.652 row, so latitude 0 lands on that row and
	 * northern latitudes get smaller y.
	 */
	public static Point LatLongToMap(float longitude, float latitude, int mapWidth, int mapHeight, int mapOffset){
		// 経度はmapOffset分ずらして地図幅に対する位置にする
		float centerX = (mapOffset + longitude + 180 + 360) % 360 / 360f * mapWidth;
		// メルカトール図法のy座標。mapHeight * 0.652 の位置を赤道とする
		float centerY = (float) (-Math.log(Math.tan(Math.toRadians(latitude / 2 + 45))) * mapWidth / (2 * Math.PI)
				+ mapHeight * 0.652);

		return new Point((int) (centerX), (int) (centerY));
	}
	
	/**
	 * Same as LatLongToMap, but x is a 0–1 fraction of the width and y a fraction of the height.
	 * Dividing by mapHeight keeps the y scale tied to mapWidth.
	 */
	public static PointF LatLongToMapRatio(float longitude, float latitude, int mapWidth, int mapHeight, int mapOffset){
		// 経度はmapOffset分ずらして0～1の比率にする
		float centerX = (mapOffset + longitude + 180 + 360) % 360 / 360f;
		// メルカトール図法のy座標の比率。0.652 の位置を赤道とする
		float centerY = (float) (-Math.log(Math.tan(Math.toRadians(latitude / 2 + 45))) * mapWidth / mapHeight / (2 * Math.PI) + 0.652f);

		return new PointF(centerX, centerY);
	}
	
	public static Point coordinateInFrame(Point pointOnMap, int mapWidth, int mapHeight, Rect frame){
		// フレーム左上を原点とした座標に変換する
		float frameWidth = frame.width();
		// Only translates by the frame's top-left corner, with no scaling.
		float centerX = pointOnMap.x - frame.left;
		float frameHeight = frame.height();
		float centerY = pointOnMap.y - frame.top;

		return new Point((int)(centerX), (int)(centerY));
	}
	
	public static Point coordinateOnScreen(Point pointInFrame, Rect frame, Rect screen){
		// フレーム内の座標を画面の表示領域に合わせて拡大縮小する
		float centerX = (float) pointInFrame.x / frame.width() * screen.width() + screen.left;
		float centerY = (float) pointInFrame.y / frame.height() * screen.height() + screen.top ;

		// Scales by the screen-to-frame size ratio, then offsets by the screen origin. x 50 in a
		// 100-wide frame onto a 400-wide screen at left 10 gives 210.
		return new Point((int)(centerX), (int)(centerY));
	}


/**
 * degree to radian
 * @param deg
 * @return double
 */
	public static double deg2rad(double deg){
		return deg * Math.PI / 180d;
	}
	/**
	 * 2点間の緯度経度から、距離mを返します。
	 * ヒュベニの公式
	 * @param lat1
	 * @param lng1
	 * @param lat2
	 * @param lng2
	 * @return double 距離(m)
	 */
	public static double calcDistHubeny( double lat1, double lng1, double lat2, double lng2,
			double a, double e2, double m_num) {

		// Hubeny: mean latitude, meridian radius M = m_num/W³ and prime-vertical radius N = a/W,
		// with W from e2. The distance is √((Δφ·M)² + (Δλ·N·cos φ)²).
		double my =  deg2rad( (lat1 + lat2) / 2.0 ); // 緯度の平均値
		double dy =  deg2rad( lat1 - lat2 );   // 緯度の差
		double dx =  deg2rad( lng1 - lng2   );  // 経度の差

		double sin_my =  Math.sin(my);
		double w =  Math.sqrt( 1.0  - e2 * sin_my * sin_my );
		double m =  m_num / ( w * w * w );
		double n = a / w;
		return Math.sqrt( (dy * m) * (dy * m) + (dx * n * Math.cos(my)) * (dx * n * Math.cos(my))) ;
		
	}

	public static double calcDistHubeny( double lat1, double lng1, double lat2, double lng2) {
		return calcDistHubeny(lat1, lng1, lat2, lng2, GRS80_A, GRS80_E2, GRS80_MNUM);
	}

	/**
	 * BESSEL and WGS84 pick their own parameter sets, and every other type goes to the GRS80
	 * overload.
	 */
	public static double calcDistHubery(double lat1, double lng1, double lat2, double lng2, int type){
		double dist=0;
		switch(type){
			case Util.BESSEL:
				dist = calcDistHubeny(lat1, lng1, lat2, lng2, BESSEL_A, BESSEL_E2, BESSEL_MNUM);
				break;
			case Util.WGS84:
				dist = calcDistHubeny(lat1, lng1, lat2, lng2, WGS84_A, WGS84_E2, WGS84_MNUM);
				break;
			default:
				dist = calcDistHubeny(lat1, lng1, lat2, lng2);
				break;
		}
	
		return dist;	
	}

	/**
	 * 2点が北に対して何度の位置かを返す
	 * @param lat1
	 * @param lng1
	 * @param lat2
	 * @param lng2
	 * @return double  角度
	 */
	public static double calcAngle(double lat1, double lng1, double lat2, double lng2){
		// 引数：緯度経度
		// 戻り値：北方向に対する角度
		
		double Lambda1 =  Util.deg2rad( lng1 );
		double Lambda2 =  Util.deg2rad( lng2 );
		double Phi1 =  Util.deg2rad( lat1 );
		double Phi2 =  Util.deg2rad( lat2 );
		
		// Initial great-circle bearing: atan2 of these terms gives radians in −π..π, measured
		// clockwise from north.
		double y =  Math.cos( Phi2 ) *  Math.sin( Lambda2 - Lambda1 );
		double x =  Math.cos( Phi1 ) *  Math.sin(Phi2) - Math.sin( Phi1 ) *  Math.cos( Phi2 ) *  Math.cos( Lambda2 - Lambda1 );
		double radian =  Math.atan2( y ,  x );
		
		// マイナス（北より左）は、360度足す
		if (radian < 0){
			// Negative results are shifted by 2π so the angle falls in 0 to under 360°. A point
			// due east on the equator gives x = 0 and y > 0, so 90°.
			radian = radian + 2 * Math.PI;
		}
		
		double angle = 180 * radian / Math.PI;
		return angle;
	}

	
	/**
	 * 2点の緯度経度からkm単位の距離を返す。
	 * 
	 * @param srcLongitude 出発点の経度
	 * @param srcLatitude  出発点の緯度
	 * @param dstLongitude 目的点の経度
	 * @param dstLatitude  目的点の緯度
	 * @return	float	ｋｍ単位の距離
	 */
	public static float distanceBetweenPoints(float srcLongitude, float srcLatitude, float dstLongitude, float dstLatitude){
		// Converts meters to kilometres. A 500,000 m Hubeny result returns 500.
		double dist = calcDistHubeny(srcLatitude, srcLongitude, dstLatitude, dstLongitude);
		return (float) dist / 1000.0f;
	}

	/**
	 * 2点の緯度経度から角度を返す
	 * @param srcLongitude 出発点の経度
	 * @param srcLatitude  出発点の緯度
	 * @param dstLongitude 目的点の経度
	 * @param dstLatitude  目的点の緯度
	 * @return 北方向を0とした角度
	 */
	public static float angleFromPointToPoint(float srcLongitude, float srcLatitude, float dstLongitude, float dstLatitude){
		// The result is in degrees clockwise from north, from 0 up to under 360.
		double dist = calcAngle(srcLatitude, srcLongitude, dstLatitude, dstLongitude);
		return (float) dist;
	}

}
