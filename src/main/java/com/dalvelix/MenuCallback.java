/*
 * Receives the left and right ParamMenuItem lists and a hasRight flag in one call.
 */
package com.dalvelix;

import com.entity.ParamMenuItem;

import java.util.ArrayList;

/**
 * 菜单状态改变监听回调
 * 
 * 
 */
public interface MenuCallback {
	void menuReady(ArrayList<ParamMenuItem> lmenuList, ArrayList<ParamMenuItem> rmenuList, boolean hasRight);
}
