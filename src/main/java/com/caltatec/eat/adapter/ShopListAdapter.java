/*
 * Binds shops to rows of shop_list_item for the ShopList screen, with an optional choose button on
 * each row. getView reuses the ViewHolder kept in a recycled row's tag or inflates a new row. It
 * then sets rating, photo, name, price with the person_avg suffix, categories and distance from
 * the entity at that position. The button's visibility follows the host's btnShowFlag, read on
 * every bind, and a click passes the tagged entity back to the host's chooseThisShop. Tapping the
 * whole row opens ShopDetail for that shop with _sid set to "publish".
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
import com.caltatec.eat.series.ShopList;
import com.eltevan.baidu.LbsManager;

import java.util.ArrayList;

public class ShopListAdapter extends BaseAdapter
{
	private ShopList mAct;
	private LayoutInflater mInflater;
	private ArrayList<ShopDetailEntity> mNewItems;
    ViewHolder holder; 
    
    public ShopListAdapter(ShopList act, ArrayList<ShopDetailEntity> list)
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
            convertView = mInflater.inflate(R.layout.shop_list_item, null);
            holder = new ViewHolder();
            holder.mAvatar = (AsyncImageView)convertView.findViewById(R.id.mAvatar);
            holder.mShopName = (TextView)convertView.findViewById(R.id.mShopName);
            holder.mShopPrice = (TextView)convertView.findViewById(R.id.mShopPrice);
            holder.mShopDes = (TextView)convertView.findViewById(R.id.mShopDes);
            holder.mShopDistance = (TextView)convertView.findViewById(R.id.mShopDistance);
            holder.mShopRatingBar = (RatingBar)convertView.findViewById(R.id.mShopRatingBar);
            holder.mChooseThisShop = convertView.findViewById(R.id.mChooseThisShop);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }
        // An empty avg_rating shows as zero; other text must be numeric here.
        holder.mShopRatingBar.setRating(TextUtils.isEmpty(mNewItems.get(position).avg_rating) ? 0f : Float.valueOf(mNewItems.get(position).avg_rating));
        holder.mAvatar.setDefaultImageResource(0);
        holder.mAvatar.setUrl(mNewItems.get(position).photo_url);
        holder.mShopName.setText(mNewItems.get(position).shop_name+"");
        String priceStr = mNewItems.get(position).avg_price;
        // A null or empty price is hidden; otherwise avg_price must be integer text. A non-zero
        // price gets the person_avg suffix, e.g. "50" followed by that string.
        if(!TextUtils.isEmpty(priceStr) && Integer.valueOf(priceStr) != 0)
        {
        	holder.mShopPrice.setVisibility(View.VISIBLE);
        	holder.mShopPrice.setText(priceStr+mAct.getString(R.string.person_avg));
        }
        else
        {
        	holder.mShopPrice.setVisibility(View.GONE);
        }
        holder.mShopDes.setText(mNewItems.get(position).categories);
        // Only a btnShowFlag of 1 shows the button; any other value, such as 0 or 2, hides it.
        // Rows already on screen change only when they are bound again.
        if (mAct.btnShowFlag == 1)
        	holder.mChooseThisShop.setVisibility(View.VISIBLE);
        else
            holder.mChooseThisShop.setVisibility(View.GONE);
        // The tag and listener are set even while the button is hidden, so the tag always holds
        // the shop at the row's current position.
        holder.mChooseThisShop.setTag(mNewItems.get(position));
    			holder.mChooseThisShop.setOnClickListener(new View.OnClickListener()
    		{
    			@Override
    			public void onClick(View v)
    			{
    				mAct.chooseThisShop((ShopDetailEntity)v.getTag());
    			}
    		});
        
        // Latitude and longitude must be numeric text or Double.valueOf throws. An empty distance,
        // or one equal to the fixed marker string, hides the label with GONE.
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
		
		// The listener captures the final position and reads mNewItems when tapped. If setListData
		// swapped the list before the row was bound again, the new list is looked up at that
		// index.
		convertView.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			Intent eatShop = new Intent();
    			eatShop.setClass(mAct, ShopDetail.class);
    			eatShop.putExtra("shopId", mNewItems.get(position).shop_id);
    			eatShop.putExtra("_sid", "publish");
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
    	public RatingBar mShopRatingBar;
    	TextView mShopDes;
    	public TextView mShopDistance;
    	View mChooseThisShop;
    }
}
