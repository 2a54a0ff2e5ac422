/*
 * Shows single-choice dialogs over the JJDDClient activity for picking a city or a filter, and
 * forwards the choice to the client's nearby manager; a sort choice is forwarded directly.
 */
package com.caltatec.nearby;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.caltatec.Common;
import com.caltatec.JJDDClient;
import com.caltatec.R;
import com.caltatec.util.JSONUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterChoose {
	public int sortWhich = 1;
	private JJDDClient mClient;
	/**
	 * Index of the city preselected when switchCity opens its dialog.
	 */
	public int province = 0;
	protected String exp;
	private ArrayList<JSONObject> filters;
	
	/**
	 * Static, so each new FilterChoose replaces the list for all users of this class.
	 */
	public static String[] city;

	public FilterChoose(JJDDClient client){
		this.mClient = client;
		city = client.getResources().getStringArray(R.array.mCities);
	}
	
	public void switchCity(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mClient);
		Common.logD("province=" + province);
		// The chosen index is passed on as it is; province is not updated here.
		builder.setSingleChoiceItems(city, province , 
		new DialogInterface.OnClickListener() {    
			public void onClick(DialogInterface dialog, int which) {        
		      	dialog.dismiss();
		      	mClient.mNearbyManager.showNearbyCity(which);
		    } 
		}).show();
	}
	
	public void filter(String params) throws Exception{
		// Each entry must carry "text", "name" and "value"; a missing "text" throws here, before
		// any dialog appears.
		filters = JSONUtil.stringToOldArrayList(params);
		String[] filter = new String[filters.size()];
		for(int i = 0; i < filters.size(); ++ i){
			filter[i] = filters.get(i).getString("text");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mClient);
		builder.setSingleChoiceItems(filter, 0  , new DialogInterface.OnClickListener() {    
			public void onClick(DialogInterface dialog, int which) {       
				try {
					// Builds a query fragment such as "&sex=1" from an entry whose name is "sex"
					// and value is "1", keeps it in exp and passes it on with the chosen entry.
					exp = "&" + filters.get(which).getString("name") + "=" + filters.get(which).getString("value");
					mClient.mNearbyManager.showFilter(exp,filters.get(which));
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    	// The dialog closes even when building the fragment fails.
		    	dialog.cancel();
		    } 
		}).show();
	}
	
	public void sortNearby(int which){
		mClient.mNearbyManager.showSort(which);
	}
}
