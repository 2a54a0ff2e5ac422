/*
 * Binds liked shops to rows of shop_list_item and lets the host ShopLikeList react to taps. Each
 * getView reuses a recycled row's ViewHolder or builds one, then fills photo, rating, name, price,
 * categories and distance from the entity at that position. It parses avg_rating as a float,
 * avg_price as an integer and the coordinates as doubles. The choose button appears only while the
 * host's sex field is null and hands the tagged entity to chooseThisShop. Tapping the row starts
 * ShopDetail with the shop id and the host's mSidStr.
 */
package com.caltatec.eat.adapter;

import android.content.Intent;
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
import com.caltatec.eat.series.ShopDetail;
import com.caltatec.eat.series.ShopLikeList;
import com.eltevan.baidu.LbsManager;

import java.util.ArrayList;

public class ShopLikeListAdapter extends BaseAdapter
{
	private ShopLikeList mAct;
	private LayoutInflater mInflater;
	private ArrayList<ShopDetailEntity> mNewItems;
    ViewHolder holder; 
    
    public ShopLikeListAdapter(ShopLikeList act, ArrayList<ShopDetailEntity> list)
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
            convertView = mInflater.inflate(R.layout.shop_list_item, null);
            holder = new ViewHolder();
            holder.mAvatar = (AsyncImageView)convertView.findViewById(R.id.mAvatar);
            holder.mShopName = (TextView)convertView.findViewById(R.id.mShopName);
            holder.mShopPrice = (TextView)convertView.findViewById(R.id.mShopPrice);
            holder.mShopRatingBar = (RatingBar)convertView.findViewById(R.id.mShopRatingBar);
            holder.mShopDes = (TextView)convertView.findViewById(R.id.mShopDes);
            holder.mShopDistance = (TextView)convertView.findViewById(R.id.mShopDistance);
            holder.mChooseThisShop = convertView.findViewById(R.id.mChooseThisShop);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }
        holder.mAvatar.setDefaultImageResource(0);
        holder.mAvatar.setUrl(mNewItems.get(position).photo_url);
        // An empty or null avg_rating gives a rating of 0. Any other text must parse as a float,
        // so "4.5" gives a rating of 4.5.
        if(!TextUtils.isEmpty(mNewItems.get(position).avg_rating))
        {
        	holder.mShopRatingBar.setRating(Float.valueOf(mNewItems.get(position).avg_rating));
        }
        else
        {
        	holder.mShopRatingBar.setRating(0);
        }
        holder.mShopName.setText(mNewItems.get(position).shop_name+"");
        
        String priceStr = mNewItems.get(position).avg_price;
        // Null and empty are guarded here: a non-integer avg_price makes Integer.valueOf
        // throw. A zero price is hidden with GONE.
        if(!TextUtils.isEmpty(priceStr) && Integer.valueOf(priceStr) != 0)
        {
        	holder.mShopPrice.setVisibility(View.VISIBLE);
        	holder.mShopPrice.setText(priceStr);
        }
        else
        {
        	holder.mShopPrice.setVisibility(View.GONE);
        }
        holder.mShopDes.setText(mNewItems.get(position).categories);
        
        // The button is reset to GONE because a recycled row may still show it. It becomes visible
        // only when mAct is non-null and its sex is null. A listener set on an earlier bind stays
        // attached, but the button stays hidden.
        holder.mChooseThisShop.setVisibility(View.GONE);
        if(mAct!=null && mAct.sex==null)
        {
        	holder.mChooseThisShop.setVisibility(View.VISIBLE);
        	// The entity travels in the button's tag, so the listener reads the shop from the
        	// clicked view rather than from a captured position.
        	holder.mChooseThisShop.setTag(mNewItems.get(position));
        	holder.mChooseThisShop.setOnClickListener(new View.OnClickListener()
    		{
    			@Override
    			public void onClick(View v)
    			{
    				mAct.chooseThisShop((ShopDetailEntity)v.getTag());
    			}
    		});
        }
        
        // Both coordinates must be numeric text or Double.valueOf throws. The distance label is
        // hidden when the result is empty or equals the fixed marker string checked below.
        String disStr = LbsManager.getPointDistance(Double.valueOf(mNewItems.get(position).latitude), Double.valueOf(mNewItems.get(position).longitude));
        if(TextUtils.isEmpty(disStr))
        {
        	holder.mShopDistance.setVisibility(View.GONE);
        }
        else
        {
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
		
		// The row listener is replaced on each bind. It captures the final position and reads
		// mNewItems when tapped, so a list swapped by setListData is looked up at that moment.
		convertView.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			Intent eatShop = new Intent();
    			eatShop.setClass(mAct, ShopDetail.class);
    			eatShop.putExtra("shopId", mNewItems.get(position).shop_id);
    			// _sid carries the host's mSidStr, whereas ShopListAdapter sends the literal
    			// "publish".
    			eatShop.putExtra("_sid", mAct.mSidStr);
    			mAct.startActivity(eatShop);
    		}
    	});
        
    	return convertView;
    }
    
    static class ViewHolder
    {
    	AsyncImageView mAvatar; 
    	TextView mShopName;
    	TextView mShopPrice;
    	RatingBar mShopRatingBar;
    	TextView mShopDes;
    	public TextView mShopDistance;
    	View mChooseThisShop;
    }
}
