/*
 * A recursive sort node whose child_lib holds further ParamSort entries, or is null.
 */
package com.entity;

import java.util.ArrayList;

public class ParamSort {
	public String desc;
	public String color;
	public ArrayList<ParamSort> child_lib;
}
