package com.obrora.wheel.adapter;

import android.content.Context;

/**
 * Rows for the whole numbers minValue..maxValue; row i shows minValue + i, formatted with format
 * (String.format) when one is given. Example: (0, 23, "%02d") gives "00".."23".
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {

	private int minValue;

	private int maxValue;

	private String format;

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		super(context);
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public CharSequence getItemText(int index) {
		if (index >= 0 && index < getItemsCount()) {
			int value = minValue + index;
			return format != null ? String.format(format, value) : Integer.toString(value);
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}
}
