/*
 * Supplies area names from a list of strings to a grid, one text cell per entry. The host activity
 * passes the list at construction and may swap it with setListData. Each getView call either
 * inflates shop_area_list_item or reuses a recycled cell through the ViewHolder kept in its tag,
 * then writes the string at that position into the cell.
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

public class ShopAreaGridAdapter extends BaseAdapter
{
	private Activity mAct;
	private LayoutInflater mInflater;
	private ArrayList<String> mNewItems;
    ViewHolder holder; 
    
    private int mWidth;
    
    public ShopAreaGridAdapter(Activity act, ArrayList<String> list)
    {
        mAct = act;
        mNewItems = list;
        mInflater = LayoutInflater.from(act);
        Phone mPhone = Phone.getPhone(act);
    	// Integer division drops the remainder, so a width of 1080 gives 360 and 1081 also gives
    	// 360.
    	mWidth = mPhone.getWidth();
    	mWidth = mWidth / 3;
    }
    
    public void setListData(ArrayList<String> list)
    {
    	// Only the reference is replaced; the grid shows the new data once notifyDataSetChanged is
    	// called on this adapter.
    	mNewItems = list; 
    }
    
    @Override
    public int getCount()
    {
        // A null list counts as empty, so the grid requests no cells for it.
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
    public View getView(int position, View convertView, ViewGroup parent)
    {    
        // The holder caches the looked-up TextView, so a recycled cell skips findViewById.
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.shop_area_list_item, null);
            holder = new ViewHolder();
            holder.mAreaName = (TextView)convertView.findViewById(R.id.mAreaName);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }
        
        holder.mAreaName.setText(mNewItems.get(position));
        return convertView;
    }
    
    static class ViewHolder
    {
    	public TextView mAreaName;
    }
}
