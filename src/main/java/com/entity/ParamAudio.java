/*
 * Audio settings with preset defaults, which apply unless a caller overwrites the public fields.
 */
package com.entity;

public class ParamAudio{
	/**
	 * 录音采样率
	 */
	public int recordSampleRate = 8000;
	/**
	 * 录音音质
	 */
	public int recordQuality = 0;
	/**
	 * 录音声道
	 */
	public int recordChannel = 1;
	/**
	 * 录音采样精度
	 */
	public int encodeQuality = 2;
	/**
	 * 录音转码采样率
	 */
	public int encodeSampleRate = 8000;
}
