/*
 * Lists users tied to a shop, each row showing an avatar loaded from a URL, a nickname, an intro
 * and an age badge styled by sex. getView inflates shop_focus_user_item against the parent or
 * reuses the ViewHolder kept in a recycled row's tag. It then rebinds the fields from the entity
 * at that position. A tap on the row opens a web page for that user's uid through
 * ScreenManager.showWeb, with the host activity as context.
 */
package com.caltatec.eat.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.entity.ShopFocusUserEntity;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.obrora.makeramen.RoundImageView;

import java.util.ArrayList;

public class ShopFocusUserListAdapter extends BaseAdapter
{
	private Activity mAct;
	private LayoutInflater mInflater;
	private ArrayList<ShopFocusUserEntity> mNewItems;
    ViewHolder holder; 
    
    public ShopFocusUserListAdapter(Activity act, ArrayList<ShopFocusUserEntity> list)
    {
        mAct = act;
        mNewItems = list;
        mInflater = LayoutInflater.from(act);
    }
    
    public void setListData(ArrayList<ShopFocusUserEntity> list)
    {
    	mNewItems = list; 
    }
    
    @Override
    public int getCount()
    {
        return mNewItems == null ? 0 : mNewItems.size();
    }
    
    @Override
    public Object getItem(int position)
    {
        return mNewItems.get(position);
    }
    
    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {    
        if (convertView == null)
        {
            // Inflating with the parent but attachToRoot false gives the row layout params suited
            // to the parent without adding it; the list adds the row itself.
            convertView = mInflater.inflate(R.layout.shop_focus_user_item, parent, false);
            holder = new ViewHolder();
            holder.mShopFocusUserHead = (RoundImageView)convertView.findViewById(R.id.mShopFocusUserHead);
            holder.mShopFocusUserName = (TextView)convertView.findViewById(R.id.mShopFocusUserName);
            holder.mShopFocusUserAge = (TextView)convertView.findViewById(R.id.mShopFocusUserAge);
            holder.mShopFocusUserDes = (TextView)convertView.findViewById(R.id.mShopFocusUserDes);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }
        holder.mShopFocusUserHead.setDefaultImageResource(R.drawable.no_avatar_2x);
        holder.mShopFocusUserHead.setUrl(mNewItems.get(position).face_url);
        // Appending "" turns a null nickname or intro into the text "null" instead of passing null
        // to setText.
        holder.mShopFocusUserName.setText(mNewItems.get(position).nickname+"");
        holder.mShopFocusUserDes.setText(mNewItems.get(position).intro+"");
        
        // Only sex values 1 and 2 give the age badge an icon and background. Any other value
        // shows the age alone.
        switch (mNewItems.get(position).sex)
		{
			case 1:
				Drawable xS = mAct.getResources().getDrawable(R.drawable.eat_list_man);
				// setCompoundDrawables draws a drawable only within its bounds, so the icon is
				// sized to its minimum width and height first.
				xS.setBounds(0, 0, xS.getMinimumWidth(), xS.getMinimumHeight());  
				holder.mShopFocusUserAge.setBackgroundResource(R.drawable.eat_boy_bg);
				holder.mShopFocusUserAge.setText(mNewItems.get(position).age+"");
				holder.mShopFocusUserAge.setCompoundDrawables(null, null, xS, null);
				holder.mShopFocusUserAge.setCompoundDrawablePadding(10);
				break;
			case 2:
				Drawable xS1 = mAct.getResources().getDrawable(R.drawable.eat_list_women);
				xS1.setBounds(0, 0, xS1.getMinimumWidth(), xS1.getMinimumHeight());
				holder.mShopFocusUserAge.setBackgroundResource(R.drawable.eat_girl_bg);
				holder.mShopFocusUserAge.setText(mNewItems.get(position).age+"");
				holder.mShopFocusUserAge.setCompoundDrawables(null, null, xS1, null);
				holder.mShopFocusUserAge.setCompoundDrawablePadding(10);
				break;

			default:
				// Resource 0 and null drawables clear the background and icon that a recycled row
				// may carry from an earlier user of sex 1 or 2.
				holder.mShopFocusUserAge.setBackgroundResource(0);
				holder.mShopFocusUserAge.setText(mNewItems.get(position).age+"");
				holder.mShopFocusUserAge.setCompoundDrawables(null, null, null, null);
				break;
		}
        
    	// A new listener is attached on every bind. Because position is final, a click reads the
    	// entity at that index from whatever list mNewItems holds when the row is tapped.
    	convertView.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
				ScreenManager.showWeb(mAct, "http://api.example/home/index?uid=" + mNewItems.get(position).uid, null, false);
    		}
    	});
        return convertView;
    }
    
    static class ViewHolder
    {
    	RoundImageView mShopFocusUserHead; 
    	TextView mShopFocusUserName;
    	TextView mShopFocusUserAge;
    	TextView mShopFocusUserDes;
    }
}
