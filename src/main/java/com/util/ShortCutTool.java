package com.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Parcelable;

/**
 * Home-screen shortcut through the launcher's INSTALL_SHORTCUT / UNINSTALL_SHORTCUT broadcasts
 * (permissions com.android.launcher.permission.INSTALL_SHORTCUT and UNINSTALL_SHORTCUT).
 */
public class ShortCutTool {

    private static final String ACTION_INSTALL = "com.android.launcher.action.INSTALL_SHORTCUT";
    private static final String ACTION_UNINSTALL = "com.android.launcher.action.UNINSTALL_SHORTCUT";

    /** What the shortcut starts: the app's launcher activity, as the launcher itself would. */
    private static Intent launchIntent(Activity act) {
        Intent launch = act.getPackageManager().getLaunchIntentForPackage(act.getPackageName());
        if (launch == null) {
            launch = new Intent(act, act.getClass());
            launch.setAction(Intent.ACTION_MAIN);
            launch.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        return launch;
    }

    private static String appName(Activity act) {
        ApplicationInfo info = act.getApplicationInfo();
        return String.valueOf(info.loadLabel(act.getPackageManager()));
    }

    /**
     * Asks the launcher for a shortcut named after the app, with iconRes as its icon; the
     * launcher is told not to make a second one.
     */
    public static void addShortcut(Activity act, int iconRes) {
        Intent shortcut = new Intent(ACTION_INSTALL);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName(act));
        shortcut.putExtra("duplicate", false);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent(act));
        Parcelable icon = Intent.ShortcutIconResource.fromContext(act, iconRes);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        act.sendBroadcast(shortcut);
    }

    /**
     * Asks the launcher to remove the app's shortcut (same name and target as addShortcut).
     */
    public static void deleteShortCut(Activity act) {
        Intent shortcut = new Intent(ACTION_UNINSTALL);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName(act));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent(act));
        act.sendBroadcast(shortcut);
    }
}
