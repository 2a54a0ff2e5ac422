/*
 * Shows a list of nearby users, one row per JSON object, with an optional filter row at position 0
 * when isShowVideoAuth is set. getView inflates that filter row fresh on each call. It builds or
 * reuses a tagged ViewHolder row for users, maps the position to a list index (one lower when the
 * filter row is present), and copies the JSON fields into the row. Avatars come from ImageUtil's
 * cache; when a download finishes, an ImageViewRefreshTask is run against mParent. The fields
 * holder, data, face, sex, wanna, introduce and span are scratch space overwritten on every
 * getView call, so binding must stay on one thread.
 */
package com.caltatec.nearby;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltatec.Common;
import com.caltatec.JJDDClient;
import com.caltatec.R;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class NearbyAdapter extends BaseAdapter {

	private JJDDClient mClient;
	private ArrayList<JSONObject> mNearbyJsonList;
	/**
	 * Scratch fields up to introduce hold values only for the row currently being bound; each
	 * getView call overwrites them.
	 */
	private SpannableString span;
	private ViewHolder holder;
	private String face;
	private int sex;
	private String wanna;
	private String introduce;
	
	private JSONObject data;
	private TextView mNearbyFilterTxt;
	/**
	 * Passed to ImageViewRefreshTask when an avatar download finishes, together with the tags that
	 * were waiting for that image.
	 */
	private View mParent;
	
	/**
	 * When true, getCount adds one row and getView shifts every data index down by one to make
	 * room for the filter row.
	 */
	private boolean isShowVideoAuth=false;
	
	public NearbyAdapter(JJDDClient mClient,ArrayList<JSONObject> mNearbyJsonList,View mParent) {
		
		this.mClient = mClient;
		this.mNearbyJsonList = mNearbyJsonList;
		this.mParent = mParent;
	}
	
	/**
	 * Stores the flag and returns it; getCount and getView read the new value on the next layout
	 * pass.
	 */
	public boolean isShowVideoAuth(boolean isShowVideoAuth){
		this.isShowVideoAuth = isShowVideoAuth;
		return this.isShowVideoAuth; 
	}
	
	/**
	 * Chooses the filter row's label: true shows the video-users text with its icon, false shows
	 * the all-users text with no icon.
	 */
	public boolean isShowAuth = true;
	/**
	 * Flips isShowAuth and returns 0 if it is now true, or 3 if it is now false; starting from
	 * true, the first call gives false and 3.
	 */
	public int showVideoAuth() {
		isShowAuth =!isShowAuth;
		return isShowAuth?0:3;
	}

	@Override
	public int getCount() {
		// For example, 10 users with the filter row shown gives 11; a null list gives 0 whatever
		// the flag.
		return mNearbyJsonList == null ? 0 : mNearbyJsonList.size() + (isShowVideoAuth ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return mNearbyJsonList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// The filter row is inflated fresh on each call and never tagged, so the tag check below
		// never reuses it as a user row.
		if (position==0&&isShowVideoAuth) {
			convertView = LayoutInflater.from(mClient).inflate(R.layout.nearby_item_video, null);
			mNearbyFilterTxt = (TextView) convertView.findViewById(R.id.mNearbyFilterTxt);
			if (isShowAuth) {
				mNearbyFilterTxt.setText(mClient.getString(R.string.mNearbyVideoUsers));
				mNearbyFilterTxt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.nearby_video_authed, 0);
			}else{
				mNearbyFilterTxt.setText(mClient.getString(R.string.mNearbyAllUsers));
				mNearbyFilterTxt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		}else{
			// Only views carrying a ViewHolder tag are recycled; an untagged view, such as a
			// filter row, is replaced by a newly inflated user row.
			if (convertView != null&&convertView.getTag()!=null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mClient).inflate(R.layout.nearby_item, null);
				holder.avatar = (ImageView) convertView.findViewById(R.id.nearby_avatar);
				holder.intro = (TextView) convertView.findViewById(R.id.nearby_intro);
				holder.age = (TextView) convertView.findViewById(R.id.nearby_age);
				holder.name = (TextView) convertView.findViewById(R.id.nearby_name);
				holder.wanna = (TextView) convertView.findViewById(R.id.nearby_wanna);
				holder.count = (TextView) convertView.findViewById(R.id.nearby_count);
				holder.hot = (ImageView) convertView.findViewById(R.id.nearby_hot);
				holder.lbs = (TextView) convertView.findViewById(R.id.nearby_lbs);
				holder.time = (TextView) convertView.findViewById(R.id.nearby_time);
				convertView.setTag(holder);
			}
			try {
				// With the filter row shown, position 3 reads list index 2; position 0 never
				// reaches here in that mode because the filter branch handles it.
				if (mNearbyJsonList != null&&mNearbyJsonList.size()>0&&position<mNearbyJsonList.size()+(isShowVideoAuth?1:0)) {
					if (!isShowVideoAuth) {
						data = mNearbyJsonList.get(position);
					}else{
						data = mNearbyJsonList.get(position-1);
					}
					
					// A missing key makes getString or getInt throw, which jumps to the catch
					// below and leaves later fields showing a recycled row's old values.
					holder.name.setText(data.getString("nickname"));
					if (data.getInt("vip")==1) {
						holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.nearby_vip, 0);
					}else{
						// Clears a VIP icon that a recycled row may still carry.
						holder.name.setCompoundDrawables(null, null, null, null);
					}
					holder.age.setText(data.getString("age"));
					holder.count.setText(data.getString("photo_count")+"照片");
					face = data.getString("face");
					Common.logD("NearBy", "face url is ->"+face);
					sex = data.getInt("sex");
					holder.avatar.setTag(ImageUtil.getTagFromUrl(face, position));
					// The cache key runs from the last "/" up to the last ".", slash included, so
					// ".../p/u42.jpg" gives "/u42"; sex 1 picks the male placeholder, any other
					// value the female one.
					holder.avatar.setImageDrawable(ImageUtil.getCachedImg(mClient,
							face.substring(face.lastIndexOf("/"), face.lastIndexOf(".")), face,
							sex==1?R.drawable.nearby_avatar_male:R.drawable.nearby_avatar_female, position,
							new ImageUtil.ImageDownloadTask.ImgResultHandler() {
								@Override
								public void onHandleResult(Bitmap bitmap,
										String imgTag, ArrayList<String> originalTags) {
									new ImageUtil.ImageViewRefreshTask(bitmap, mClient).execute(mParent, originalTags);
								}
							}));
					// isShowSexIcon 0 hides the sex icon entirely; otherwise sex 1 shows the male
					// icon and any other value the female icon.
					if (mClient.isShowSexIcon==0) {
						holder.age.setCompoundDrawables(null, null, null, null);
					}else if (sex==1) {
						holder.age.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.nearby_male, 0);
					}else{
						holder.age.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.nearby_female, 0);
					}
					wanna = data.getString("makefriend_do_things");
					if (wanna==null||"".equals(wanna.trim())) {
						holder.wanna.setVisibility(View.INVISIBLE);
					}else{
						// Text longer than 16 characters keeps its first 16 plus "..", so a
						// 20-character value becomes 18 characters.
						if (wanna.length()>16) {
							wanna = wanna.substring(0, 16)+"..";
						}
						holder.wanna.setVisibility(View.VISIBLE);
						span = new SpannableString(wanna);
						// The true flag makes 13 a size in dip, not pixels.
						span.setSpan(new AbsoluteSizeSpan(13, true), 0, wanna.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						holder.wanna.setText(span);
						
					}
					introduce = data.getString("introduce");
					if (introduce==null||"".equals(introduce.trim())) {
						holder.intro.setText(" ");
					}else{
						// The label prefix is sized 13 dip and the introduction 11 dip; the second
						// span ends at the prefix length plus the introduction length, which is
						// the whole string.
						span = new SpannableString("自我介绍:"+introduce);
						span.setSpan(new AbsoluteSizeSpan(13, true), 0, "自我介绍:".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						span.setSpan(new AbsoluteSizeSpan(11, true), "自我介绍:".length(), "自我介绍:".length()+introduce.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						holder.intro.setText(span);
					}
					// hot_code 1 to 4 selects hots[0] to hots[3]; any other value throws an index
					// exception that the catch below absorbs.
					holder.hot.setBackgroundResource(hots[data.getInt("hot_code")-1]);
					holder.lbs.setText(data.getString("distance"));
					// Only the exact string "online" is shown in green; any other login_time text
					// is shown as it is.
					if ("online".equals(data.getString("login_time"))) {
						Spanned sp = Html.fromHtml("<FONT color='#00cc00'>online</FONT>");
						holder.time.setText(sp);
					}else{
						holder.time.setText(data.getString("login_time"));
					}
					holder.time.setCompoundDrawablePadding(1);
					// Android and iPhone channels get a left icon; any other value clears it, so a
					// recycled row does not keep a stale icon.
					if ("android".equals(data.getString("login_channel"))) {
						holder.time.setCompoundDrawablesWithIntrinsicBounds(R.drawable.login_channel_android, 0, 0, 0);
					}else if ("iphone".equals(data.getString("login_channel"))) {
						holder.time.setCompoundDrawablesWithIntrinsicBounds(R.drawable.login_channel_ios, 0, 0, 0);
					}else{
						holder.time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}
				}
			} catch (Exception e) {
				// Any failure while binding is only logged, and the row is returned with whatever
				// was set before the failure.
				e.printStackTrace();
			}
		}
		return convertView;
	}

	/**
	 * Rounds a bitmap's corners with a 12 px radius, preferring the given bitmap over decoding the
	 * stream. One of the two must be non-null and decodable, or the size lookup throws. The input
	 * bitmap is recycled before returning, so callers must not use it afterwards.
	 */
	public Bitmap convert(InputStream is, Bitmap bitmap) {
		Bitmap localInputStream = null;
		Bitmap netInputStream = null;
		if (bitmap != null) {
			localInputStream = bitmap;
		} else if (is != null) {
			netInputStream = BitmapFactory.decodeStream(is);
		}
		Bitmap output = Bitmap.createBitmap(localInputStream == null ? netInputStream.getWidth() : localInputStream
				.getWidth(), localInputStream == null ? netInputStream.getHeight() : localInputStream.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final int color_paint = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, localInputStream == null ? netInputStream.getWidth() : localInputStream
				.getWidth(), localInputStream == null ? netInputStream.getHeight() : localInputStream.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPX = 12;
		paint.setAntiAlias(true);
		// Clears the canvas to fully transparent, so the cut-off corners stay transparent.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color_paint);
		canvas.drawRoundRect(rectF, roundPX, roundPX, paint);
		// SRC_IN keeps the source bitmap's pixels only where the rounded rectangle was painted.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(localInputStream == null ? netInputStream : localInputStream, rect, rect, paint);
		(localInputStream == null ? netInputStream : localInputStream).recycle();
		return output;
	}

	/**
	 * Four badges indexed by hot_code minus one.
	 */
	private int[] hots = { R.drawable.nearby_hot_1, R.drawable.nearby_hot_2, R.drawable.nearby_hot_3,
			R.drawable.nearby_hot_4,
			};

	/**
	 * Caches the row's child views, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		ImageView avatar;
		TextView name;
		TextView intro;
		TextView age;
		TextView wanna;
		TextView count;
		ImageView hot;
		TextView lbs;
		TextView time;
	}

}
