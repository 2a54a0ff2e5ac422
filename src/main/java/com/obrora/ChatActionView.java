/*
 * Builds a swipeable panel of chat action buttons. `init` fills a fixed list of four entries, each
 * with a name and a drawable. `initViewPager` then inflates one GridView per page, gives each grid
 * its own ActionAdapter over that same list, and hands the grids to a ViewPager. A tap on a grid
 * item goes to the IAticonTapListener as (page, position). `init` must run after the layout
 * containing mEmojPager and mPagePoints is inside this view, because it finds both with
 * findViewById.
 */
package com.obrora;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.caltatec.R;
import com.caltatec.chat.adapter.ActionAdapter;
import com.caltatec.chat.entity.ActionViewEntity;

import java.util.ArrayList;

public class ChatActionView extends LinearLayout  {
    public static final String TAG = "ChatActionView";
    public static final String EMOJI_IMAGE_PREFIX = "emoji_";

    /**
     * Page count read by `init` and `initViewPager`, so it must be set before `init`; with the
     * default of 1 a single grid is built and the dot indicator is hidden.
     */
    public int mPages = 1;
    public int mColumNum = 7;
    public int mRowNum = 3;
    public  int mStartIndex = 20;

    private ViewPager mEmojPager;
    public ArrayList<GridView> mGrids;
    private LinearLayout mPagePoints;
    PointViewChat mPointView;

    public ArrayList<ActionViewEntity> mActionView;
    private ArrayList<ActionAdapter> mAdapters;
    private IAticonTapListener mTapListener;
    /**
     * Static, so the latest `init` on any instance replaces it for all instances; `initPointView`
     * and `initViewPager` read it to create views.
     */
    public static Context mContext;
    
    
    public ChatActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * The hasEmoj flag is not read; this overload behaves the same as init(context, listener).
     */
    public void init(Context context, IAticonTapListener mTapListener, boolean hasEmoj){
        init(context,mTapListener);
    }
    
    public ChatActionView(Context context) {
        super(context);
    }
    public void init(Context context, IAticonTapListener mTapListener) {
        mContext = context;
        this.mTapListener = mTapListener;
        mGrids = new ArrayList<GridView>(mPages);
        mAdapters = new ArrayList<ActionAdapter>(mPages);
        // These lookups return null unless children with these ids are already inside this view,
        // which is why `init` must follow layout inflation.
        mEmojPager = (ViewPager)findViewById(R.id.mEmojPager);
        mPagePoints = (LinearLayout)findViewById(R.id.mPagePoints);
        mActionView = new ArrayList<ActionViewEntity>();
         ActionViewEntity a1 =new  ActionViewEntity();
         a1.mName ="照片";
         a1.mResId =R.drawable.btn_picture;
         
         ActionViewEntity a2=new  ActionViewEntity();
         a2.mName ="拍摄";
         a2.mResId =R.drawable.btn_camera;
         
         ActionViewEntity a3=new  ActionViewEntity();
         a3.mName ="说话";
         a3.mResId =R.drawable.btn_sound2;
         
         ActionViewEntity a4=new  ActionViewEntity();
         a4.mName ="定位";
         a4.mResId =R.drawable.btn_position;
        
        mActionView.add(a1);
        mActionView.add(a2);
        mActionView.add(a3);
        mActionView.add(a4);
        
        // With one page the dots would show nothing useful, so the container is hidden and
        // mPointView stays null; the page listener checks for that null.
        if(mPages<2){
        	mPagePoints.setVisibility(INVISIBLE);
        }else{
        	initPointView(0, mPages);
        }
        
        initViewPager();
    }
    
    /**
     * The null check means repeated calls add at most one indicator to mPagePoints.
     */
    private void initPointView(int mPos, int mSize) {
        if (mPointView == null) {
            mPointView = new PointViewChat(mContext, mPos, mSize);
            mPagePoints.addView(mPointView);
        }
    }
    
    private void initViewPager() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        for (int i = 0; i < mPages; i++) {
            // Inflated with no parent because the ViewPager attaches each grid itself in
            // instantiateItem.
            mGrids.add((GridView) inflater.inflate(R.layout.chat_action_grid,null));
            mAdapters.add(new ActionAdapter(mContext, mActionView));
        }
        //setting grids
        for (int i = 0; i < mPages; i++)
        {
            // Copied into a final local so each anonymous click listener reports the page index it
            // was created for.
            final int page = i;
            mGrids.get(i).setAdapter(mAdapters.get(i));
            mGrids.get(i).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mTapListener != null) {
                        mTapListener.onActionTap(page, position);
                    }
                }
            });
        }
        
        // The grids themselves are the page keys. instantiateItem attaches the prebuilt grid and
        // returns it, so isViewFromObject can compare by identity, and destroyItem only detaches
        // the grid, which stays in mGrids for reuse.
        PagerAdapter mPagerAdapter = new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
            @Override
            public int getCount() {
                return mGrids.size();
            }
            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager)container).removeView(mGrids.get(position));
            }
            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager)container).addView(mGrids.get(position));
                return mGrids.get(position);
            }
        };
        mEmojPager.setAdapter(mPagerAdapter);
        // Moves the indicator dot to the newly selected page and redraws it.
        mEmojPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int mIndex) {
                if (mPointView != null) {
                    mPointView.setPos(mIndex);
                    mPointView.invalidate();
                }
            }
            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }
    
    /**
     * groupPosition is the page index and childPosition the zero-based cell index within that
     * page's grid.
     */
    public interface IAticonTapListener {
    	 void onActionTap(int groupPosition,int childPosition);
        
    }
  
}
