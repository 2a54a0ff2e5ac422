/*
 * One entry of the home visitor list: uid, new-visit flag, avatar URL.
 */
package com.caltatec.home;

public class HomeVisitor {
	public String	uid;
	public int		is_new;
	public String	face;
}
