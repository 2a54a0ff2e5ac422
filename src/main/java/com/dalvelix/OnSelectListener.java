/*
 * Single-method listener that is handed a Sign value through getValue.
 */
package com.dalvelix;

import com.entity.Sign;

public interface OnSelectListener {
	public void getValue(Sign value);
}
