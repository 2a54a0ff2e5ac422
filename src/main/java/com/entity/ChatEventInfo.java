/*
 * Holds a date event's title, progress step with its color and description, payment title and
 * color, and its action buttons.
 */
package com.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class ChatEventInfo extends BaseEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	public String event_title;
	public String step;
	public String step_color;
	public String step_desc;
	public String pay_color;
	public String pay_title;
	public ArrayList<ChatButtonInfo> button;
}
