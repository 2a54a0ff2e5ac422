package com.obrora.filter;

import com.entity.Sign;

/**
 * What ExpandTabView needs from a drop-down filter view: the view's current choice, and hooks for
 * the moments its drop-down opens and closes.
 */
public interface ViewBaseAction {
	/**
	 * Called when the drop-down closes.
	 */
	public void hide();

	/**
	 * Called when the drop-down opens, with the choice its tab currently shows.
	 */
	public void show(Sign s);

	/**
	 * The current choice, or null before one is built.
	 */
	public Sign getSign();
}
