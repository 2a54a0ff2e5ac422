/*
 * Groups the socket, upload and audio parameter objects in one place.
 */
package com.entity;

public class ParamConfig {
	public ParamSocket socket;
	public ParamUpload upload;
	public ParamAudio audio;
}
