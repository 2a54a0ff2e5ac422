/*
 * Lets a user edit an existing eat event's intro and add sincerity to it, while showing a live
 * estimate of the day's ranking. onCreate reads the event and its status from the launching
 * intent. findView and inintView then wire the widgets and text watchers, and each change to the
 * sincerity box rescores the event through rangkingCalculate and getEatIndex. The edit button
 * posts the values with uploadEdit; a reply with ok equal to 1 broadcasts the new rank and closes
 * the screen. A receiver registered in onCreate and removed in onDestroy refreshes the remaining
 * sincerity shown.
 */
package com.caltatec.eat.series;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.conts.StringPools;
import com.db.XmlDB;
import com.entity.EatDetailEditEntityBack;
import com.entity.EatEventEntity;
import com.entity.EatStatusEntityBack;
import com.selnerel.BitmapUtil;
import com.selnerel.ImageEdit;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.activities.AbstractActivity;
import com.solnevel.framework.util.Trace;
import com.solnevel.framework.volley.network.watch.DialogWatch;
import com.solnevel.framework.volley.request.BaseRequest;
import com.solnevel.framework.volley.request.GsonRequest;
import com.util.MD5;
import com.util.PixelDpHelper;
import com.util.TextViewLinkUtil;
import com.util.TimeHelper;
import com.util.UtilFolder;
import com.obrora.MyDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EatDetailEdit extends AbstractActivity implements View.OnClickListener {
	private static final int SINCERITYCHINGE = 1;
	public static final String TAG = "EatDetailEdit";
	private TextView mEatEditRemainSincere;
	private TextView mEatEditSincereRanking;
	private TextView mTitle;
	private Button mBackBtn;
	private EditText mEatEditSincereValueTxt;
	private EditText mEatEditIntroTxt;
	private Button mEatEditSincereValueBtn;
	private XmlDB xmlDB;
	private AsyncImageView mEatEditShopImg;

	private TextView mEatEditNonceSincereValue;

	/**
	 * Remaining sincerity balance, parsed from the status extra in onCreate and later replaced by
	 * the receiver's broadcast.
	 */
	private int sincerity;

	private EatEventEntity eee;

	private Button mEatEditBtn;

	private TextView mEatDesResidueTxt;

	/**
	 * Rank passed in the intent under "index" (0 when absent), shown whenever no extra sincerity
	 * is entered.
	 */
	private int index;

	private TextView mEatDetailExaltOrderValue;

	/**
	 * Written by getOrderRanking as the 1-based position of its current loop pass.
	 */
	private int temp;

	/**
	 * Timestamp used as the base of the file names for the images saved in onActivityResult.
	 */
	long timemap;

	/**
	 * Event status from the intent; it may be null, and its order_factor list and coefficient feed
	 * every rank estimate.
	 */
	EatStatusEntityBack eventStatusBack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithNoTitle(R.layout.eat_detail_edit);

		xmlDB = XmlDB.getInstance(this);
		eee = (EatEventEntity) getIntent().getSerializableExtra("eventInfo");
		eventStatusBack = (EatStatusEntityBack) getIntent().getSerializableExtra("eventStatusBack");

		findView();

		// The balance is parsed only when present and non-empty, so an absent status leaves
		// sincerity at 0 and the label at its layout text.
		if (eventStatusBack != null && (eventStatusBack.sincerity_balance != null && !eventStatusBack.sincerity_balance.equals(""))) {
			sincerity = Integer.valueOf((eventStatusBack.sincerity_balance));
			mEatEditRemainSincere.setText((eventStatusBack.sincerity_balance));
		}

		inintView(eventStatusBack);

		// Registered here and unregistered in onDestroy; the two calls must stay paired, since
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("mFaceImgChanged");
		registerReceiver(mRefreshReceiver, intentFilter);
	}

	public void findView() {
		this.index = getIntent().getIntExtra("index", 0);
		mEatEditRemainSincere = (TextView) findViewById(R.id.mEatEditRemainSincere);
		mEatDetailExaltOrderValue = (TextView) findViewById(R.id.mEatDetailExaltOrderValue);

		mEatDetailExaltOrderValue.setText(rankingTextSetColor("预计今日排名：" + index));

		mEatEditNonceSincereValue = (TextView) findViewById(R.id.mEatEditNonceSincereValue);

		mEatEditNonceSincereValue.setText("为本次约会追加的诚意值：0");

		mEatDesResidueTxt = (TextView) findViewById(R.id.mEatDesResidueTxt);

		mEatEditSincereValueBtn = (Button) findViewById(R.id.mEatEditSincereValueBtn);
		mEatEditSincereValueBtn.setOnClickListener(this);

		mEatEditSincereValueTxt = (EditText) findViewById(R.id.mEatEditSincereValueTxt);
		mEatEditIntroTxt = (EditText) findViewById(R.id.mEatEditIntroTxt);

		// The counter starts from the existing intro length, e.g. a 35-character intro shows
		// 35/200, and the watcher below recounts on every edit; this code only displays the count.
		if (!TextUtils.isEmpty(eee.intro)) {
			mEatEditIntroTxt.setText(eee.intro);
			mEatDesResidueTxt.setText((eee.intro.length()) + "/200");
		} else {
			mEatDesResidueTxt.setText("0/200");
		}

		mEatEditIntroTxt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				mEatDesResidueTxt.setText((mEatEditIntroTxt.getText().length()) + "/200");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mTitle = (TextView) findViewById(R.id.mTitle);
		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText("编辑");
		mBackBtn = (Button) findViewById(R.id.mBackBtn);
		mBackBtn.setOnClickListener(this);
		findViewById(R.id.mEatEditBtn).setOnClickListener(this);
		findViewById(R.id.mBackBtn).setOnClickListener(this);

	}

	private void inintView(final EatStatusEntityBack mEat) {

		if (mEat != null && mEat.sincerity_balance != null) {
			mEatEditRemainSincere.setText(mEat.sincerity_balance + "");
		}

		mEatEditSincereValueTxt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String snincere = mEatEditSincereValueTxt.getText().toString();
				// Text beginning with two zeros collapses to "0". setText re-enters this watcher
				// synchronously, so the nested call ranks a 0 entry; the lines after it then reset
				// the rank label to the passed-in index.
				if (snincere.length() > 1 && snincere.charAt(0) == '0' && snincere.charAt(1) == '0') {
					mEatEditSincereValueTxt.setText("0");
					// 设置光标到最后
					mEatEditSincereValueTxt.setSelection("0".length());
					mEatEditNonceSincereValue.setText("为本次约会追加的诚意值：0");
					mEatDetailExaltOrderValue.setText(rankingTextSetColor("预计今日排名：" + index));
					return;
				}
				// Empty input means nothing is added, so both labels fall back to 0 and the
				// original rank.
				if (TextUtils.isEmpty(snincere)) {
					mEatEditNonceSincereValue.setText("为本次约会追加的诚意值：0");
					mEatDetailExaltOrderValue.setText(rankingTextSetColor("预计今日排名：" + index));

				} else {
					// The entered amount is added to the event's existing sincerity before
					// scoring, e.g. entering 20 on an event with 50 scores from 70.
					int myOrderIndex = (Integer.valueOf(snincere) + eee.sincerity);

					mEatDetailExaltOrderValue.setText(rankingTextSetColor("预计今日排名：" + (getEatIndex(myOrderIndex))));
					mEatEditNonceSincereValue.setText("为本次约会追加的诚意值：" + snincere);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	/**
	 * Estimates a 1-based rank. It scores every order_factor entry with rangkingCalculate, then
	 * scores this event with the given sincerity total, using the event time minus the current
	 * time in seconds. It returns EatPubStep2.binarysearchKey's result on that list plus one.
	 */
	private int getEatIndex(int mEatEditNonceSincereValue) {
		List<Double> myOrders = new ArrayList<Double>();
		long currTime = System.currentTimeMillis() / 1000;
		for (EatStatusEntityBack.OrderFactor orderFactor : eventStatusBack.order_factor) {
			double temp = rangkingCalculate(orderFactor.sincerity, orderFactor.event_time - currTime,
					eventStatusBack.coefficient);
			myOrders.add(temp);
		}

		double myOrder = rangkingCalculate(mEatEditNonceSincereValue, Long.valueOf(eee.event_time) - currTime, eventStatusBack.coefficient);
		int pos = EatPubStep2.binarysearchKey(myOrders, myOrder);
		return pos + 1;
	}

	/**
	 * Dispatches by view id: the sincerity button opens the explanatory web page, the edit button
	 * uploads, and back closes the screen.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mEatEditSincereValueBtn:
			ScreenManager.showFeedbackWeb(this, "http://mapi.app.example/sincerity/index", null, 0);
			break;
		case R.id.mEatEditBtn:
			uploadEdit();
			break;
		case R.id.mBackBtn:
			finish();
			break;

		default:
			break;
		}

	}

	/**
	 * Sends event_id, publish_uid, the raw sincerity text (possibly empty) and the intro, with a
	 * DialogWatch dialog shown while the request runs. On ok equal to 1 it broadcasts the reply,
	 * the ids and result.rank as "index" to SincereValueRefreshAction listeners, then closes. Any
	 * other reply leaves the screen open silently, and a network failure logs and shows a toast.
	 */
	public void uploadEdit() {
		BaseRequest<EatDetailEditEntityBack> request = new GsonRequest<EatDetailEditEntityBack>("http://mapi.app.example/eat/modify") {
			@Override
			public void callback(EatDetailEditEntityBack result) {
				if (result != null && result.ok == 1) {
					Intent intent = new Intent(StringPools.SincereValueRefreshAction);
					intent.putExtra("EatDetailEditEntityBack", result);
					intent.putExtra("is_add_visit", 0);
					intent.putExtra("publish_uid", eee.publish_uid);
					intent.putExtra("event_id", eee.event_id);
					intent.putExtra("index", result.rank);
					sendBroadcast(intent);
					finish();
				}
			}

			@Override
			public void onHasAnyException(VolleyError e) {
				Trace.i("BaseRequest", "e.getMessage(): " + e.getMessage());
				Trace.showShortToast(R.string.mNetError);
			}
		}.setClazz(EatDetailEditEntityBack.class);
		request.addPostParam("event_id", eee.event_id);
		request.setWatch(new DialogWatch<EatDetailEditEntityBack>().setDialog(new MyDialog(this, true)));
		if (mEatEditSincereValueTxt.getText() != null) {
			request.addPostParam("sincerity", mEatEditSincereValueTxt.getText().toString());
		}
		request.addPostParam("publish_uid", eee.publish_uid);
		request.addPostParam("intro", mEatEditIntroTxt.getText().toString());
		request.execute(this);

		request.setLogAble(true);
	}

	/**
	 * Two-step image flow. Request 2 hands the picture path to ImageEdit and waits for request 3.
	 * Request 3 saves a large and a small copy under names built from the current time, then loads
	 * the small copy from folder 4 under the MD5 of its name, decoded to 75 dp square. Results
	 * other than RESULT_OK are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 2:

				Intent intent = new Intent(this, ImageEdit.class);

				intent.putExtra(ImageEdit.mPicPathKey, BitmapUtil.getImgPath());

				startActivityForResult(intent, 3);

				break;
			case 3:
				timemap = TimeHelper.getCurrentTime();
				BitmapUtil.saveBig2Album(timemap + "big_url");
				BitmapUtil.saveSmall2Album(this, timemap + "big_url", timemap + "small_url");

				try {
					String mDesPath = UtilFolder.getInstance().getIndexFolder(4) + MD5.getMD5(timemap + "small_url") + ".png";

					if (new File(mDesPath).exists()) {
						mEatEditShopImg.setImageBitmap(BitmapUtil.decodeByFile(mDesPath, PixelDpHelper.dip2px(this, 75),
								PixelDpHelper.dip2px(this, 75)));
					}

				} catch (Exception e1) {
					e1.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	}

	// 接收修改用户头像的广播
	BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
		// The "ui" extra holds JSON whose "userinfo" field is itself a JSON string, and that
		// string's integer "sincerity" replaces the stored balance and its label. Malformed JSON
		// is printed and ignored, keeping the old value.
		@Override
		public void onReceive(Context context, Intent intent) {
			String jsonStr;
			try {
				jsonStr = new JSONObject(intent.getStringExtra("ui")).getString("userinfo");
				JSONObject jsonObj;

				jsonObj = new JSONObject(jsonStr);

				sincerity = jsonObj.getInt("sincerity");
				mEatEditRemainSincere.setText(sincerity + "");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Builds a rank label by scanning the list from getOrder100, which is rebuilt on every access.
	 * Age here is now minus the event time. Each pass overwrites the label with its 1-based
	 * position, so the text left is the one from the last pass that wrote. A null order_factor
	 * shows rank 1.
	 */
	private void getOrderRanking(EatStatusEntityBack eatStatusEntityBack) {
		if (eatStatusEntityBack.order_factor != null) {

			double tempOrderIndex;

			if (mEatEditSincereValueTxt.getText().toString().equals("")) {
				int mEatEditNonceSincereValue = Integer.valueOf("0");

				tempOrderIndex = rangkingCalculate(
						Integer.valueOf(eee.sincerity) + Integer.valueOf(mEatEditNonceSincereValue),
						System.currentTimeMillis() / 1000 - Long.valueOf(eee.event_time),
						Double.valueOf(eatStatusEntityBack.coefficient));

			} else {
				int mEatEditNonceSincereValue = Integer.valueOf(mEatEditSincereValueTxt.getText().toString());

				tempOrderIndex = rangkingCalculate(
						Integer.valueOf(eee.sincerity) + Integer.valueOf(mEatEditNonceSincereValue),
						System.currentTimeMillis() / 1000 - Long.valueOf(eee.event_time),
						Double.valueOf(eatStatusEntityBack.coefficient));
			}

			for (int i = 0; i < getOrder100(eatStatusEntityBack).size(); i++) {
				temp = i + 1;
				if (i > 0) {
					if (getOrder100(eatStatusEntityBack).get(0) - tempOrderIndex < getOrder100(eatStatusEntityBack).get(i)
							- tempOrderIndex) {
						// At the hundredth entry (i == 99) the label reads 100+ instead of a
						// number.
						if (i == 99) {
							mEatDetailExaltOrderValue.setText("预计今日排名：100+");
						} else {
							mEatDetailExaltOrderValue.setText("预计今日排名：" + temp);
						}

					} else {
						mEatDetailExaltOrderValue.setText("预计今日排名：" + temp);
					}

				} else {
					if (getOrder100(eatStatusEntityBack).get(i) - tempOrderIndex < 0) {
						mEatDetailExaltOrderValue.setText("预计今日排名：" + temp);

					}

				}

			}

		} else {
			mEatDetailExaltOrderValue.setText("预计今日排名：1");

		}

	}

	/**
	 * Scores each order_factor entry in list order, taking age in seconds as now minus its
	 * event_time.
	 */
	private List<Double> getOrder100(EatStatusEntityBack eatStatusEntityBack) {
		List<Double> myOrders = new ArrayList<Double>();

		for (EatStatusEntityBack.OrderFactor orderFactor : eatStatusEntityBack.order_factor) {
			long mLife = System.currentTimeMillis() / 1000 - Long.valueOf(Long.valueOf(orderFactor.event_time));

			double temp = rangkingCalculate(orderFactor.sincerity, mLife, Double.valueOf(eatStatusEntityBack.coefficient));

			myOrders.add(temp);

		}

		return myOrders;

	}

	/**
	 * Score is sincerity minus whole 30-minute periods times the coefficient; mLife / 60 / 30 is
	 * long division, so partial periods drop. Example: sincerity 100, mLife 3700 s, coefficient
	 * 1.5 gives 3700/60 = 61, then 61/30 = 2, so the score is 100 − 3.0 = 97.0.
	 */
	private double rangkingCalculate(int sincerity, long mLife, double mCoefficient) {
		return sincerity - mLife / 60 / 30 * mCoefficient;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mRefreshReceiver);

	}

	/**
	 * Coloring starts at index 7, so it covers exactly the number only while the label keeps its
	 * 7-character prefix; e.g. the prefix plus "12" is 9 characters, coloring 7 to 9.
	 */
	private SpannableString rankingTextSetColor(String indexString) {

		SpannableString sString = new SpannableString(indexString);

		// 从第7个字符（排名数字）起着色到末尾
		TextViewLinkUtil.getForegroundColorSpan(sString, getResources().getColor(R.color.eatSte2Orange), 7, indexString.length());

		return sString;
	}

}
