/*
 * Socket settings: host, port, delays, timeout, two boolean switches and a login string.
 */
package com.entity;

public class ParamSocket extends BaseEntity {
	private static final long serialVersionUID = 1L;
	public String host;
	public int port;
	public int reconnectDelay;
	public int heartDelay;
	public boolean pushInterval;
	public boolean disablePushSound;
	public int timeout;
	public String loginString;
}
