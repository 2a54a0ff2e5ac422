/*
 * Builds chat list rows and plays their voice clips. getView picks one of six layouts from two
 * facts: whether the message owner is the current user, and whether the type is 5 (image comment),
 * 17 (voice) or anything else (text). Text goes through initMsg, which swaps gif tags for drawable
 * ImageSpans. A tap on a voice row reaches onClick, which starts a Recorder.RecordPlayThread and a
 * frame animation, then schedules a TimerTask that polls Recorder.isStoped every 500 ms and posts
 * closeVoice to the message handler. mTempImgView, mPlayName, playVoice and task carry the playing
 * state between onClick and closeVoice.
 */
package com.caltatec.msg.adapter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltatec.Common;
import com.caltatec.JJDDClient;
import com.caltatec.R;
import com.caltatec.consts.IntPools;
import com.caltatec.manager.DialogManager;
import com.caltatec.msg.Recorder;
import com.caltatec.msg.TextUtil;
import com.caltatec.msg.task.ChatDownloadVoiceTask;
import com.caltatec.msg.task.ChatSendMsgTask;
import com.caltatec.msg.task.ChatSendVoiceTask;
import com.caltatec.msg.task.ChatVoiceUpdateStatusTask;
import com.caltatec.msg.task.CommentImgDownTask;
import com.caltatec.msg.view.MsgChatView.MsgHandler;
import com.caltatec.nearby.ImageUtil;
import com.caltatec.nearby.ImageUtil.ImageDownloadTask.ImgResultHandler;
import com.caltatec.nearby.ImageUtil.ImageViewRefreshTask;
import com.caltatec.util.TimeHelper;
import com.caltatec.util.VoiceFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChattingAdapter extends BaseAdapter implements OnClickListener {

	protected static final String TAG = "ChattingAdapter";
	private JJDDClient mClient;
	private List<ChatMessage> chatMessages;
	private ChatMessage mChatMsg;
	/**
	 * Set by onClick from isExistFile for the clip last tapped.
	 */
	boolean isExisted;
	// 语音播放的线程
	public Recorder.RecordPlayThread playVoice;
	// 语音播放的对象
	public ImageView mTempImgView;
	// 最大宽度和最小宽度
	private float maxWidth, minWidth;
	public String  playName;
	/**
	 * Static, so every adapter instance shares it; it holds the encoded file name being played,
	 * and an empty string means nothing is playing.
	 */
	public static  String  mPlayName ="";
	private LinearLayout	mTempLinLayout;
	/**
	 * Row position string, read from the voice frame's tag during onClick and cleared by
	 * closeVoice.
	 */
	public	String	mPos;
	private	 MsgHandler	 mMsgHandler;
	public AnimationDrawable mFrameAnim = null;
	 /**
	  * A single timer per adapter; onClick schedules the polling task on it and closeVoice cancels
	  * and purges it.
	  */
	 private	Timer mTimer = new Timer();
	   private TimerTask task;
	 /**
	  * Matches a whole <img ...src='...gif'> tag; initMsg then narrows each match with mPattern2.
	  */
	 private String mPattern1 = "<img.*?src=[\"']([^\"]+).gif[\"'].*?>";
	 private String mPattern2 = "[\"']http:(.*).gif[\"']";
	 /**
	  * Matches the bracket form [img]name.gif[/img] that initMsg handles in its second pass.
	  */
	 private String mPattern5 = "\\[img\\](.*?)\\.gif\\[/img\\]";
	 /**
	  * The class [.jpg.png] matches one character, so any src value ending in ., j, p, g or n
	  * before the quote matches.
	  */
	 private String mPattern3 = "src=[\"'](.*)[.jpg.png][\"']";
	
	/**
	 * Field reassigned by every getView call, so click handlers must not read it later.
	 */
	private ChatMessage	message;
	
	/**
	 * Keeps references to the client and to the caller's list; getCount and getView read that list
	 * live.
	 */
	public	ChattingAdapter(JJDDClient mClient, List<ChatMessage> chatList,	MsgHandler	 mMsgHandler) {
		this.mClient = mClient;
		this.chatMessages = chatList;
		this.mMsgHandler = mMsgHandler;
		DisplayMetrics dm = mClient.getResources().getDisplayMetrics();
		// Voice bar widths in pixels from 80 and 200 dp; at density 1.5 they become 120 and 300.
		maxWidth = 200 * dm.density;
		minWidth = 80 * dm.density;
	}

	public int getCount() {
		return chatMessages.size();
	}

	public Object getItem(int pos) {
		return chatMessages.get(pos);
	}

	/**
	 * The id is just the position, so it changes whenever the list shifts.
	 */
	public long getItemId(int pos) {
		return pos;
	}

	/**
	 * Filled fresh in each getView call and used only as a bag of local references.
	 */
	static class ViewHolder {
		ImageView mMsgToHeadImgView, mMsgInHeadImgView,mVoiceStatus,mTxtStatus,mMsgSoundInReadStatus;
		ImageView mMsgToImg,mMsgInImg;
		ImageView	mMsgSoundInFrame;
		TextView mChatTime, mChatContTxt, mChatToSoundTxtView,mImgCommTxtView;
		TextView mBoyToGirlComImgTxtView;
		TextView mMsgSoundToLengthTxtView;
		RelativeLayout mMsgSoundLinLayout;
		LinearLayout  mMsgSoundToLinLayout ,mMsgSoundInLinLayout;
	}
	
	
	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		
		// Copied into a final local below because the field is overwritten when other rows are
		// drawn, and the click callbacks fire later.
		message = chatMessages.get(pos);
		// 当前条目的消息，供点击回调使用
		final ChatMessage curMsg = message;

		ViewHolder vh = new ViewHolder();

		// Owner id equal to the user id, ignoring case, selects the outgoing msg_to_* layouts;
		// otherwise the incoming msg_in_* layouts are used.
		if (mClient.uid.equalsIgnoreCase(message.getOwnerId())) {
			
			if(message.getMsgType() == 5){ 
				
				convertView = LayoutInflater.from(mClient).inflate(R.layout.msg_to_img_item, null);
				vh.mChatTime	=	(TextView)convertView.findViewById(R.id.mMsgImgToTime);
				// getMsgTime holds seconds as a decimal string, scaled to milliseconds here; a
				// non-numeric value throws NumberFormatException out of getView.
				vh.mChatTime.setText(TimeHelper.updateMilliSecToFormatDateStr(Long.parseLong(message.getMsgTime()) * 1000));
				vh.mBoyToGirlComImgTxtView	=(TextView)convertView.findViewById(R.id.mBoyToGirlComImgTxtView);
				vh.mBoyToGirlComImgTxtView.setText(message.getmMeCommOtherImgTitle());
				vh.mMsgToImg	=(ImageView)convertView.findViewById(R.id.mMsgImgToImgView);
				// The tag keeps the link with single quotes removed; the click handler passes it
				// to the web view's chatPageCloseCallback.
				vh.mMsgToImg.setTag(message.getmMeCommOtherImgLink().replace("'", ""));
				vh.mMsgToImg.setOnClickListener(new	OnClickListener(){
					@Override
					public void onClick(View v) { 
						Common.logD("chat", "v.getTag().toString() value is --->"+v.getTag().toString());
						mClient.mViewManager.mViewJsInterface.callJs("bodyView", "$gIM2.chatPageCloseCallback", v.getTag().toString());
					}
				});
				
				// The download task fills the image view asynchronously once it is given the URL
				// and the target view.
				CommentImgDownTask	 downloadTask	=	new	CommentImgDownTask();
				downloadTask.mImgUrl	=	 message.getmMeCommOtherImgUrl();
				downloadTask.mChatPhotoImage	=	vh.mMsgToImg;
				downloadTask.execute();
			
				vh.mImgCommTxtView	=	(TextView)convertView.findViewById(R.id.mImgToCommTxtView);
				initMsg(vh.mImgCommTxtView,message.getmMeCommOtherImgCon());
				
			}else if(message.getMsgType() ==  17){
				
				convertView = LayoutInflater.from(mClient).inflate(R.layout.msg_to_sound_item, null);
				vh.mMsgSoundToLengthTxtView	=	(TextView)convertView.findViewById(R.id.mMsgSoundToLengthTxtView);
				// The length is shown followed by a double-quote mark.
				vh.mMsgSoundToLengthTxtView.setText(message.getSoundLength() + "\"");
				vh.mMsgSoundInFrame	=	(ImageView)convertView.findViewById(R.id.mMsgSoundInFrame);
				// The row position, stored as a string, becomes mPos when this row is played.
				vh.mMsgSoundInFrame.setTag(pos+"");
				
				vh.mMsgSoundToLinLayout	=	(LinearLayout)convertView.findViewById(R.id.mMsgSoundToLinLayout);
				vh.mMsgSoundLinLayout	=	(RelativeLayout)convertView.findViewById(R.id.mMsgSoundToRelLayout);
				// Bar width grows with clip length; see setViewWidth.
				setViewWidth(vh.mMsgSoundLinLayout,message.getSoundLength());
				
				vh.mChatTime	=	(TextView)convertView.findViewById(R.id.mMsgSoundToTime);
				vh.mChatTime.setText(TimeHelper.updateMilliSecToFormatDateStr(Long.parseLong(message.getMsgTime()) * 1000));
				
				// Content holds the voice URL. A download starts only when it is non-empty and
				// VoiceFileUtil returns a nonzero status for the encoded name; status 0 skips it.
				if (message.getContent() != null && !("").equals(message.getContent())) {
					int status = VoiceFileUtil.getVoiceFileName(message.getEncodeFileName());
					if (status == 0) {
					} else {
						ChatDownloadVoiceTask chatDownloadVoiceTask = new ChatDownloadVoiceTask();
						chatDownloadVoiceTask.mVoiceUrl = message.getContent()
								.toString();
						chatDownloadVoiceTask.execute();
					}
				}
				// Tag chain read by onClick: the clicked RelativeLayout's tag is this
				// LinearLayout, whose tag is the ChatMessage.
				vh.mMsgSoundToLinLayout.setTag(message);
				vh.mMsgSoundLinLayout.setTag(vh.mMsgSoundToLinLayout);
				vh.mMsgSoundLinLayout.setOnClickListener(this);
				
				vh.mVoiceStatus	=	(ImageView)convertView.findViewById(R.id.mTipWhy);
				// A nonzero flag shows the retry icon; tapping it resends the clip, then drops the
				// listener and hides the icon so one tap sends once.
				if(message.getFlag() != 0){
					vh.mVoiceStatus.setVisibility(View.VISIBLE);
					vh.mVoiceStatus.setOnClickListener(new	OnClickListener(){
						@Override
						public void onClick(View v) {
							ChatSendVoiceTask sendMsgTask = new ChatSendVoiceTask(mClient,mMsgHandler,curMsg);
							sendMsgTask.execute();
							v.setOnClickListener(null);
							v.setVisibility(View.GONE);
						}
					});
				}else{
					vh.mVoiceStatus.setVisibility(View.GONE);
				}
   			}else{
				convertView = LayoutInflater.from(mClient).inflate(R.layout.msg_to_text_item, null);
				vh.mChatContTxt	=	(TextView)convertView.findViewById(R.id.msgToTextTxtView);
				initMsg(vh.mChatContTxt, message.getContent());
				
				vh.mChatTime	=	(TextView)convertView.findViewById(R.id.mMsgTextToTime);
				vh.mChatTime.setText(TimeHelper.updateMilliSecToFormatDateStr(Long.parseLong(message.getMsgTime()) * 1000));
				
				vh.mTxtStatus	=	(ImageView)convertView.findViewById(R.id.chatting_state_iv);
				if(message.getFlag() != 0){
					vh.mTxtStatus.setVisibility(View.VISIBLE);
					vh.mTxtStatus.setOnClickListener(new	OnClickListener(){
						@Override
						public void onClick(View v) {
							// Resend converts the stored display content back to the send format
							// with TextUtil.convertToMsg.
							ChatSendMsgTask	 sendMsgTask	=	new	 ChatSendMsgTask(mClient,mMsgHandler,curMsg,TextUtil.convertToMsg(curMsg.getContent(), mClient));
							sendMsgTask.execute();
							v.setOnClickListener(null);
							v.setVisibility(View.GONE);
						}
					});
				}else{
					vh.mTxtStatus.setVisibility(View.GONE);
				}
			}

			vh.mMsgToHeadImgView = (ImageView) convertView.findViewById(R.id.mMsgToHeadImgView);
			// The avatar cache key is the URL from the last "/" through the character before the
			// last "."; a URL ending ".../face/ab12.jpg" gives "/ab12". The URL must contain both
			// characters in that order, or substring throws.
			String url = mClient.mMsgView.mMsgObj.getMySlefFace();
			vh.mMsgToHeadImgView.setTag(ImageUtil.getTagFromUrl(url, pos));

			// With mChatSex 1 the user's own placeholder is male; the incoming branch inverts this
			// choice.
			int sex = mClient.mMsgView.mChatSex;
			vh.mMsgToHeadImgView.setImageDrawable(ImageUtil.getCachedImg(mClient, url.substring(url.lastIndexOf("/"),
					url.lastIndexOf(".")), url, sex == 1 ? R.drawable.nearby_avatar_male : R.drawable.nearby_avatar_female, pos,
					new ImgResultHandler() {
						public void onHandleResult(Bitmap bitmap, String imgUrl, ArrayList<String> tagsList) {
							// Once the bitmap arrives, views in the chat list whose tags appear in
							// tagsList are refreshed rather than this possibly recycled row.
							new ImageViewRefreshTask(bitmap, mClient).execute(mClient.mMsgView.mChatMsgListView, tagsList);
						}
					}));
		} else {

			if(message.getMsgType() == 5){
		
				convertView = LayoutInflater.from(mClient).inflate(R.layout.msg_in_img_item, null);
				vh.mChatTime	=	(TextView)convertView.findViewById(R.id.mMsgImgInTime);
				vh.mChatTime.setText(TimeHelper.updateMilliSecToFormatDateStr(Long.parseLong(message.getMsgTime()) * 1000));
				vh.mBoyToGirlComImgTxtView	=(TextView)convertView.findViewById(R.id.mBoyToGirlComImgTxtView);
				vh.mBoyToGirlComImgTxtView.setText(message.getmMeCommOtherImgTitle());
				vh.mMsgInImg	=(ImageView)convertView.findViewById(R.id.mMsgImgInImg);
				vh.mMsgInImg.setTag(message.getmMeCommOtherImgLink().replace("'", ""));
				vh.mMsgInImg.setOnClickListener(new	OnClickListener(){
					@Override
					public void onClick(View v) {
						Common.logD("chat", "v.getTag().toString() value is --->"+v.getTag().toString());
						mClient.mViewManager.mViewJsInterface.callJs("bodyView", "$gIM2.chatPageCloseCallback", v.getTag().toString());
					}
				});
				
				CommentImgDownTask	 downloadTask	=	new	CommentImgDownTask();
				downloadTask.mImgUrl	=	 message.getmMeCommOtherImgUrl();
				downloadTask.mChatPhotoImage	=	vh.mMsgInImg;
				downloadTask.execute();
				
				vh.mImgCommTxtView	=	(TextView)convertView.findViewById(R.id.mImgInCommTxtView);
				initMsg(vh.mImgCommTxtView,message.getmMeCommOtherImgCon());
				
			}else if(message.getMsgType() == 17){
			
				convertView = LayoutInflater.from(mClient).inflate(R.layout.msg_in_sound_item, null);
				vh.mMsgSoundToLengthTxtView	=	(TextView)convertView.findViewById(R.id.mMsgSoundInLengthTxtView);
				vh.mMsgSoundToLengthTxtView.setText(message.getSoundLength() + "\"");
				vh.mMsgSoundInFrame	=	(ImageView)convertView.findViewById(R.id.mMsgSoundInFrame);
				vh.mMsgSoundInFrame.setTag(pos+"");
				
				vh.mChatTime	=	(TextView)convertView.findViewById(R.id.mMsgSoundInTime);
				vh.mChatTime.setText(TimeHelper.updateMilliSecToFormatDateStr(Long.parseLong(message.getMsgTime()) * 1000));
				
				vh.mMsgSoundInLinLayout	=	(LinearLayout)convertView.findViewById(R.id.mMsgSoundInLinLayout);
				vh.mMsgSoundLinLayout	=	(RelativeLayout)convertView.findViewById(R.id.mMsgSoundInRelLayout);
				setViewWidth(vh.mMsgSoundLinLayout,message.getSoundLength());
				
				vh.mMsgSoundInReadStatus	=	(ImageView)convertView.findViewById(R.id.mMsgSoundInReadStatus);
				// Status 2 means read, the same value onClick stores after first playback; any
				// other value shows the unread dot.
				if(message.getMsgStatus() != 2){//未读显示标志
					vh.mMsgSoundInReadStatus.setVisibility(View.VISIBLE);
				}else{
					vh.mMsgSoundInReadStatus.setVisibility(View.GONE);
				}
				
				if (message.getContent() != null && !("").equals(message.getContent().toString())) {
					int status = VoiceFileUtil.getVoiceFileName(message.getEncodeFileName());
					if (status == 0) {
					
					} else {
						ChatDownloadVoiceTask chatDownloadVoiceTask = new ChatDownloadVoiceTask();
						chatDownloadVoiceTask.mVoiceUrl = message.getContent().toString();
						chatDownloadVoiceTask.execute();
					}
				}
				
				vh.mMsgSoundInLinLayout.setTag(message);
				vh.mMsgSoundLinLayout.setTag(vh.mMsgSoundInLinLayout);
				vh.mMsgSoundLinLayout.setOnClickListener(this);
				
			}else{
				convertView = LayoutInflater.from(mClient).inflate(R.layout.msg_in_text_item, null);
				vh.mChatContTxt	=	(TextView)convertView.findViewById(R.id.msginTextTxtView);
				initMsg(vh.mChatContTxt, message.getContent());
				
				vh.mChatTime	=	(TextView)convertView.findViewById(R.id.mMsgTextInTime);
				vh.mChatTime.setText(TimeHelper.updateMilliSecToFormatDateStr(Long.parseLong(message.getMsgTime()) * 1000));
				
			}
			
			Common.logD("chat", "message getMsgStatus="+message.getMsgStatus());
			
			vh.mMsgInHeadImgView	=	(ImageView)convertView.findViewById(R.id.mMsgInHeadImgView);
			String url = mClient.mMsgView.mMsgObj.getFriendFace();
			
			vh.mMsgInHeadImgView.setTag(ImageUtil.getTagFromUrl(url,pos));
			int sex = mClient.mMsgView.mChatSex;
			// The same cache-key rule and substring precondition apply as for the user's own
			// avatar.
			vh.mMsgInHeadImgView.setImageDrawable(ImageUtil.getCachedImg(mClient,
					url.substring(url.lastIndexOf("/"),url.lastIndexOf(".")), 
					url, sex != 1 ? R.drawable.nearby_avatar_male : R.drawable.nearby_avatar_female,  pos,
					new	ImgResultHandler() {
						public void onHandleResult(Bitmap bitmap, String imgUrl,
								ArrayList<String> tagsList) {
							// The refresh is skipped if the chat view or its list has been
							// released by the time the image loads.
							if(mClient.mMsgView != null && mClient.mMsgView.mChatMsgListView !=null){
								new	ImageViewRefreshTask(bitmap, mClient).execute(mClient.mMsgView.mChatMsgListView, tagsList);
							}
						}
					}));
			
			vh.mMsgInHeadImgView.setOnClickListener(new	OnClickListener(){
				@Override
				public void onClick(View view) {
					view.startAnimation(IntPools.Anim_Alpha);
					Common.logD("ui_talk", "Jump to Personal Page!!!");	
					Common.logD("ui_talk", "The url value is ---->"+mClient.HOST_URL+"/"+curMsg.getOwnerId());
					
					// Tapping the friend's avatar sends HOST_URL plus "/" plus the owner id to the
					// web view callback.
					mClient.mViewManager.mViewJsInterface.callJs("bodyView", "$gIM2.chatPageCloseCallback", mClient.HOST_URL+"/"+curMsg.getOwnerId());
				}
			});
			
		}

		return convertView;
	}
	/**
	 * 初始化聊天内容
	 * @param mChatContTxt
	 * @param content
	 */
	public void	initMsg(TextView	mChatContTxt,CharSequence	content){
		
		
		 // Both patterns are recompiled on every call, once per text row drawn.
		 Pattern pattern1 = Pattern.compile( mPattern1 );
		 Pattern pattern2 = Pattern.compile( mPattern2 );
		// Null or empty content clears the TextView instead.
		if(content != null && !("").equals(content)){
			
			Matcher matcher1 = pattern1.matcher(content);
			String mName = "";
			SpannableStringBuilder spann = new SpannableStringBuilder(content);
			Resources resources = mClient.getResources();
			// Running count of characters removed. Each replaced match shrinks the builder by its
			// length minus one, so original offsets must be shifted left by index; a 40-character
			// tag replaced gives index 39, and a later match at 50 lands at 11.
			int	 index = 0;
			//网络url
			 while (matcher1.find()) {
				 String   pic   =   matcher1.group();
				 Matcher matcher2 = pattern2.matcher(pic);
				 while (matcher2.find()) {
					 mName	=	 matcher2.group().replace("'", "").replace("\"", "");
					 mName = mName.substring(mName.lastIndexOf("/",mName.lastIndexOf("/")-1)+1, mName.lastIndexOf("."));
				 }
				 
				 // getIdentifier returns 0 when no drawable has that name; the tag is still
				 // replaced by the object character, but it gets no image span.
				 int id = resources.getIdentifier(mName.replace("/", "_"), "drawable", "com.caltatec");
				 spann.replace(matcher1.start()-index, matcher1.end()-index, "\ufffc");
				 
				 if(id !=0)
				 spann.setSpan(new ImageSpan(mClient, id), matcher1.start()-index, matcher1.start()-index + "\ufffc".length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); //显示新的图       
				 index +=     ((matcher1.end()-matcher1.start()) - "\ufffc".length());
			 }
			 // [img]名字.gif[/img] 格式的表情
			 if(!matcher1.find()){
				 Pattern pattern5 = Pattern.compile( mPattern5 );
				 Matcher matcher5 = pattern5.matcher(content);
				 while (matcher5.find()) {
						String pic = matcher5.group();
						mName = pic;
						int	mImgIndex = mName.indexOf("]", 0);
						int	mImgNamIndex = mName.indexOf(".", 0);
					 	 // Replacing "/" with "_" keeps the length, so both indexes still apply;
					 	 // "[img]abc/def.gif[/img]" gives "abc_def", taken from after the first
					 	 // "]" to the first ".".
					 	 mName = mName.replace("/", "_").substring(mImgIndex+1, mImgNamIndex);
						 int id = resources.getIdentifier(mName, "drawable", "com.caltatec");
						 spann.replace(matcher5.start()-index, matcher5.end()-index, "\ufffc");
						 if(id !=0)
						 spann.setSpan(new ImageSpan(mClient, id), matcher5.start()-index, matcher5.start()-index + "\ufffc".length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); //显示新的图       
						 index +=     ((matcher5.end()-matcher5.start()) - "\ufffc".length());
				 }
			 }
			 mChatContTxt.setText(spann);
			 
		}else{
			mChatContTxt.setText("");
		}
		
	
	}
	
	/**
	 * 设置语音条的长度
	 * @param mLayout
	 * @param mLength
	 */
	public  void  setViewWidth(RelativeLayout mLayout,int	mLength){
		 LayoutParams	lp = mLayout.getLayoutParams();
		 // Linear in clip length over 60; at density 2 (160 to 400 px) a 30 s clip gets 160 +
		 // 240*30/60 = 280 px. Lengths are not clamped, so 90 gives 520 px.
		 lp.width = (int) (minWidth + (maxWidth - minWidth) * mLength/60);  
		 lp.height = LayoutParams.WRAP_CONTENT;  
		 mLayout.setLayoutParams(lp);  
	}

	/**
	 * 用过匹配的内容，获取出图片的名字！
	 * @param mPicMsg
	 * @return
	 */
	public	String	 initPicMsg(String	mPicMsg){
		String	 mName = "";
		 // Each match has its quotes and "src=" removed; when there are several matches, only the
		 // last one is returned, and with none the result is the empty string.
		 Pattern pattern1 = Pattern.compile( mPattern3 );
		 Matcher matcher1 = pattern1.matcher(mPicMsg);
		 while (matcher1.find()) {
			 mName	=	 matcher1.group().replace("'", "").replace("\"", "").replace("src=", "");
		 }
		 return	 mName;
	}
	
	 /**
		 * 关闭播放语音
		 */
		public	void	 closeVoice() {
			
			try {
				// Resets the shared playing state first, so later clicks see that nothing is
				// playing even if a later step throws.
				mClient.mMsgView.controlVoiceFrame(false);
				mPlayName = "";
				mPos = "";
				if (playVoice != null) {
					playVoice.playedName = "";
					if (mClient.mMsgView.mRecordTask != null) {
						mClient.mMsgView.mRecordTask.mRecorder.stop();
					}
					if (mTempImgView != null) {
						// Frame 0 is selected before stop so the icon returns to its idle image,
						// and clearing mTempImgView lets onClick skip the stop step next time.
						mFrameAnim = (AnimationDrawable) mTempImgView.getBackground();
						mFrameAnim.selectDrawable(0);
						mFrameAnim.stop();
						mTempImgView = null;
					}
					try{
						// Setting isStoped true also makes any polling task that is still
						// scheduled call closeVoice again.
						Recorder.isStoped = true;
						mMsgHandler.removeCallbacks(playVoice);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// The task is nulled so the next playback schedules a fresh one; purge drops
				// cancelled tasks from the timer's queue.
				if(task !=null){
					task.cancel();
					task = null;
				}
				if(mTimer != null){
					mTimer.purge();
				}
			}
		}
	
	/**
	 * 点击语音条
	 */
	@Override
	public void onClick(View view) {
		
		try {
			Thread.sleep(100);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 如果播放的语音不为空，且正在播放的语音与当前点击的语音文件名称相同，则结束播放
		if (mTempImgView != null) {
			// Something is treated as playing only when a frame view is set and the recorder holds
			// an audio track. Tapping the same file stops it and returns; tapping another stops
			// the old clip and falls through to play the new one.
			if (mClient.mMsgView.mRecordTask.mRecorder.audioTrack != null) {
				// This assumes the recorder task exists; mRecordTask is dereferenced without a
				// null check.
				if (mPlayName.equalsIgnoreCase(((ChatMessage) ((LinearLayout) view.getTag()).getTag())
						.getEncodeFileName())) {
					closeVoice();
					return;
				} else {
					closeVoice();
				}
			}
		}
		
		// Follows the tag chain set in getView: the bar's tag is the inner layout, which carries
		// the frame view and the ChatMessage.
		mTempLinLayout = (LinearLayout) view.getTag();
		mTempImgView = (ImageView) mTempLinLayout.findViewById(R.id.mMsgSoundInFrame);
		mChatMsg = (ChatMessage) mTempLinLayout.getTag();
		mPos	=	mTempImgView.getTag().toString();
		// Voice files live in the "voices" folder under Common.mCachePath; isExistFile adds the
		// .spx suffix.
		isExisted = isExistFile(Common.mCachePath + "/voices/", mChatMsg.getEncodeFileName());
		mPlayName = mChatMsg.getEncodeFileName();
		// 文件存在本地
		if (isExisted) {

			// First playback of an incoming unread clip marks it read in memory, hides the dot and
			// runs ChatVoiceUpdateStatusTask.
			if (mChatMsg.getMsgStatus() != 2 && !(mChatMsg.getOwnerId().equalsIgnoreCase(mClient.uid))) {
				mChatMsg.setMsgStatus(2);
				((ImageView) mTempLinLayout.findViewById(R.id.mMsgSoundInReadStatus)).setVisibility(View.GONE);
 
			    ChatVoiceUpdateStatusTask	updateStat	=	new	ChatVoiceUpdateStatusTask();
			    updateStat.message	=	mChatMsg;
			    updateStat.execute(mClient);
			}
			
			mFrameAnim = (AnimationDrawable) mTempImgView.getBackground();
			mFrameAnim.setOneShot(false);
			// The play thread is an inner instance of the recorder and is given the fixed name
			// "decode.spx" together with this message's encoded file name.
			playVoice = mClient.mMsgView.mRecordTask.mRecorder.new RecordPlayThread("", "decode.spx");
			playVoice.mChatEncodedName = "decode.spx";
			playVoice.mChatPlayName = mChatMsg.getEncodeFileName();
			playVoice.playedName =	mChatMsg.getEncodeFileName();
			mFrameAnim.start();
			playVoice.start();
			// Cleared only after start; the polling task treats true as finished and calls
			// closeVoice.
			Recorder.isStoped = false;
			
			// Only one polling task exists at a time. It runs on the timer thread every 500 ms
			// from now and posts closeVoice to the handler, so the view work runs on the handler's
			// thread.
			if(task == null){
				task = new TimerTask() {
					@Override
					public void run() {
						Common.logD("ui_talk","Recorder.isStoped closeVoice() method called!!!!!"+Recorder.isStoped);
						if(Recorder.isStoped){
							mMsgHandler.post(new	Runnable(){
								@Override
								public void run() {
									closeVoice();
								}
							});
						}
					}
				};
				mTimer.scheduleAtFixedRate(task, 0,500);
			}
		} else { // 文件不存在本地
			// Without a local file, the user is told the clip is downloading, the same download
			// rule as in getView is applied, and the recorder is stopped.
			DialogManager.getInstance(mClient).showShortToast("正在下载中");
			
			if (mChatMsg.getContent() != null && !("").equals(mChatMsg.getContent().toString())) {
				int status = VoiceFileUtil.getVoiceFileName(mChatMsg.getEncodeFileName());
				if (status == 0) {
				} else {
					ChatDownloadVoiceTask chatDownloadVoiceTask = new ChatDownloadVoiceTask();
					chatDownloadVoiceTask.mVoiceUrl = mChatMsg.getContent().toString();
					chatDownloadVoiceTask.execute();
				}
			}
			mClient.mMsgView.mRecordTask.mRecorder.stop();
		}

	}

	/**
	 * 判断文件是否存在
	 * 
	 * @param strPath
	 * @param fileName
	 * @return
	 */
	public boolean isExistFile(String strPath, String fileName) {
		boolean isExist = false;
		try {
			// The suffix check uses contains, so a name with ".spx" anywhere keeps its form.
			if (!fileName.contains(".spx")) {
				fileName = fileName + ".spx";
			}
			File file = new File(strPath, fileName);
			isExist = file.exists();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isExist;
	}

}
