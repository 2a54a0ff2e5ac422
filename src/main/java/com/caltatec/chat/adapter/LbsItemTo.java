/*
 * Renders a sent location message row. After recycling the row through its ViewHolder tag, it
 * registers a load listener on the map image, sets a placeholder drawable and starts loading
 * mLbsUrl. The progress bar is hidden once the image has loaded. The sender's avatar and the
 * message send status are then applied.
 */
package com.caltatec.chat.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.entity.ChatEntity;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.caltatec.chat.Chat;
import com.solnevel.framework.util.Trace;

/**
 * 发送地理位置
 *
 */
public class LbsItemTo extends LbsItem {
  private Chat mChat;

  public LbsItemTo(Chat mChat, ChatEntity entity) {
    super(entity);
    this.mChat = mChat;
  }

  private ViewHolder holder;

  @Override
  public View getView(Context mCon, LayoutInflater inflater, View convertView) {
    if (null == convertView) {
      holder = new ViewHolder();
      convertView = LayoutInflater.from(mCon).inflate(R.layout.chat_to_gps_item, null);
      holder.avatar = (AsyncImageView) convertView.findViewById(R.id.mAvatar);
      holder.mChatImg = (AsyncImageView) convertView.findViewById(R.id.mChatImg);
      holder.mChatLoading = (ProgressBar) convertView.findViewById(R.id.mChatLoading);
      holder.mChatMsgStatus = (ImageView) convertView
              .findViewById(R.id.mChatMsgStatus);
      convertView.setTag(holder);
    } else
      holder = (ViewHolder) convertView.getTag();

    // Unlike the received row, long click and map opening are bound to the image view itself
    // rather than to a surrounding layout.
    initLongClickView(holder.mChatImg);
    initMapView(holder.mChatImg);
    // A new listener replaces the old one on every bind. Only a finished load changes the UI by
    // hiding the spinner; start and failure are just logged.
    holder.mChatImg.setOnImageViewLoadListener(new AsyncImageView.OnImageViewLoadListener() {
      @Override
      public void onLoadingStarted(AsyncImageView imageView) {
        //开始加载
        Trace.i(Chat.TAG, "onLoadingStarted");
      }

      @Override
      public void onLoadingFailed(AsyncImageView imageView, Throwable throwable) {
        //加载失败
        Trace.i(Chat.TAG, "onLoadingFailed");
      }

      @Override
      public void onLoadingEnded(AsyncImageView imageView, Bitmap bitmap) {
        //加载完成
        Trace.i(Chat.TAG, "onLoadingEnded");
        holder.mChatLoading.setVisibility(View.GONE);
      }


    });
    // The placeholder is set before the URL, so the loading drawable shows while the map image is
    // fetched.
    holder.mChatImg.setDefaultImageResource(R.drawable.loading);
    holder.mChatImg.setUrl(mEntity.mLbsUrl);
    initAvatar(mChat, holder.avatar);
    // changeMsgStatus is handed the same spinner, so both it and onLoadingEnded set that
    // ProgressBar's visibility.
    changeMsgStatus(holder.mChatLoading, holder.mChatMsgStatus, mEntity.is_read, mCon);
    return convertView;
  }

  @Override
  public int getType() {
    // Fixed row type code, different from the code returned by each of the other item classes
    // here.
    return 6;
  }

  static class ViewHolder {
    AsyncImageView mChatImg;
    AsyncImageView avatar;
    public ImageView mChatMsgStatus;
    public ProgressBar mChatLoading;
  }
}
