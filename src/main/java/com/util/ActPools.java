/*
 * Keeps a process-wide registry of activities keyed by class name, plus two checks on whether the
 * app is in the foreground or has running tasks. The registry holds each activity through a
 * WeakReference, so an entry does not keep its activity alive. Every registry method synchronizes
 * on the class. CrashHandler reads the map to finish every still-referenced activity before it
 * kills the process.
 */
package com.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class ActPools {

	/**
	 * One slot per class name: setActiveContext overwrites the earlier entry for the same name.
	 */
	static HashMap<String, WeakReference<Activity>> contextObjects = new HashMap<String, WeakReference<Activity>>();
	
	/**
	 * True only when a running process whose name equals this package name reports
	 * IMPORTANCE_FOREGROUND; a null process list gives false.
	 */
	public static boolean isAppOnForeground(Context context) {
	    // Returns a list of application processes that are running on the device
	    
	    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    String packageName = context.getPackageName();

	    List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
	    if (appProcesses == null)
	        return false;

	    for (RunningAppProcessInfo appProcess : appProcesses) {
	        // The name of the process that this object is associated with.
	        if (appProcess.processName.equals(packageName) && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
	            return true;
	        }
	    }

	    return false;
	}
	
	@SuppressWarnings("deprecation")
	public static boolean isAppRunging(Context context) {
	       ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	       
	       // Checks up to 100 tasks for this package as either the top or the base
	       // activity.
	       List<RunningTaskInfo> list = am.getRunningTasks(100);
	       boolean isAppRunging = false;
	       String MY_PKG_NAME = context.getPackageName();
	       for (RunningTaskInfo info : list) {
	             if (info.topActivity.getPackageName().equalsIgnoreCase(MY_PKG_NAME)  
	                           || info.baseActivity.getPackageName().equalsIgnoreCase(MY_PKG_NAME)) {
	                   isAppRunging = true;
	                   break;
	             }
	       }
	       return isAppRunging;
	}
	
	/**
	 * Returns the live map itself, so changes made through it change the registry.
	 */
	public static synchronized HashMap<String, WeakReference<Activity>> getContextObjects() {
		return contextObjects;
	}
	
	/**
	 * Gives null for an unknown name or a collected activity; in the collected case it also
	 * removes the entry, so dead keys do not linger.
	 */
	public static synchronized Activity getActiveContext(String className){
		WeakReference<Activity> ref =  contextObjects.get(className);
		if(ref == null){
			return null;
		}
		Activity c =  ref.get();
		if(c == null){
			contextObjects.remove(className);
		}
		return c;
	}
	
	/**
	 * Unlike getActiveContext, this leaves an entry whose activity was collected in the map.
	 */
	public static synchronized boolean containActiveContext(String className){
		WeakReference<Activity> ref =  contextObjects.get(className);
		if(ref == null){
			return false;
		}
		Context c =  ref.get();
		if(c == null){
			return false;
		}
		return true;
	}
		
	/**
	 * Because only a weak reference is stored, the activity can still be collected after it is
	 * registered.
	 */
	public static synchronized void setActiveContext(String className, Activity context){
		WeakReference<Activity> ref =  new WeakReference<Activity>(context);
		contextObjects.put(className, ref);
	}
	
	public static synchronized void resetActiveContext(String className){
		contextObjects.remove(className);
	}
	
}
