/*
 * Shows hot-search area names in rows of three cells, each cell a text label with two side views,
 * mL and mR. The list of strings comes from the constructor or from setListData. getView inflates
 * shop_area_hot_search_item or reuses a recycled cell through the ViewHolder stored in its tag,
 * fills in the name, then sets the side views' visibility from the cell's column, position % 3.
 */
package com.caltatec.eat.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caltatec.R;
import com.util.Phone;

import java.util.ArrayList;

public class ShopAreaHotSeachAdapter extends BaseAdapter
{
	private Activity mAct;
	private LayoutInflater mInflater;
	private ArrayList<String> mNewItems;
    ViewHolder holder; 
    
    private int mWidth;
    
    public ShopAreaHotSeachAdapter(Activity act, ArrayList<String> list)
    {
        mAct = act;
        mNewItems = list;
        mInflater = LayoutInflater.from(act);
        Phone mPhone = Phone.getPhone(act);
    	mWidth = mPhone.getWidth();
    	mWidth = mWidth / 3;
    }
    
    public void setListData(ArrayList<String> list)
    {
    	// Only the reference is replaced. getCount treats null as empty, but getItem and getView
    	// index mNewItems directly.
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
            convertView = mInflater.inflate(R.layout.shop_area_hot_search_item, null);
            holder = new ViewHolder();
            holder.mAreaName = (TextView)convertView.findViewById(R.id.mAreaName);
            holder.mL = convertView.findViewById(R.id.mL);
            holder.mR = convertView.findViewById(R.id.mR);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }
        
        holder.mAreaName.setText(mNewItems.get(position));
        
        // Side dividers are shown only on the first and last column of each row of three
        holder.mL.setVisibility(View.GONE);
        holder.mR.setVisibility(View.GONE);
        // Both sides are reset to GONE first because a recycled cell may still show them from its
        // earlier position. Position 4 gives 4 % 3 = 1, a middle column, so both stay hidden,
        // while positions 3 and 5 show them.
        if (position % 3 == 0)
        {
        	holder.mL.setVisibility(View.VISIBLE);
            holder.mR.setVisibility(View.VISIBLE);
        }
        else if (position % 3 == 2)
        {
        	holder.mL.setVisibility(View.VISIBLE);
            holder.mR.setVisibility(View.VISIBLE);
        }
        return convertView;
    }
    
    static class ViewHolder
    {
    	public TextView mAreaName;
    	public View mL, mR;
    }
}
