// Stand-in for PhoneGap's com.phonegap.api.PhonegapActivity (PhoneGap's Android library is not served
// by any registry here): the Activity type under DroidGap that the application keeps
// (JJDDApplication.setPhoneAct) and finishes on exit. The project uses no member of its own.
package com.phonegap.api;

import android.app.Activity;

public abstract class PhonegapActivity extends Activity {
}
