/*
 * Runs the last step of publishing an eat event, where the user can attach gifts. onCreate reads
 * the published entity and two mode flags from the launching intent, then findView wires the views
 * and picks the anonymous or normal layout. The gift buttons and grid cells open a web page with a
 * JSON body. When the activity is delivered a new intent with a "refresh" extra, it reloads the
 * gift list and switches between the before-gift and after-gift layouts. In anonymous mode, the
 * back button offers a cancel request, while the finish button returns to Home.
 */
package com.caltatec.eat.series;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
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
import com.entity.EatPubEntityBack;
import com.entity.GetAddGift;
import com.entity.GetAddGiftListBack;
import com.entity.WeiXinEntity;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.activities.AbstractActivity;
import com.caltatec.main.Home;
import com.caltatec.wxapi.WxUtil;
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

public class EatPubStep3 extends AbstractActivity implements View.OnClickListener {
	private AlertDialog dialog;
	private TextView mTitle;
	private Button mBackBtn, mNextBtn;
	private TextView mEatAddGiftBtn, mEatContinueAddGiftBtn;// 去选礼物;
	private TextView mEatAddGiftPic;// 礼物的背景图片;
	EatPubEntityBack mEntity;
	private NoScrollGridView mEatPub3GiftGrid;
	private LinearLayout mAddGiftAfterLayout;
	private RelativeLayout mAddGiftBeforeLayout;
	private GiftGridAdapter giftGridAdapter;
	private TextView mAddGiftPercentTxt;
	private RelativeLayout mEatPub3HeadView;
	/**
	 * Public and static, so its value outlives this instance; it is set to true each time the user
	 * leaves to pick a gift.
	 */
	public static boolean EatPubFlag = false;
	/**
	 * Both flags come from int intent extras, default to 0, and are treated as on only when equal
	 * to 1.
	 */
	private int isShareWeiXin=0;
	private int isHide=0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentViewWithNoTitle(R.layout.eat_pub_add_gift);
		TextView mAddGiftPercentTxt = (TextView) findViewById(R.id.mAddGiftPercentTxt);
		mAddGiftPercentTxt.setText(Html.fromHtml(getString(R.string.add_gift)));
		// The launching intent must carry a Bundle under "b" that holds a serialized
		// EatPubEntityBack under the same key "b". Without it, these chained calls throw before
		// the views are set up.
		mEntity = (EatPubEntityBack) getIntent().getExtras()
				.getBundle("b")
				.getSerializable("b");
		isShareWeiXin=getIntent().getIntExtra("isShareWeiXin", 0);
		isHide=getIntent().getIntExtra("isHide", 0);
		// Must run after both flags are read, because findView branches on isHide and
		// isShareWeiXin.
		findView();
	}

	private void findView() {
		mTitle = (TextView) findViewById(R.id.mTitle);
		mTitle = (TextView) findViewById(R.id.mTitle);
		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText("追加礼物");
		mBackBtn = (Button) findViewById(R.id.mBackBtn);
		mNextBtn = (Button) findViewById(R.id.mNextBtn);
		mNextBtn.setText("完成");
		mEatPub3HeadView = (RelativeLayout) findViewById(R.id.mEatPub3HeadView);
		mEatAddGiftPic = (TextView) findViewById(R.id.mEatAddGiftPic);
		mAddGiftPercentTxt=(TextView) findViewById(R.id.mAddGiftPercentTxt);
		
		// Anonymous mode shows only the back button, hides the header, and swaps in the
		// hidden-name picture and its explanatory text; every other value of isHide uses the
		// normal layout.
		if(isHide==1){
			mBackBtn.setVisibility(View.VISIBLE);
			mNextBtn.setVisibility(View.GONE);
			mEatPub3HeadView.setVisibility(View.GONE);
			mEatAddGiftPic.setBackgroundResource(R.drawable.hidden_name_2x);
			mAddGiftPercentTxt.setText(getResources().getString(R.string.mAnonymityPubGiftStr));
		}else{
			mBackBtn.setVisibility(View.GONE);
			mNextBtn.setVisibility(View.VISIBLE);
			mEatPub3HeadView.setVisibility(View.VISIBLE);
		}

		mBackBtn.setOnClickListener(this);
		mNextBtn.setOnClickListener(this);

		mAddGiftAfterLayout = (LinearLayout) findViewById(R.id.mAddGiftAfterLayout);
		mAddGiftBeforeLayout = (RelativeLayout) findViewById(R.id.mAddGiftBeforeLayout);

		mEatAddGiftBtn = (TextView) findViewById(R.id.mEatAddGiftBtn);
		mEatAddGiftBtn.setOnClickListener(this);
		mEatContinueAddGiftBtn = (TextView) findViewById(R.id.mEatContinueAddGiftBtn);
		mEatContinueAddGiftBtn.setOnClickListener(this);
		mEatPub3GiftGrid = (NoScrollGridView) findViewById(R.id.mEatPub3GiftGrid);
		// The position is ignored, so tapping any cell reopens the same add-gift page rather than
		// a page for that gift.
		mEatPub3GiftGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mEntity != null)
					chooseGift(mEntity.publish_uid, mEntity.event_id);
			}
		});
		
		WeiXinEntity weiXinEntity=new WeiXinEntity();
		// Sharing happens only when the share flag is 1, the entity carries share_info, and the
		// new entity exposes a data object to fill. Because findView runs from onCreate, this
		// happens at most once per creation.
		if(isShareWeiXin==1&&mEntity.share_info!=null&&weiXinEntity.data!=null){
			weiXinEntity.data.jump_url=mEntity.share_info.jump_url;
			weiXinEntity.data.img_path=mEntity.share_info.img_url;
			weiXinEntity.data.title=mEntity.share_info.title;
			WxUtil.share2WeiXin(this,weiXinEntity);
		}
		
	}

	/**
	 * Both gift buttons set EatPubFlag and clear the EatDetail flag before opening the page. Only
	 * mEatAddGiftBtn also clears EatTakeGiftSignUpFlag.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mEatContinueAddGiftBtn:
			EatPubFlag = true;
			EatDetail.EatDetailFlag = false;
			if (mEntity != null)
				chooseGift(mEntity.publish_uid, mEntity.event_id);
			break;
		case R.id.mEatAddGiftBtn:
			EatPubFlag = true;
			EatTakeGiftSignUp.EatTakeGiftSignUpFlag = false;
			EatDetail.EatDetailFlag = false;
			if (mEntity != null)
				chooseGift(mEntity.publish_uid, mEntity.event_id);
			break;
		case R.id.mBackBtn:
			ShowCancelPubDialog();
			break;
		// The finish button copies rank, shopProv and shopCity from the launching intent, passing
		// null for any that are absent. With CLEAR_TOP it returns to an existing Home and closes
		// this screen.
		case R.id.mNextBtn:
			Intent mIntent = new Intent(this, Home.class);
			mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mIntent.putExtra("To", "food");
			mIntent.putExtra("rank", getIntent().getStringExtra("rank"));
			mIntent.putExtra("shopProv",
					getIntent().getStringExtra("shopProv"));
			mIntent.putExtra("shopCity",
					getIntent().getStringExtra("shopCity"));
			this.startActivity(mIntent);
			this.finish();
			break;

		}

	}

	/**
	 * The JSON body carries the event, the publisher and is_hide_identity as the raw isHide value
	 * (0 or 1). A JSONException is only printed, and the page is still opened with whatever keys
	 * were added.
	 */
	private void chooseGift(String publishUid, String eventId) {
		JSONObject mJson = new JSONObject();
		try {
			mJson.put("event_id", eventId);
			mJson.put("publish_uid", publishUid);
			mJson.put("is_hide_identity", isHide);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ScreenManager.showWeb(this, "http://api.eathost.example/eat/add_eat_gift", mJson, false);

	}

	/**
	 * The hardware back key is consumed, so the user can leave only through the on-screen back or
	 * finish buttons.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only an intent with a non-null "refresh" extra triggers a reload; other new intents
		// leave the screen as it is.
		if (intent.getStringExtra("refresh") != null) {
			getGiftList(mEntity.event_id, mEntity.publish_uid);
		}

	}

	/**
	 * The reply is parsed into GetAddGiftListBack through setClazz, and the event and publisher
	 * are posted as form parameters.
	 */
	private void getGiftList(String eventId, String publishUid) {
		BaseRequest<GetAddGiftListBack> request = new GsonRequest<GetAddGiftListBack>(
				"http://api.eathost.example/eat/get_gift_list") {

			@Override
			public void callback(GetAddGiftListBack mJson) {
				// A missing reply or ok other than 1 changes nothing on screen.
				if (mJson != null && mJson.ok == 1) {
					// A non-null gift_info shows the grid and the finish button, even when the
					// list is empty. A null gift_info restores the pre-gift layout with the back
					// button. The adapter is rebuilt on each successful reload.
					if (mJson.gift_info != null) {
						mAddGiftAfterLayout.setVisibility(View.VISIBLE);
						mAddGiftBeforeLayout.setVisibility(View.GONE);
						giftGridAdapter = new GiftGridAdapter(EatPubStep3.this,
								mJson.gift_info);
						giftGridAdapter.setListData(mJson.gift_info);
						mEatPub3GiftGrid.setAdapter(giftGridAdapter);
						mNextBtn.setVisibility(View.VISIBLE);
						mBackBtn.setVisibility(View.GONE);
					} else {
						mAddGiftAfterLayout.setVisibility(View.GONE);
						mAddGiftBeforeLayout.setVisibility(View.VISIBLE);
						mNextBtn.setVisibility(View.GONE);
						mBackBtn.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void onHasAnyException(VolleyError e) {
				Trace.i("BaseRequest", "e.getMessage(): " + e.getMessage());
				// On a network error the user sees only a toast, and the layout keeps its current
				// state.
				Trace.showShortToast(R.string.mNetError);
			}
		}.setClazz(GetAddGiftListBack.class);
		request.addPostParam("event_id", eventId);
		request.addPostParam("publish_uid", publishUid);
		// The DialogWatch is given a MyDialog, tying a dialog to the request while it runs.
		request.setWatch(new DialogWatch<GetAddGiftListBack>().setDialog(new MyDialog(
				this, true)));
		request.setLogAble(true);
		request.execute(this);
	}

	/**
	 * The dialog is kept in a field so the two click listeners, created before it exists, can
	 * dismiss it later. The returned dialog is not used by onClick.
	 */
	private AlertDialog ShowCancelPubDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.public_dialog,
				null);
		TextView tex_title = (TextView) view.findViewById(R.id.tex_title);
		TextView tex_content = (TextView) view.findViewById(R.id.tex_content);
		TextView tex_sure = (TextView) view.findViewById(R.id.tex_sure);
		TextView tex_cancel = (TextView) view.findViewById(R.id.tex_cancel);

		tex_title.setText(getResources().getString(
				R.string.mCancelAnonymityPubGiftTitleStr));
		tex_content.setText(getResources().getString(
				R.string.mCancelAnonymityPubGiftContentStr));

		tex_sure.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The cancel request is only queued here; the dialog closes at once, and leaving
				// the screen waits for the request's callback.
				cancelAnonymityPub();
				dialog.dismiss();
			}
		});
		tex_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog = new AlertDialog.Builder(EatPubStep3.this).setView(view)
				.show();
		return dialog;
	}

	/**
	 * Uses the stored mEntity for the event and publisher, so it depends on onCreate having read
	 * the entity.
	 */
	private void cancelAnonymityPub() {
		BaseRequest<BaseEntity> request = new GsonRequest<BaseEntity>(
				"http://api.eathost.example/eat/hide_cancel") {

			@Override
			public void callback(BaseEntity mJson) {
				// Only a reply with ok equal to 1 leaves for Home. Otherwise, or on a network
				// error, the user stays here.
				if (mJson == null || mJson.ok != 1) {
					return;
				}
				Intent mIntent = new Intent(EatPubStep3.this, Home.class);
				mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mIntent.putExtra("To", "food");
				EatPubStep3.this.startActivity(mIntent);
				EatPubStep3.this.finish();
			}

			@Override
			public void onHasAnyException(VolleyError e) {
				Trace.i("BaseRequest", "e.getMessage(): " + e.getMessage());
				Trace.showShortToast(R.string.mNetError);
			}
		}.setClazz(BaseEntity.class);
		request.addPostParam("event_id", mEntity.event_id);
		request.addPostParam("publish_uid", mEntity.publish_uid);
		request.setWatch(new DialogWatch<BaseEntity>().setDialog(new MyDialog(
				this, true)));
		request.setLogAble(true);
		request.execute(this);
	}

	/**
	 * Holds the list passed in by reference; setListData replaces it, and getView reads from it on
	 * each call.
	 */
	class GiftGridAdapter extends BaseAdapter {
		ViewHolder holder;
		private Context context;
		private LayoutInflater mInflater;
		private ArrayList<GetAddGift> mNewItems;

		public GiftGridAdapter(Context context,
				ArrayList<GetAddGift> giftInfoEntities) {
			this.context = context;
			this.mNewItems = giftInfoEntities;
			mInflater = LayoutInflater.from(context);
		}

		public void setListData(ArrayList<GetAddGift> list) {
			this.mNewItems = list;
		}

		@Override
		public int getCount() {
			// A null list is shown as an empty grid instead of throwing.
			return mNewItems == null ? 0 : mNewItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mNewItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated only when no recycled view is offered. A recycled view reuses
			// the ViewHolder stored in its tag, which avoids repeated findViewById calls.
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
			// The label joins name, "x" and count; for example, a gift named Rose with gift_num 3
			// shows as Rosex3.
			holder.giftName.setText(mNewItems.get(position).gift_name + "x"
					+ mNewItems.get(position).gift_num);

			int picTotal = Integer.valueOf(mNewItems.get(position).charm_point);
			String charmText = "魅力 ＋" + picTotal;
			// The prefix before the number is four characters, so the span from index 3 to the end
			// covers the plus sign and the digits. For example, charm_point 12 gives a
			// six-character text with "＋12" colored.
			SpannableString sstr = new SpannableString(charmText);
			// 从第3个字符起给魅力值着色
			TextViewLinkUtil
					.getForegroundColorSpan(sstr, getResources().getColor(
							R.color.charmColor), 3, charmText.length());
			holder.giftLike.setText(sstr);

			return convertView;
		}

		class ViewHolder {
			AsyncImageView giftPic;
			TextView giftName;
			TextView giftLike;
		}

	}

}
