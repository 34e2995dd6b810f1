/*
 * Reads typhoon bulletin text files into TyphoonInfo objects and rates how close each storm is to
 * the user's location. analyzeFiles reads each file line by line. It picks the name, the issue
 * time, wind and wave figures, the forecast positions with their wind radii, and the past
 * positions out of fixed line shapes. Each result is kept only if it passes validate.
 * calclateWarningLevel takes such a list and compares the user's distance and bearing from each
 * current position against that position's radii. calclatePushLevel compares a new list with the
 * previous one, then measures the user's distance from the typhoon whose name is stored under
 * "ONWATCH_KEY" in the default shared preferences.
 */
package jp.ne.quadabex.jtwctyphoon;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * 台風情報から警戒レベルの取得を行う
 *
 */
public class TyphoonUtil {
	private static final String TAG = "TyphoonUtil";

	/**
	 * Warning levels returned by calclateWarningLevel, ordered so that a higher number means the
	 * user is inside a stronger wind radius.
	 */
	public static final int LEVEL_UNKNOWN = -1;
	public static final int LEVEL_0 = 0;
	public static final int LEVEL_1 = 1;
	public static final int LEVEL_2 = 2;
	public static final int LEVEL_3 = 3;
	
	/**
	 * Results of calclatePushLevel: the distance bands for the watched typhoon, plus codes for a
	 * new typhoon and for a changed update time.
	 */
	public static final int PUSH_NONE = 0;
	public static final int PUSH_500 = 1;
	public static final int PUSH_1000 = 2;
	public static final int PUSH_2000 = 3;
	public static final int PUSH_NEW_TYPHOON = 100;
	public static final int PUSH_UPDATED = 200;
	

