/*
 * Shows a single-column list of sort orders loaded in the background and records the picked order
 * in a Sign. buildValue creates the Sign with pop index 1 and a default title, then InitTask
 * fetches the orders, keeps them in result, rebuilds the display titles and reapplies the Sign's
 * selection. A click copies the position, that entry's order value and its title into the Sign and
 * hands it to the listener, so clicks rely on buildValue having run and the task having finished.
 */
package com.obrora.filter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.entity.ParamOrder;
import com.entity.Sign;
import com.caltatec.R;
import com.dalvelix.OnSelectListener;
import com.task.ParamInit;

import java.util.ArrayList;

public class ViewMiddle extends LinearLayout implements ViewBaseAction {
	public Sign	s;
	private	Context							mCon;
	private	ListView						mOrderList;
	private	TextAdapter						mOrderAdapter;
	private ArrayList<String>				groups				=new ArrayList<String>();
	private OnSelectListener				mOnSelectListener;
	private	int								tEaraPosition		=0;
	public ArrayList<ParamOrder>			result;
	public ViewMiddle(Context context) {
		super(context);
		init(context);
	}
	public ViewMiddle(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mCon = context;
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.pop_order, this, true);
		mOrderList = (ListView) findViewById(R.id.listView);
		setBackgroundResource(R.drawable.activity_31_v1_2x);
		mOrderAdapter = new TextAdapter(context, groups, R.color.mTabViewSelected,R.drawable.item_tab_ps);
		mOrderAdapter.setType(1);
		mOrderAdapter.setTextSize(17.0F);
		mOrderAdapter.setSelectedPositionNoNotify(tEaraPosition);
		mOrderList.setAdapter(mOrderAdapter);
		mOrderAdapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				s.mParentIndex=position;
				// groups and result are filled from the same list in the same order, so one list
				// position indexes both.
				s.order=result.get(position).order;
				saveTag(groups.get(position));
				if(mOnSelectListener!=null){
					mOnSelectListener.getValue(s);
				}
			}
		});
	}
	
	public void saveTag(String mTitle){
		s.mTitle=mTitle;
	}
	public void buildValue() {
		if(s==null){
			s=new Sign();
			s.mPopIndex=1;
			s.mTitle=mCon.getResources().getString(R.string.mOrderByTime);
		}
    	new InitTask(mCon).execute();
	}
	
	public String getTitle(){
		return s.mTitle;
	}
	@Override
	public void hide() {
	}
	@Override
	public void show(Sign s) {
		// The range check lets show run before loading finishes or with an index beyond the
		// current list; the selection is then left as it is.
		if (groups.size() > 0&&s.mParentIndex<groups.size()) {
			mOrderAdapter.setSelectedPosition(s.mParentIndex);
			mOrderAdapter.notifyDataSetChanged();
		}
	}
	@Override
	public Sign getSign() {
		return s;
	}
    class InitTask extends AsyncTask<Void, Void, ArrayList<ParamOrder>> {
        Context	mCon;
        public InitTask(Context context) {
        	super();
        	this.mCon = context;
	    }
		@Override
		protected ArrayList<ParamOrder> doInBackground(Void... arg0) {
			return ParamInit.getOrder(mCon);
		}
		@Override
		protected void onPostExecute(ArrayList<ParamOrder> result) {
			ViewMiddle.this.result=result;
			groups.clear();
			for (int i = 0; i < result.size(); i++) {
				groups.add(result.get(i).desc);
			}
			show(s);
		}

	}
    /**
     * tEaraPosition stays 0 in this class, so this scrolls the list back to its first row.
     */
    public void setDefaultSelect() {
        mOrderList.setSelection(tEaraPosition);
    }
    public void setOnSelectListener(OnSelectListener onSelectListener) {
		this.mOnSelectListener = onSelectListener;
	}
}
