/*
 * Binds each EventEntity in the given list to an item_event_join row, reusing inflated rows
 * through a ViewHolder kept as the row's tag. getView shows an optional action button, a get or
 * give badge from the type, an optional money label, the nickname and title, date and place with
 * prefixes read from the host Event's fragment, an avatar, and an age label whose background
 * depends on sex. Clicking the avatar fades it and either opens the publisher's home page or shows
 * a toast, depending on the entity's is_jump_home. The note at the bottom is colored HTML built
 * from the entity's color and text.
 */
package com.caltatec.event.adapter;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.conts.IntPools;
import com.entity.EventEntity;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.event.Event;
import com.task.ParamInit;
import com.solnevel.framework.util.Trace;

import java.util.List;

public class EventTAdapter extends BaseAdapter {

    /**
     * Rows are read from this list on every call; a null list makes getCount return 0.
     */
    private List<EventEntity> mEvents;
    /**
     * Typed as Event because getView reads label prefixes through its mFragmentEvent field and the
     * avatar handler passes it to showWeb and to the toast text lookup.
     */
    private Event mEvent;
    /**
     * Overwritten on every getView call; it only holds the row currently being bound.
     */
    private ViewHolder holder;

    public EventTAdapter(Event mContext, List<EventEntity> list) {
        this.mEvent = mContext;
        this.mEvents = list;
    }

    @Override
    public int getCount() {
        return mEvents == null ? 0 : mEvents.size();
    }

    @Override
    public Object getItem(int position) {
        return mEvents.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        // A recycled view is reused only if it carries a holder tag; otherwise a new row is
        // inflated and tagged.
        if (v != null && v.getTag() != null) {
            holder = (ViewHolder) v.getTag();
        } else {
            // 初始化Tag
            holder = new ViewHolder();
            v = LayoutInflater.from(mEvent).inflate(R.layout.item_event_join, null);
            holder.mGet = v.findViewById(R.id.mGet);
            holder.mGive = v.findViewById(R.id.mGive);
            holder.mAddMoney = (TextView) v.findViewById(R.id.mAddMoney);
            holder.mName = (TextView) v.findViewById(R.id.mName);
            holder.mAgeSex = (TextView) v.findViewById(R.id.mAgeSex);
            holder.mTitle = (TextView) v.findViewById(R.id.mTitle);
            holder.mDateValue = (TextView) v.findViewById(R.id.mDateValue);
            holder.mAddrValue = (TextView) v.findViewById(R.id.mAddrValue);
            holder.mEventJoinNote = (TextView) v.findViewById(R.id.mEventJoinNote);
            // 头像
            holder.mEventTaHead = (AsyncImageView) v.findViewById(R.id.mAvatar);
            holder.mEventJoinNoteBtn = (TextView) v.findViewById(R.id.mEventJoinNoteBtn);
            // Storing the holder lets later reuse of this view skip the findViewById lookups.
            v.setTag(holder);
        }
        // 判断所使用按钮的状态
        holder.mEventJoinNoteBtn.setVisibility(View.GONE);
        // A null or empty button title leaves the button hidden, since it was set to GONE just
        // above.
        if (!TextUtils.isEmpty(mEvents.get(position).button_title)) {
            holder.mEventJoinNoteBtn.setVisibility(View.VISIBLE);
            holder.mEventJoinNoteBtn.setText(mEvents.get(position).button_title);
        }
        // 判断领取
        holder.mGet.setVisibility(View.GONE);
        holder.mGive.setVisibility(View.GONE);
        // Both badges were hidden just above, so a type other than 1 or 2 shows neither and a
        // recycled row loses its old badge.
        switch (mEvents.get(position).type) {
        // 1领取，2赠送
            case 1:
                holder.mGet.setVisibility(View.VISIBLE);
                break;
            case 2:
                holder.mGive.setVisibility(View.VISIBLE);
                break;
        }
        // 判断是否显示可否领取金额
        holder.mAddMoney.setVisibility(View.GONE);
        // TextUtils.isEmpty counts null as empty, so only a non-empty money value shows the label.
        if (!TextUtils.isEmpty(mEvents.get(position).money)) {
            holder.mAddMoney.setVisibility(View.VISIBLE);
            holder.mAddMoney.setText(mEvents.get(position).money);
        }

        holder.mName.setText(mEvents.get(position).nickname);
        holder.mTitle.setText(mEvents.get(position).event_title);
        // Date and place are written only when the fragment's title object exists; its event_date
        // and addr strings are prepended directly to the row's date and address.
        if (mEvent.mFragmentEvent.mEventTAFragment.mTitle != null) {
            holder.mDateValue.setText(mEvent.mFragmentEvent.mEventTAFragment.mTitle.event_date
                    + mEvents.get(position).event_date);
            holder.mAddrValue.setText(mEvent.mFragmentEvent.mEventTAFragment.mTitle.addr
                    + mEvents.get(position).event_addr);
        }
        // 加载发活动的用户图片
        holder.mEventTaHead.setUrl(mEvents.get(position).face_url);
        // The uid kept in the tag is appended to the home page query when the avatar is clicked.
        holder.mEventTaHead.setTag(mEvents.get(position).uid);
        holder.mEventTaHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击渐变效果
                v.startAnimation(IntPools.getAlphaAnim());
                // Read at click time from the captured position, so the list must still hold that
                // entry; a value of 1 opens the home page, and any other value shows the toast
                // text from ParamInit.getHideToast.
                if (mEvents.get(position).is_jump_home == 1) {
                    ScreenManager.showWeb(mEvent, "http://mapi.app.example/home/index?uid="
                            + v.getTag().toString(), null, false);
                } else {
                    Trace.showShortToast(ParamInit.getHideToast(mEvent));
                }
            }

        });
        // 性别年龄
        holder.mAgeSex.setText(String.valueOf(mEvents.get(position).age));
        // Sex 1 gets the boy background and 2 gets the girl background. Other values clear the
        // background of a recycled row.
        switch (mEvents.get(position).sex) {
            case 1:
                holder.mAgeSex.setBackgroundResource(R.drawable.pub_boy_v1_2x);
                break;
            case 2:
                holder.mAgeSex.setBackgroundResource(R.drawable.pub_girl_v1_2x);
                break;
            default:
                holder.mAgeSex.setBackgroundResource(0);
                break;
        }
        // The color is placed inside a font tag for Html.fromHtml; for example bottom_color
        // "#ff0000" and bottom_title "Note" render "Note" in red.
        holder.mEventJoinNote.setText(Html.fromHtml("<font color=\"" + mEvents.get(position).bottom_color
                + "\">" + mEvents.get(position).bottom_title + "</font>"));
        return v;
    }

    /**
     * Caches the child views of one row; each inflated row owns one instance.
     */
    static class ViewHolder {
        TextView mDateValue;
        TextView mTitle;
        TextView mAddrValue;
        View mGet;
        View mGive;
        TextView mAddMoney;
        TextView mName;
        TextView mAgeSex;
        TextView mEventJoinNote;
        AsyncImageView mEventTaHead;
        TextView mEventJoinNoteBtn;
    }
}
