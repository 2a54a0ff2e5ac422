package com.caltatec.more;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.caltatec.R;
import com.caltatec.activities.AbstractActivity;
import com.conts.IntPools;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.controller.XpListenersCenter;
import com.umeng.newxp.view.ExchangeViewManager;

/**
 * The recommended-apps page opened by name ("recommend_app") from web pages and the More page:
 * the same exchange ad wall as Home's FragmentRecommend, on its own screen with a back button.
 */
public class Recommend extends AbstractActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithNoTitle(R.layout.recommend);
		Button back = (Button) findViewById(R.id.mBackBtn);
		back.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.mTitle);
		title.setVisibility(View.VISIBLE);
		title.setText(R.string.mRecommendTitle);

		ViewGroup adLayout = (ViewGroup) findViewById(R.id.ad);
		ListView listView = (ListView) findViewById(R.id.list);
		ExchangeViewManager manager = new ExchangeViewManager(this, new ExchangeDataService());
		manager.addView(adLayout, listView, new XpListenersCenter.AdapterListener() {
			@Override
			public void onFitType(View itemview, XpListenersCenter.FitType fitType) {
				itemview.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onClick(View v) {
		v.startAnimation(IntPools.getAlphaAnim());
		if (v.getId() == R.id.mBackBtn) {
			finish();
		}
	}
}
