/*
 * Shows a caller-supplied list of gift entries as a paged grid. The four-argument `init` splits
 * the list into pages of mColumNum*mRowNum (8) entries, builds one GridView and ShortcutAdapter
 * per page inside a ViewPager with a dot indicator, and wires taps. A tap reports the entry's
 * gift_id to the IGiftTapListener. The two-argument `init` stores only the context and listener.
 * The static helpers insert or remove one image span in an EditText, resolving drawable names with
 * the context stored by either `init`.
 */
package com.obrora;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.caltatec.R;
import com.caltatec.chat.Chat;
import com.caltatec.chat.adapter.ShortcutAdapter;
import com.caltatec.chat.entity.GiftShortEntity;
import com.solnevel.framework.util.Trace;

import java.util.ArrayList;

public class GiftShortcutView extends LinearLayout implements AdapterView.OnItemClickListener {
    public static final String TAG = "GiftShortcutView";
    public static final String EMOJI_IMAGE_PREFIX = "emoji_";

    private ArrayList<GiftShortEntity> mGifts = new ArrayList<GiftShortEntity>();
    private ArrayList<ArrayList<GiftShortEntity>> mGiftItems;
    /**
     * 4 columns by 2 rows gives 8 gifts per page.
     */
    public int mColumNum = 4;
    public int mRowNum = 2;
    /**
     * Stays 0 until the four-argument `init` sets it from its pages argument.
     */
    public int mPages = 0;
    public  int mStartIndex = 20;

    private ViewPager mChatGiftPager;
    private ArrayList<GridView> mGrids;
    private LinearLayout mPagePoints;
    PointViewChat mPointView;

    private ArrayList<ShortcutAdapter> mAdapters;
    private IGiftTapListener mTapListener;
    /**
     * Static and shared by all instances; imageGetter depends on it being set by an earlier
     * `init`.
     */
    public static Context mContext;
    
    
    public GiftShortcutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public GiftShortcutView(Context context) {
        super(context);
    }
    
    /**
     * Stores only the shared context and listener, which is enough for the static image helpers;
     * no grids, adapters or pager are built.
     */
    public void init(Context context, IGiftTapListener mTapListener){
    	mContext = context;
    	this.mTapListener = mTapListener;
    }
    
    /**
     * The mGifts parameter shadows the field of the same name, and only the parameter is read
     * here.
     */
    public void init(Context context, IGiftTapListener mTapListener, ArrayList<GiftShortEntity> mGifts, int pages) {
        mContext = context;
        this.mTapListener = mTapListener;
        this.mPages = pages;
        mGrids = new ArrayList<GridView>(mPages);
        mAdapters = new ArrayList<ShortcutAdapter>(mPages);
        mGiftItems = new ArrayList<ArrayList<GiftShortEntity>>(mPages);
        for (int i = 0; i < mPages; i++) {
            mGiftItems.add(new ArrayList<GiftShortEntity>(mColumNum * mRowNum));
        }

        // Split the gifts into pages, stopping once every gift is placed
        for (int j = 0; j < mPages; j++) {
            // The inner loop stops when the running index equals the list size, so 10 gifts over 2
            // pages give 8 and 2. pages must not exceed ceil(size/8): a page starting past the end
            // never meets that stop and reads out of range, and gifts beyond pages*8 are not
            // shown.
            for (int i = 0; (i < mColumNum * mRowNum) && ((mColumNum * mRowNum * j + i)!=mGifts.size()); i++) {
                mGiftItems.get(j).add(mGifts.get(mColumNum * mRowNum * j + i));
            }
        }
        mChatGiftPager = (ViewPager)findViewById(R.id.mChatGiftPager);
        mPagePoints = (LinearLayout)findViewById(R.id.mPagePoints);
        // The indicator is created here even when there is a single page.
        initPointView(0, mPages);
        initViewPager();
    }
    
    private void initPointView(int mPos, int mSize) {
        if (mPointView == null) {
            mPointView = new PointViewChat(mContext, mPos, mSize);
            mPagePoints.addView(mPointView);
        }
    }
    
    private void initViewPager() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        for (int i = 0; i < mPages; i++) {
            // Inflated with no parent because the ViewPager attaches each grid in instantiateItem.
            mGrids.add((GridView) inflater.inflate(R.layout.chat_gift_shortcut_grid,null));
            mAdapters.add(new ShortcutAdapter(mContext, mGiftItems.get(i)));
        }
        //setting grids
        for (int i = 0; i < mPages; i++)
        {
            mGrids.get(i).setAdapter(mAdapters.get(i));
            // All grids share this view as their click listener.
            mGrids.get(i).setOnItemClickListener(this);
        }
        
        // Grids serve as their own page keys, so destroyItem only detaches a grid that stays in
        // mGrids.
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
        mChatGiftPager.setAdapter(mPagerAdapter);
        mChatGiftPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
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
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped cell's item is cast to GiftShortEntity, and only its gift_id reaches the
        // listener.
        GiftShortEntity mEntuty = (GiftShortEntity) parent.getItemAtPosition(position);
        mTapListener.onEmojiEmoTap(mEntuty.gift_id);
        
    }
    
    /**
     * Looks up the img source as a drawable name in the "com.caltatec" package and sizes it to the
     * emoji dimensions; mContext must already be set.
     */
    static Html.ImageGetter imageGetter = new Html.ImageGetter() {
        public Drawable getDrawable(String source) {
        	int id = mContext.getResources().getIdentifier(source, "drawable", "com.caltatec");        	 
            Drawable d = mContext.getResources().getDrawable(id);
        	
            d.setBounds(0, 0, mContext.getResources().getDimensionPixelSize(R.dimen.emoji_width), mContext.getResources().getDimensionPixelSize(R.dimen.emoji_height));
            return d;
        }
    };

    // 插入表情图片
    public static void addDrawableToEditText(Context context, String drawableId, EditText editText) {
        Trace.i(Chat.TAG, "Selected drawableId:" + drawableId);
        // Produces a one-character image span, which is why the caret below advances by exactly
        // one.
        CharSequence cs1 = Html.fromHtml("<img src='" + drawableId + "'/>", imageGetter, null);
        
        int index = editText.getSelectionStart();
        Editable etb = editText.getText();
        int length = etb.length();
        
        if (index < length) {
            etb.insert(index, cs1);
        } else {
            editText.append(cs1);
        }
        // Moves the caret to just after the inserted span.
        editText.setSelection(index + 1);
    }
    
    // 删除表情图片
    public static void delDrawableFromEditText(EditText editText) {
        // Deletes the character before the caret, or the last one when the caret is at the end; a
        // caret at 0 removes nothing.
        int index = editText.getSelectionStart();
        Editable etb = editText.getText();
        int length = etb.length();
        if (length > 0) {
            if (index < length) {
                if (index > 0) {
                    etb.delete(index - 1, index);
                }
            } else {
                etb.delete(length - 1, length);
            }
        }
    }
    
    public interface IGiftTapListener {
        public void onEmojiEmoTap(int giftId);
    }

}
