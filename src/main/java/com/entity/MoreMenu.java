/*
 * One menu group: a has_child marker and its MoreMenuItem entries in child_lib.
 */
package com.entity;

import java.util.ArrayList;

public class MoreMenu {
	public int has_child;
	public ArrayList<MoreMenuItem> child_lib;
}
