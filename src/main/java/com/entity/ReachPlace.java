/*
 * One place with an address, uid and name, plus coordinates held in an inner Loc.
 */
package com.entity;

public class ReachPlace {
	public String address;
	public String uid;
	public String name;
	public Loc location;

	public class Loc {
		public String lat;
		public String lng;
	}
}
