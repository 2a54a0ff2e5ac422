/*
 * Binds event and appointment data to the Chat screen and handles its action buttons. refreshEvent
 * copies title, pay and step texts from an event into the screen's views, records the step, and
 * restyles the mBtns views from the event's button descriptors, storing each descriptor as the
 * view's tag. showConfirmDialog builds an alert with the meeting title, time and address and up to
 * two buttons. Their clicks read the tag back and then either send a status update through the
 * Chat's network helper, hand a callback to HttpCallbackHandler, or put text into the talk field,
 * and finally close the dialog.
 */
package com.caltatec.chat.factory;

import android.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.db.XmlDB;
import com.entity.ChatButtonInfo;
import com.entity.ChatDataInfo;
import com.entity.ChatEventInfo;
import com.entity.ParamMyInfo;
import com.caltatec.MyApp;
import com.caltatec.R;
import com.caltatec.chat.Chat;
import com.dalvelix.RequestCallback;
import com.socket.HttpCallbackHandler;
import com.solnevel.framework.util.Trace;
import com.util.UtilParser;

import java.util.ArrayList;

/**
 * 活动与约会数据及按钮处理帮助类
 */
public class ChatEventHelper {

	private static final String TAG = "ChatEventHelper";
	protected XmlDB mXmlDB;
	private Chat mCon;
	/**
	 * Filled by the owning screen; refreshEvent indexes it by button position, so it must hold at
	 * least as many views as an event sends buttons, or get(i) throws IndexOutOfBoundsException.
	 */
	public ArrayList<TextView> mBtns = new ArrayList<TextView>();
	/**
	 * Holds the current confirm dialog's two buttons, in the order mDBtn1, mDBtn2.
	 */
	public ArrayList<Button> mDBtns = new ArrayList<Button>();
	/**
	 * 界面刷新响应标识
	 */
	public String step;
	
	private RequestCallback callBackListener;

	public ChatEventHelper(Chat context) {
		this.mCon = context;
		init();
	}

	public void init() {
		mXmlDB = XmlDB.getInstance(mCon);
	}

	public void setCallBackListener(RequestCallback callback) {
		this.callBackListener = callback;
	}

