package com.caltatec.base;

import android.support.v4.app.Fragment;

/**
 * Base of the list fragments: a support Fragment that can reload its content (IUIRefresh) and show
 * or hide an empty placeholder (IUIEmpty).
 */
public abstract class BaseFragment extends Fragment implements IUIRefresh, IUIEmpty {

	/**
	 * Reloads the content from its first page.
	 */
	public abstract void refreshUi();

}
