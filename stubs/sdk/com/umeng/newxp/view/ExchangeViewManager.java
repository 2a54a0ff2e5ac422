// Stand-in for the Umeng exchange-ads SDK class com.umeng.newxp.view.ExchangeViewManager (the SDK is
// not served by any registry here): fills the ad-wall list from its ExchangeDataService, which holds
// no ads here, so the list stays empty and the AdapterListener is never called.
package com.umeng.newxp.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.controller.XpListenersCenter;

import java.util.List;

public class ExchangeViewManager {

	private final Context mContext;
	private final ExchangeDataService mService;

	public ExchangeViewManager(Context context, ExchangeDataService service) {
		mContext = context;
		mService = service;
	}

	/** Lists the service's ads in listView (inside container); each row is reported to listener. */
	public void addView(ViewGroup container, ListView listView, final XpListenersCenter.AdapterListener listener) {
		if (listView == null) {
			return;
		}
		final List<String> ads = mService.getAdTitles();
		listView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return ads.size();
			}

			@Override
			public Object getItem(int position) {
				return ads.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
				row.setText(ads.get(position));
				if (listener != null) {
					listener.onFitType(row, XpListenersCenter.FitType.BROWSE);
				}
				return row;
			}
		});
	}
}
