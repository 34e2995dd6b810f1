/*
 * Holds one storm's summary (two names, an integer central pressure and a strength label) and lets
 * it travel between Android components as a Parcelable. The private Parcel constructor reads the
 * fields in exactly the order writeToParcel writes them, so the two must always change together.
 * CREATOR is the hook the platform calls to rebuild single instances and arrays from a parcel.
 */
package jp.ne.quadabex.jtwctyphoon;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 気象庁の台風ページから取得した台風の情報（JTWC名、日本語名、中心気圧、強さ）
 */
public class JMATyphoonInfo implements Parcelable {

	//JTWCでの名称
	private String englishName;
	//気象庁での名称
	private String japaneseName;
	//中心気圧
	private int centerAtom;
	//強さ
	private String strength;

	public JMATyphoonInfo(String englishName, String japaneseName, int centerAtom, String strength) {
		this.englishName = englishName;
		this.japaneseName = japaneseName;
		this.centerAtom = centerAtom;
		this.strength = strength;
	}

	/**
	 * Parcelからの復元用
	 * @param parcel
	 */
	private JMATyphoonInfo(Parcel parcel) {
		// Read order must match writeToParcel: string, string, int, string. A mismatch shifts
		// every later field and silently garbles the object.
		this.englishName = parcel.readString();
		this.japaneseName = parcel.readString();
		this.centerAtom = parcel.readInt();
		this.strength = parcel.readString();
	}

	public String getEnglishName() {
		return englishName;
	}

	public int getCenterAtom() {
		return centerAtom;
	}

	public String getStrength() {
		return strength;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(this.englishName);
		parcel.writeString(this.japaneseName);
		parcel.writeInt(this.centerAtom);
		parcel.writeString(this.strength);
	}

	public static final Parcelable.Creator<JMATyphoonInfo> CREATOR = new Parcelable.Creator<JMATyphoonInfo>() {

		@Override
		public JMATyphoonInfo createFromParcel(Parcel parcel) {
			return new JMATyphoonInfo(parcel);
		}

		@Override
		public JMATyphoonInfo[] newArray(int size) {
			return new JMATyphoonInfo[size];
		}
	};
}
