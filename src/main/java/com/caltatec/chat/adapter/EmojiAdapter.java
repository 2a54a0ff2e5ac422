/*
 * Adapter for the emoji picker grid. Each item string becomes an icon whose drawable is looked up
 * by name at bind time. Items containing "delete" get a wider icon than regular emoji.
 */
package com.caltatec.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.caltatec.R;
import com.util.PixelDpHelper;

import java.util.ArrayList;

/**
 * 表情适配器
 * 
 */
public class EmojiAdapter extends BaseAdapter
{

	ArrayList<String>mEmojItems;
	private Context mCon;
	public EmojiAdapter(Context con,ArrayList<String> emojItems) {
		this.mCon=con;
		mEmojItems=emojItems;
	}
	
	@Override
	public int getCount() {
		return mEmojItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mEmojItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * This holder is a field, but it is reassigned on every getView call and only used within that
	 * call.
	 */
	private ViewHolder holder;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it carries a holder tag; otherwise a fresh row is
		// inflated.
		if (convertView != null && convertView.getTag() != null)
		{
			holder=(ViewHolder) convertView.getTag();
		}else {
			holder=new ViewHolder();
			convertView= LayoutInflater.from(mCon).inflate(R.layout.chat_emo_item, null);
			holder.mFaceIcon=(ImageView) convertView.findViewById(R.id.mFaceIcon);
			convertView.setTag(holder);
		}
		LinearLayout.LayoutParams p=(LinearLayout.LayoutParams) holder.mFaceIcon.getLayoutParams();
		// An item containing "delete" is sized 36x28 dp, and any other item is 28x28 dp, converted
		// to pixels for the screen density.
		if (mCon!=null&&mEmojItems!=null&&mEmojItems.get(position).contains("delete")) {
			p.width=PixelDpHelper.dip2px(mCon, 36);
			p.height=PixelDpHelper.dip2px(mCon, 28);	
		}else if(mCon!=null){
			p.width=PixelDpHelper.dip2px(mCon, 28);
			p.height=PixelDpHelper.dip2px(mCon, 28);
		}
		holder.mFaceIcon.setLayoutParams(p);
		// The drawable is found by name "emoji_" plus the item string in package com.caltatec; a name
		// with no match resolves to id 0.
		holder.mFaceIcon.setImageResource(mCon.getResources().getIdentifier("emoji_"+mEmojItems.get(position), "drawable", "com.caltatec"));
		return convertView;
	}
	
	class ViewHolder{
		
		ImageView mFaceIcon;
	}
}
