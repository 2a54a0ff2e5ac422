/*
 * Runs the screen where a user signs up for a meal event by bringing gifts. The event detail
 * entity comes in through the intent and fills a header with the publisher's avatar, nickname and
 * sex/age badge. It then asks the server for the gifts this joiner has already added. A non-empty
 * list shows the "after" layout with a gift grid and the finish button. An empty list shows the
 * "before" layout with the cancel button. Gifts are picked on a web page; a later intent carrying
 * a "refresh" extra reloads the list, and finishing posts the "join_want" step before closing.
 */
package com.caltatec.eat.series;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.entity.BaseEntity;
import com.entity.EatDetailEntityBack;
import com.entity.GetAddGift;
import com.entity.GetAddGiftListBack;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.activities.AbstractActivity;
import com.task.ParamInit;
import com.solnevel.framework.util.Trace;
import com.solnevel.framework.volley.network.watch.DialogWatch;
import com.solnevel.framework.volley.request.BaseRequest;
import com.solnevel.framework.volley.request.GsonRequest;
import com.util.TextViewLinkUtil;
import com.obrora.MyDialog;
import com.obrora.NoScrollGridView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EatTakeGiftSignUp extends AbstractActivity implements View.OnClickListener {

	private Button mBackBtn;
	private Button mNextBtn;
	private LinearLayout mEatTakeGiftAfterLayout;
	private AsyncImageView mEatTakeGiftAfterHead;
	private RelativeLayout mEatTakeGiftBeforeLayout;
	private AsyncImageView mEatTakeGiftBeforeHead;
	private NoScrollGridView mEatTakeGiftGrid;
	private TextView mEatTakeGiftToPerson;
	private TextView mEatTakeGiftNickName;
	private TextView mEatTakeGiftSex;
	/**
	 * Event detail passed in the "EatDetailEntityBack" extra; most uses are guarded by a null
	 * check on it.
	 */
	EatDetailEntityBack mEntity;
	private TextView mTitle;
	private TextView mEatTakeGiftBtn;
	/**
	 * Static, so it is shared across instances. It is set to true, and the matching flags of
	 * EatPubStep3 and EatDetail are cleared, each time the gift web page is opened from here.
	 */
	public static boolean EatTakeGiftSignUpFlag = false;
	private String refresh;
	private TextView mEatContinueAddGiftBtn;

	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentViewWithNoTitle(R.layout.eat_take_gift);

		// The cast comes before any view is bound, and findView() reads mEntity, so this order
		// must stay.
		mEntity =(EatDetailEntityBack) this.getIntent().getExtras().getSerializable("EatDetailEntityBack");

		findView();

	}

	private void findView() {
		mTitle = (TextView) this.findViewById(R.id.mTitle);

		mTitle = (TextView) this.findViewById(R.id.mTitle);
		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText("带礼物报名");
		mBackBtn = (Button) findViewById(R.id.mBackBtn);
		mBackBtn.setVisibility(View.VISIBLE);
		mBackBtn.setText("取消");
		mBackBtn.setOnClickListener(this);
		mNextBtn = (Button) findViewById(R.id.mNextBtn);
		mNextBtn.setText("完成");
		mNextBtn.setVisibility(View.VISIBLE);
		mNextBtn.setOnClickListener(this);

		mEatTakeGiftAfterLayout = (LinearLayout) findViewById(R.id.mEatTakeGiftAfterLayout);
		mEatTakeGiftBeforeLayout = (RelativeLayout) findViewById(R.id.mEatTakeGiftBeforeLayout);
		mEatTakeGiftBtn = (TextView) findViewById(R.id.mEatTakeGiftBtn);
		mEatTakeGiftBtn.setOnClickListener(this);

		mEatContinueAddGiftBtn = (TextView) findViewById(R.id.mEatContinueAddGiftBtn);
		mEatContinueAddGiftBtn.setOnClickListener(this);

		mEatTakeGiftGrid = (NoScrollGridView) findViewById(R.id.mEatTakeGiftGrid);
		mEatTakeGiftToPerson = (TextView) findViewById(R.id.mEatTakeGiftToPerson);
		mEatTakeGiftBeforeHead = (AsyncImageView) findViewById(R.id.mEatTakeGiftBeforeHead);
		mEatTakeGiftBeforeHead.setOnClickListener(this);
		mEatTakeGiftAfterHead = (AsyncImageView) findViewById(R.id.mEatTakeGiftAfterHead);
		mEatTakeGiftAfterHead.setOnClickListener(this);
		mEatTakeGiftNickName = (TextView) findViewById(R.id.mEatTakeGiftNickName);
		mEatTakeGiftSex = (TextView) findViewById(R.id.mEatTakeGiftSex);

		// Tapping any grid cell opens the same gift-picking page as the add buttons. The position
		// is ignored.
		mEatTakeGiftGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				if (mEntity != null){
					chooseGift(mEntity.event_info.publish_uid,mEntity.event_info.event_id);
				}
			}
		});
		
		// Without an entity, the header stays at its layout defaults and no gift list is
		// requested.
		if (mEntity != null) {
			// Only sex value 2 gets a badge; any other value leaves the badge view as the layout
			// defines it.
			switch (mEntity.event_info.sex) {
			case 2:
				// When is_hide_identity is 1, a placeholder text replaces the age and the icon.
				if (mEntity.event_info.is_hide_identity == 1) {
					mEatTakeGiftSex.setBackgroundResource(R.drawable.eat_girl_bg);
					mEatTakeGiftSex.setText("报名后可见");
				} else {
					Drawable girlDrawable = this.getResources().getDrawable(
							R.drawable.eat_list_women);
					// setCompoundDrawables draws the drawable at its own bounds, so they are set
					// to its minimum size first; without this the icon would have empty bounds.
					girlDrawable.setBounds(0, 0,
							girlDrawable.getMinimumWidth(),
							girlDrawable.getMinimumHeight());
					mEatTakeGiftSex
							.setBackgroundResource(R.drawable.eat_girl_bg);
					mEatTakeGiftSex.setText(mEntity.event_info.age);
					mEatTakeGiftSex.setCompoundDrawables(null, null,
							girlDrawable, null);
					mEatTakeGiftSex.setCompoundDrawablePadding(10);
				}
				break;

			default:
				break;
			}
			mEatTakeGiftBeforeHead.setUrl(mEntity.event_info.face_url);
			mEatTakeGiftAfterHead.setUrl(mEntity.event_info.face_url);
			mEatTakeGiftNickName.setText(mEntity.event_info.nickname);
			final String tempStr = "送礼物给 " + mEntity.event_info.nickname;
			SpannableString sstr = new SpannableString(tempStr);
			// The prefix "送礼物给 " is four characters plus a space, so offset 5 is the first
			// character of the nickname and only the nickname gets the black color.
			TextViewLinkUtil.getForegroundColorSpan(sstr, this.getResources().getColor(R.color.black), 5, tempStr.length());
			mEatTakeGiftToPerson.setText(sstr);
			
			
			// Initial load; later reloads come through onNewIntent.
			getGiftList(mEntity.event_info.event_id,mEntity.event_info.publish_uid);

		}

	}

	@Override
	public void onClick(final View v) {

		switch (v.getId()) {
		case R.id.mBackBtn:
			finish();
			break;
		case R.id.mNextBtn:
			completeCheck();
			break;
		// Both add-gift buttons set the same flags before opening the picker, so either can start
		// a gift selection.
		case R.id.mEatTakeGiftBtn:
			EatTakeGiftSignUpFlag = true;
			EatPubStep3.EatPubFlag = false;
			EatDetail.EatDetailFlag = false;
			if (mEntity != null){
				chooseGift(mEntity.event_info.publish_uid,mEntity.event_info.event_id);
			}
			break;
		case R.id.mEatContinueAddGiftBtn:
			EatTakeGiftSignUpFlag = true;
			EatPubStep3.EatPubFlag = false;
			EatDetail.EatDetailFlag = false;
			if (mEntity != null){
				chooseGift(mEntity.event_info.publish_uid,mEntity.event_info.event_id);
			}
			break;
		// Both avatar views open the publisher's home page, keyed by publish_uid.
		case R.id.mEatTakeGiftBeforeHead:
			if (mEntity != null)
				ScreenManager.showWeb(EatTakeGiftSignUp.this, "http://mapi.app.example/home/index?uid=" + mEntity.event_info.publish_uid, null, false);
			break;
		case R.id.mEatTakeGiftAfterHead:
			if (mEntity != null)
				ScreenManager.showWeb(EatTakeGiftSignUp.this, "http://mapi.app.example/home/index?uid=" + mEntity.event_info.publish_uid, null, false);
			break;

		default:
			break;
		}

	}

	/**
	 * Builds the JSON body (event_id, publish_uid and, when user params are loaded, join_uid) and
	 * hands it to the in-app web view. A JSONException is only printed, and the page opens with
	 * whatever fields were already put.
	 */
	private void chooseGift(final String publishUid,final String EventId) {

		JSONObject mJson = new JSONObject();

		try {
			mJson.put("event_id", EventId);
			mJson.put("publish_uid", publishUid);
			if (ParamInit.mParamInfo != null)
				mJson.put("join_uid", ParamInit.mParamInfo.uid);
		} catch (final JSONException e) {
			e.printStackTrace();
		}

		ScreenManager.showWeb(EatTakeGiftSignUp.this, "http://mapi.app.example/eat/add_join_gift", mJson, false);
	}

	/**
	 * The hardware back key is consumed, so the screen can only be left through the cancel button
	 * or a successful completeCheck().
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// Any non-null "refresh" extra triggers a reload; the value itself is not read.
		if (intent.getStringExtra("refresh") != null) {
			getGiftList(mEntity.event_info.event_id,mEntity.event_info.publish_uid);
		}

	}

	/**
	 * Posts event_id, publish_uid and optional join_uid, and parses the reply into
	 * GetAddGiftListBack. The callback swaps layouts only when ok is 1; any other reply leaves the
	 * screen as it was.
	 */
	private void getGiftList(final String EventId,final String publish_uid) {
		final BaseRequest<GetAddGiftListBack> request = new GsonRequest<GetAddGiftListBack>(		
				"http://mapi.app.example/eat/get_join_gift_list") {
			@Override
			public void callback(final GetAddGiftListBack mJson) {
				
				if (null != mJson && mJson.ok == 1) {
					
					// A null list and an empty list are treated the same, as no gifts yet.
					if (mJson.gift_info != null && mJson.gift_info.size() != 0) {			
						mEatTakeGiftAfterLayout.setVisibility(View.VISIBLE);
						// With gifts chosen, cancel is hidden, so the user has to finish through
						// completeCheck().
						mBackBtn.setVisibility(View.GONE);
						mNextBtn.setVisibility(View.VISIBLE);
						mEatTakeGiftBeforeLayout.setVisibility(View.GONE);						
						// A new adapter is built on every reload, so the grid never shows stale
						// cells from an earlier list.
						giftGridAdapter = new GiftGridAdapter(EatTakeGiftSignUp.this,mJson.gift_info);	
						giftGridAdapter.setListData(mJson.gift_info);
						mEatTakeGiftGrid.setAdapter(giftGridAdapter);
						
					} else{						
						mEatTakeGiftAfterLayout.setVisibility(View.GONE);
						mEatTakeGiftBeforeLayout.setVisibility(View.VISIBLE);
						mBackBtn.setVisibility(View.VISIBLE);
						mNextBtn.setVisibility(View.GONE);						
					}
					
				}
			}

			@Override
			public void onHasAnyException(final VolleyError e) {
				Trace.i("BaseRequest", "e.getMessage(): " + e.getMessage());
				// A network failure shows a toast and leaves both layouts unchanged.
				Trace.showShortToast(R.string.mNetError);
			}
		}.setClazz(GetAddGiftListBack.class);

		// Attaches a MyDialog through DialogWatch to the request.
		request.setWatch(new DialogWatch<GetAddGiftListBack>()
		.setDialog(new MyDialog(this, true)));
		request.addPostParam("event_id",EventId);
		request.addPostParam("publish_uid",publish_uid);

		if (ParamInit.mParamInfo != null) {
			request.addPostParam("join_uid", ParamInit.mParamInfo.uid);
		}

		request.execute(this);
		request.setLogAble(true);

	}

	/**
	 * Grid adapter for the gifts the joiner has added. Each cell shows the icon, the name with its
	 * count, and the total charm points.
	 */
	class GiftGridAdapter extends BaseAdapter {
		// 上下文
		private Context context;
		private LayoutInflater mInflater;
		private ArrayList<GetAddGift> mNewItems;

		/**
		 * One holder field is reused by every getView call; it is only valid for the cell being
		 * bound.
		 */
		ViewHolder holder;

		public GiftGridAdapter(Context context,
				ArrayList<GetAddGift> giftInfoEntities) {
			this.context = context;
			mNewItems = giftInfoEntities;
			mInflater = LayoutInflater.from(context);
		}

		public void setListData(ArrayList<GetAddGift> list) {
			mNewItems = list;
		}

		@Override
		public int getCount() {
			// A null list counts as zero cells, but getItem and getView still need a non-null
			// list.
			return mNewItems == null ? 0 : mNewItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mNewItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids, since gifts carry no stable id here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Cells are inflated once and then recycled, with the ViewHolder stored in the tag so
			// the child lookups are not repeated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.eat_pub3_gridview_item,
						null);
				holder = new ViewHolder();
				holder.giftPic = (AsyncImageView) convertView
						.findViewById(R.id.giftPic);
				holder.giftName = (TextView) convertView
						.findViewById(R.id.giftName);
				holder.giftLike = (TextView) convertView
						.findViewById(R.id.giftLike);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.giftPic.setUrl(mNewItems.get(position).gift_ico);
			holder.giftName.setText(mNewItems.get(position).gift_name + "x"
					+ mNewItems.get(position).gift_num);
			// charm_point arrives as a string and is parsed here. For example, gift_num 2 and
			// charm_point "15" give 30, shown as "魅力 ＋30".
			int picTotal = mNewItems.get(position).gift_num * Integer.valueOf(mNewItems.get(position).charm_point);
			final String str = "魅力 ＋" + picTotal;
			SpannableString sstr = new SpannableString(str);			
			// In "魅力 ＋" offset 3 is the full-width plus sign, so the range 3 to the end takes the
			// plus sign and the number in charm red.
			TextViewLinkUtil.getForegroundColorSpan(sstr, EatTakeGiftSignUp.this.getResources().getColor(R.color.charm_red), 3, str.length());
			holder.giftLike.setText(sstr);

			return convertView;
		}

		class ViewHolder {
			AsyncImageView giftPic;
			TextView giftName;
			TextView giftLike;
		}
	}

	private GiftGridAdapter giftGridAdapter;

	/**
	 * Posts the "join_want" step for this event and joiner. The activity finishes only when ok is
	 * 1; on an error a toast appears and the screen stays open so the user can retry.
	 */
	protected void completeCheck() {
		final BaseRequest<BaseEntity> request = new GsonRequest<BaseEntity>(
				"http://mapi.app.example/eat/step") {
			@Override
			public void callback(final BaseEntity mJson) {
				if (null != mJson && mJson.ok == 1) {
					finish();
				}
			}

			@Override
			public void onHasAnyException(final VolleyError e) {
				e.printStackTrace();
				Trace.showShortToast(R.string.mNetError);
			}
		}.setClazz(BaseEntity.class);

		request.setWatch(new DialogWatch<BaseEntity>().setDialog(new MyDialog(
				this, true)));

		request.addPostParam("publish_uid", mEntity.event_info.publish_uid);
		request.addPostParam("event_id", mEntity.event_info.event_id);
		// The step name tells the shared step endpoint which stage of joining is being confirmed.
		request.addPostParam("step","join_want");

		if (ParamInit.mParamInfo != null) {
			request.addPostParam("join_uid", ParamInit.mParamInfo.uid);
		}

		request.setLogAble(true);
		request.execute(this);

	}
}
