package jp.ne.quadabex.jtwctyphoon;

import java.util.Comparator;

//位置データを更新時刻順にソートするためのクラス
public class PositionComparator implements Comparator<Position> {

	@Override
	public int compare(Position _lher, Position _rher){
		// Never returns 0, so equal times break the comparator contract; sort may then throw
		// IllegalArgumentException ("Comparison method violates its general contract").
		return _lher.getUpdateInMillis() < _rher.getUpdateInMillis() ? -1 : 1;
	}
}
