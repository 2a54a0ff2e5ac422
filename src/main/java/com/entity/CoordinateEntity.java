/*
 * Holds a coordinate conversion reply: an integer status and a list of x and y pairs.
 */
package com.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class CoordinateEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public int status;
	public ArrayList<CoEntity> result;
}
