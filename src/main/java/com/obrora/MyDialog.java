package com.obrora;

import android.content.Context;

/**
 * The loading dialog of the eat screens: the same progress_pro dialog as ProDialog, with the
 * loading text shown when showTxt is set.
 */
public class MyDialog extends ProDialog {

	public MyDialog(Context context, boolean showTxt) {
		super(context, showTxt);
	}
}
