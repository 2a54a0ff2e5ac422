/*
 * Renders a sent image message as a chat row, reusing a recycled row view through the ViewHolder
 * stored as its tag. The thumbnail comes from a PNG cached on disk under the MD5 of the entity's
 * small_url when that file exists. The decode is bounded to 75 dp square. Otherwise the
 * AsyncImageView loads small_url itself. Long-click handling, the avatar and the send status are
 * then applied through the AbstractChatItem helpers.
 */
package com.caltatec.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.entity.ChatEntity;
import com.selnerel.BitmapUtil;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.caltatec.chat.Chat;
import com.solnevel.framework.util.Trace;
import com.util.MD5;
import com.util.PixelDpHelper;
import com.util.UtilFolder;

import java.io.File;

/**
 * 发图片
 *
 */
public class ImageItemTo extends ImageItem
{
    private Chat mChat;
    private ViewHolder holder;

    public ImageItemTo(Chat mChat, ChatEntity entity)
    {
        super(entity);
        this.mChat = mChat;
    }

    @Override
    public View getView(Context mCon, LayoutInflater inflater, View convertView)
    {
        // A null convertView means there is no row to recycle, so the layout is inflated once and
        // its child views are cached in a holder set as the view's tag. Later calls read that
        // holder back instead of searching the view tree again.
        if (null == convertView)
        {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mCon).inflate(R.layout.chat_to_img_item, null);
            holder.chatImgLayout = convertView.findViewById(R.id.mChatImgLayout);
            holder.avatar = (AsyncImageView) convertView.findViewById(R.id.mAvatar);
            holder.img = (AsyncImageView) convertView.findViewById(R.id.mChatImg);
            holder.mChatMsgStatus = (ImageView) convertView.findViewById(R.id.mChatMsgStatus);
            holder.mChatLoading = (ProgressBar) convertView.findViewById(R.id.mChatLoading);
            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder) convertView.getTag();

        Trace.i("222222222=======" + mEntity.small_url);
        initImage(holder.chatImgLayout, mCon);
        try
        {
            // The cache name joins the indexed folder, the MD5 hex of small_url and ".png", so one
            // URL always maps to the same file.
            String mDesPath = UtilFolder.getInstance().getIndexFolder(4) + MD5.getMD5(mEntity.small_url) + ".png";
            if (new File(mDesPath).exists())
            {
                // Both bounds are 75 dp converted to pixels for this screen, so the decoded bitmap
                // stays near thumbnail size rather than full resolution.
                holder.img.setImageBitmap(BitmapUtil.decodeByFile(mDesPath, PixelDpHelper.dip2px(mCon, 75.0F), PixelDpHelper.dip2px(mCon, 75.0F)));
            }
            else
            {
                holder.img.setUrl(mEntity.small_url);
            }
        } catch (Exception e)
        {
            // A failure while building the path or decoding is only printed, and the row is still
            // returned with long click, avatar and status set.
            e.printStackTrace();
        }
        initLongClickView(holder.chatImgLayout);
        initAvatar(mChat, holder.avatar);
        changeMsgStatus(holder.mChatLoading, holder.mChatMsgStatus, mEntity.is_read, mCon);
        return convertView;
    }

    @Override
    public int getType()
    {
        return 8;
    }

    static class ViewHolder
    {
        public View chatImgLayout;
        public ImageView mChatMsgStatus;
        public ProgressBar mChatLoading;
        AsyncImageView avatar;
        AsyncImageView img;
    }
}
