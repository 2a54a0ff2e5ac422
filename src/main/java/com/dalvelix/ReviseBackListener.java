/*
 * Single callback that receives a CoordinateEntity and an int event type.
 */
package com.dalvelix;

import com.entity.CoordinateEntity;

public interface ReviseBackListener {
	public void changeOver(CoordinateEntity coor,int  eventType);
}
