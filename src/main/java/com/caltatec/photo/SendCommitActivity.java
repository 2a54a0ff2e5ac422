/*
 * Shows an overlay with a text box in which the user writes a comment or description for a photo,
 * and uploads that text. Call the constructor first, then initData, then onCreate, because
 * onCreate builds the PhotoManager with the host that initData stored. The overlay is shown, sent
 * and closed through messages 0, 2 and 1 to PhotoHandler, which runs on the main looper. The
 * AsyncTasks take the text when they are constructed and report the server's stat and error
 * through toasts. In description mode a successful upload also saves the text into
 * PhotoContentProvide through SaveDescTask.
 */
package com.caltatec.photo;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltatec.Common;
import com.caltatec.JJDDClient;
import com.caltatec.R;
import com.caltatec.db.XmlDB;
import com.caltatec.manager.DialogManager;
import com.caltatec.photo.domian.PhotoEntry;
import com.caltatec.photo.net.PhotoManager;

import org.json.JSONObject;

/**
 * 相片评论/描述发送界面
 */
public class SendCommitActivity {
	String cookie;
	public JJDDClient mClient;
	private String HTTP_HOST;
	public PhotoHandler photoCommitHandler;
	private RelativeLayout topLayout;
	public EditText mPhotoCommEditTxt;
	public LinearLayout photoRoot;
	public View photoCommitView;
	private Button mBack;
	private Button mPhotoSendCommBtn;
	private TextView mTitle;
	private int uId; // 相册所属用户id
	private int pId;
	/**
	 * mPhotoTempSave is set when Send is tapped, and closing the overlay does not clear it, unlike
	 * mContent.
	 */
	private String mContent, mPhotoTempSave;//mPhotoTempSave临时存储
	private PhotoManager pManger;
	private SendAnimListener sendAnimListener;
	private Animation mAnimOut;//消失动画
	/**
	 * A value of 1 means description mode, which affects the title, prefilling and local saving.
	 * sendContent compares the same field against Common.PERSONAL_PHOTO.
	 */
	private int mFilter=0;
	
	public SendCommitActivity(JJDDClient ddClient) {
		//构造函数
		mClient = ddClient;
		//创建Handler
		photoCommitHandler = new PhotoHandler(mClient.getMainLooper());
		sendAnimListener = new SendAnimListener();
		//加载动画效果
		mAnimOut = AnimationUtils.loadAnimation(mClient,
				R.anim.push_up_out);
		// When the slide-out animation ends, the listener detaches photoRoot from the main layout.
		mAnimOut.setAnimationListener(sendAnimListener);
	}
	/**
	 * 加载数据
	 * @param uid
	 * @param pid
	 * @param filter
	 */
	public void initData(int uid,int pid,int filter){
		uId = uid;
		pId = pid;
		//得到用户登录cookie
		mClient.mCookie = XmlDB.getInstance(mClient).getKeyStringValue(Common.COOKIE_KEY, "");
		cookie = mClient.mCookie;
		//服务器端url
		HTTP_HOST = mClient.HOST_URL;
		mFilter = filter;
	}
	/**
	 * 服务器端提交评论
	 */
	private void sendContent(){
		//判断是否是自己相册，则调用杰聊评论接口
		if(mFilter == Common.PERSONAL_PHOTO){
			CommitSelfTask commitSelfTask = new CommitSelfTask();
			commitSelfTask.execute(0);
		}else{
			PhotoCommitTask photoCommitTask = new PhotoCommitTask();
			photoCommitTask.execute(0);
		}
	}
	
