/*
 * Holds nested string lists, a selected value and a callback name.
 */
package com.entity;

import java.util.ArrayList;

public class WebTimePicker {
	public ArrayList<ArrayList<String>> listData;
	public String selectedValue;
	public String successFunc;

	
}
