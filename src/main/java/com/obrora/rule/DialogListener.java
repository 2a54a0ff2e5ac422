/*
 * Callbacks a dialog uses to report confirmed text, a bundle, or cancellation.
 */
package com.obrora.rule;

import android.os.Bundle;

public interface DialogListener {
    void onPositive(String text);
    void onPositive(Bundle mListData);
    void onNegative();
}
