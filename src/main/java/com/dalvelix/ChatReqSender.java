/*
 * Single-method contract whose post method takes an Android Context to act on.
 */
package com.dalvelix;

import android.content.Context;

public interface ChatReqSender {
    public abstract void post(Context context);
}
