package com.api.toast;

/**
 * Listener with one callback for toast dismissal.
 */
public interface OnDismissListener {
    /** Called when this toast is dismissed. */
    public void onDismiss();
}
