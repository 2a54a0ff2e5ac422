package com.obrora.filter;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.caltatec.R;
import com.dalvelix.OnSelectListener;
import com.entity.Sign;
import com.util.AreaJsonHelper;

import java.util.ArrayList;

/**
 * The date list's filter tab (mPopIndex 2): sex, video-verified only, and province and city. The
 * controls are only a draft; the confirm button copies them into signR and reports it. Sex is 1
 * male, 2 female and 0 any; -1 (the reset value) also shows as any. isVideo is 1 or 0. Province and
 * city are names from the arrays provinceAll and cityAllAll, whose first entries are "全部".
 */
public class ViewRight extends LinearLayout implements ViewBaseAction {
	public Sign								signR;
	private Context							mContext;
	private RadioGroup						mSexGroup;
	private CheckBox						mVideoBox;
	private ListView						mProvList;
	private ListView						mCityList;
	private TextAdapter						mProvAdapter;
	private TextAdapter						mCityAdapter;
	private ArrayList<String>				provs		= new ArrayList<String>();
	/** Rows of the city list: the cities of the province marked on the left. */
	private ArrayList<String>				cities		= new ArrayList<String>();
	private ArrayList<ArrayList<String>>	mCityData	= new ArrayList<ArrayList<String>>();
	private int								mProvPos, mCityPos;
	private OnSelectListener				mOnSelectListener;

	public ViewRight(Context context) {
		super(context);
		init(context);
	}

	public ViewRight(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.pop_filter, this, true);
		setBackgroundResource(R.drawable.activity_31_v1_2x);
		mSexGroup = (RadioGroup) findViewById(R.id.mFilterSexLayout);
		mVideoBox = (CheckBox) findViewById(R.id.mVideoStr);
		mProvList = (ListView) findViewById(R.id.mSortList);
		mCityList = (ListView) findViewById(R.id.mSortSubList);

		provs.addAll(AreaJsonHelper.initProvs(context.getResources().getStringArray(R.array.provinceAll)));
		mCityData = AreaJsonHelper.initCities(context.getResources().getStringArray(R.array.cityAllAll));

		mProvAdapter = new TextAdapter(context, provs, R.drawable.item_tab_s, R.drawable.item_tab_ps);
		mProvAdapter.setType(TextAdapter.TYPE_PARENT);
		mProvList.setAdapter(mProvAdapter);
		mProvAdapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				markProvince(position, 0);
			}
		});
		mCityAdapter = new TextAdapter(context, cities, R.color.mTabViewSelected, R.drawable.item_tab_cs);
		mCityList.setAdapter(mCityAdapter);
		mCityAdapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				mCityPos = position;
			}
		});

		findViewById(R.id.mFilterSure).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				commit();
			}
		});
	}

	private void markProvince(int prov, int city) {
		mProvPos = prov >= 0 && prov < provs.size() ? prov : 0;
		cities.clear();
		if (mProvPos < mCityData.size()) {
			cities.addAll(mCityData.get(mProvPos));
		}
		mCityPos = city >= 0 && city < cities.size() ? city : 0;
		mProvAdapter.setSelectedPosition(provs.isEmpty() ? -1 : mProvPos);
		mCityAdapter.setSelectedPosition(cities.isEmpty() ? -1 : mCityPos);
		mCityList.setSelection(mCityPos);
	}

	private void commit() {
		int checked = mSexGroup.getCheckedRadioButtonId();
		boolean video = mVideoBox.isChecked();
		int prov = mProvPos, city = mCityPos;
		if (signR == null) {
			buildValue();
			mSexGroup.check(checked);
			mVideoBox.setChecked(video);
			markProvince(prov, city);
			mProvList.setSelection(mProvPos);
		}
		signR.sex = checked == R.id.mBoy ? 1 : checked == R.id.mGirl ? 2 : 0;
		signR.isVideo = video ? 1 : 0;
		if (mProvPos < provs.size()) {
			signR.prov = provs.get(mProvPos);
		}
		if (mCityPos < cities.size()) {
			signR.city = cities.get(mCityPos);
		}
		if (mOnSelectListener != null) {
			mOnSelectListener.getValue(signR);
		}
	}

	/**
	 * Creates the default choice (everything "any") if there is none yet, then sets the controls to
	 * the current choice.
	 */
	public void buildValue() {
		if (signR == null) {
			signR = new Sign();
			signR.mPopIndex = 2;
			signR.mTitle = mContext.getResources().getString(R.string.mFilterStr);
			signR.prov = provs.isEmpty() ? "" : provs.get(0);
			signR.city = mCityData.isEmpty() || mCityData.get(0).isEmpty() ? "" : mCityData.get(0).get(0);
			signR.sex = -1;
			signR.isVideo = 0;
		}
		show(signR);
	}

	/**
	 * Sets the controls back to "any": any sex, not only video-verified, the first province and
	 * city.
	 */
	public void resetViewStatus() {
		mSexGroup.check(R.id.mAll);
		mVideoBox.setChecked(false);
		markProvince(0, 0);
		mProvList.setSelection(0);
	}

	public String getTitle() {
		return signR.mTitle;
	}

	@Override
	public Sign getSign() {
		return signR;
	}

	/**
	 * Sets the controls to the choice s.
	 */
	@Override
	public void show(Sign s) {
		if (s == null) {
			return;
		}
		mSexGroup.check(s.sex == 1 ? R.id.mBoy : s.sex == 2 ? R.id.mGirl : R.id.mAll);
		mVideoBox.setChecked(s.isVideo == 1);
		int prov = TextUtils.isEmpty(s.prov) ? 0 : provs.indexOf(s.prov);
		if (prov < 0) {
			prov = 0;
		}
		int city = 0;
		if (prov < mCityData.size() && !TextUtils.isEmpty(s.city)) {
			city = Math.max(mCityData.get(prov).indexOf(s.city), 0);
		}
		markProvince(prov, city);
		mProvList.setSelection(mProvPos);
	}

	/**
	 * Drops an unconfirmed draft: the controls go back to the current choice.
	 */
	@Override
	public void hide() {
		show(signR);
	}

	public void setOnSelectListener(OnSelectListener onSelectListener) {
		this.mOnSelectListener = onSelectListener;
	}
}
