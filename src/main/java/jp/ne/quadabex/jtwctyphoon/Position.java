/*
 * Holds one point of a typhoon track: longitude, latitude, velocity, an integer time, an update
 * timestamp in milliseconds, three four-slot radius arrays and a flag marking the point as past.
 * It is a mutable value object, and being Serializable lets TyphoonInfo write its position list
 * into a Parcel.
 */
package jp.ne.quadabex.jtwctyphoon;

import java.io.Serializable;

public class Position implements Serializable {

	public enum wind{
		R064,
		R050,
		R034,
	}
	public enum direction{
		NE,
		SE,
		SW,
		NW,
	}

	
	/**
	 * Stored and returned unchanged, and PositionComparator orders by updateInMillis instead.
	 */
	private int time;
	//更新時刻（ミリ秒形式）
	private long updateInMillis;
	private float longitude;
	private float latitude;
	private float velocity;
	/**
	 * Each radius array has four slots, as many as the direction values. The getters return the
	 * array itself, so writing into it changes this Position.
	 */
	private float[] r64 = new float[4];
	private float[] r50 = new float[4];
	private float[] r34 = new float[4];
	/**
	 * The five-argument constructor leaves this false, and TyphoonInfo.getCurrentPosition returns
	 * the first position whose flag is false.
	 */
	private boolean past = false;
	

	public Position(int time, long update, float longitude, float latitude, float velocity){
		this.time = time;
		this.updateInMillis = update;
		this.longitude = longitude;
		this.latitude = latitude;
		this.velocity = velocity;
	}
	
	public Position(int time, long update, float longitude, float latitude, float velocity, boolean past){
		this.time = time;
		this.updateInMillis = update;
		this.longitude = longitude;
		this.latitude = latitude;
		this.velocity = velocity;
		this.past = past;
	}
	
	public int getTime() {
		return time;
	}
	public void setTime(int time) {
		this.time = time;
	}
	public float getLongitude() {
		return longitude;
	}
	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}
	public float getLatitude() {
		return latitude;
	}
	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}
	public float getVelocity() {
		return velocity;
	}
	public void setVelocity(float velocity) {
		this.velocity = velocity;
	}
	public long getUpdateInMillis() {
		return updateInMillis;
	}
	public void setUpdateInMillis(long updateInMillis) {
		this.updateInMillis = updateInMillis;
	}
	public float[] getR64() {
		return r64;
	}
	public void setR64(float[] r64) {
		this.r64 = r64;
	}
	public float[] getR50() {
		return r50;
	}
	public void setR50(float[] r50) {
		this.r50 = r50;
	}
	public float[] getR34() {
		return r34;
	}
	public void setR34(float[] r34) {
		this.r34 = r34;
	}
	public boolean isPast() {
		return past;
	}
	public void setPast(boolean past) {
		this.past = past;
	}
	
}
