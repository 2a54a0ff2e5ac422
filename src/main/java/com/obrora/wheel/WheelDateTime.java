/*
 * Bottom-anchored dialog that lets the user pick a day of the current year, an hour and a minute
 * row, then passes the result as text to a DialogListener. onCreate sizes the window and calls
 * findView, which wires three WheelViews to adapters and listeners and ends with initView to apply
 * the starting selection from textCal. Change listeners keep mDayValue, mHourValue, mMinValue and
 * the index fields current. Scroll-finished listeners snap the day into a window from today to 30
 * days ahead and, through checkHourChoose, keep the time between 10 and 22 and after the present
 * time.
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
import android.widget.TextView;

import com.caltatec.R;
import com.obrora.rule.DialogListener;
import com.obrora.wheel.adapter.AbstractWheelTextAdapter;
import com.obrora.wheel.adapter.NumericWheelAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class WheelDateTime extends Dialog {
    public static final String TAG = "Wheel";

    /**
     * The day wheel shows daysCount + 1 rows, so indexes 0 to 365 map to days counted from January
     * 1 of the current year.
     */
    public final int daysCount=365;

    WheelView mDayView;

    WheelView mHourView;

    WheelView mMinView;

    public String mDayValue;

    public String mHourValue;

    public String mMinValue;

    DayArrayAdapter mDayAdapter;

    private TextView mOkButton;

    private TextView mCancelButton;

    public NumericWheelAdapter hourAdapter;

    public MinAdapter minAdapter;

    /**
     * Read only by initView for the starting day, hour and minute row.
     */
    Calendar textCal=Calendar.getInstance();

    /**
     * Snapshot of the clock taken when the dialog object is built. Calendar fields 6, 11 and 12
     * are DAY_OF_YEAR, HOUR_OF_DAY and MINUTE, so tempDay (1-based), tempHour and tempMin are read
     * once, and "today" and "now" stay fixed while the dialog is open.
     */
    Calendar tempCal=Calendar.getInstance();
    int tempDay=this.tempCal.get(6);
    int tempHour=this.tempCal.get(11);
    int tempMin=this.tempCal.get(12);

    /**
     * startDayIndex is the zero-based day row last passed to getDayValue; startHourIndex and
     * endHourIndex both hold the last hour row from the hour listener, which equals the hour
     * because rows run 0 to 23.
     */
    private int startDayIndex;
    private int endHourIndex;
    private int startHourIndex;
    private int enDayIndex;

    private DialogListener listener=null;

    Context context;

    /**
     * Must be called before the dialog is first shown, because findView checks listener only once,
     * during onCreate, to decide whether the OK and Cancel buttons appear.
     */
    public void setDialogListener(DialogListener listener) {
        this.listener=listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        // Dims the activity behind by 0.2 and pins the window to the bottom edge at full width,
        // with height following the content.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        lp.gravity = Gravity.BOTTOM;
        lp.dimAmount = 0.2f;
        this.getWindow().setAttributes(lp);
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        // The layout must be set before findView, since every findViewById there looks inside it.
        setContentView(R.layout.wheel_date_time);
        findView();
    }

    protected WheelDateTime(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);

        this.context=context;
    }

    /**
     * Only this constructor sets textCal from a caller value; the others keep the current time for
     * initView's initial selection.
     */
    public WheelDateTime(Context context, Calendar cal) {
        super(context);

        // cal is kept by reference and must not be null, as initView reads it during onCreate.
        textCal=cal;
        this.context=context;
    }

    public WheelDateTime(Context context, int theme) {
        super(context, theme);

        this.context=context;
    }

    private void initView() {
        // Day rows are zero-based from January 1, so day-of-year 1 maps to row 0; hour rows equal
        // the hour.
        mDayView.setCurrentItem(this.textCal.get(Calendar.DAY_OF_YEAR) - 1);
        mHourView.setCurrentItem(this.textCal.get(Calendar.HOUR_OF_DAY));
        // A minute of exactly 0 picks row 0 and sets "00"; any other minute picks row 1 and "30",
        // so 10:15 and 10:45 both start on "30".
        if (this.textCal.get(Calendar.MINUTE) == 0){
            mMinView.setCurrentItem(0);
            mMinValue = "00";
        } else{
            mMinView.setCurrentItem(1);
            mMinValue = "30";
        }

        // Computes mDayValue and startDayIndex directly, so OK has a day string even if the user
        // never moves the day wheel.
        getDayValue(this.textCal.get(Calendar.DAY_OF_YEAR) - 1);
    }

    public void findView() {
        mHourView = (WheelView)findViewById(R.id.mHour);
        // Hour rows 0..23 are shown with two digits, e.g. 7 shows as "07"; the wheel is cyclic, so
        // 23 wraps to 00.
        hourAdapter=new NumericWheelAdapter(this.context,0, 23, "%02d");
        hourAdapter.setItemResource(R.layout.wheel_txt);
        hourAdapter.setItemTextResource(R.id.text);
        mHourView.setViewAdapter(hourAdapter);
        mHourView.setCyclic(true);
        mHourView.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // The stored hour text is the adapter's formatted row, so it already has the
                // leading zero used in the OK string.
                WheelDateTime.this.mHourValue = hourAdapter.getItemText(newValue).toString();
                WheelDateTime.this.startHourIndex = newValue;
                WheelDateTime.this.endHourIndex = newValue;
            }
        });

        mMinView = (WheelView)findViewById(R.id.mMin);
        // Minute rows come from the defaultMin string array resource, wrapped in MinAdapter so
        // that the row text and getItemText both read the same list.
        minAdapter=new MinAdapter(context, Arrays.asList(this.context.getResources().getStringArray(R.array.defaultMin)));
        minAdapter.setItemResource(R.layout.wheel_txt);
        minAdapter.setItemTextResource(R.id.text);
        mMinView.setViewAdapter(minAdapter);
        mMinView.setCyclic(true);
        mMinView.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                WheelDateTime.this.mMinValue = minAdapter.getItemText(newValue).toString();
            }
        });

        // The current time positions the hour and minute wheels first; initView at the end of
        // findView then overrides these selections with textCal.
        Calendar mCalendar = Calendar.getInstance(Locale.CHINA);
        mHourView.setCurrentItem(mCalendar.get(Calendar.HOUR_OF_DAY));
        mMinView.setCurrentItem(mCalendar.get(Calendar.MINUTE));

        mDayView = (WheelView)findViewById(R.id.mDayView);
        // The adapter clones this Calendar for each row, so rendering leaves it unchanged.
        mDayAdapter = new DayArrayAdapter(context, mCalendar);
        mDayView.setViewAdapter(mDayAdapter);
        mDayView.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue,
                                  int index) {
                // Updates startDayIndex and mDayValue for each new day row.
                getDayValue(index);
            }

        });
        mDayView.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                // startDayIndex is zero-based and tempDay one-based, so this catches today and
                // every earlier day; e.g. with tempDay 100, rows 0 to 99 snap to row 99 (today)
                // and then the hour rule runs.
                if(WheelDateTime.this.startDayIndex<tempDay){
                    mDayView.setCurrentItem(WheelDateTime.this.tempDay - 1);
                    checkHourChoose();
                }else if(WheelDateTime.this.startDayIndex>tempDay+29){
                    mDayView.setCurrentItem(WheelDateTime.this.tempDay + 29);
                    mHourView.setCurrentItem(10);
                    mMinView.setCurrentItem(0);
                }else {
                    mHourView.setCurrentItem(10);
                    mMinView.setCurrentItem(0);
                }
            }
        });

        mHourView.addScrollingListener(new OnWheelScrollListener(){

            @Override
            public void onScrollingStarted(WheelView wheel) {


            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                // Each time the hour wheel stops, the hour is clamped and compared with the
                // present time.
                checkHourChoose();

            }});

        this.initView();

        mOkButton = (TextView)findViewById(R.id.ok);
        mCancelButton = (TextView)findViewById(R.id.cancel);

        // This reads the field; if setDialogListener was not called before onCreate, both buttons
        // are hidden.
        if(listener!=null) {
            ClickListener listener=new ClickListener();
            mOkButton.setOnClickListener(listener);
            mCancelButton.setOnClickListener(listener);
        }else {
            mOkButton.setVisibility(View.GONE);
            mCancelButton.setVisibility(View.GONE);
        }
    }

    /**
     * Converts a day row to yyyy-MM-dd by starting at January 1 of tempCal's year and adding index
     * days; e.g. index 31 gives February 1, and index 365 in a 365-day year rolls over to January
     * 1 of the next year.
     */
    private void getDayValue(int index) {
        Calendar c = Calendar.getInstance(Locale.CHINA);
        c.set(this.tempCal.get(1), 0, 1);
        c.add(6, index);
        this.startDayIndex = index;
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        this.mDayValue = df.format(c.getTime());
    }

    // 将选择的时间限制在 10 点到 22 点之间，当天则调整到当前时间之后
    private void checkHourChoose() {
        // Hours before 10 move to 10; the minute row follows the current clock minute, row 0
        // before half past and row 1 from half past on.
        if(this.startHourIndex<10) {
            mHourView.setCurrentItem(10);
            if ((this.tempMin >= 0) && (this.tempMin < 30))
                this.mMinView.setCurrentItem(0);
            else {
                this.mMinView.setCurrentItem(1);
            }
        }
        // Only row 23 can pass this test; it moves to 22 with minute row 0.
        if(this.startHourIndex>22){
            mHourView.setCurrentItem(22);
            mMinView.setCurrentItem(0);
        }
        if((this.startHourIndex>=10)&&(this.startHourIndex<=22))
        {
            // These extra rules apply only to today's row, where the chosen time must come after
            // now.
            if (this.startDayIndex == this.tempDay - 1) {
                // Applies when the selected hour is at most one past the current hour; e.g. at
                // 14:10 any hour up to 15 counts.
                if ((this.endHourIndex - 1) <= this.tempHour) {
                    // From 21:30 on, no slot remains today, so the day moves to row tempDay
                    // (tomorrow) at hour 10, minute row 0.
                    if (this.tempHour >= 22 || (this.tempHour == 21 && this.tempMin >= 30)) {
                        this.mDayView.setCurrentItem(this.tempDay);
                        this.mHourView.setCurrentItem(10);
                        this.mMinView.setCurrentItem(0);
                    } else if ((this.tempMin >= 0) && (this.tempMin < 30)){
                        mMinView.setCurrentItem(1);
                        mHourView.setCurrentItem(this.tempHour + 1);
                    } else {
                        this.mHourView.setCurrentItem(this.tempHour + 2);
                        this.mMinView.setCurrentItem(0);
                    }
                }
                // At hour 22, only minute row 0 is allowed.
                if(this.endHourIndex == 22)
                    this.mMinView.setCurrentItem(0);
            }
            else
                this.mMinView.setCurrentItem(0);

        }
    }

    /**
     * Minute adapter over a list of strings; getItem writes the row text into R.id.text itself,
     * and getItemText returns the same entry for the change listener.
     */
    private class MinAdapter extends AbstractWheelTextAdapter {
        public List<String> list;

        protected MinAdapter(Context context,List<String> list) {
            super(context, R.layout.wheel_txt, 0);
            this.list=list;
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            View view = super.getItem(index, cachedView, parent);
            TextView textMin = (TextView) view.findViewById(R.id.text);
            textMin.setText(list.get(index));
            return view;
        }

        @Override
        public int getItemsCount() {
            return list.size();
        }
        protected CharSequence getItemText(int index) {
            return list.get(index);
        }
    }

    /**
     * Day adapter whose row index counts days after January 1 of tempCal's year; getItem builds
     * each row's date from a clone of the calendar passed in.
     */
    class DayArrayAdapter extends AbstractWheelTextAdapter {
        Calendar calendar;

        protected DayArrayAdapter(Context context, Calendar current) {
            super(context, R.layout.wheel_day, 0);
            this.calendar = current;
            setItemTextResource(R.id.time2_monthday);
        }

        public View getItem(int index, View cachedView, ViewGroup parent) {
            Calendar newCalendar = (Calendar)this.calendar.clone();
            newCalendar.set(WheelDateTime.this.tempCal.get(1), 0,1);
            newCalendar.add(6, index);
            View view = super.getItem(index, cachedView, parent);
            TextView mWheelWeek = (TextView)view.findViewById(R.id.mWheelWeek);
            // The row for today (index tempDay - 1) shows the mToday string and no weekday; other
            // rows show a short weekday name and a month-day date.
            if (index == WheelDateTime.this.tempCal.get(6) - 1)
                mWheelWeek.setText("");
            else {
                DateFormat sdf = new SimpleDateFormat("EEE");
                mWheelWeek.setText(sdf.format(newCalendar.getTime()));
            }

            TextView monthday = (TextView)view.findViewById(R.id.time2_monthday);
            if (index == WheelDateTime.this.tempCal.get(6) - 1)
                monthday.setText(R.string.mToday);
            else {
                 DateFormat sdf = new SimpleDateFormat("M月d日");
                monthday.setText(sdf.format(newCalendar.getTime()));
            }
            WheelDateTime.this.enDayIndex = WheelDateTime.this.daysCount;
            return view;
        }

        public int getItemsCount() {
            // 366 rows (indexes 0 to 365), enough for a leap year.
            return WheelDateTime.this.daysCount+1;
        }

        protected CharSequence getItemText(int index) {
            // Empty, because getItem sets both text views directly.
            return "";
        }
    }

    class ClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // OK joins the three stored strings as day, space, hour, colon, minute; e.g. hour "09"
            // and minute "30" give "<day> 09:30". Cancel reports onNegative.
            switch (v.getId()){
                case R.id.ok://确定
                    if(listener!=null){
                        String dayValue=WheelDateTime.this.mDayValue;
                        String hourValue=WheelDateTime.this.mHourValue;
                        String minValue = WheelDateTime.this.mMinValue;

                        String txtTime = new StringBuilder().append(dayValue).append(" ").append(hourValue).append(":").append(minValue).toString();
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

            // Every click handled here closes the dialog, after the listener call.
            WheelDateTime.this.dismiss();
        }
    }
}
