/*
 * Holds one coordinate pair, with x and y both kept as strings.
 */
package com.entity;

public class CoEntity{
	
	public String y;
	public String x;
	
}
