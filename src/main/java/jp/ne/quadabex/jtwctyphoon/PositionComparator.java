/*
 * Orders positions by ascending updateInMillis, and Long.compare avoids the overflow that
 * subtracting longs could cause.
 */
package jp.ne.quadabex.jtwctyphoon;

import java.util.Comparator;

//位置データを更新時刻順にソートするためのクラス
public class PositionComparator implements Comparator<Position> {

	@Override
	public int compare(Position _lher, Position _rher){
		return Long.compare(_lher.getUpdateInMillis(), _rher.getUpdateInMillis());
	}
}
