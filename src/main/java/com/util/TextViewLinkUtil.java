package com.util;

import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;

/**
 * Styles a range [start, end) of a spannable text in place.
 */
public class TextViewLinkUtil {

    /** Scales the text size of the range by proportion (1.5f = one and a half times). */
    public static void getRelativeSizeSpan(Spannable text, float proportion, int start, int end) {
        text.setSpan(new RelativeSizeSpan(proportion), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** Colours the range with an ARGB colour. */
    public static void getForegroundColorSpan(Spannable text, int color, int start, int end) {
        text.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** Underlines the range. */
    public static void getUnderlineSpan(Spannable text, int start, int end) {
        text.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