	/**
	 * Each text is overwritten only when the incoming value is non-empty, so a partial event keeps
	 * earlier texts on screen. When a colour is given, the text is wrapped in a font tag and
	 * parsed with Html.fromHtml; e.g. pay_color "#ff0000" and pay_title "20" become "<font
	 * color=\"#ff0000\">20</font>".
	 */
	public void refreshEvent(ChatEventInfo event_info, ParamMyInfo mInfo) {
		if (mInfo != null && !TextUtils.isEmpty(mInfo.nickname)) {
			mCon.mTitle.setText(UtilParser.bornSpan(mInfo.nickname, mCon));
		}

		if (null != event_info) {
			if (!TextUtils.isEmpty(event_info.event_title)) {
				mCon.mCEventTitle.setText(event_info.event_title);
			}

			if (!TextUtils.isEmpty(event_info.pay_title)) {
				if (!TextUtils.isEmpty(event_info.pay_color)) {
					mCon.mCEventMoney.setText(Html
							.fromHtml("<font color=\"" + event_info.pay_color
									+ "\">" + event_info.pay_title + "</font>"));
				} else {
					mCon.mCEventMoney.setText(event_info.pay_title);
				}

			}
			// step is replaced only by a non-empty value, so an event without a step keeps the
			// previous one; the publish_agree step also refreshes the header avatar and nickname.
			if (!TextUtils.isEmpty(event_info.step)) {
				step = event_info.step;
				if (TextUtils.equals("publish_agree", step)) {
					mCon.mFactory.updateHeadAndNickName();
				}
			}
			if (!TextUtils.isEmpty(event_info.step_desc)) {
				if (!TextUtils.isEmpty(event_info.step_color)) {
					mCon.mCEventDes.setText(Html.fromHtml("<font color=\""
							+ event_info.step_color + "\">"
							+ event_info.step_desc + "</font>"));
				} else {
					mCon.mCEventDes.setText(event_info.step_desc);
				}
			}
			// Hide every button first so that positions beyond the new button count stay hidden;
			// e.g. three earlier buttons followed by one new one leave only index 0 visible.
			for (int i = 0; i < mBtns.size(); i++) {
				mBtns.get(i).setVisibility(View.GONE);
			}
			if (event_info.button != null && event_info.button.size() > 0) {
				for (int i = 0; i < event_info.button.size(); i++) {
					// ico picks the style: 0 green, 1 orange, 2 blue background. 3 applies another
					// background, text colour, 18sp text and a left drawable, and sets
					// isShowMyFace and both is_jump_home flags on mCon.mDetail. Other values keep
					// whatever style the view already had.
					switch (event_info.button.get(i).ico) {
					case 0:
						mBtns.get(i).setBackgroundResource(R.drawable.chat_sbtn_green_selector);
						break;
					case 1:
						mBtns.get(i).setBackgroundResource(R.drawable.chat_sbtn_orange_selector);
						break;
					case 2:
						mBtns.get(i).setBackgroundResource(R.drawable.chat_sbtn_blue_selector);
						break;
					case 3:
						mBtns.get(i).setBackgroundResource(R.drawable.btn_collect2);
						mBtns.get(i).setTextColor(mCon.getResources().getColor(R.color.eatDetailPhoneNumColor));
						mBtns.get(i).setTextSize(18);
						mBtns.get(i).setCompoundDrawablesWithIntrinsicBounds(R.drawable.eat_telephone_green, 0, 0, 0);
						mBtns.get(i).setCompoundDrawablePadding(10);
						mCon.isShowMyFace = true;
						if (mInfo != null && !TextUtils.isEmpty(mInfo.face_url)) {
							mCon.mDetail.face_url = mInfo.face_url;
						}
						mCon.mDetail.is_jump_home_ta = 1;
						mCon.mDetail.is_jump_home_me = 1;
						break;
					default:
						break;
					}

					// The descriptor is stored as the tag so a click handler can read it back.
					mBtns.get(i).setText(event_info.button.get(i).desc);
					mBtns.get(i).setTag(event_info.button.get(i));
					mBtns.get(i).setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/****
	 * 打开确认面板，显示约会活动信息，是否确认
	 */
	public void showConfirmDialog(final ChatButtonInfo info) {
		// Cleared so the list holds only this dialog's buttons and indexes 0 and 1 match mDBtn1
		// and mDBtn2.
		mDBtns.clear();
		final AlertDialog dialog = new AlertDialog.Builder(mCon).create();
		// The dialog is shown before its window content is replaced, so the custom view set at the
		// end is not overwritten by AlertDialog's own layout when the dialog first shows.
		dialog.show();
		Window window = dialog.getWindow();
		View contentView = LayoutInflater.from(mCon).inflate(R.layout.diary_dialog, null);
		TextView mDTitle = (TextView) contentView.findViewById(R.id.mDiaryTxt);
		// info.data must be non-null; title, meet time and address are shown as given.
		mDTitle.setText(info.data.event_title);
		TextView mDTime = (TextView) contentView.findViewById(R.id.mDiaryTimeValue);
		mDTime.setText(info.data.event_meet_time);
		TextView mDAddr = (TextView) contentView.findViewById(R.id.mDiaryAddrValue);
		mDAddr.setText(info.data.event_meet_addr);
		Button mDBtn1 = (Button) contentView.findViewById(R.id.mDBtn1);
		mDBtn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads back the descriptor tagged by the loop below; type is a numeric string, so
				// Integer.parseInt throws NumberFormatException on anything else.
				ChatDataInfo.ChatButtonInfos i = (ChatDataInfo.ChatButtonInfos) v.getTag();
				Trace.i(Chat.TAG, "i.type:" + i.type);// 返回处理状态
				Trace.i(Chat.TAG, "i.action:" + i.action);// 请求url
				Trace.i(Chat.TAG, "i.post_data:" + i.post_data);// post参数
				// Type 3 posts post_data to the action URL through update4Status, whose result
				// reaches the network helper's listener with code 4. Type 4 serialises the
				// callback object with the app's Gson and passes the JSON to HttpCallbackHandler.
				// Other types only close the dialog.
				switch (Integer.parseInt(i.type)) {
				case 3:// 状态更新
					mCon.mChatNetHelper.update4Status(i.action, i.post_data);
					break;
				case 4:// 回调处理
					HttpCallbackHandler.handler(mCon,MyApp.getSelfGson().toJson(i.callback));
					break;
				default:
					break;
				}
				dialog.dismiss();
			}
		});
		Button mDBtn2 = (Button) contentView.findViewById(R.id.mDBtn2);
		mDBtn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ChatDataInfo.ChatButtonInfos i = (ChatDataInfo.ChatButtonInfos) v.getTag();
				Trace.i(Chat.TAG, "i.type:" + i.type);// 返回处理状态
				Trace.i(Chat.TAG, "i.action:" + i.action);// 请求url
				Trace.i(Chat.TAG, "i.post_data:" + i.post_data);// post参数
				// Same dispatch as the first button, plus type 5: action becomes the talk field's
				// text, and the field is clicked and focused to enter editing.
				switch (Integer.parseInt(i.type)) {
				case 3:// 状态更新
					mCon.mChatNetHelper.update4Status(i.action, i.post_data);
					break;
				case 4:// 回调处理
					HttpCallbackHandler.handler(mCon,MyApp.getSelfGson().toJson(i.callback));
					break;
				case 5:// 跳转编辑模式
					mCon.mTalkTxt.setText(i.action);// 设置文本
					mCon.mTalkTxt.performClick();// 跳转编辑模式
					mCon.mTalkTxt.requestFocus();
					break;
				}
				dialog.dismiss();
			}
		});
		mDBtns.add(mDBtn1);
		mDBtns.add(mDBtn2);
		// An empty descriptor list hides both buttons; a null list leaves them as the layout
		// inflated them.
		if (info.data.button != null && info.data.button.size() == 0) {
			for (int i = 0; i < mDBtns.size(); i++) {
				mDBtns.get(i).setVisibility(View.GONE);
			}
		} else if (info.data.button != null && info.data.button.size() > 0) {
			// Buttons beyond the descriptor count are hidden: one descriptor hides mDBtn2. At most
			// two descriptors fit, since the loop below indexes mDBtns by descriptor position.
			for (int i = info.data.button.size(); i < mDBtns.size(); i++) {
				mDBtns.get(i).setVisibility(View.GONE);
			}
			for (int i = 0; i < info.data.button.size(); i++) {
				mDBtns.get(i).setText(info.data.button.get(i).desc);
				// ico 0 and 1 pick the two dialog backgrounds; other values keep the layout's
				// default.
				switch (info.data.button.get(i).ico) {
				case 0:
					mDBtns.get(i).setBackgroundResource(R.drawable.pub_btn3);
					break;
				case 1:
					mDBtns.get(i).setBackgroundResource(R.drawable.pub_btn2);
					break;
				default:
					break;
				}
				mDBtns.get(i).setTag(info.data.button.get(i));
				mDBtns.get(i).setVisibility(View.VISIBLE);
			}
		}
		window.setContentView(contentView);
	}
}
