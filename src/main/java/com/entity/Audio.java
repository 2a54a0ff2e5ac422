/*
 * Carries audio recording and mp3 encoding settings as plain values. Without setter calls it
 * records one channel at 8000 samples per second with record quality 0, and encodes at quality 4
 * and 8000 samples per second.
 */
package com.entity;

public class Audio {
	/**
	 * 录音通道线
	 */
	private int recordChannel = 1;
	/**
	 * 录音品质
	 */
	private int recordQuality = 0;
	/**
	 * 录音每秒采样率
	 */
	private int recordSampleRate = 8000;
	
	/**
	 * mp3的品质
	 */
	private int encodeQuality = 4;
	/**
	 * mp3的每秒采样率
	 */
	private int encodeSampleRate = 8000;
	/**
	 * No setter checks its range or keeps recording and encoding rates in step, so a caller that
	 * changes one sample rate must change the other itself.
	 */
	public int getRecordChannel() {
		return recordChannel;
	}
	public void setRecordChannel(int recordChannel) {
		this.recordChannel = recordChannel;
	}
	public int getRecordQuality() {
		return recordQuality;
	}
	public void setRecordQuality(int recordQuality) {
		this.recordQuality = recordQuality;
	}
	public int getRecordSampleRate() {
		return recordSampleRate;
	}
	public void setRecordSampleRate(int recordSampleRate) {
		this.recordSampleRate = recordSampleRate;
	}
	public int getEncodeQuality() {
		return encodeQuality;
	}
	public void setEncodeQuality(int encodeQuality) {
		this.encodeQuality = encodeQuality;
	}
	public int getEncodeSampleRate() {
		return encodeSampleRate;
	}
	public void setEncodeSampleRate(int encodeSampleRate) {
		this.encodeSampleRate = encodeSampleRate;
	}
	
	
	
}
