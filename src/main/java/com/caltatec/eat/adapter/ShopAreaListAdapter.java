package com.caltatec.eat.adapter;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Area-name list of the shop area screen. Same rows as ShopAreaGridAdapter, which does the
 * work.
 */
public class ShopAreaListAdapter extends ShopAreaGridAdapter {

	public ShopAreaListAdapter(Activity act, ArrayList<String> list) {
		super(act, list);
	}
}
