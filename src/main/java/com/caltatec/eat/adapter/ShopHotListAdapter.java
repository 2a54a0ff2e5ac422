/*
 * Binds shop entities to rows of a hot list: photo, name, average price, categories, a star rating
 * and a distance label. getView inflates shop_hot_list_item or reuses a recycled row through the
 * ViewHolder in its tag. It then parses several string fields of the entity: avg_price as an
 * integer, avg_rating as a float, and latitude and longitude as doubles. The distance comes from
 * LbsManager.getPointDistance with the shop's coordinates, and its label is hidden when that text
 * is empty or matches a fixed marker string.
 */
package com.caltatec.eat.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.entity.ShopDetailEntity;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.caltatec.eat.series.ShopHotList;
import com.eltevan.baidu.LbsManager;

import java.util.ArrayList;

public class ShopHotListAdapter extends BaseAdapter
{
	private ShopHotList mAct;
	private LayoutInflater mInflater;
	private ArrayList<ShopDetailEntity> mNewItems;
    ViewHolder holder; 
    
    public ShopHotListAdapter(ShopHotList act, ArrayList<ShopDetailEntity> list)
    {
        mAct = act;
        mNewItems = list;
        mInflater = LayoutInflater.from(act);
    }
    
    public void setListData(ArrayList<ShopDetailEntity> list)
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
            // Inflating with a null root drops the layout params declared on the item's root view.
            convertView = mInflater.inflate(R.layout.shop_hot_list_item, null);
            holder = new ViewHolder();
            holder.mAvatar = (AsyncImageView)convertView.findViewById(R.id.mAvatar);
            holder.mShopName = (TextView)convertView.findViewById(R.id.mShopName);
            holder.mShopHotItemPriceTxt = (TextView)convertView.findViewById(R.id.mShopHotItemPriceTxt);
            holder.mShopDes = (TextView)convertView.findViewById(R.id.mShopDes);
            holder.mShopDistance = (TextView)convertView.findViewById(R.id.mShopDistance);
            holder.mShopHotItemRatingBar = (RatingBar)convertView.findViewById(R.id.mShopHotItemRatingBar);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }
        holder.mAvatar.setDefaultImageResource(0);
        holder.mAvatar.setUrl(mNewItems.get(position).photo_url);
        holder.mShopName.setText(mNewItems.get(position).shop_name+"");
        
        String priceStr = mNewItems.get(position).avg_price;
        // A null or empty price, or one that parses to 0, hides the label with INVISIBLE, so it
        // still keeps its space in the row. For example, "0" and "" are hidden, while "35" is
        // shown as 35. Any other non-integer text makes Integer.valueOf throw.
        if(TextUtils.isEmpty(priceStr) || Integer.valueOf(priceStr) == 0)
        {
        	holder.mShopHotItemPriceTxt.setVisibility(View.INVISIBLE);
        }
        else
        {
        	holder.mShopHotItemPriceTxt.setVisibility(View.VISIBLE);
        	holder.mShopHotItemPriceTxt.setText(mNewItems.get(position).avg_price);
        }
        
        holder.mShopDes.setText(mNewItems.get(position).categories);
        // An empty or missing avg_rating shows as zero; other text must parse as a float or it throws here.
        String ratingStr = mNewItems.get(position).avg_rating;
        holder.mShopHotItemRatingBar.setRating(TextUtils.isEmpty(ratingStr) ? 0f : Float.valueOf(ratingStr));
        
        
        // Both coordinates must be numeric text; a null or non-numeric latitude or longitude
        // throws before the distance label is touched.
        String disStr = LbsManager.getPointDistance(Double.valueOf(mNewItems.get(position).latitude), Double.valueOf(mNewItems.get(position).longitude));
        if(TextUtils.isEmpty(disStr))
        {
        	holder.mShopDistance.setVisibility(View.GONE);
        }
        else
        {
        	// An empty result and this fixed marker both hide the label with GONE; any other text
        	// is shown exactly as returned.
        	if(TextUtils.equals(disStr, "\u672a\u77e5"))
        	{
        		holder.mShopDistance.setVisibility(View.GONE);
        	}
        	else
        	{
        		holder.mShopDistance.setVisibility(View.VISIBLE);
        		holder.mShopDistance.setText(disStr);
        	}
        }
        
    	return convertView;
    }
    
    static class ViewHolder
    {
    	AsyncImageView mAvatar; 
    	TextView mShopName;
    	TextView mShopPrice;
    	TextView mShopDes;
    	public TextView mShopDistance;
    	View mChooseThisShop;
    	public TextView mShopHotItemPriceTxt;
    	public RatingBar mShopHotItemRatingBar;
    }
}
