/*
 * Builds a paged emoji keyboard. `init` loads the "people" emoji names from EmojiParser.
 * `initEmojAdapter` slices them into mPages pages of mColumNum*mRowNum cells, putting a delete key
 * in each page's last cell and padding with blank entries. `initViewPager` places one GridView per
 * page in a ViewPager with a dot indicator. A tap adds the emoji_ prefix to the cell value and
 * routes it to the IEmoticonTapListener as either an emoji or a delete. The static helpers insert
 * or remove single image spans in an EditText through an ImageGetter that uses the context last
 * stored by `init`.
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
import com.caltatec.chat.adapter.EmojiAdapter;
import com.solnevel.framework.util.Trace;
import com.util.EmojiParser;

import java.util.ArrayList;
import java.util.Collection;

public class EmoView extends LinearLayout implements AdapterView.OnItemClickListener {
    public static final String TAG = "EmoView";
    public static final String EMOJI_IMAGE_PREFIX = "emoji_";

    private ArrayList<String> mEmojs = new ArrayList<String>();
    private ArrayList<ArrayList<String>> mEmojItems;
    public int mColumNum = 7;
    public int mRowNum = 3;
    /**
     * With 7 columns and 3 rows each page has 21 cells, so 9 pages give 189 cells in total.
     */
    public int mPages = 9;
    /**
     * Index of the first delete key, which is the last cell (index 20) of a 21-cell page 0.
     */
    public  int mStartIndex = 20;

    private ViewPager mEmojPager;
    private ArrayList<GridView> mGrids;
    private LinearLayout mPagePoints;
    PointViewChat mPointView;

    private ArrayList<EmojiAdapter> mAdapters;
    private IEmoticonTapListener mTapListener;
    /**
     * Static and shared by all instances; imageGetter also reads it, so any static helper call
     * needs an earlier `init`.
     */
    public static Context mContext;
    
    
    public EmoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public EmoView(Context context) {
        super(context);
    }
    
    public void init(Context context, IEmoticonTapListener mTapListener, boolean hasEmoj){
    	init(context,mTapListener);
    }
    
    public void init(Context context, IEmoticonTapListener mTapListener) {
        mContext = context;
        this.mTapListener = mTapListener;
        mGrids = new ArrayList<GridView>(mPages);
        mAdapters = new ArrayList<EmojiAdapter>(mPages);
        mEmojItems = new ArrayList<ArrayList<String>>(mPages);
        for (int i = 0; i < mPages; i++) {
            mEmojItems.add(new ArrayList<String>(mColumNum * mRowNum));
        }
        // Only the "people" group is loaded. The delete insertions below need at least 160 names,
        // because the last insertion index is 20 + 21*7 = 167 and the seven earlier inserts add 7
        // entries.
        mEmojs.addAll((Collection) EmojiParser.getInstance(context).getEmojMap().get("people"));
        initEmojAdapter();
        mEmojPager = (ViewPager)findViewById(R.id.mEmojPager);
        mPagePoints = (LinearLayout)findViewById(R.id.mPagePoints);
        initPointView(0, mPages);
        initViewPager();
    }
    
    // Inserts a "delete" key at the end of every page and pads the last page with blanks
    public void initEmojAdapter() {
        // Runs mPages-1 times. Each insertion shifts the later names by one, so index 20 + 21*i
        // lands on the last cell of page i: 20, 41, 62, and so on.
        for (int i = 0; i < mPages - 1; i++) {
            mEmojs.add(mStartIndex + mColumNum * i * mRowNum, "delete");
        }
        // Example with 160 names: the 8 deletes bring the list to 168, mAdd is 189 - 168 = 21, and
        // 20 blanks make 188 entries, leaving index 188 for the final delete.
        if (mEmojs.size() < mColumNum * mRowNum * mPages) {
            int mAdd = mColumNum * mRowNum * mPages - mEmojs.size();
            for (int i = 0; i < mAdd - 1; i++) {
                mEmojs.add("blank" + i);
            }
        }
        // Puts the last page's delete key in cell 188, the last of 189; if the list was already
        // longer, the names pushed past index 188 fall outside the sliced pages.
        mEmojs.add(mColumNum * mRowNum * mPages - 1, "delete");
        // Page j receives list indices 21*j through 21*j+20.
        for (int j = 0; j < mPages; j++) {
            for (int i = 0; i < mColumNum * mRowNum; i++) {
                mEmojItems.get(j).add(mEmojs.get(mColumNum * mRowNum * j + i));
            }
        }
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
            mGrids.add((GridView) inflater.inflate(R.layout.chat_icon_grid,null));
            mAdapters.add(new EmojiAdapter(mContext, mEmojItems.get(i)));
        }
        //setting grids
        for (int i = 0; i < mPages; i++)
        {
            mGrids.get(i).setAdapter(mAdapters.get(i));
            // Every grid shares this view as its listener, and onItemClick reads the value from
            // whichever grid fired.
            mGrids.get(i).setOnItemClickListener(this);
        }
        
        // Grids act as their own page keys, so identity comparison works and destroyItem only
        // detaches a grid that stays in mGrids.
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
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Matching runs on the prefixed string with contains, so any value containing "delete" or
        // "blank" anywhere counts as a control cell.
        String m = EMOJI_IMAGE_PREFIX + parent.getItemAtPosition(position);
        Trace.i(Chat.TAG, "Selected Emoji:" + m);
        
        if (m.contains("delete")) {
            // The delete key carries no position; the listener only learns that a delete was
            // requested.
            mTapListener.onEmoticonDel();
        } else if (m.contains("blank")) { //空白图片的处理
        } else {
            mTapListener.onEmojiEmoTap(m);
        }
        
    }
    
    /**
     * Looks up the img source as a drawable name in the "com.caltatec" package and sizes it to the
     * emoji dimensions. It needs mContext to have been set by init.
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
        // Html.fromHtml turns the img tag into a one-character image span whose drawable comes
        // from imageGetter.
        CharSequence cs1 = Html.fromHtml("<img src='" + drawableId + "'/>", imageGetter, null);
        
        int index = editText.getSelectionStart();
        Editable etb = editText.getText();
        int length = etb.length();
        
        // A caret inside the text inserts at the caret; a caret at the end appends.
        if (index < length) {
            etb.insert(index, cs1);
        } else {
            editText.append(cs1);
        }
        // The span is one character long, so adding 1 puts the caret right after the inserted
        // image.
        editText.setSelection(index + 1);
    }
    
    // 删除表情图片
    public static void delDrawableFromEditText(EditText editText) {
        // Removes the character before the caret, or the last character when the caret is at the
        // end; with the caret at 0 in non-empty text nothing is removed.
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
    
    /**
     * onEmojiEmoTap receives the emoji_-prefixed cell value, and onEmoticonDel fires for every
     * delete cell.
     */
    public interface IEmoticonTapListener {
        public void onEmojiEmoTap(String mEmoji);
        public void onEmoticonDel();
    }

}
