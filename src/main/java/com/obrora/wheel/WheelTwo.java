/*
 * Shows a dialog with two linked wheels: the first lists the strings of a flat list, and the
 * second lists the inner list picked by the first wheel's index. Callers set the lists, the
 * starting indexes, and optionally a title and listener before showing it. onCreate binds the
 * views, and onStart builds the adapters and restores the positions. Moving the first wheel
 * rebuilds the second wheel's adapter and resets it to item 0. Any button click dismisses the
 * dialog, and OK also reports the chosen pair to the listener.
 */
package com.obrora.wheel;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.caltatec.R;
import com.obrora.rule.DialogListener;
import com.obrora.wheel.adapter.AbstractWheelTextAdapter;

import java.util.ArrayList;

public class WheelTwo extends Dialog implements View.OnClickListener {

	private Context context;
	
	private AdapterP mAdapterP;
	
	private Button mOkButton;
	private Button mCancelButton;
	
	private WheelView mWheelP;
	private WheelView mWheelC;
	
	/**
	 * mIndexP picks which inner list of mListC the second wheel shows, so it must be a valid index
	 * into both mListP and mListC whenever an adapter or onClick reads it.
	 */
	public int mIndexP;
	public int mIndexC;
	
	private DialogListener listener = null;
	
	private ArrayList<String> mListP = null;
	private ArrayList<ArrayList<String>> mListC = null;
	private TextView mDialogTitle = null;
	private String titleStr = null;
	
	public WheelTwo(Context context) {
		super(context);
		this.context = context;
	}

	public WheelTwo(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	protected WheelTwo(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
	}

	public void setProvinces(ArrayList<String> provinces) {
		mListP = provinces;
	}
	
	public void setCities(ArrayList<ArrayList<String>> cities) {
		mListC = cities;
	}
	
	public void initIndex(int p, int c) {
		mIndexP = p;
		mIndexC = c;
	}
	
	public void setDialogListener(DialogListener listener) {
		this.listener = listener;
	}
	
	public void setDialogTitle(String title) {
		titleStr = title;
	}

	@Override
    protected void onStart() {
        super.onStart();

        initWheels();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wheel_two);

        mDialogTitle = (TextView)findViewById(R.id.titleTxt);
		mOkButton = (Button)findViewById(R.id.ok);
		mCancelButton = (Button)findViewById(R.id.cancel);
		
        mWheelP = (WheelView) findViewById(R.id.first_wheel);
        mWheelC = (WheelView) findViewById(R.id.second_wheel);

        // The title is read only here, so setDialogTitle has to be called before the dialog is
        // first created for it to appear.
        if(titleStr != null) {
        	mDialogTitle.setText(titleStr);
        	mDialogTitle.setVisibility(View.VISIBLE);
        }
        
        // Without a listener both buttons are hidden, so onClick is never reached through them.
        if(listener != null) {
        	mOkButton.setOnClickListener(this);
        	mCancelButton.setOnClickListener(this);
        } else {
        	mOkButton.setVisibility(View.GONE);
        	mCancelButton.setVisibility(View.GONE);
        }
	}
	
	private void initWheels() {
		mAdapterP = new AdapterP(context);
		mWheelP.setViewAdapter(mAdapterP);
		mWheelC.setViewAdapter(new AdapterC(context));
		// onStart can run each time the dialog is shown, so this flag keeps the listeners from
		// being added twice, while the adapters are still rebuilt so list changes are picked up.
		if (!listenersAdded) {
       
		mWheelP.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // While the first wheel is being dragged, updates are deferred until scrolling
                // finishes, so the second wheel is rebuilt once rather than on every step.
                if (!scrolling) {
                    updateSecondWheel(mWheelC, mWheelP.getCurrentItem());
                }
            }
        });
        
        mWheelP.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                scrolling = true;
            }
            @Override
            public void onScrollingFinished(WheelView wheel) {
                updateSecondWheel(mWheelC, mWheelP.getCurrentItem());
                scrolling = false;
            }
        });

        mWheelC.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
            	mIndexC = mWheelC.getCurrentItem();
            }
        });
        
        	listenersAdded = true;
        }
        // mIndexC must be within the inner list at mIndexP, or AdapterC's lookups fail.
        mWheelP.setCurrentItem(mIndexP);
        mWheelC.setCurrentItem(mIndexC);
    }
	
	/**
	 * mIndexP is stored before the new AdapterC is built because that adapter reads mIndexP on
	 * every call; for example, index 2 makes the second wheel show mListC.get(2) starting at item
	 * 0.
	 */
	public void updateSecondWheel(WheelView mCityWheel, int index) {
		mIndexP = index;
		mCityWheel.setViewAdapter(new AdapterC(context));
		mCityWheel.setCurrentItem(0);
    }
    
    /**
     * Set by the first wheel's scrolling listener and read by its change listener and by onClick.
     */
    private boolean scrolling = false;
    private boolean listenersAdded = false;
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.ok) {
			// OK is ignored mid-scroll because mIndexP may not yet match the wheel; with mIndexP 1
			// and mIndexC 3 the bundle gets mListP.get(1) and mListC.get(1).get(3).
			if(listener != null && !scrolling) {
				Bundle opt = new Bundle();
				opt.putString("first", mListP.get(mIndexP));
				opt.putString("second", mListC.get(mIndexP).get(mIndexC));
				listener.onPositive(opt);
			}
		} else if(id == R.id.cancel) {
			if(listener != null) {
				listener.onNegative();
			}
		}
		
		// Runs for every click, including an ignored OK.
		dismiss();
	}
	
	/**
	 * Supplies the first wheel from mListP, so setProvinces must be called before onStart.
	 */
	class AdapterP extends AbstractWheelTextAdapter {
		
		protected AdapterP(Context context) {
			super(context, R.layout.layout_wheel_item_text, 0);
			setItemTextResource(R.id.wheel_text);
			setTextSize(18);
		}

		@Override
		public int getItemsCount() {
			return mListP.size();
		}

		@Override
		protected CharSequence getItemText(int index) {
			return mListP.get(index);
		}
		
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}
	}
	
	class AdapterC extends AbstractWheelTextAdapter {

		protected AdapterC(Context context) {
			super(context, R.layout.layout_wheel_item_text, 0);
			setItemTextResource(R.id.wheel_text);
			setTextSize(18);
		}

		@Override
		public int getItemsCount() {
			// The count follows the current mIndexP, which is why updateSecondWheel sets it before
			// installing a fresh adapter.
			return mListC.get(mIndexP).size();
		}
		
		@Override
		protected CharSequence getItemText(int index) {
			return mListC.get(mIndexP).get(index);
		}
	}

}