	/**
	 * 指定されたファイルをパースし、結果をTyphoonInfo配列にして返却する
	 * @param files パース対象のファイル配列（パスの配列)
	 * @return パース済みの台風Info配列
	 */
	public static ArrayList<TyphoonInfo> analyzeFiles(Context context, String[] files){
		// Every path gets its own TyphoonInfo, but a TyphoonInfo is added to this list only when
		// validate passes, so the result can hold fewer entries than files.
		ArrayList<TyphoonInfo> list = new ArrayList<TyphoonInfo>();
		// Forecast hours are counted from baseTime. It starts at the current time and is replaced
		// by the issue time parsed from the third line.
		long baseTime = System.currentTimeMillis();
		
		// 台風タグと日本語表記のマッピングを作成。
		String[] tags = new String[6];
		// The tags and nlsNames arrays are parallel. The first tag found in the subject wins, so
		// the order here decides which name is used when several tags match.
		tags[0] = context.getString(R.string.tag_tropical_storm);
		tags[1] = context.getString(R.string.tag_tropical_depression);
		tags[2] = context.getString(R.string.tag_tropical_cyclone);
		tags[3] = context.getString(R.string.tag_super_typhoon);
		tags[4] = context.getString(R.string.tag_typhoon);
		tags[5] = context.getString(R.string.tag_hurricane);
		
		String[] nlsNames = new String[6];
		nlsNames[0] = context.getString(R.string.nls_name_tropical_storm);
		nlsNames[1] = context.getString(R.string.nls_name_tropical_depression);
		nlsNames[2] = context.getString(R.string.nls_name_tropical_cyclone);
		nlsNames[3] = context.getString(R.string.nls_name_super_typhoon);
		nlsNames[4] = context.getString(R.string.nls_name_typhoon);
		nlsNames[5] = context.getString(R.string.nls_name_hurricane);
		
		// A read or date-parse error stops reading that file but still falls through to
		// sortPositions and validate, so whatever was parsed before the error can still be kept.
		for(String url : files){
			boolean getWind = false;
			boolean getWave = false;
			
			TyphoonInfo typhoonInfo = new TyphoonInfo();
			try (FileInputStream is = new FileInputStream(url)) {
				// ファイル読み込み
				BufferedReader br = new BufferedReader(new InputStreamReader( is,"UTF-8"));
				// str gathers the whole file only for the debug log after the loop.
				String strTemp = "";
				String str = "";
				// lineCount starts at 1 so that the check below matches the third physical line. A
				// third line that starts with "SUBJ:" is taken as the subject instead.
				int lineCount = 1;
				while ((strTemp = br.readLine()) != null) {
					str += strTemp + "\n";
                    Log.d(TAG, "line = " + strTemp);
                    
					if(strTemp.startsWith("SUBJ:")){
						// Keeps the text after "SUBJ:" up to and including the first ')', in upper
						// case. The line must contain a ')' past position 5.
						StringBuffer buffer = new StringBuffer(strTemp.substring(5, strTemp.indexOf(")") + 1).toUpperCase());
						String translated = "";
						int i = 0;						
						// When no tag matches, i ends equal to tags.length, so the type set after
						// the loop becomes null.
						for(String tag : tags){
							// Tagが入っているかの判定をする
							int start = buffer.indexOf(tag);
							if (start != -1) {
								// TAGが入っている
								translated = buffer.replace(start, start + tag.length(), nlsNames[i]).toString();
								Log.d(TAG, "map " + strTemp + " from " + tag + " to " +  translated);
								break;
							}
							i++;
						}
						// If no tag matches, the type stays null and validate drops the file.
						typhoonInfo.setName(translated);
						typhoonInfo.setType(i < nlsNames.length ? nlsNames[i] : null);

                    }else if(lineCount == 3){
						// Third Line
						SimpleDateFormat formatter = new SimpleDateFormat(context.getString(R.string.date_format_main_scan_jmv));
						TimeZone gmtZone = TimeZone.getTimeZone("UTC");
						formatter.setTimeZone(gmtZone);
						// Only the first 10 characters are parsed, in UTC, with the format from
						// resources. A ParseException here ends this file's loop.
						Date date = formatter.parse(strTemp.substring(0, 10));
						typhoonInfo.setUpdate(date);
						baseTime = date.getTime();
					}else if(getWind == false && strTemp.indexOf("MAX SUSTAINED WINDS") != -1
							&& strTemp.indexOf("GUSTS") != -1){
						// Only the first line with both phrases is used. The value is the text
						// from just past "GUSTS " up to the last "KT", so for "... GUSTS 125 KT"
						// it is "125 ", which parseFloat accepts with the trailing space.
						String wind = strTemp.substring(strTemp.indexOf("GUSTS") + 6, strTemp.lastIndexOf("KT"));
						Log.d(TAG, "Max sustained winds : " + wind);
						float windVelocity = Float.parseFloat(wind);
						typhoonInfo.setWindVelocity(windVelocity);
						getWind = true;
					}else if(getWave == false && strTemp.indexOf("MAXIMUM SIGNIFICANT WAVE HEIGHT AT") != -1
							&& strTemp.indexOf("FEET") != -1){
						// .MAXIMUM SIGNIFICANT WAVE HEIGHT AT 57 FEET IS 30 FEET.
						String wave = strTemp.substring(strTemp.indexOf("IS") + 2, strTemp.lastIndexOf("FEET"));
						// For the example above, the text after the first "IS" up to the last
						// "FEET" is " 30 ", which gives 30 feet before conversion to meters.
						Log.d(TAG, "Max wave height : " + wave);
						float waveHeight = Float.parseFloat(wave) * MainActivity.FEET_TO_METER;
						typhoonInfo.setWaveHeight(waveHeight);
						getWave = true;
						
					}else if(strTemp.trim().matches("^T[0-9]{3}.*")){
						// 時刻付き位置情報
						String[] columns = strTemp.split(" ");
						// The columns come from the untrimmed line split on single spaces: 0 is
						// "T" plus the hour, 1 is latitude in tenths with an N/S suffix, 2 is
						// longitude in tenths with an E/W suffix, 3 is velocity. For "T012 245N
						// 1305E 100" this gives hour 12, 24.5, 130.5 and 100.
						Log.d(TAG, columns[0] + " position : " + columns[1] + ", " + columns[2]);
						Log.d(TAG, columns[0].substring(1, 4));
						int time = Integer.parseInt(columns[0].substring(1, 4));
						// Latitude is flipped negative for a trailing S, and longitude for a
						// trailing W.
						float latitude  = Integer.parseInt(columns[1].substring(0, columns[1].length() - 1)) / 10.0f;
						if(columns[1].endsWith("S")){
							latitude *= -1;
						}
						float longitude = Integer.parseInt(columns[2].substring(0, columns[2].length() - 1)) / 10.0f;
						if(columns[2].endsWith("W")){
							longitude *= -1;
						}
						Log.d(TAG, "Current position : " + longitude + ", " + latitude + ", time = " + time);
						float velocity = Integer.parseInt(columns[3]);
						
						// The hour offset becomes milliseconds after baseTime. T012 adds 12 ×
						// 3,600,000 = 43,200,000 ms. The radii are reset next, so only the blocks
						// found on this line are set.
						Position position = new Position(time, baseTime + time * 60 * 60 * 1000, longitude, latitude, velocity);
							
						// R64～R34はこのカラムに一つだけ表記されるとは限らない。
						position.setR64(null);
						position.setR50(null);
						position.setR34(null);
						// 順序がNMの数になる
						// 北東、南東、南西、北西
						// 二列目
						if(columns.length >= 14 && columns[4] != null){
							// The first radius block: column 4 labels it R064, R050 or R034, and
							// columns 5, 8, 11 and 14 hold the NE, SE, SW and NW values in
							// nautical miles.
							int i = 0;
							float[] nm = new float[4];
							for(int col = 5; col < 15; col += 3){
								int len = Integer.parseInt(columns[col]);
								nm[i] = len;
								i++;
							}
							if(columns[4].startsWith("R064")){
								position.setR64(nm);
							}else if(columns[4].startsWith("R050")){
								position.setR50(nm);
							}else if(columns[4].startsWith("R034")){
								position.setR34(nm);
							}
						}
						// three列目
						if(columns.length >= 27 && columns[17] != null){
							// The second block uses the same layout, labelled at column 17 with
							// values at 18, 21, 24 and 27. A later block with the same label
							// overwrites an earlier one.
							int i = 0;
							float[] nm = new float[4];
							for(int col = 18; col < 28; col += 3){
								int len = Integer.parseInt(columns[col]);
								nm[i] = len;
								i++;
							}
							if(columns[17].startsWith("R064")){
								position.setR64(nm);
							}else if(columns[17].startsWith("R050")){
								position.setR50(nm);
							}else if(columns[17].startsWith("R034")){
								position.setR34(nm);
							}
						}
						// four列目
						if(columns.length >= 40 && columns[30] != null){
							// The third block is labelled at column 30, with values at 31, 34, 37
							// and 40.
							int i = 0;
							float[] nm = new float[4];
							for(int col = 31; col < 41; col += 3){
								int len = Integer.parseInt(columns[col]);
								nm[i] = len;
								i++;
							}
							if(columns[30].startsWith("R064")){
								position.setR64(nm);
							}else if(columns[30].startsWith("R050")){
								position.setR50(nm);
							}else if(columns[30].startsWith("R034")){
								position.setR34(nm);
							}
						}

						typhoonInfo.addPosition(position);		
					}else if(strTemp.trim().matches("^[0-9]{10}.*")){
						// 過去の位置情報
						// 10桁の日付
						Log.d(TAG, "past data : " + strTemp.trim());
						// Past lines use fixed character positions on the trimmed line: 2–10 date,
						// 11–15 latitude, 15–20 longitude, 21 onward velocity. Shorter lines are
						// skipped.
						if(strTemp.trim().length() > 21){
							String date = strTemp.trim().substring(2, 10);
							
							SimpleDateFormat formatter = new SimpleDateFormat(context.getString(R.string.date_format_main_scan_jmv_past));
							TimeZone gmtZone = TimeZone.getTimeZone("UTC");
							formatter.setTimeZone(gmtZone);
							Date pastDate = formatter.parse(date);
							long time = pastDate.getTime();
							
							String latitudeStr = strTemp.trim().substring(11, 15).trim();
							String longitudeStr = strTemp.trim().substring(15, 20).trim();
							float latitude  = Integer.parseInt(latitudeStr.substring(0, latitudeStr.length() - 1)) / 10.0f;
							if(latitudeStr.endsWith("S")){
								latitude *= -1;
							}
							float longitude = Integer.parseInt(longitudeStr.substring(0, longitudeStr.length() - 1)) / 10.0f;
							if(longitudeStr.endsWith("W")){
								longitude *= -1;
							}

							float velocity = Float.parseFloat(strTemp.trim().substring(21));
							
							Log.d(TAG, "date : " + pastDate + ", latitude : " + latitude + ", longitude : " + longitude + ", velocity : " + velocity);
							
							// Past positions get hour -1 and the extra true flag. They are
							// appended straight to the list from getPositions rather than through
							// addPosition.
							Position position = new Position(-1, time, longitude, latitude, velocity, true);
							
							typhoonInfo.getPositions().add(position);		
						}
					}
					lineCount++;
				}
				Log.d(TAG, "##### of positions = " + typhoonInfo.getPositions().size());
				Log.d(TAG, "file = " + str);
				// Closing by hand is in addition to the try-with-resources, which closes the
				// stream as well.
				br.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			// postion をソートする
			typhoonInfo.sortPositions();

			// 取得したinfoのチェックを行う
			if(typhoonInfo.validate()){
				list.add(typhoonInfo);
			}
		}
		return list;

	}
	
	
	/**
	 * ユーザーの位置情報と、選択された台風リストから、警戒レベルを算出する。
	 * @param selectedTyphoons 選択された情報
	 * @param longitude ユーザーの経度
	 * @param latitude ユーザーの緯度
	 * @return 警戒レベル
	 */
	public static int calclateWarningLevel(List<TyphoonInfo> selectedTyphoons, float longitude, float latitude){
        // The level only rises. Each check needs the current level to be below its target, and
        // continue skips the weaker radii once one matches, so the result is the highest level
        // over all typhoons. For example, if one storm gives LEVEL_2, a later storm inside only
        // R34 leaves it at LEVEL_2.
        int warnLevel = TyphoonUtil.LEVEL_0;
		for(TyphoonInfo selected : selectedTyphoons){
			// getCurrentPosition must return a position for every selected typhoon.
			Position position = selected.getCurrentPosition();
			float baseLatitude = position.getLatitude();
			float baseLongitude = position.getLongitude();
			float distance = Util.distanceBetweenPoints(baseLongitude, baseLatitude, longitude, latitude);
			// The bearing runs from the typhoon centre to the user, in degrees clockwise from
			// north. It picks the radius quadrant, so 135° gives index 1 (SE).
			float angle = Util.angleFromPointToPoint(baseLongitude, baseLatitude, longitude, latitude);
			// 北東、南東、南西、北西の順で入っている
			int index = 0;
			if(angle  < 90){
				// 北東
				index = 0;
			}else if(angle < 180){
				// 南東
				index = 1;
			}else if(angle < 270){
				// 南西
				index = 2;
			}else{
				// 北西
				index = 3;
			}

			// Rの単位はNMなので、1.852を掛けてkmに換算して比較する
			if(position.getR64() != null && distance < position.getR64()[index] * MainActivity.NMILE_TO_KM
					&& (warnLevel == TyphoonUtil.LEVEL_0 || warnLevel == TyphoonUtil.LEVEL_1 || warnLevel == TyphoonUtil.LEVEL_2)){
				// R64に入っている
				warnLevel = TyphoonUtil.LEVEL_3;
                // Without continue, the R50 and R34 checks below would run for the same typhoon.
                // They would fail here anyway because their level conditions exclude LEVEL_3.
                continue;
			}
			if(position.getR50() != null && distance < position.getR50()[index]  * MainActivity.NMILE_TO_KM
					&&(warnLevel == TyphoonUtil.LEVEL_0 || warnLevel == TyphoonUtil.LEVEL_1)){
				// R50に入っている
				warnLevel = TyphoonUtil.LEVEL_2;
                continue;
			}
			if(position.getR34() != null && distance < position.getR34()[index]  * MainActivity.NMILE_TO_KM
					&& warnLevel == TyphoonUtil.LEVEL_0){
				warnLevel = TyphoonUtil.LEVEL_1;
                continue;
			}
		}
		return warnLevel;
	}
	
	/**
	 * 前回の台風情報との比較と、監視対象の台風との距離から通知レベルを算出する。
	 * @param context コンテキスト
	 * @param selectedTyphoons 今回の台風情報
	 * @param prevTyphoons 前回の台風情報
	 * @param longitude ユーザーの経度
	 * @param latitude ユーザーの緯度
	 * @return 通知レベル
	 */
	public static int calclatePushLevel(Context context, List<TyphoonInfo> selectedTyphoons, List<TyphoonInfo> prevTyphoons, float longitude, float latitude){
		int result = PUSH_NONE;
		
		// The name of the watched typhoon is read from default preferences, with "" when it is not
		// set.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String typhoonOnWatch = prefs.getString("ONWATCH_KEY", "");

		// 新しい時間のデータが入ってきた場合に変更があったとする。
		if(prevTyphoons != null && prevTyphoons.size() != 0 
				&& selectedTyphoons != null && selectedTyphoons.size() != 0 
				&& (selectedTyphoons.get(0).getUpdate().compareTo(prevTyphoons.get(0).getUpdate()) != 0)){
			// Only the first entries' update dates are compared. Any difference returns
			// PUSH_UPDATED before the new-typhoon or distance checks, and getUpdate must not be
			// null.
			return PUSH_UPDATED;
		}
		
		// 新しい台風がないかを調べる
		boolean result1 = isThereNewTyphonn(selectedTyphoons, prevTyphoons);

		// 新しい台風があった時の処理
		if(result1){
			// A null prevTyphoons always lands here, because isThereNewTyphonn returns true for
			// it.
			return PUSH_NEW_TYPHOON;
		}

		Log.d(TAG, "Typhoon on watch : " + typhoonOnWatch);
		// typhoonCntr is the 1-based list position of the watched typhoon, used only in the log.
		int typhoonCntr = 1;
		// Only the first typhoon whose name equals the watched name is measured. If none matches,
		// the result stays PUSH_NONE.
		for(TyphoonInfo typhoon : selectedTyphoons){
			if(typhoon.getName().equals(typhoonOnWatch)){
				// ユーザーの監視対象台風がリストに含まれている時
				Log.d(TAG,"Typhonn on watch is found at " + typhoonCntr);
				result = PUSH_NONE;
				float distance = Util.distanceBetweenPoints(longitude,  latitude,
						typhoon.getCurrentPosition().getLongitude(), typhoon.getCurrentPosition().getLatitude());
				// The bands include their upper bounds: 500 km gives PUSH_500, 750 km gives
				// PUSH_1000, and 2500 km leaves PUSH_NONE.
				if(distance <= 500){
					// 500km近接通知。
					result = PUSH_500;
				}else if(distance <= 1000){
					// 1000km近接通知。
					result = PUSH_1000;
				}else if(distance <= 2000){
					// 2000km近接通知。
					result = PUSH_2000;
				}
				break;
			}
			typhoonCntr++;
		}


		return result;
	}
	
	
	/**
	 * 新しい（前回と比較して変わった）台風が含まれているかどうか返却する
	 * @param selectedTyphoons
	 * @param prevTyphoons
	 * @return　新しい台風ならtrue
	 */
	public static boolean isThereNewTyphonn(List<TyphoonInfo> selectedTyphoons, List<TyphoonInfo> prevTyphoons){
		// Returns true when prevTyphoons is null, or when some name in the new list is missing
		// from the previous list. Typhoons that only dropped out of the new list do not count, so
		// an empty new list returns false.
		boolean result = true;
		if(prevTyphoons != null){
			boolean isAllExists = true;
			for(TyphoonInfo selectedTf : selectedTyphoons){
				boolean isExist = false;
				for(TyphoonInfo prevTf : prevTyphoons){
					// The inner loop does not stop at a match, so duplicate names in either list
					// change nothing.
					if(selectedTf.getName().equals(prevTf.getName())){
						isExist = true;
					}
				}
				if(isExist == false){
					isAllExists = false;
				}
			}
			if(isAllExists){
				// 全部存在する
				result = false;
			}
		}
		return result;
	}
}
