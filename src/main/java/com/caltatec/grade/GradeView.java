/*
 * Runs the photo-rating screen. It keeps a queue of user JSON records fetched from the server:
 * index 0 is the user being scored, indexes 1 to 5 fill a five-row list, and the last scored user
 * sits on a small button. All view work goes through MainHandler on the main looper: INIT inflates
 * the layout, SHOW puts it in place of the client's web view and fetches a queue, and HIDE takes
 * it out. A score tap disables the buttons and posts the grade; on success a short timer slides
 * the top row away and nextQueue moves the queue forward, refills it and loads images. Images are
 * shared through a URL-keyed cache of weak bitmap references, and a counter keeps the progress bar
 * up while any load is open.
 */
package com.caltatec.grade;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltatec.Common;
import com.caltatec.JJDDClient;
import com.caltatec.R;
import com.caltatec.consts.BooleanPools;
import com.caltatec.grade.biz.PhotoGradeManager;
import com.caltatec.manager.DialogManager;
import com.caltatec.util.BitmapUtils;
import com.caltatec.util.HttpUtil;
import com.caltatec.util.net.GetRequest;
import com.caltatec.util.net.HttpUrlHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the six score buttons and as the item listener for the queue
 * list.
 */
public class GradeView implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	/**
	 * Message codes handled by MainHandler. HIDE is public, while showGrade and hideGrade wrap
	 * SHOW and HIDE.
	 */
	private static final int INIT = 0;
	public static final int HIDE = 3;
	private static final int SHOW = 2;
	private static final int CLICKABLE = 4;
	private JJDDClient mClient;
	public MainHandler mHandler;
	private RelativeLayout mGradeRelLayout, mGradeMainRelLayout;
	private ImageButton mGrade5ImgBtn, mGrade6ImgBtn, mGrade7ImgBtn,
			mGrade8ImgBtn, mGrade9ImgBtn, mGrade10ImgBtn, mScoredImgBtn,
			mScoringFavorImgBtn;
	private TextView mScoredNumTxt, mScoringDescTxt;
	private ProgressBar mGradeProBar;
	private ImageSwitcher mScoringImgSwt;
	public ListView mQueueListView;
	private GradeAdapter mGradeAdpter;
	private PhotoGradeManager mPhotoGradeManager;
	/**
	 * Queue order matters throughout: element 0 is the user on screen being scored, and adapter
	 * row p shows element p + 1.
	 */
	private ArrayList<JSONObject> mPhotoGradeAllUserInfos = new ArrayList<JSONObject>();
	/**
	 * mScoredUserInfo is the user just removed from the queue head by nextQueue; mScoringUserInfo
	 * mirrors element 0 of the queue.
	 */
	private JSONObject mScoredUserInfo, mScoringUserInfo;
	/**
	 * Number of open loading operations; the progress bar is visible while it is above zero.
	 */
	private int mProgressQueue;
	/**
	 * mCurrentLargeImgUrl names the large image the screen expects, so late downloads for other
	 * users are ignored. mScoredNum keeps its default text until the first score tap.
	 */
	private String mCurrentLargeImgUrl = "", mScoredFaceImgUrl, mScoredNum = "无";
	/**
	 * Holds both small queue images and large profile images keyed by URL. The references are
	 * weak, so every reader checks get() != null before using an entry.
	 */
	private HashMap<String, WeakReference<Bitmap>> profileCache = new HashMap<String, WeakReference<Bitmap>>();
	public boolean isFirst = true;
	/**
	 * URLs whose small-image download is in flight, so the same image is not requested twice.
	 */
	private ArrayList<String> mSmallStack = new ArrayList<String>();
	public String avaScore;
	private View view;
	/**
	 * delQueuePadding is the slide distance of the top row in pixels; mInterval is the current
	 * offset during that slide.
	 */
	private int parentHeight, parentWidth, delQueuePadding, mInterval = 0;
	private QueueItemClickListener mQueueItemClickListener;
	/**
	 * isQueueItemClickable follows setButtonEnable. isUpdatePing makes the next nextQueue drop the
	 * head without treating it as scored.
	 */
	private boolean isQueueItemClickable = true, isUpdatePing;
	
	static class ViewHolder {
		ImageView mQueueProfileImgView;
	}
	
	public GradeView(JJDDClient client) {
		mClient = client;
		// Converts 72dp to pixels, for example a density of 1.5 gives 108 pixels.
		delQueuePadding = (int) (mClient.getResources().getDisplayMetrics().density * 72);
		mHandler = new MainHandler(client.getMainLooper());
		// INIT is posted rather than run directly, so initView runs on the main thread. A later
		// SHOW message is handled after it because the handler processes messages in order.
		mHandler.sendEmptyMessage(INIT);
		mPhotoGradeManager = new PhotoGradeManager();
		mPhotoGradeManager.init(mClient);
	}
	
	public void initView() {
		mGradeRelLayout = (RelativeLayout) LayoutInflater.from(mClient).inflate(
				R.layout.grade_view, null);
		mGrade5ImgBtn = (ImageButton) mGradeRelLayout
				.findViewById(R.id.mGradeScore5);
		mGrade5ImgBtn.setOnClickListener(this);
		
		mGrade6ImgBtn = (ImageButton) mGradeRelLayout
				.findViewById(R.id.mGradeScore6);
		mGrade6ImgBtn.setOnClickListener(this);
		
		mGrade7ImgBtn = (ImageButton) mGradeRelLayout
				.findViewById(R.id.mGradeScore7);
		mGrade7ImgBtn.setOnClickListener(this);
		
		mGrade8ImgBtn = (ImageButton) mGradeRelLayout
				.findViewById(R.id.mGradeScore8);
		mGrade8ImgBtn.setOnClickListener(this);
		
		mGrade9ImgBtn = (ImageButton) mGradeRelLayout
				.findViewById(R.id.mGradeScore9);
		mGrade9ImgBtn.setOnClickListener(this);
		
		mGrade10ImgBtn = (ImageButton) mGradeRelLayout
				.findViewById(R.id.mGradeScore10);
		mGrade10ImgBtn.setOnClickListener(this);
		
		mQueueItemClickListener = new QueueItemClickListener();
		
		mScoredImgBtn = (ImageButton) mGradeRelLayout
				.findViewById(R.id.grade_queue_scored);
		mScoredImgBtn.setOnClickListener(mQueueItemClickListener);
		// --------------QUEUE--------------------
		mQueueListView = (ListView) mGradeRelLayout
				.findViewById(R.id.mGradeListView);
		mGradeAdpter = new GradeAdapter();
		mQueueListView.setAdapter(mGradeAdpter);
		mQueueListView.setVerticalScrollBarEnabled(false);
		mQueueListView.setOnItemClickListener(this);
		mGradeMainRelLayout = (RelativeLayout) mGradeRelLayout
				.findViewById(R.id.grade_main_layout);
		mScoredNumTxt = (TextView) mGradeRelLayout
				.findViewById(R.id.grade_queue_scored_num);
		mScoringImgSwt = (ImageSwitcher) mGradeRelLayout
				.findViewById(R.id.grade_main_profile);
		mGradeProBar = (ProgressBar) mGradeRelLayout
				.findViewById(R.id.mGradeProBar);
		mScoringDescTxt = (TextView) mGradeRelLayout
				.findViewById(R.id.grade_main_desc);
		mScoringFavorImgBtn = (ImageButton) mGradeRelLayout
				.findViewById(R.id.grade_main_addfavor);
		
		// Adds the current user to favourites. Without a head record it shows the network-error
		// toast instead.
		mScoringFavorImgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (null != mScoringUserInfo) {
						CollectTaTask mPhotoGradeCollectTaTask = new CollectTaTask();
						mPhotoGradeCollectTaTask.execute(mScoringUserInfo
								.getString("uid"));
					} else {
						DialogManager.getInstance(mClient).showShortToast(
								R.string.neterror);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		mScoringImgSwt.setOnClickListener(mQueueItemClickListener);
	}
	
	/**
	 * Shows the bar only on the step from 0 to 1, so nested loads do not toggle it.
	 */
	public synchronized void showLoadingProgress() {
		if (mProgressQueue == 0) {
			mGradeProBar.setVisibility(View.VISIBLE);
		}
		mProgressQueue++;
	}
	
	/**
	 * Hides the bar only when the last open load ends (count 1 to 0).
	 */
	public synchronized void hideLoadingProgress() {
		if (mProgressQueue == 1) {
			mGradeProBar.setVisibility(View.GONE);
		}
		mProgressQueue--;
		// Extra hide calls, such as from nextQueue after updatePing, would push the count
		// negative. Clamping keeps the next show call working.
		if (mProgressQueue < 0) {
			mProgressQueue = 0;
		}
	}
	
	/**
	 * An empty string appends new users to the queue; a non-empty province replaces the whole
	 * queue (see GradeQueueTask).
	 */
	public void getPhotoGradeQueue(String mPhotoGradeProv) {
		GradeQueueTask mGradeQueueTask = new GradeQueueTask();
		mGradeQueueTask.execute(mPhotoGradeProv);
	}
	
	/**
	 * Called after the slide animation ends. It moves the head into the scored slot, updates the
	 * texts and list, then loads the new head's large image and prefetches the one after it.
	 */
	public synchronized void nextQueue() {
		try {
			// The normal path after a score: the removed head becomes the scored user, and its
			// small image is taken from the cache or downloaded.
			if (!isUpdatePing) {
				mScoredUserInfo = mPhotoGradeAllUserInfos.remove(0);
				mScoredFaceImgUrl = mScoredUserInfo.getString("face_url");
				if (profileCache.containsKey(mScoredFaceImgUrl)
						&& profileCache.get(mScoredFaceImgUrl).get() != null) {
					mScoredImgBtn.setBackgroundDrawable(new BitmapDrawable(
							profileCache.get(mScoredFaceImgUrl).get()));
				} else {
					mScoredImgBtn
							.setBackgroundResource(R.drawable.grade_queue_scored);
					// Skips the download when the same URL is already being fetched.
					if (!mSmallStack.contains(mScoredFaceImgUrl)) {
						LoadSmallListTask loadSmallListTask = new LoadSmallListTask(
								mScoredFaceImgUrl);
						loadSmallListTask.execute();
					}
				}
			} else {
				// After updatePing the head is discarded, and the scored button keeps showing the
				// previous user.
				mPhotoGradeAllUserInfos.remove(0);
				isUpdatePing = false;
			}
			// Refills early, while fewer than 10 users remain, so the list rarely runs dry.
			if (mPhotoGradeAllUserInfos.size() < 10) {
				getPhotoGradeQueue("");
			}
			
			if (null != avaScore && !"".equals(avaScore)) {
				mScoredNumTxt.setText("您打分:" + mScoredNum + "\n" + "平均分:"
						+ avaScore);
			} else {
				mScoredNumTxt.setText("您打分:" + mScoredNum);
			}
			
			// Removes the top row view, which carries the negative padding set during the slide.
			// The adapter then rebinds rows to the shifted queue.
			mQueueListView.removeViews(0, 1);
			mGradeAdpter.notifyDataSetChanged();
			
			// The queue ran out, so there is nobody to show.
			if (mPhotoGradeAllUserInfos.size() == 0) {
				DialogManager.getInstance(mClient).showShortToast(
						R.string.neterror);
			} else {
				mScoringUserInfo = mPhotoGradeAllUserInfos.get(0);
				mScoringDescTxt
						.setText(new StringBuilder().append(
								mScoringUserInfo.getString("nickname"))
								.append(" ,")
								.append(mScoringUserInfo.getString("age"))
								.append(" ,")
								.append(mScoringUserInfo
										.getString("location_prov")).toString());
				if (mScoringUserInfo.getBoolean("is_fav")) {
					mScoringFavorImgBtn
							.setBackgroundResource(R.drawable.grade_had_favor);
				} else {
					mScoringFavorImgBtn
							.setBackgroundResource(R.drawable.grade_add_favor);
				}
				
				// Cached large image: it is shown at once. hideLoadingProgress closes the count
				// that PhotoGradeTask opened and left open on success.
				if (profileCache.containsKey(mScoringUserInfo
						.getString("ping_face_url"))
						&& profileCache
								.get(mScoringUserInfo.getString("ping_face_url"))
								.get() != null) {
					Bitmap mCacheBitmap = profileCache.get(
							mScoringUserInfo.getString("ping_face_url")).get();
					BitmapDrawable bd = new BitmapDrawable(mCacheBitmap);
					mScoringImgSwt.setBackgroundDrawable(bd);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							mCacheBitmap.getWidth(), mCacheBitmap.getHeight());
					lp.addRule(RelativeLayout.CENTER_IN_PARENT);
					mScoringImgSwt.setLayoutParams(lp);
					hideLoadingProgress();
				} else {
					// The tag and mCurrentLargeImgUrl are both set before the task runs. The task
					// reads the tag, and onPostExecute compares against the field.
					mCurrentLargeImgUrl = mScoringUserInfo
							.getString("ping_face_url");
					mScoringImgSwt.setTag(mCurrentLargeImgUrl);
					LoadLargeListTask mPhotoGradeLargeListTask = new LoadLargeListTask(
							parentWidth, parentHeight);
					Common.logD("PhotoGrade", "mUrl=" + mCurrentLargeImgUrl
							+ ",task=" + mPhotoGradeLargeListTask.toString());
					mPhotoGradeLargeListTask.execute(mScoringImgSwt);
				}
				// Prefetches the next user's large image into profileCache, so the next advance
				// can take the cached path.
				if (mPhotoGradeAllUserInfos.size() > 1) {
					PhotoGradeManager.LoadCacheImage mLoadCacheImage = mPhotoGradeManager.new LoadCacheImage(
							parentWidth, parentHeight, mPhotoGradeAllUserInfos
									.get(1).getString("ping_face_url"), profileCache);
					mLoadCacheImage.execute();
				}
				// Buttons come back 500 ms after the advance, through the CLICKABLE message.
				mHandler.sendEmptyMessageDelayed(CLICKABLE, 500);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Even when a JSON field is missing, the buttons are re-enabled so the screen does not
			// stay locked.
			mHandler.sendEmptyMessageDelayed(CLICKABLE, 500);
		}
		
	}
	
	@Override
	public void onClick(View v) {
		// Disables all score buttons first, so a second tap cannot send another grade while this
		// one is pending.
		setButtonEnable(false);
		v.startAnimation(AnimationUtils.loadAnimation(mClient,
				R.anim.alpha_action));
		try {
			// A sound failure is caught so it cannot stop the grade from being sent.
			mClient.mSoundManager.soundJsInterface.play(2, 0, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		switch (v.getId()) {
		case R.id.mGradeScore5:
			mScoredNum = "5";
			break;
		case R.id.mGradeScore6:
			mScoredNum = "6";
			break;
		case R.id.mGradeScore7:
			mScoredNum = "7";
			break;
		case R.id.mGradeScore8:
			mScoredNum = "8";
			break;
		case R.id.mGradeScore9:
			mScoredNum = "9";
			break;
		case R.id.mGradeScore10:
			mScoredNum = "10";
			break;
		// An unknown view id keeps the previous mScoredNum value.
		default:
			break;
		}
		
		try {
			Common.logD("PhotoGrade", "mScoringUserInfo is --->"
					+ mScoringUserInfo);
			if (mScoringUserInfo != null) {
				Common.logD("PhotoGrade", "The mScoredNum value is --->"
						+ mScoredNum);
				PhotoGradeTask mPhotoGradeTask = new PhotoGradeTask();
				// Argument order is target uid, then score; PhotoGradeTask reads them in that
				// order.
				mPhotoGradeTask.execute(mScoringUserInfo.getString("uid"),
						mScoredNum);
			} else {
				// No head user means there is nothing to grade, so the buttons are released at
				// once.
				setButtonEnable(true);
				DialogManager.getInstance(mClient).showShortToast(
						R.string.neterror);
			}
		} catch (Exception e) {
			setButtonEnable(true);
			e.printStackTrace();
		}
	}
	
	/**
	 * 设置分数button是否可用
	 * 
	 * @param isClickable
	 */
	public void setButtonEnable(boolean isClickable) {
		mGrade5ImgBtn.setClickable(isClickable);
		mGrade6ImgBtn.setClickable(isClickable);
		mGrade7ImgBtn.setClickable(isClickable);
		mGrade8ImgBtn.setClickable(isClickable);
		mGrade9ImgBtn.setClickable(isClickable);
		mGrade10ImgBtn.setClickable(isClickable);
		// LoadSmallListTask reads this flag, so list refreshes are held back while the buttons are
		// disabled.
		isQueueItemClickable = isClickable;
	}
	
	/**
	 * Draws the five queue slots from the shared queue and profileCache, starting downloads for
	 * missing small images.
	 */
	class GradeAdapter extends BaseAdapter {
		private ViewHolder holder;
		
		public GradeAdapter() {
		}
		
		@Override
		public int getCount() {
			// Always five rows; slots without a user get the placeholder drawable.
			return 5;
		}
		
		@Override
		public Object getItem(int position) {
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row when there is no recycled view or it carries no holder tag.
			if (null == convertView || convertView.getTag() == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mClient).inflate(
						R.layout.grade_adpter, null);
				holder.mQueueProfileImgView = (ImageView) convertView
						.findViewById(R.id.grade_score_item_num);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Row p maps to queue index p + 1. For example, with 3 users, rows 0 and 1 show
			// indexes 1 and 2, and rows 2 to 4 show the placeholder.
			if (mPhotoGradeAllUserInfos != null
					&& mPhotoGradeAllUserInfos.size() > position + 1) {
				try {
					if (profileCache.containsKey(mPhotoGradeAllUserInfos.get(
							position + 1).getString("face_url"))
							&& profileCache
									.get(mPhotoGradeAllUserInfos.get(
											position + 1).getString("face_url"))
									.get() != null) {
						holder.mQueueProfileImgView
								.setBackgroundDrawable(new BitmapDrawable(
										profileCache.get(
												mPhotoGradeAllUserInfos.get(
														position + 1)
														.getString("face_url"))
												.get()));
					} else {
						holder.mQueueProfileImgView
								.setBackgroundResource(R.drawable.grade_queue_scored);
						if (!mSmallStack.contains(mPhotoGradeAllUserInfos.get(
								position + 1).getString("face_url"))) {
							LoadSmallListTask loadSmallListTask = new LoadSmallListTask(
									mPhotoGradeAllUserInfos.get(position + 1)
											.getString("face_url"));
							loadSmallListTask.execute();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				holder.mQueueProfileImgView
						.setBackgroundResource(R.drawable.grade_queue_scored);
			}
			return convertView;
		}
		
	}
	
	/**
	 * Fetches a batch of users from the queue endpoint, then either replaces or extends the shared
	 * queue on the main thread.
	 */
	public class GradeQueueTask extends AsyncTask<String, Void, Void> {
		private boolean isChangeProv;
		private ArrayList<JSONObject> mGradeList;
		
		protected void onPreExecute() {
			showLoadingProgress();
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(String... params) {
			if (!"".equals(params[0])) {
				// Any non-empty province argument marks this fetch as a replacement of the queue.
				isChangeProv = true;
			}
			Common.logD("PhotoGrade", ",datestamp="
					+ System.currentTimeMillis());
			mGradeList = mPhotoGradeManager.getGradeQueue(mClient.HOST_URL
					+ "/score/api_get_queue", params[0]);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			Common.logD("PhotoGrade", "mGradeList values --->" + mGradeList);
			if (mGradeList != null && mGradeList.size() >= 1) {
				// Replaces the queue when it is empty or the province changed; otherwise the batch
				// is appended to the end.
				if (mPhotoGradeAllUserInfos.size() == 0 || isChangeProv) {
					mPhotoGradeAllUserInfos.clear();
					mPhotoGradeAllUserInfos.addAll(mGradeList);
					try {
						LoadLargeListTask mPhotoGradeLargeListTask = new LoadLargeListTask(
								parentWidth, parentHeight);
						mScoringUserInfo = mPhotoGradeAllUserInfos.get(0);
						mCurrentLargeImgUrl = mScoringUserInfo
								.getString("ping_face_url");
						mScoringImgSwt.setTag(mCurrentLargeImgUrl);
						mScoringDescTxt.setText(new StringBuilder().append(
								mScoringUserInfo.getString("nickname"))
								.append(" ,")
								.append(mScoringUserInfo.getString("age"))
								.append(" ,")
								.append(mScoringUserInfo
										.getString("location_prov")).toString());
						
						mQueueListView.setSelection(0);
						mGradeAdpter.notifyDataSetChanged();
						// The progress count opened in onPreExecute stays open here;
						// LoadLargeListTask closes it when the image arrives or fails.
						mPhotoGradeLargeListTask.execute(mScoringImgSwt);
					} catch (Exception e) {
						// A JSON error means no image load starts, so the count is closed here
						// instead.
						hideLoadingProgress();
					}
					
				} else {
					mPhotoGradeAllUserInfos.addAll(mGradeList);
					hideLoadingProgress();
				}
			} else {
				DialogManager.getInstance(mClient).showShortToast(
						R.string.neterror);
				hideLoadingProgress();
			}
		}
	}
	
	/**
	 * Downloads the large profile image whose URL is in the switcher's tag, scales it to the
	 * measured main area and shows it only if it is still the expected image.
	 */
	public class LoadLargeListTask extends
			AsyncTask<ImageSwitcher, Void, Bitmap> {
		private String mPhotoGradeLargeImgUrl;
		private ImageSwitcher mPhotoGradeImgSwt;
		private int width, height;
		
		public LoadLargeListTask(int parentWidth, int parentHeight) {
			width = parentWidth;
			height = parentHeight;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Bitmap doInBackground(ImageSwitcher... mPhotoGradeImgViews) {
			HttpURLConnection mPhotoGradeLargeConn = null;
			InputStream mPhotoGradeIs = null;
			try {
				mPhotoGradeImgSwt = mPhotoGradeImgViews[0];
				// The URL is read from the tag when the background work starts; a missing tag
				// gives an empty URL.
				mPhotoGradeLargeImgUrl = mPhotoGradeImgSwt.getTag() != null ? mPhotoGradeImgSwt
						.getTag().toString() : "";
				if (BooleanPools.mIsNew) {
					GetRequest mReq = new GetRequest(mPhotoGradeLargeImgUrl);
					mPhotoGradeLargeConn = HttpUrlHelper.getData(mReq);
				} else {
					mPhotoGradeLargeConn = HttpUtil.doHttpGetRequest(null,
							mPhotoGradeLargeImgUrl);
				}
				if (mPhotoGradeLargeConn != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Decodes at full size with a sample size of 1; scaling happens afterwards.
					options.inSampleSize = 1;
					Bitmap bitmap = BitmapFactory.decodeStream(
							mPhotoGradeLargeConn.getInputStream(), null,
							options);
					// The cache keeps the unscaled bitmap, and the scaled copy returned to
					// onPostExecute is not cached.
					profileCache.put(mPhotoGradeLargeImgUrl,
							new WeakReference<Bitmap>(bitmap));
					bitmap = BitmapUtils.scaleBitmap(profileCache
							.get(mPhotoGradeLargeImgUrl).get(), width, height);
					return bitmap;
				}
			} catch (Exception e) {
			} finally {
				if (mPhotoGradeIs != null) {
					try {
						mPhotoGradeIs.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (mPhotoGradeLargeConn != null) {
					mPhotoGradeLargeConn.disconnect();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Bitmap mPhotoGardeBitmap) {
			try {
				Common.logD("PhotoGrade", "mPhotoGradeLargeImgUrl="
						+ mPhotoGradeLargeImgUrl + ",mCurrentLargeImgUrl="
						+ mCurrentLargeImgUrl + ",mScoring="
						+ (mScoringUserInfo != null ? mScoringUserInfo.getString("ping_face_url") : null));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (mPhotoGardeBitmap != null) {
				
				// Drops the result when the queue has moved on since the load started, so an older
				// image cannot replace the current one.
				if (mPhotoGradeLargeImgUrl.equals(mCurrentLargeImgUrl)) {
					BitmapDrawable bd = new BitmapDrawable(mPhotoGardeBitmap);
					mPhotoGradeImgSwt.setBackgroundDrawable(bd);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							mPhotoGardeBitmap.getWidth(),
							mPhotoGardeBitmap.getHeight());
					lp.addRule(RelativeLayout.CENTER_IN_PARENT);
					mPhotoGradeImgSwt.setLayoutParams(lp);
				}
			} else {
				DialogManager.getInstance(mClient).showShortToast(
						R.string.neterror);
				// On failure the switcher background is made fully transparent.
				mPhotoGradeImgSwt.setBackgroundColor(Color
						.parseColor("#00000000"));
			}
			// Runs on every outcome, which balances the show call made before this task started.
			hideLoadingProgress();
			mPhotoGradeImgSwt = null;
		}
	}
	
	/**
	 * Downloads one small queue image into profileCache, then updates whichever view is showing
	 * that URL.
	 */
	public class LoadSmallListTask extends AsyncTask<Void, Void, Void> {
		private String mPhotoGradeSmallImgUrl;
		
		public LoadSmallListTask(String url) {
			mPhotoGradeSmallImgUrl = url;
		}
		
		@Override
		protected void onPreExecute() {
			// Registers the URL on the UI thread before the background work, so getView and
			// nextQueue see it as in flight.
			mSmallStack.add(mPhotoGradeSmallImgUrl);
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			HttpURLConnection mPhotoGradeLargeConn = null;
			InputStream mPhotoGradeIs = null;
			try {
				if (BooleanPools.mIsNew) {
					GetRequest mReq = new GetRequest(mPhotoGradeSmallImgUrl);
					mPhotoGradeLargeConn = HttpUrlHelper.getData(mReq);
				} else {
					mPhotoGradeLargeConn = HttpUtil.doHttpGetRequest(null,
							mPhotoGradeSmallImgUrl);
				}
				if (mPhotoGradeLargeConn != null) {
					mPhotoGradeIs = mPhotoGradeLargeConn.getInputStream();
					Bitmap mPhotoGradeBitmap = BitmapFactory
							.decodeStream(mPhotoGradeIs);
					profileCache.put(mPhotoGradeSmallImgUrl,
							new WeakReference<Bitmap>(mPhotoGradeBitmap));
				}
			} catch (Exception e) {
			} finally {
				if (mPhotoGradeIs != null) {
					try {
						mPhotoGradeIs.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (mPhotoGradeLargeConn != null) {
					mPhotoGradeLargeConn.disconnect();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The URL leaves mSmallStack once the request ends, whether or not it succeeded.
			mSmallStack.remove(mPhotoGradeSmallImgUrl);
			// The scored button is set directly; for queue images the whole list is refreshed
			// instead.
			if (mPhotoGradeSmallImgUrl.equals(mScoredFaceImgUrl)) {
				if (profileCache.containsKey(mPhotoGradeSmallImgUrl)
						&& profileCache.get(mPhotoGradeSmallImgUrl).get() != null) {
					mScoredImgBtn.setBackgroundDrawable(new BitmapDrawable(
							profileCache.get(mPhotoGradeSmallImgUrl).get()));
				}
			} else {
				// The list refresh happens only while the buttons are enabled and the bitmap is
				// still cached.
				if (isQueueItemClickable && profileCache.containsKey(mPhotoGradeSmallImgUrl)
						&& profileCache.get(mPhotoGradeSmallImgUrl).get() != null) {
					mGradeAdpter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Sends one grade to the server and reacts to its stat code.
	 */
	public class PhotoGradeTask extends AsyncTask<String, Void, Void> {
		JSONObject mPhotoGradeJson = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingProgress();
		}
		
		@Override
		protected Void doInBackground(String... mPhotoGradeIds) {
			// Parameter index 0 is the target uid and index 1 the score, matching the execute call
			// in onClick.
			mPhotoGradeJson = mPhotoGradeManager.photoGrade(mClient.uid,
					mPhotoGradeIds[1], mPhotoGradeIds[0], mClient.HOST_URL
							+ "/score/api_user_ping");
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				if (mPhotoGradeJson == null) {
					setButtonEnable(true);
					DialogManager.getInstance(mClient).showShortToast(
							R.string.neterror);
					hideLoadingProgress();
				} else {
					int stat = mPhotoGradeJson.getInt("stat");
					// Stat 2 releases the buttons and offers a dialog that can forward the user to
					// video authentication.
					if (stat == 2) {
						setButtonEnable(true);
						hideLoadingProgress();
						AlertDialog mVideoAuthDialog = new AlertDialog.Builder(
								mClient)
								.setTitle("视频认证")
								.setMessage(mPhotoGradeJson.getString("msg"))
								.setPositiveButton(
										"现在去视频认证",
										new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												mPhotoGradeManager
														.ForwordVideoAuth();
											}
										})
								.setNegativeButton(
										"知道了",
										new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).create();
						mVideoAuthDialog.show();
					} else if (stat == 0) {
						Common.logD("打分成功" + mPhotoGradeJson.toString());
						avaScore = mPhotoGradeJson.getJSONObject(
								"last_ping_user").getString("score");
						startQueueAnim();
					} else {
						setButtonEnable(true);
						hideLoadingProgress();
						DialogManager.getInstance(mClient).showShortToast(
								mPhotoGradeJson.getString("msg"));
					}
				}
			} catch (JSONException e) {
				setButtonEnable(true);
				e.printStackTrace();
				hideLoadingProgress();
			}
		}
	}
	
	/**
	 * Adds a user to favourites and sets the favour button drawable from the returned code.
	 */
	public class CollectTaTask extends AsyncTask<String, Void, Void> {
		/**
		 * Stays 0 when collectTa throws, so the failure branch runs.
		 */
		private int result;
		
		protected void onPreExecute() {
			showLoadingProgress();
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(String... mPhotoGradeUids) {
			try {
				result = mPhotoGradeManager.collectTa(mPhotoGradeUids[0],
						mClient.HOST_URL + "/fav/add",
						2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			hideLoadingProgress();
			// Codes 1, 2 and 3 set the had-favour drawable. Codes 0, -1 and any other value reset
			// it to the add-favour drawable, each with its own message.
			switch (this.result) {
			case 0:
				DialogManager.getInstance(mClient).showShortToast(
						mClient.getString(R.string.mPhotoGradeCollectFail));
				mScoringFavorImgBtn
						.setBackgroundResource(R.drawable.grade_add_favor);
				break;
			case 1:
				DialogManager.getInstance(mClient).showShortToast(
						mClient.getString(R.string.mPhotoGradeCollectSuccess));
				mScoringFavorImgBtn
						.setBackgroundResource(R.drawable.grade_had_favor);
				break;
			case 2:
				DialogManager.getInstance(mClient).showShortToast(
						mClient.getString(R.string.mPhotoGradeCollected));
				mScoringFavorImgBtn
						.setBackgroundResource(R.drawable.grade_had_favor);
				break;
			case 3:
				DialogManager.getInstance(mClient)
						.showShortToast(
								mClient.getString(R.string.mPhotoGradeQuietCollectSuccess));
				mScoringFavorImgBtn
						.setBackgroundResource(R.drawable.grade_had_favor);
				break;
			case -1:
				DialogManager.getInstance(mClient).showShortToast(
						mClient.getString(R.string.mPhotoGradeCollectTooMuch));
				mScoringFavorImgBtn
						.setBackgroundResource(R.drawable.grade_add_favor);
				break;
			default:
				DialogManager.getInstance(mClient).showShortToast(
						mClient.getString(R.string.mPhotoGradeCollectFail));
				mScoringFavorImgBtn
						.setBackgroundResource(R.drawable.grade_add_favor);
				break;
			}
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Opens the profile page of the scored user or of the user on screen.
	 */
	private class QueueItemClickListener implements View.OnClickListener {
		private String uid;
		
		public QueueItemClickListener() {
		}
		
		@Override
		public void onClick(View v) {
			try {
				// If the needed record is null, the click is ignored by returning before
				// navigation.
				switch (v.getId()) {
				case R.id.grade_queue_scored:
					if (null != mScoredUserInfo) {
						uid = mScoredUserInfo.getString("uid");
					} else {
						return;
					}
					break;
				case R.id.grade_main_profile:
					if (null != mScoringUserInfo) {
						uid = mScoringUserInfo.getString("uid");
					} else {
						return;
					}
					break;
				default:
					break;
				}
				// The page URL is the host URL, then "/", then the uid.
				mPhotoGradeManager.toForwordArchivesPage(mClient,
						new StringBuilder().append(mClient.HOST_URL)
								.append("/").append(uid).toString());
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Serialises all screen changes on the looper given at construction, the client's main looper.
	 */
	public class MainHandler extends Handler {
		public MainHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case INIT:
				initView();
				break;
			case SHOW:
				// Fetches on the first show after creation or logout, or when 10 or fewer users
				// remain.
				if (isFirst
						|| mPhotoGradeAllUserInfos.size() <= 10) {
					getPhotoGradeQueue("");
				}
				isFirst = false;
				mClient.mBodyWebView.setVisibility(View.GONE);
				mClient.mBodyLinLayout.addView(mGradeRelLayout);
				// Runs after layout, so the main area size is known for scaling large images.
				// Until then both sizes are 0.
				mGradeMainRelLayout.post(new Runnable() {
					@Override
					public void run() {
						parentHeight = mGradeMainRelLayout.getHeight();
						parentWidth = mGradeMainRelLayout.getWidth();
					}
				});
				break;
			// Restores the web view and detaches the rating layout.
			case HIDE:
				mClient.mBodyWebView.setVisibility(View.VISIBLE);
				mClient.mBodyLinLayout.removeView(mGradeRelLayout);
				break;
			case CLICKABLE:
				setButtonEnable(true);
				break;
			default:
				break;
			}
		}
	}
	
	public void showGrade() {
		mHandler.sendEmptyMessage(SHOW);
	}
	
	public void hideGrade() {
		mHandler.sendEmptyMessage(HIDE);
	}
	
	/**
	 * Removes a user by uid: if it is the head, it is animated away without being recorded as
	 * scored; otherwise it is removed from the visible queue slots.
	 */
	public void updatePing(int uid) {
		if (null != mPhotoGradeAllUserInfos && mPhotoGradeAllUserInfos.size() > 0
				&& null != mScoringUserInfo) {
			try {
				if (mScoringUserInfo.getInt("uid") == uid) {
					isUpdatePing = true;
					startQueueAnim();
				} else {
					// Searches only indexes 1 to 5, the users shown in the list, and removes the
					// first match.
					for (int i = 1; i < 6 && i < mPhotoGradeAllUserInfos.size(); i++) {
						if (mPhotoGradeAllUserInfos.get(i).getInt("uid") == uid) {
							mPhotoGradeAllUserInfos.remove(i);
							mGradeAdpter.notifyDataSetChanged();
							break;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// queue rows show the users after the one being scored
			if (mPhotoGradeAllUserInfos.size() > position + 1) {
				view.startAnimation(AnimationUtils.loadAnimation(mClient,
						R.anim.alpha_action));
				mPhotoGradeManager.toForwordArchivesPage(
						mClient,
						new StringBuilder().append(mClient.HOST_URL)
								.append("/")
								.append(mPhotoGradeAllUserInfos
										.get(position + 1).getString("uid"))
								.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Slides the top list row upward over about 300 ms in 50 ms ticks, then calls nextQueue.
	 */
	private void startQueueAnim() {
		setButtonEnable(false);
		CountDownTimer mCountDownTimer = new CountDownTimer(300, 50) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				Common.logD("PhotoGrade", "onTick() method called!");
				// Each tick adds one sixth of the slide distance. For example, with 108 pixels
				// each step is 18 pixels, so six steps would cover the full 108.
				mInterval += delQueuePadding / 6;
				view = mQueueListView.getChildAt(0); // 得到当前可视范围显示的第一项
				view.setPadding(0, -mInterval, 0, 0);
			}
			
			@Override
			public void onFinish() {
				// The offset is reset before nextQueue, so the next slide starts from zero.
				mInterval = 0;
				nextQueue();
				cancel();
			}
		};
		mCountDownTimer.start();
	}
	
	/**
	 * Clears the queue and screen state for a signed-out user.
	 */
	public void logout() {
		// Setting isFirst to true makes the next SHOW fetch a fresh queue.
		isFirst = true;
		mScoredImgBtn.setBackgroundResource(R.drawable.grade_item_scored);
		mScoringFavorImgBtn.setBackgroundResource(R.drawable.grade_add_favor);
		mScoredNumTxt.setText("您打分:无");
		mScoringDescTxt.setText(" ");
		mScoredUserInfo = null;
		mScoringUserInfo = null;
		mScoringImgSwt.setBackgroundColor(Color.parseColor("#00000000"));
		mPhotoGradeAllUserInfos.clear();
		mGradeAdpter.notifyDataSetChanged();
		// INIT inflates a new layout, so the next SHOW attaches that fresh view.
		mHandler.sendEmptyMessage(INIT);
	}
}
