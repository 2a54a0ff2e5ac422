/*
 * Vertically centered dialog with three wheels, for a day from today to 120 days ahead, an hour
 * 0..23 and a minute 0..59, that reports the pick as "yyyy-MM-dd HH:mm:00" to a DialogListener.
 * onCreate sets up the window and calls findView. findView builds the adapters, seeds mDayValue,
 * mHourValue and mMinValue from the current time, and attaches change listeners that rewrite each
 * string as its wheel moves. ClickListener reads those strings on OK, calls onNegative on Cancel,
 * and dismisses the dialog.
 */
package com.obrora.wheel;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.caltatec.R;
import com.obrora.rule.DialogListener;
import com.obrora.wheel.adapter.AbstractWheelTextAdapter;
import com.obrora.wheel.adapter.NumericWheelAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class WheelFour extends Dialog{
    public static final String TAG = "Wheel";
    /**
     * 0x78 is 120, so the day wheel has 121 rows: row 0 is today and row 120 is 120 days later.
     */
    public final int daysCount=0x78;

    public String mDayValue;
    public String mHourValue;
    public String mMinValue;

    public NumericWheelAdapter hourAdapter,minAdapter;

    private Button mOkButton,mCancelButton;

    private DialogListener listener=null;

    Context context;

    /**
     * Must be set before the dialog is first shown, since findView checks it only once, during
     * onCreate, to decide whether to show the buttons.
     */
    public void setDialogListener(DialogListener listener){
        this.listener=listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        // Dims what lies behind by 0.2 and centers the window vertically; no explicit width or
        // height is set here.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.dimAmount = 0.2f;
        this.getWindow().setAttributes(lp);
        // findView needs this layout in place first.
        setContentView(R.layout.wheel_four);
        findView();

    }

    public WheelFour(Context context){
        super(context);
        this.context=context;
    }
    public WheelFour(Context context, int theme) {
        super(context, theme);

        this.context=context;
    }
    protected WheelFour(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);

        this.context=context;
    }
    public void findView(){
        WheelView mHourView = (WheelView) findViewById(R.id.mHour);
        // Hour rows 0..23 with two digits; this wheel is not made cyclic, unlike the minute wheel.
        hourAdapter=new NumericWheelAdapter(context,0, 23, "%02d");
        hourAdapter.setItemResource(R.layout.wheel_txt);
        hourAdapter.setItemTextResource(R.id.text);
        mHourView.setViewAdapter(hourAdapter);
        mHourView.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                mHourValue=hourAdapter.getItemText(newValue).toString();
            }
        });
        WheelView mMinView = (WheelView) findViewById(R.id.mMin);
        // Minute rows 0..59 with two digits, cyclic so 59 wraps to 00.
        minAdapter=new NumericWheelAdapter(context,0, 59, "%02d");
        minAdapter.setItemResource(R.layout.wheel_txt);
        minAdapter.setItemTextResource(R.id.text);
        mMinView.setViewAdapter(minAdapter);
        mMinView.setCyclic(true);
        mMinView.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                mMinValue=minAdapter.getItemText(newValue).toString();
            }
        });
        // Each row index equals its hour or minute value, so the current clock time selects its
        // own rows directly.
        Calendar mCalendar = Calendar.getInstance(Locale.CHINA);
        mHourView.setCurrentItem(mCalendar.get(Calendar.HOUR_OF_DAY));
        mMinView.setCurrentItem(mCalendar.get(Calendar.MINUTE));
        // The strings are also set here so that OK works without any scrolling; e.g. at 8:05 they
        // start as "08" and "05".
        mHourValue = hourAdapter.getItemText(mCalendar.get(Calendar.HOUR_OF_DAY)).toString();
        mMinValue = minAdapter.getItemText(mCalendar.get(Calendar.MINUTE)).toString();
        WheelView mDayView = (WheelView) findViewById(R.id.mDayView);
        // The adapter clones mCalendar for each row, so rows are dates counted from this moment.
        mDayView.setViewAdapter(new DayArrayAdapter(context, mCalendar));
        mDayValue = new SimpleDateFormat("yyyy-MM-dd").format(mCalendar.getTime()); // row 0, today
        mDayView.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Row n becomes the present date plus n days, read from a fresh Calendar at each
                // change; e.g. row 3 gives three days after the moment of the change.
                Calendar c = Calendar.getInstance(Locale.CHINA);
                c.add(Calendar.DAY_OF_YEAR, newValue);
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                mDayValue = df.format(c.getTime());
            }
        });

        mOkButton = (Button) findViewById(R.id.ok);
        mCancelButton = (Button) findViewById(R.id.cancel);

        // Buttons are hidden when no listener was set before onCreate.
        if(listener!=null){
            ClickListener listener=new ClickListener();
            mOkButton.setOnClickListener(listener);
            mCancelButton.setOnClickListener(listener);
        }else{
            mOkButton.setVisibility(View.GONE);
            mCancelButton.setVisibility(View.GONE);
        }
    }

    /**
     * Row 0 reads as mToday with no weekday; every other row shows a short weekday and an
     * abbreviated month and day of its date.
     */
    class DayArrayAdapter extends AbstractWheelTextAdapter {
        Calendar calendar;

        protected DayArrayAdapter(Context context, Calendar current) {
            super(context, R.layout.wheel_day, 0);
            this.calendar = current;
            setItemTextResource(R.id.time2_monthday);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            Calendar newCalendar = (Calendar) this.calendar.clone();// 复制一份，避免修改原日历
            newCalendar.add(Calendar.DAY_OF_YEAR, index);// 往后推 index 天
            View view = super.getItem(index, cachedView, parent);
            TextView mWheelWeek = (TextView) view.findViewById(R.id.mWheelWeek);
            if (index == 0) {
                mWheelWeek.setText("");
            } else {
                DateFormat sdf = new SimpleDateFormat("EEE");
                mWheelWeek.setText(sdf.format(newCalendar.getTime()));
            }
            TextView monthday = (TextView) view.findViewById(R.id.time2_monthday);
            if (index == 0) {
                monthday.setText(R.string.mToday);
            } else {
                DateFormat sdf = new SimpleDateFormat("MMM d");
                monthday.setText(sdf.format(newCalendar.getTime()));
            }
            return view;
        }

        @Override
        public int getItemsCount() {
            // 121 rows, one more than daysCount, so both today and day 120 are included.
            return daysCount+1;
        }

        @Override
        protected CharSequence getItemText(int index) {
            // Returns empty text because getItem fills both text views itself.
            return "";
        }
    }

    class ClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // OK sends day, space, hour:minute, then a fixed ":00" seconds part, e.g. "<day>
            // 08:05:00"; Cancel reports onNegative.
            switch (v.getId()){
                case R.id.ok://确定
                    if(listener!=null){
                        String dayValue=WheelFour.this.mDayValue;
                        String hourValue=mHourValue;
                        String minValue = mMinValue;

                        String txtTime = new StringBuilder().append(dayValue).append(" ").append(hourValue).append(":").append(minValue).append(":").append("00").toString();
                        listener.onPositive(txtTime);
                    }
                    break;
                case R.id.cancel://取消
                    if(listener!=null){
                        listener.onNegative();
                    }
                    break;
                default:
                    break;

            }

            // Dismisses after every click, with or without a listener.
            WheelFour.this.dismiss();
        }
    }
}
