package com.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.caltatec.MyApp;
import com.caltatec.R;
import com.solnevel.framework.util.Trace;

import java.util.HashMap;
import java.util.UUID;

/**
 * Device facts: screen size and density, a stable device id, model, OS and app version.
 */
public class Phone {

    private static final String PREF_NAME = "phone_info";
    private static final String PREF_DEVICE_ID = "device_id";

    private static Phone sPhone;
    private Context mContext;
    private String mDeviceId;

    private Phone(Context context) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
    }

    /**
     * One shared instance bound to the application context of the first caller.
     */
    public static Phone getPhone(Context context) {
        if (sPhone == null) {
            sPhone = new Phone(context);
        }
        return sPhone;
    }

    private DisplayMetrics getMetrics() {
        return mContext.getResources().getDisplayMetrics();
    }

    /** Screen width in pixels, read each time so a rotation is reflected. */
    public int getWidth() {
        return getMetrics().widthPixels;
    }

    /** Screen height in pixels. */
    public int getHeight() {
        return getMetrics().heightPixels;
    }

    public int getDensityDpi() {
        return getMetrics().densityDpi;
    }

    /**
     * The telephony device id when the platform grants it, else ANDROID_ID, else a random id
     * kept in preferences so it stays the same across launches.
     */
    public synchronized String getDeviceId() {
        if (!TextUtils.isEmpty(mDeviceId)) {
            return mDeviceId;
        }
        String id = null;
        try {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                id = tm.getDeviceId();
            }
        } catch (Exception e) {
            // No READ_PHONE_STATE, or a platform that no longer hands out the id.
            id = null;
        }
        if (TextUtils.isEmpty(id)) {
            try {
                id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                id = null;
            }
        }
        if (TextUtils.isEmpty(id)) {
            SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            id = pref.getString(PREF_DEVICE_ID, null);
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString().replace("-", "");
                pref.edit().putString(PREF_DEVICE_ID, id).commit();
            }
        }
        mDeviceId = id;
        return mDeviceId;
    }

    public String getMobileModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    private static PackageInfo getPackageInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static Context appContext() {
        if (sPhone != null) {
            return sPhone.mContext;
        }
        return MyApp.gApp;
    }

    /**
     * The app's versionCode from the package manager; 0 when no context is available yet.
     */
    public static int getMeiLiYueVersion() {
        PackageInfo info = getPackageInfo(appContext());
        return info == null ? 0 : info.versionCode;
    }

    /**
     * Device and app facts sent as post parameters (install statistics) and handed to web pages
     * as JSON.
     */
    public static HashMap<String, Object> getClientInfo(Context context) {
        Phone phone = getPhone(context);
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("imei", phone.getDeviceId());
        info.put("model", phone.getMobileModel());
        info.put("brand", Build.BRAND);
        info.put("os", "android");
        info.put("os_version", getOsVersion());
        info.put("sdk", Build.VERSION.SDK_INT);
        info.put("width", phone.getWidth());
        info.put("height", phone.getHeight());
        info.put("dpi", phone.getDensityDpi());
        PackageInfo pi = getPackageInfo(phone.mContext);
        info.put("version", pi == null ? 0 : pi.versionCode);
        info.put("version_name", pi == null || pi.versionName == null ? "" : pi.versionName);
        info.put("package", phone.mContext.getPackageName());
        return info;
    }

    /**
     * Asks before calling: dialing opens the dialer with the number filled in, and the neutral
     * button copies the number.
     */
    public static void showCallDialog(final String phone, final Activity act) {
        if (act == null || act.isFinishing() || TextUtils.isEmpty(phone)) {
            return;
        }
        final String number = phone.trim();
        new AlertDialog.Builder(act)
                .setTitle(R.string.hint)
                .setMessage(number)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            act.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
                        } catch (Exception e) {
                            Trace.e(e.getMessage());
                        }
                    }
                })
                .setNeutralButton(R.string.copy_phone_num, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The text clipboard interface exists on every API level.
                        android.text.ClipboardManager cm = (android.text.ClipboardManager) act
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        if (cm != null) {
                            cm.setText(number);
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
