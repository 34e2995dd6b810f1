/*
 * Holds one typhoon's summary values and its list of track positions, and can pass between Android
 * components as a Parcelable or be serialized. Callers fill it through setters and addPosition,
 * can order the track with sortPositions, and check completeness with validate. getCurrentPosition
 * picks the first position not marked past. writeToParcel and the private Parcel constructor must
 * handle the fields in the same order.
 */
package jp.ne.quadabex.jtwctyphoon;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class TyphoonInfo implements Serializable, Parcelable {
	
	//更新時刻
	Date update = null;
	//種類
	private String type;
	//台風名称
	private String name;
	//台風ファイル（JMV)ファイル名
	private String jmvFileName;
	//気圧
	private int atmosphere = 0;
	//強さカテゴリ
	private String strength = "-";
	//最大風速
	private float windVelocity = 5;
	//波高
	private float waveHeight = 3;
	//台風の位置情報（リスト形式）
	private List<Position> positions = new ArrayList<>();
	
	
	public TyphoonInfo(){}

	public void setName(String name) {
		// trim throws NullPointerException on null, so name must be non-null here and in the
		// two-argument constructor.
		this.name = name.trim();
	}
	
	public TyphoonInfo(String name, String jmvFileName){
		this.name = name.trim();
		this.jmvFileName = jmvFileName;
	}
	
	/**
	 * Parcelからの復元用
	 * @param parcel
	 */
	private TyphoonInfo(Parcel parcel) {
		// Reads in exactly the order writeToParcel writes, so adding or moving a field in only one
		// of them misreads every later value.
		this.name = parcel.readString();
		this.type = parcel.readString();
		this.jmvFileName = parcel.readString();
		// writeSerializable accepts null, so an unset update comes back as null.
		this.update = (Date) parcel.readSerializable();
		this.atmosphere = parcel.readInt();
		this.strength = parcel.readString();
		this.windVelocity = parcel.readFloat();
		this.waveHeight = parcel.readFloat();
		positions = new ArrayList<>();
		parcel.readList(positions, null);
	}

	public String getName(){
		return name;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public String getJmvFileName() {
		return jmvFileName;
	}

	public int getAtmosphere() {
		return atmosphere;
	}

	public void setAtmosphere(int atmosphere) {
		this.atmosphere = atmosphere;
	}

	public String getStrength() {
		return strength;
	}

	public void setStrength(String strength) {
		this.strength = strength;
	}

	public float getWindVelocity() {
		return windVelocity;
	}

	public void setWindVelocity(float windVelocity) {
		this.windVelocity = windVelocity;
	}

	public float getWaveHeight() {
		return waveHeight;
	}

	public void setWaveHeight(float waveHeight) {
		this.waveHeight = waveHeight;
	}

	public Date getUpdate() {
		return update;
	}

	public void setUpdate(Date update) {
		this.update = update;
	}

	public void addPosition(Position position){
		this.positions.add(position);
	}
	public void addPosition(int order, Position position){
		this.positions.add(order, position);
	}
	public Position getPosition(int order){
		return this.positions.get(order);
	}

	/**
	 * Scans in list order, so sortPositions should run first if order matters. Returns null when
	 * the list is empty or every position is past.
	 */
	public Position getCurrentPosition() {
		Iterator<Position> iterator = positions.iterator();
		while(iterator.hasNext()){
			Position position = iterator.next();
			if(!position.isPast()){
				return position;
			}
		}
		return null;
	}
	
	public int getCurrentPositionIndex(){
		// Position does not override equals, so indexOf matches by identity: [past, past, current,
		// future] gives 2. With no current position the result is -1, unless the list holds a
		// null.
		return positions.indexOf(getCurrentPosition());
	}
	
	/**
	 * Returns the live list, so changes made by the caller affect this object.
	 */
	public List<Position> getPositions() {
		return this.positions;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int arg1) {
		parcel.writeString(this.name);
		parcel.writeString(this.type);
		parcel.writeString(this.jmvFileName);
		parcel.writeSerializable(this.update);
		parcel.writeInt(this.atmosphere);
		parcel.writeString(this.strength);
		parcel.writeFloat(this.windVelocity);
		parcel.writeFloat(this.waveHeight);
		parcel.writeList(this.positions);
	}
	
	public static final Parcelable.Creator<TyphoonInfo> CREATOR = new Parcelable.Creator<TyphoonInfo>() {

		@Override
		public TyphoonInfo createFromParcel(Parcel parcel) {
			return new TyphoonInfo(parcel);
		}

		@Override
		public TyphoonInfo[] newArray(int size) {
			return new TyphoonInfo[size];
		}
	};
	
	//位置情報を更新時刻順にソートする
	public void sortPositions(){
		// Collections.sort is stable, so positions with equal update times keep their relative
		// order.
		Collections.sort(positions, new PositionComparator());
	}
	//更新時刻・名称・種別・位置情報が揃っているかを検証する
	public boolean validate(){
		// Only null and emptiness are checked, so an empty name or type string still passes.
		boolean result = true;
		if (update == null){
			result = false;
		} else if (name == null){
			result = false;
		} else if (type == null){
			result = false;
		} else if (positions.size() == 0){
			result = false;
		}
		return result;
	}
}
