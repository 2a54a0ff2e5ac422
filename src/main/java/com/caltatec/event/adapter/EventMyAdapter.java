/*
 * Binds each EventEntity in the given list to an item_event_me row, reusing inflated rows through
 * a ViewHolder kept as the row's tag. getView writes the title, date and place, shows a get or
 * give badge from the type, shows an optional money label and a colored HTML note, and always
 * hides the name and age fields. Clicking the host area reads the entity stored in that area's tag
 * and opens a detail web page built from the publisher uid and event id. The bottom area changes
 * background and opens the row's jump URL only when that URL is non-empty.
 */
package com.caltatec.event.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.conts.StringPools;
import com.entity.EventEntity;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.event.Event;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EventMyAdapter extends BaseAdapter {

    /**
     * Rows are read from this list on every call; a null list makes getCount return 0, so no rows
     * are requested.
     */
    private List<EventEntity> mEvents;
    /**
     * Used to inflate rows and, cast to an activity type, to open web pages from the click
     * handlers.
     */
    private Context mEvent;
    /**
     * Overwritten on every getView call; the click handlers read view tags instead of this field.
     */
    private ViewHolder holder;

    public EventMyAdapter(Context mContext, List<EventEntity> list) {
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
        // The position doubles as the id, so ids follow list order rather than identifying an
        // entity.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it carries a holder tag; otherwise a new row is
        // inflated and tagged.
        if (convertView != null && convertView.getTag() != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            // 初始化Tag
            holder = new ViewHolder();
            // Inflating with a null parent means layout params declared on the layout root are not
            // applied against the list.
            convertView = LayoutInflater.from(mEvent).inflate(R.layout.item_event_me, null);
            // 初始化自身控件
            holder.mDateValue = (TextView) convertView.findViewById(R.id.mDateValue);
            holder.mTitle = (TextView) convertView.findViewById(R.id.mTitle);
            holder.mAddrValue = (TextView) convertView.findViewById(R.id.mAddrValue);
            holder.mName = (TextView) convertView.findViewById(R.id.mName);
            holder.mAgeSex = (TextView) convertView.findViewById(R.id.mAgeSex);
            holder.mGet = convertView.findViewById(R.id.mGet);
            holder.mGive = convertView.findViewById(R.id.mGive);
            holder.mAddMoney = (TextView) convertView.findViewById(R.id.mAddMoney);
            holder.mEventNote = (TextView) convertView.findViewById(R.id.mEventNote);
            holder.mHostLayout = (RelativeLayout) convertView.findViewById(R.id.mHostLayout);
            holder.mGetInLayout = (LinearLayout) convertView.findViewById(R.id.mGetInLayout);
            // Storing the holder lets later reuse of this view skip all the findViewById lookups.
            convertView.setTag(holder);
        }

        // This layout does not use name or age, so both are hidden on every bind, recycled rows
        // included.
        holder.mName.setVisibility(View.GONE);
        holder.mAgeSex.setVisibility(View.GONE);

        holder.mTitle.setText(mEvents.get(position).event_title);
        holder.mDateValue.setText("时间：" + mEvents.get(position).event_date);
        holder.mAddrValue.setText("地点：" + mEvents.get(position).event_addr);
        // 判断显示领取
        holder.mGet.setVisibility(View.GONE);
        holder.mGive.setVisibility(View.GONE);
        // Both badges were hidden just above, so a recycled row never keeps the previous badge; a
        // type other than 1 or 2 shows neither.
        switch (mEvents.get(position).type) {
        // 1领取，2赠送
            case 1:
                holder.mGet.setVisibility(View.VISIBLE);
                break;
            case 2:
                holder.mGive.setVisibility(View.VISIBLE);
                break;
        }
        // 判断是否显示金额
        holder.mAddMoney.setVisibility(View.GONE);
        // TextUtils.isEmpty counts null as empty, so a null or empty money value leaves the label
        // hidden.
        if (!TextUtils.isEmpty(mEvents.get(position).money)) {
            holder.mAddMoney.setVisibility(View.VISIBLE);
            holder.mAddMoney.setText(mEvents.get(position).money);
        }
        // 注意事项
        holder.mEventNote.setText(Html.fromHtml("<font color=\"" + mEvents.get(position).bottom_color
                + "\">" + mEvents.get(position).bottom_title + "</font>"));
        // 地主信息
        holder.mHostLayout.setTag(mEvents.get(position));
        // The handler takes the entity from the view's tag rather than from position, so it always
        // acts on the entity set on the line above for the current bind.
        holder.mHostLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (v.getTag() != null) {
                        EventEntity e = (EventEntity) v.getTag();
                        JSONObject mJson = new JSONObject();
                        // The uid and event id are passed with the detail path to
                        // StringPools.reviseUrl, and its result is the page that opens.
                        mJson.put("publish_uid", e.uid);
                        mJson.put("event_id", e.event_id);
                        // This cast requires the constructor's context to be an Event; the bottom
                        // area only needs an Activity.
                        ScreenManager.showWeb((Event) mEvent, StringPools.reviseUrl(
                                "http://mapi.app.example/event/detail", mJson), null, false);
                    }
                } catch (JSONException e) {
                    // If building the JSON fails, the error is printed and no page opens.
                    e.printStackTrace();
                }
            }
        });
        // 底部我要去参加
        holder.mGetInLayout.setBackgroundResource(R.drawable.set_3);
        // Clearing the tag on every bind means a recycled row keeps its old listener, but that
        // listener then sees a null tag and does nothing.
        holder.mGetInLayout.setTag(null);
        if (!TextUtils.isEmpty(mEvents.get(position).jump_url)) {
            holder.mGetInLayout.setBackgroundResource(R.drawable.event_selector_down);
            holder.mGetInLayout.setTag(mEvents.get(position).jump_url);
            holder.mGetInLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() != null) {
                        // The URL comes from the tag set during the latest bind, not from the
                        // value captured when the listener was created.
                        ScreenManager.showWeb((Activity) mEvent, v.getTag().toString(), null);
                    }
                }
            });
        }

        return convertView;
    }

    /**
     * Caches the child views of one row so binding only sets values; each inflated row owns one
     * instance.
     */
    static class ViewHolder {
        TextView mDateValue;
        TextView mTitle;
        TextView mAddrValue;
        TextView mName;
        TextView mAgeSex;
        View mGet;
        View mGive;
        TextView mAddMoney;
        TextView mMoneyValue;
        TextView mEventNote;
        RelativeLayout mHostLayout;
        LinearLayout mGetInLayout;
    }
}
