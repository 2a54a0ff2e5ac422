/*
 * Turns JSON requests from web-page script into native Android dialogs and reports the user's
 * choice back by calling a named script function through invokeJsCallabck. Each JsDialog entry
 * point parses its JSON with org.json or Gson, usually posts to the UI thread with runOnUiThread,
 * and then a show method builds an AlertDialog, DatePickerDialog or wheel dialog. That dialog's
 * listener reads the callback name (successFunc, enterFunc or cancelFunc) and passes the picked
 * value. Some requests keep state in fields between parsing and showing: the date request stores
 * its JSON and parsed date, the menu request its label array, and the picker its parallel label
 * and value arrays. Loader requests open no dialog and instead post numbered messages through
 * sendMessage.
 */
package com.api.func;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.entity.LoaderEntity;
import com.entity.WebMenuImg;
import com.entity.WebTimePicker;
import com.google.gson.Gson;
import com.caltatec.MyApp;
import com.caltatec.R;
import com.caltatec.activities.BasicFragment;
import com.caltatec.home.FragmentHome;
import com.caltatec.main.Home;
import com.caltatec.web.FragmentVip;
import com.caltatec.web.WebCommon;
import com.dalvelix.JsDialog;
import com.solnevel.framework.gson.GsonString;
import com.solnevel.framework.gson.GsonUtil;
import com.solnevel.framework.util.Trace;
import com.util.AreaJsonHelper;
import com.util.UtilApk;
import com.obrora.rule.DialogListener;
import com.obrora.wheel.WheelFour;
import com.obrora.wheel.WheelTwo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class FuncHelperDialog extends BaseFunctionHelper implements JsDialog {
	public static final String TAG = "FuncHelperDialog";
	/**
	 * Built by selectMenu with the cancel label appended last; showMenuDialog reads it after the
	 * post to the UI thread, so selectMenu must fill it first.
	 */
	private String[] menuLabels = null;
	/**
	 * Holds the request's allowAllCity value; 1 selects the provinceAll and cityAllAll arrays, any
	 * other value the province and city arrays.
	 */
	private int isA = 0;
	/**
	 * Filled by selectDate, with mMonth 1-based as written in the request; showUiDateDlg subtracts
	 * 1 because DatePickerDialog months are 0-based.
	 */
	private int mYear, mMonth, mDay;

	public String buttonLabelStr;
	/**
	 * Created once and reused for later date requests; only its date changes on each request.
	 */
	private DatePickerDialog mDateDialog;
	/**
	 * Raw date request, kept so onDateSet can read successFunc after the user picks.
	 */
	private String mDateJson;

	/**
	 * 0 makes onDateSet reject dates earlier than now; any other value allows every date.
	 */
	private int canSelectOld;
	/**
	 * Set when the date dialog is shown and cleared by the first onDateSet, so a second onDateSet
	 * for the same showing is ignored.
	 */
	private boolean isShowed;

	/**
	 * Parallel arrays filled by showPicker: mLabels[i] is displayed and mValues[i] is sent back
	 * for the same i.
	 */
	public String[] mLabels = null;
	public String[] mValues = null;

	public FuncHelperDialog(Activity act, BasicFragment frament) {
		super(act, frament);
	};

	/**
	 * Builds province and city lists from string resources, finds the preselected indexes and
	 * opens the two-wheel dialog. It runs on the calling thread; selectArea wraps it in
	 * runOnUiThread. Any parse or lookup failure prints the stack trace and returns without a
	 * dialog.
	 */
	public void showAreaDialog(final String json) {
		Trace.i("WebCommon", "Area json: " + json);
		ArrayList<String> mProvList = new ArrayList<String>();
		ArrayList<ArrayList<String>> mCityList = new ArrayList<ArrayList<String>>();
		int first = 0, second = 0;
		try {
			JSONObject jsonData = new JSONObject(json);
			// Reset on every request so a missing allowAllCity selects the plain lists instead of
			// reusing the previous request's value.
			isA = 0;
			if (jsonData != null && !jsonData.isNull("allowAllCity")) {
				isA = jsonData.getInt("allowAllCity");
			}
			if (isA == 1) {
				mProvList = AreaJsonHelper.initProvs(getActivity().getResources().getStringArray(R.array.provinceAll));
				mCityList = AreaJsonHelper.initCities(getActivity().getResources().getStringArray(R.array.cityAllAll));
			} else {
				mProvList = AreaJsonHelper.initProvs(getActivity().getResources().getStringArray(R.array.province));
				mCityList = AreaJsonHelper.initCities(getActivity().getResources().getStringArray(R.array.city));
			}
			if (jsonData != null && !jsonData.isNull("first")) {
				String firstStr = jsonData.getString("first");
				// An unknown name falls back to index 0, and second is searched only in the city
				// list of that province. Example: first naming the third province gives first 2,
				// so second is looked up in mCityList.get(2).
				first = mProvList.indexOf(firstStr);
				if (first == -1) {
					first = 0;
				}
			}

			if (jsonData != null && !jsonData.isNull("second")) {
				String secondStr = jsonData.getString("second");
				second = mCityList.get(first).indexOf(secondStr);
				if (second == -1) {
					second = 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		Trace.i(TAG, "json: " + json);
		Trace.i(TAG, "first: " + first);
		Trace.i(TAG, "second: " + second);
		Trace.i(TAG, "mProvList: " + mProvList);
		Trace.i(TAG, "mCityList: " + mCityList);

		showTwoWheelDialog(json, first, second, mProvList, mCityList);
	}

	@Override
	public void selectArea(final String json) {
		mAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showAreaDialog(json);
			}
		});
	}

	@Override
	public void downLoadInstall(final String json) {
		Trace.i("WebCommon", "downLoadAndroid json: " + json);
		mAct.runOnUiThread(new Runnable() {
			public void run() {
				String mDownUrl;
				try {
					JSONObject jsonData = new JSONObject(json);
					mDownUrl = jsonData.getString("downLoadUrl");
					UtilApk.forceUpgrade(mDownUrl, mAct, false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void selectDate(String json) {
		Trace.i(TAG, "selectDate json: " + json);
		mDateJson = json;
		String dateStr = null;
		try {
			JSONObject jsonData = new JSONObject(json);
			dateStr = jsonData.getString("date");
			canSelectOld = jsonData.getInt("canSelectOld");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (dateStr == null) {
			Toast.makeText(getActivity(), "数据错误", 0).show();
		} else {
			String[] time = dateStr.split("-");
			// The defaults are overwritten whenever the split yields three parts, and the dialog
			// is shown only in that case.
			mYear = 1980;
			mMonth = 1;
			mDay = 1;
			if (time.length == 3) {
				mYear = Integer.valueOf(time[0]);
				mMonth = Integer.valueOf(time[1]);
				mDay = Integer.valueOf(time[2]);

				mAct.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Trace.i(TAG, "showUiDateDlg");
						isShowed = true;
						showUiDateDlg();
					}
				});
			} else {
				Toast.makeText(getActivity(), "数据错误", 0).show();
			}
		}
	}

	/**
	 * Receives the picked date with monthOfYear 0-based.
	 */
	DatePickerDialog.OnDateSetListener mOnDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			if (isShowed) {
				isShowed = false;
				Trace.i(TAG, "onDateSet");
				if (canSelectOld == 0) {
					// With canSelectOld 0 the pick is compared with the current instant. mSelDate
					// keeps the time of day from its own getInstance, taken just after c1, so
					// picking today passes and only earlier days are rejected. isShowed is already
					// false here, so after a rejection a new selectDate is needed before another
					// pick counts.
					Calendar c1 = Calendar.getInstance(TimeZone.getDefault());
					// 创建一个Calendar用于存储选中时间
					Calendar mSelDate = Calendar.getInstance();
					mSelDate.set(year, monthOfYear, dayOfMonth);
					// 如果时间非法则提示
					if (mSelDate.before(c1)) {
						Trace.showShortToast("请选择正确日期(今天或以后)");
						return;
					}
				}
				StringBuilder builder = new StringBuilder();
				// Pads month and day to two digits; monthOfYear 2 and dayOfMonth 5 give the parts
				// 03 and 05 after the year.
				builder.append(year).append("-").append((monthOfYear + 1) < 10 ? "0" + (monthOfYear + 1) : (monthOfYear + 1)).append("-").append((dayOfMonth < 10) ? "0" + dayOfMonth : dayOfMonth);
				String successFunc;
				try {
					JSONObject jsonData = new JSONObject(mDateJson);
					successFunc = jsonData.getString("successFunc");
					invokeJsCallabck(successFunc, builder.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Creates the dialog on first use with the stored date, non-cancelable so only a pick closes
	 * it; later calls just move it to the new date. Dismissing before show restarts a dialog that
	 * is already open.
	 */
	public void showUiDateDlg() {
		if (mDateDialog == null) {
			mDateDialog = new DatePickerDialog(getActivity(), mOnDateSetListener, mYear, mMonth - 1, mDay);
			mDateDialog.setCanceledOnTouchOutside(false);
			mDateDialog.setCancelable(false);
		}
		mDateDialog.updateDate(mYear, mMonth - 1, mDay);
		if (mDateDialog.isShowing()) {
			mDateDialog.dismiss();
		}
		mDateDialog.show();
	};

	@Override
	public void showConfirmDialog(final String json) {
		if (!TextUtils.isEmpty(json)) {
			final ConfirmDialogEntity entity = GsonUtil.getGsonSringBuilderGson().fromJson(json, ConfirmDialogEntity.class);
			String cancelLabelStr = entity.cancelLabel;
			if (cancelLabelStr == null) {
				cancelLabelStr = "取消";
			}
			String[] enterLabelArray = null;
			if (entity.enterLabel == null) {
				enterLabelArray = new String[] { "确定", cancelLabelStr };
			} else {
				enterLabelArray = (entity.enterLabel + "|" + cancelLabelStr).split("\\|");
			}
			final String[] tmpLabel = enterLabelArray;
			mAct.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showUiConfirmDlg(entity, tmpLabel);
				}
			});
		}
	}

	/**
	 * Filled by Gson from the request keys of the same names; absent keys stay null.
	 */
	class ConfirmDialogEntity {
		String title;
		String msg;
		GsonString enterData;
		String enterLabel;
		String enterFunc;

		String cancelLabel;
		String cancelFunc;
	}

	/**
	 * Positive button: when getRuleAct() is non-null the callback receives the button label,
	 * otherwise enterData's value if present or no argument. The negative button calls cancelFunc
	 * with no argument. Each click then dismisses.
	 */
	public void showUiConfirmDlg(final ConfirmDialogEntity entity, final String[] tmpLabel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(entity.title);
		builder.setMessage(entity.msg);
		// 按钮
		builder.setPositiveButton(tmpLabel[0], new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Trace.i(TAG, "getRuleAct(): " + getRuleAct());
				Trace.i(TAG, "entity.enterData: " + entity.enterData);
				Trace.i(TAG, "entity.enterFunc: " + entity.enterFunc);
				if (getRuleAct() != null) {
					invokeJsCallabck(entity.enterFunc, tmpLabel[0]);
				} else {
					if (entity.enterData != null) {
						invokeJsCallabck(entity.enterFunc, entity.enterData.getValue());
					} else {
						invokeJsCallabck(entity.enterFunc);
					}
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(tmpLabel[1], new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				invokeJsCallabck(entity.cancelFunc);
				dialog.dismiss();
			}
		});
		builder.show();
	}

	@Override
	public void showAlertDialog(String json) {
		if (!TextUtils.isEmpty(json)) {
			final AlertDialogEntity entity = GsonUtil.getGsonSringBuilderGson().fromJson(json, AlertDialogEntity.class);
			buttonLabelStr = entity.enterLabel;
			if (entity.enterLabel == null) {
				buttonLabelStr = "确定";
			}
			final String labelStr = buttonLabelStr;
			mAct.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showUiAlertDlg(entity, labelStr);
				}
			});
		}
	}

	/**
	 * Skips the dialog when the activity is gone or finishing, so none is attached to an activity
	 * that is closing.
	 */
	public void showUiAlertDlg(final AlertDialogEntity entity, final String buttonLabelStr) {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(entity.title);
		builder.setMessage(entity.msg);
		builder.setPositiveButton(buttonLabelStr, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Without enterFunc the button only dismisses; enterData with a null value falls
				// back to the no-argument callback.
				if (entity.enterFunc != null && entity.enterData == null) {
					invokeJsCallabck(entity.enterFunc);
				} else if (entity.enterFunc != null && entity.enterData != null) {
					if (entity.enterData.getValue() != null) {
						invokeJsCallabck(entity.enterFunc, entity.enterData.getValue());
					} else {
						invokeJsCallabck(entity.enterFunc);
					}
				}
				dialog.dismiss();
			}
		});
		// The back key cannot close it; only the button does.
		builder.setCancelable(false);
		builder.show();
	}

	class AlertDialogEntity {
		String title;
		String msg;
		GsonString enterData;
		String enterLabel;
		String enterFunc;
	}

	@Override
	public void selectMenu(final String json) {
		Trace.i(TAG, "selectMenu: " + json);
		final WebMenuImg mEntity = GsonUtil.getGsonSringBuilderGson().fromJson(json, WebMenuImg.class);
		String cancel = mEntity.cancelLabel;
		if (TextUtils.isEmpty(cancel)) {
			cancel = mAct.getResources().getString(R.string.mCancelStr);
		}
		menuLabels = (mEntity.enterLabel + "|" + cancel).split("\\|");
		mAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showMenuDialog(mEntity);
			}
		});
	}

	public void showMenuDialog(final WebMenuImg mEntity) {
		Trace.i(TAG, "showMenuDialog");
		if (mAct instanceof Home) {
			Trace.i(TAG, "mAct is Home");
		} else if (mAct instanceof WebCommon) {
			Trace.i(TAG, "mAct is WebCommon");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The first item starts checked. Tapping the last item, the cancel label, only dismisses;
		// any other tap sends its label to enterFunc. In the three-item example, which 0 sends X
		// and which 2 sends nothing.
		builder.setSingleChoiceItems(menuLabels, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which != menuLabels.length - 1) {
					invokeJsCallabck(mEntity.enterFunc, menuLabels[which]);
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}

	@Override
	public void showTips(final String json) {
		Trace.i("WebCommon", "showTips json: " + json);
		try {
			JSONObject jsonData = new JSONObject(json);
			if (!jsonData.isNull("msg")) {
				String msg = jsonData.getString("msg");
				if (!jsonData.isNull("waitTime")) {
					if (jsonData.getInt("waitTime") > 2) {
						Trace.showLongToast(msg);
					} else {
						Trace.showShortToast(msg);
					}
				} else {
					Trace.showShortToast(msg);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void hideLoader(String json) {
		// Posts message 2 through sendMessage; the json is not read.
		sendMessage(2);
	}

	@Override
	public void selectPicker(String json) {
		Trace.i(TAG, "selectPicker: " + json);
		final WebTimePicker entity = GsonUtil.getGsonSringBuilderGson().fromJson(json, WebTimePicker.class);
		mAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showPicker(entity);
			}
		});
	}

	/**
	 * Returns the index of the first entry equal to mValue, with two nulls counting as equal, or 0
	 * when none matches, so an unknown selectedValue checks the first item.
	 */
	public int findSelIndex(String[] mValues, String mValue) {
		for (int i = 0; i < mValues.length; i++) {
			if (TextUtils.equals(mValues[i], mValue)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Each listData entry is a list whose element 0 is the value and element 1 the label.
	 * selectedValue picks the checked item, and a tap sends mValues[which] to successFunc and
	 * dismisses. Example: entries [a, First] and [b, Second] with selectedValue b check Second,
	 * and tapping First sends a.
	 */
	public void showPicker(final WebTimePicker entity) {
		mLabels = new String[entity.listData.size()];
		mValues = new String[entity.listData.size()];

		for (int i = 0; i < entity.listData.size(); i++) {
			mLabels[i] = entity.listData.get(i).get(1);
		}
		for (int i = 0; i < entity.listData.size(); i++) {
			mValues[i] = entity.listData.get(i).get(0);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setSingleChoiceItems(mLabels, findSelIndex(mValues, entity.selectedValue), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				invokeJsCallabck(entity.successFunc, mValues[which]);
				dialog.dismiss();
			}
		});
		builder.show();
	}

	@Override
	public void selectTime(String json) {
		showWheelFour(json);
	}

	/**
	 * Shared by the area and list requests: the wheels start at first and second, and confirming
	 * builds a JSON object with keys first and second. A picked 全部 is sent as an empty string, so
	 * choosing 全部 in the second wheel yields an empty second value. successFunc is read from the
	 * original request on each confirm. Cancelling and the string form of onPositive do nothing.
	 */
	private void showTwoWheelDialog(final String json, int first, int second, ArrayList<String> firstList, ArrayList<ArrayList<String>> secondList) {
		WheelTwo mDialog = new WheelTwo(getActivity(), R.style.progress);
		mDialog.setProvinces(firstList);
		mDialog.setCities(secondList);
		mDialog.initIndex(first, second);
		mDialog.setDialogListener(new DialogListener() {
			@Override
			public void onPositive(Bundle data) {
				Map<String, String> map = new HashMap<String, String>();
				if (!TextUtils.equals(data.getString("first"), "全部")) {
					map.put("first", data.getString("first"));
				} else {
					map.put("first", "");
				}
				if (!TextUtils.equals(data.getString("second"), "全部")) {
					map.put("second", data.getString("second"));
				} else {
					map.put("second", "");
				}
				Gson mGson = new Gson();
				String result = mGson.toJson(map);
				try {
					JSONObject jsonData = new JSONObject(json);
					String successFunc = jsonData.getString("successFunc");
					invokeJsCallabck(successFunc, result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onNegative() {

			}

			@Override
			public void onPositive(String data) {

			}
		});
		mDialog.show();
	}

	/**
	 * Only the string form of onPositive acts: it passes the wheel's string result unchanged to
	 * successFunc through invokeJsCallabck1. Cancelling sends nothing.
	 */
	public void showWheelFour(final String mJson) {
		WheelFour mWheel = new WheelFour(getActivity(), R.style.mDateTimeStyle);
		mWheel.setDialogListener(new DialogListener() {
			@Override
			public void onPositive(String data) {
				try {
					JSONObject jsonData = new JSONObject(mJson);
					String successFunc = jsonData.getString("successFunc");
					invokeJsCallabck1(successFunc, data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onNegative() {

			}

			@Override
			public void onPositive(Bundle data) {

			}
		});
		mWheel.show();
	}

	@Override
	public void selectList(String json) {
		Trace.i(TAG, "selectList json: " + json);
		ArrayList<String> firstList = new ArrayList<String>();
		ArrayList<ArrayList<String>> secondList = new ArrayList<ArrayList<String>>();
		int first = 0;
		int second = 0;
		try {
			JSONObject jsonData = new JSONObject(json);
			String firstStr = jsonData.getString("first");
			String secondStr = jsonData.getString("second");
			String listStr = jsonData.getString("listData");

			AreaJsonHelper.parseAreaFromString(listStr, firstList, secondList);
			first = firstList.indexOf(firstStr);
			if (first == -1) {
				first = 0;
			}

			second = secondList.get(first).indexOf(secondStr);
			if (second == -1) {
				second = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), "数据错误", 0).show();
			return;
		}

		showTwoWheelDialog(json, first, second, firstList, secondList);
	}

	@Override
	public void showAlert(String mJson) {
		Trace.i(TAG, "showAlert json: " + mJson);
		try {
			final JSONObject j = new JSONObject(mJson);
			final Activity mAct = UtilApk.getCurrentActivity(MyApp.gApp);
			mAct.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final AlertDialog dialog = new AlertDialog.Builder(mAct).create();
					// The custom layout replaces the dialog's content after show.
					dialog.show();
					Window window = dialog.getWindow();
					View view = LayoutInflater.from(mAct).inflate(R.layout.dialog_confirm_web, null);
					window.setContentView(view);
					WebView mVipLockTxt = (WebView) view.findViewById(R.id.mVipLockTxt);
					mVipLockTxt.getSettings().setDefaultTextEncodingName("UTF-8");
					try {
						mVipLockTxt.loadData(j.getString("msg"), "text/html; charset=UTF-8", null);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Button mEnter = (Button) view.findViewById(R.id.mDBtn1);
					if (j.isNull("enterLabel")) {
						mEnter.setText(R.string.mSure);
					} else {
						try {
							mEnter.setText(j.getString("enterLabel"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					mEnter.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					Button mCancel = (Button) view.findViewById(R.id.mDBtn2);
					if (j.isNull("cancelLabel")) {
						mCancel.setText(R.string.mCancelStr);
						mCancel.setVisibility(View.GONE);
					} else {
						mCancel.setVisibility(View.VISIBLE);
						try {
							mCancel.setText(j.getString("cancelLabel"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					mCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void showAlertTips(String json) {
		Trace.i(TAG, "showAlertTips json: " + json);
		showTipDialog(json);
	}

	/**
	 * Runs on the calling thread, unlike showConfirm, which posts to the UI thread. tips,
	 * enterName and cancelName are required. enterFunc and cancelFunc are read only on click, and
	 * a missing one skips the callback but still dismisses.
	 */
	public void showTipDialog(final String json) {
		try {
			final JSONObject j = new JSONObject(json);
			final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
			dialog.show();
			Window window = dialog.getWindow();
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.detail_dialog, null);
			window.setContentView(view);
			TextView mDetailTxt = (TextView) view.findViewById(R.id.mDetailTxt);
			mDetailTxt.setText(j.getString("tips"));
			Button mEnter = (Button) view.findViewById(R.id.mDBtn1);
			mEnter.setText(j.getString("enterName"));
			mEnter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String successFunc = j.getString("enterFunc");
						invokeJsCallabck(successFunc, null);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					dialog.dismiss();
				}
			});
			Button mCancel = (Button) view.findViewById(R.id.mDBtn2);
			mCancel.setText(j.getString("cancelName"));
			mCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String successFunc = j.getString("cancelFunc");
						invokeJsCallabck(successFunc, null);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					dialog.dismiss();
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void showConfirm(final String mJson) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showConfirmSub(mJson);
				}
			});
		}
	}

	/**
	 * Uses the same layout as showAlert but on getActivity(), with the default labels 确定 and 取消.
	 * The optional enterFunc and cancelFunc are called with a null argument before dismissing.
	 */
	public void showConfirmSub(final String mJson) {
		Trace.i("WebCommon", "showConfirm mJson: " + mJson);
		try {
			final JSONObject j = new JSONObject(mJson);
			final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
			dialog.show();
			Window window = dialog.getWindow();
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_confirm_web, null);
			window.setContentView(view);
			WebView mVipLockTxt = (WebView) view.findViewById(R.id.mVipLockTxt);
			mVipLockTxt.getSettings().setDefaultTextEncodingName("UTF-8");
			mVipLockTxt.loadData(j.getString("msg"), "text/html; charset=UTF-8", null);
			Button mEnter = (Button) view.findViewById(R.id.mDBtn1);
			if (j.isNull("enterLabel")) {
				mEnter.setText("确定");
			} else {
				mEnter.setText(j.getString("enterLabel"));
			}
			mEnter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!j.isNull("enterFunc")) {
						try {
							invokeJsCallabck(j.getString("enterFunc"), null);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					dialog.dismiss();
				}
			});
			Button mCancel = (Button) view.findViewById(R.id.mDBtn2);
			if (j.isNull("cancelLabel")) {
				mCancel.setText("取消");
			} else {
				mCancel.setText(j.getString("cancelLabel"));
			}
			mCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean is = j.isNull("cancelFunc");
					Trace.i(TAG, "is: " + is);
					if (!j.isNull("cancelFunc")) {
						try {
							invokeJsCallabck(j.getString("cancelFunc"), null);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					dialog.dismiss();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void showLoader(String json) {
		Trace.i("FuncHelperDialog", "showLoader json: " + json);
		LoaderEntity entity = new Gson().fromJson(json, LoaderEntity.class);
		if (entity != null) {
			int waitTime = entity.waitTime;
			Message msg = new Message();
			Trace.i(TAG, "waitTime: " + waitTime);
			if (waitTime == 0) {
				waitTime = 1;
			}
			msg.what = 3;
			msg.getData().putInt("waitTime", waitTime * 1000);
			if (mFrament != null && mFrament instanceof FragmentVip) {
				msg.getData().putInt("page", 1);
			} else if (mFrament != null && mFrament instanceof FragmentHome) {
				msg.getData().putInt("page", 2);
			}
			sendMessage(msg);
		}
	}
}