	/**
	 * 增加描述界面
	 */
	public void onCreate() {
		// The view is inflated with no parent. Handler message 0 attaches photoRoot later.
		photoCommitView = LayoutInflater.from(mClient).inflate(R.layout.photo_commit, null);
		//增加描述界面,记得加入做个透明的画布,所以加入LinearLayout
		photoRoot = (LinearLayout) photoCommitView.findViewById(R.id.root_photo_commit);
		//设置Ｌinearlayout为可点击状态
		photoRoot.setClickable(true);
		//返回
		mBack = (Button) photoCommitView.findViewById(R.id.mBack);
		//发送
		mPhotoSendCommBtn = (Button) photoCommitView.findViewById(R.id.mSendCommit);
		//标题TextView
		mTitle = (TextView) photoCommitView.findViewById(R.id.mCenterTitle);
		//评论内容编辑框
		mPhotoCommEditTxt = (EditText) photoCommitView.findViewById(R.id.ci_cont);
		mPhotoCommEditTxt.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					//获得焦点，显示默认键盘
					v.requestFocus();
					mClient.mPersonPhotoMangr.imm.showSoftInput(v, 0);
				}
				// Returning false lets the EditText handle the same touch as usual, for example to
				// place the cursor.
				return false;
			}
		});
		//服务器交互的类
		pManger = new PhotoManager(mClient, HTTP_HOST);
		//描述界面上面的黑色的发送，返回按钮界面的高度与相片原界面高度一致
		topLayout = (RelativeLayout) photoCommitView.findViewById(R.id.mEditTab);
		// The height is copied from mHeadWebView at this moment. If that view has not been laid
		// out yet, the value copied is 0.
		topLayout.getLayoutParams().height = mClient.mHeadWebView.getHeight();
		//返回
		mBack.setText("返回");
		//发送
		mPhotoSendCommBtn.setText("发送");
		//判断是哪个界面打开的相片描述
		if(mFilter==1){
			mTitle.setText("描述");
		}else{
			mTitle.setText("相片评论");
		}
		//返回时执行
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back only posts message 1, which hides the overlay; nothing is sent.
				photoCommitHandler.sendEmptyMessage(1);
			}
		});
		//发送时执行
		mPhotoSendCommBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//获得评论内容
				mContent = mPhotoCommEditTxt.getText().toString();
				mPhotoTempSave=mContent;
				//如果评论内容为空
				if ("".equals(mContent.trim())) {
					DialogManager.getInstance(mClient).showShortToast(
							mClient.getString(R.string.mInputNullTip));
				} else {
					//异步发送评论
					mPhotoCommEditTxt.clearFocus();
					mClient.mPersonPhotoMangr.imm.hideSoftInputFromWindow(mPhotoCommEditTxt.getWindowToken(), 0);
					// The upload is started by message 2, which calls sendContent on the handler's
					// thread.
					photoCommitHandler.sendEmptyMessage(2);
				}
			}
		});
	}
	
	/**
	 * 提交评论，内容为空时提示
	 */
	public void sendCommit(){
		try {
			//显示提交等待
			DialogManager.getInstance(mClient).showLoadingDialog(mClient);
			// The loading dialog is shown before the check and hidden again on the empty path. On
			// the other path, SendCommitTask hides it when it finishes.
			if (mContent != null && !"".equals(mContent.trim())) {
				//异步发送评论
				SendCommitTask commitTask = new SendCommitTask();
				commitTask.execute(0);
			} else {
				DialogManager.getInstance(mClient).hideLoadingDialog();
				DialogManager.getInstance(mClient).showShortToast("提交的内容不能为空");
			}
		} catch (Exception e) {
			DialogManager.getInstance(mClient).hideLoadingDialog();
			e.printStackTrace();
		}

	}
	
	/**
	 * 提交评论内容
	 */
	private class SendCommitTask extends AsyncTask<Integer, Void, Void> {
		JSONObject msg = null;
		/**
		 * The field initializer reads mContent when the task is constructed on the UI thread.
		 * Later clearing of mContent by message 1 does not change what is uploaded.
		 */
		String content = mContent;
		@Override
		protected Void doInBackground(Integer... cmd) {
			try {
				msg = pManger.photoCommit(content,uId,
						pId, cookie,0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				if (msg != null) {// 加入相册内容成功
					// A missing error or stat key throws JSONException, and the catch then still
					// hides the loading dialog.
					String ss=msg.getString("error");
					if(mFilter==1){//如果是描述
						int r=msg.getInt("stat"); 
						// In description mode, stat 0 passes the text to pHandler as message 9.
						if(r==0){
							Message msgr=mClient.mPersonPhotoMangr.pHandler.obtainMessage();
							msgr.what=9;
							msgr.obj=content;
							msgr.sendToTarget();	
						}
					}
					DialogManager.getInstance(mClient).hideLoadingDialog();
					DialogManager.getInstance(mClient).showShortToast(ss);
				} else {
					DialogManager.getInstance(mClient).hideLoadingDialog();
					DialogManager.getInstance(mClient).showShortToast(mClient.getString(R.string.neterror));
				}
			} catch (Exception e) {
				DialogManager.getInstance(mClient).hideLoadingDialog();
				e.printStackTrace();
			}
		}
	}

	/**
	 * 提交相片评论
	 */
	private class PhotoCommitTask extends AsyncTask<Integer, Void, Void> {
		JSONObject msg = null;
		/**
		 * This task reads mPhotoTempSave rather than mContent, so it uploads the text captured at
		 * the Send tap.
		 */
		String content = mPhotoTempSave;
		@Override
		protected Void doInBackground(Integer... cmd) {
			try {
				msg = pManger.photoCommit(content,uId,
						pId, cookie,0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				if (msg != null) {// 评论成功
					int stat = msg.getInt("stat");
					// Any stat other than 5 shows the server's error text, saves the text locally
					// in description mode and closes the view. Stat 5 instead passes uid and paycard to
					// $gChat.albumCommentPay and keeps the view open with the keyboard hidden.
					if(stat != 5){
						String ss=msg.getString("error");
						DialogManager.getInstance(mClient).showShortToast(ss);
						DialogManager.getInstance(mClient).hideLoadingDialog();
						if(mFilter==1){
							SaveDescTask saveDescTask = new SaveDescTask();
							saveDescTask.execute(mPhotoTempSave);
						}
						photoCommitHandler.sendEmptyMessage(1);
					}else{
						int payCard = msg.getInt("paycard");
						JSONObject job = new JSONObject();
						job.put("uid", uId);
						job.put("pay_card", payCard);
						mClient.mViewManager.mViewJsInterface.callJs(
								"bodyView", "$gChat.albumCommentPay", job.toString());
						//隐藏评论界面						
						mPhotoCommEditTxt.clearFocus();
						mClient.mPersonPhotoMangr.imm.hideSoftInputFromWindow(mPhotoCommEditTxt.getWindowToken(), 0);
					}
				//清空文本
					mPhotoCommEditTxt.setText("");
				} else {
					DialogManager.getInstance(mClient).showShortToast(mClient.getString(R.string.neterror));
				}
				DialogManager.getInstance(mClient).hideLoadingDialog();
			} catch (Exception e) {
				DialogManager.getInstance(mClient).hideLoadingDialog();
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 提交自己相片的描述
	 */
	private class CommitSelfTask extends AsyncTask<Integer, Void, Void> {
		JSONObject msg = null;
		String content = mContent;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Unlike PhotoCommitTask, this task opens its own loading dialog before the background
			// call.
			DialogManager.getInstance(mClient).showLoadingDialog(mClient);
		}
		@Override
		protected Void doInBackground(Integer... cmd) {
			try {
				msg = pManger.photoCommitMe(content,
						pId, cookie);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				if (msg != null) {// 加入相册内容成功
					String ss=msg.getString("error");
					// Only stat 0 saves the text locally and reveals the description area. A null
					// response hides that area and marks mIsNoContent.
					if (msg.getInt("stat") == 0) {
						//存储评论到本地
						SaveDescTask saveDescTask = new SaveDescTask();
						saveDescTask.execute(mPhotoTempSave);
						//显示描述框
						mClient.mPersonPhotoMangr.mIsNoContent = false;
						mClient.mPersonPhotoMangr.mPhotoDesLinLayout.setVisibility(View.VISIBLE);
					}
					DialogManager.getInstance(mClient).showShortToast(ss);
				} else {
					//隐藏描述框
					mClient.mPersonPhotoMangr.mIsNoContent = true;
					mClient.mPersonPhotoMangr.mPhotoDesLinLayout.setVisibility(View.GONE);
					DialogManager.getInstance(mClient).showShortToast(mClient.getString(R.string.neterror));
				}
				DialogManager.getInstance(mClient).hideLoadingDialog();
			} catch (Exception e) {
				DialogManager.getInstance(mClient).hideLoadingDialog();
				e.printStackTrace();
			}
			// Posted outside the try, so the overlay closes after every outcome, including
			// failures.
			photoCommitHandler.sendEmptyMessage(1);
		}
	}

	
	/**
	 * 增加界面自己的handler
	 */
	public class PhotoHandler extends Handler {
		public PhotoHandler(Looper Looper) {
			super(Looper);
		}
		@Override
		public void handleMessage(Message msg) {
			try {
				// Message 0 opens the overlay, 1 closes it and 2 starts the upload.
				if (msg.what == 0) {
					//描述
					if(mFilter==1){
						// In description mode, any existing non-blank description is copied into
						// the text box and into mContent. The user then edits it rather than
						// starting from empty.
						String s = "";
						if (mClient.mPersonPhotoMangr.mPhotoDesTxtView != null){
							s = mClient.mPersonPhotoMangr.mPhotoDesTxtView.getText().toString();
						}
						//判断是否描述为空
						if (!"".equals(s.trim())) {
							Common.logD("Photo", s);
							mPhotoCommEditTxt.setText(s);
							mContent = s;
						}
					}
					//刚开始那个等左键为不能得到焦点
					mClient.mPersonPhotoMangr.mPhotoInputComBtn.clearFocus();
					// The flag is set to 2 while the overlay is shown and back to 1 when message 1
					// hides it.
					mClient.mPersonPhotoMangr.showOrHideView = 2;
					//把相片描述视图加入到主视图
					mClient.mPersonPhotoMangr.mPhotoMainRelLayout.addView(photoRoot,new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
					//显示淡入动画
					Animation mAnim = AnimationUtils.loadAnimation(mClient,
							R.anim.photo_push_up_in);
					//动画监听动画获取焦点
					mAnim.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// The keyboard and focus are requested only after the slide-in
							// finishes.
							//描述内容编辑框获取焦点
							mPhotoCommEditTxt.requestFocus();
							mClient.mPersonPhotoMangr.imm.showSoftInput(mPhotoCommEditTxt, 0);
						}

					});
					photoCommitView.startAnimation(mAnim);
					
				} else if (msg.what == 1) {
					mClient.mPersonPhotoMangr.showOrHideView = 1;
					// The slide-out animation starts here. Its listener removes photoRoot again
					// when it ends.
					photoCommitView.startAnimation(mAnimOut);
					if(mFilter==1){//如果描述所填内容部是空，要把内容显示出来
						if(mContent != null){//如果有内容，还原为编辑狂形式
								if(!"".equals(mContent.trim())){
									// In description mode, non-blank text still held in mContent
									// is written back to the description text view.
									mClient.mPersonPhotoMangr.mPhotoDesTxtView.setText(mContent);
								}
						}
					}
				    mPhotoCommEditTxt.clearFocus();
				    mClient.mPersonPhotoMangr.imm.hideSoftInputFromWindow(mPhotoCommEditTxt.getWindowToken(), 0);
				    mPhotoCommEditTxt.setText("");
				    // mContent is reset so the next opening starts empty unless message 0 prefills
				    // it.
				    mContent = "";
				    Common.logD("Photo", "隐藏");
				    mClient.mPersonPhotoMangr.mPhotoMainRelLayout.removeView(photoRoot);
				}else if(msg.what == 2){
					sendContent();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 描述保存
	 *
	 */
	class SaveDescTask extends AsyncTask<String, Void, Void>{
		@Override
		protected Void doInBackground(String... params) {
			
			try{
				PhotoEntry pEntry = new PhotoEntry();
				// Only content is set on the entry. pId is passed as the single p_id argument, so
				// insertOrReplace overwrites the stored row for this photo when one exists.
				pEntry.content = params[0];
				//插入或替换
				mClient.photoContentProvide.mDbPhoto.
				insertOrReplace(pEntry,
						new String[]{Integer.toString(pId)});
			}catch(Exception e){
				e.printStackTrace();
			}
			
			return null;
		}
	}
	
	/**
	 * 消失动画监听，动画结束后移除评论界面
	 */
	class SendAnimListener implements Animation.AnimationListener{
		@Override
		public void onAnimationEnd(Animation animation) {
			// Removes the overlay only after the slide-out has finished playing.
			mClient.mPersonPhotoMangr.mPhotoMainRelLayout.removeView(photoRoot);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		
	}
}
