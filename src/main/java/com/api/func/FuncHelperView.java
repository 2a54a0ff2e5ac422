/*
 * Turns JavaScript requests about page chrome into Messages passed to sendMessage: the title uses
 * what 1, the left button 4, hiding the left button 6, and the right button 5. The title and
 * right-button messages also carry a "page" value of 1 for a FragmentVip and 2 for a FragmentHome.
 * Pull-down refresh goes straight to getRuleAct(), while over-scroll and background color are only
 * logged.
 */
package com.api.func;

import android.app.Activity;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.caltatec.activities.BasicFragment;
import com.caltatec.home.FragmentHome;
import com.caltatec.web.FragmentVip;
import com.dalvelix.JsView;
import com.solnevel.framework.util.Trace;

import org.json.JSONException;
import org.json.JSONObject;

public class FuncHelperView extends BaseFunctionHelper implements JsView {

    private static final String TAG = "PhotoFunctionHelper";

    public static final int UPLOAD_PHOTO = 9001;

    public FuncHelperView(Activity Activity, BasicFragment mFragment) {
        super(Activity, mFragment);
    }

    @Override
    public void setTitle(String json) {
        try {
            // An empty string sends nothing. A JSON without "title" throws, is logged, and also
            // sends nothing.
            if (!TextUtils.isEmpty(json)) {
                JSONObject j = new JSONObject(json);
                String title = j.getString("title");
                Message msg = new Message();
                msg.what = 1;
                msg.getData().putString("title", title);
                // Fragments of other types get no "page" key at all.
                if (mFrament != null && mFrament instanceof FragmentVip) {
                    msg.getData().putInt("page", 1);
                } else if (mFrament != null && mFrament instanceof FragmentHome) {
                    msg.getData().putInt("page", 2);
                }
                sendMessage(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void setLeftButton(String json) {
        Trace.i(TAG, "setLeftButton json: " + json);
        ButtonEntity entity = new Gson().fromJson(json, ButtonEntity.class);
        Message msg = new Message();
        msg.what = 4;
        // The button function name is passed through CallBackUtils.getFunc before being stored.
        msg.getData().putString("buttonFunc", CallBackUtils.getFunc(entity.buttonFunc));
        // A missing text falls back to "返回".
        if (entity.text == null) {
            msg.getData().putString("text", "返回");
        } else {
            msg.getData().putString("text", entity.text);
        }
        sendMessage(msg);
    }

    @Override
    public void hideLeftButton(String json) {
        // Defaults to hiding, so malformed JSON or a missing key still hides the button. Only an
        // explicit value other than 1, such as {"hide":0}, leaves it shown.
        int hide = 1;
        try {
            JSONObject j = new JSONObject(json);
            hide = j.getInt("hide");
        } catch (Exception e) {
        }
        if (hide == 1) {
            sendMessage(6);
        }
    }

    @Override
    public void setDownRefresh(String json) {
        // Defaults to allowing refresh when parsing fails. Only 1 maps to true; any other number,
        // such as 0 or 2, disables it.
        int allow = 1;
        try {
            JSONObject j = new JSONObject(json);
            allow = j.getInt("allow");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Without a rule activity, the request is ignored.
        if (getRuleAct() != null) {
            getRuleAct().setDownRefresh((allow == 1));
        }
    }

    @Override
    public void setUpOverScroll(String mJson) {
        Trace.i(TAG, "setUpOverScroll mJson: " + mJson);
    }

    @Override
    public void setBgColor(String json) {
        Trace.i(TAG, "setBgColor mJson: " + json);
    }

    //界面的右上角一个操作按钮.
    @Override
    public void setRightButton(String json) {
        ButtonEntity entity = new Gson().fromJson(json, ButtonEntity.class);

        Message msg = new Message();
        msg.what = 5;
        msg.getData().putInt("display", entity.display);
        // Only display values 1 and 2 carry a function and text. A missing display parses as 0 and
        // sends just the display value.
        if (entity.display == 1 || entity.display == 2) {
            msg.getData().putString("buttonFunc", CallBackUtils.getFunc(entity.buttonFunc));
            msg.getData().putString("text", entity.text);
        }
        if (mFrament != null && mFrament instanceof FragmentVip) {
            msg.getData().putInt("page", 1);
        } else if (mFrament != null && mFrament instanceof FragmentHome) {
            msg.getData().putInt("page", 2);
        }
        sendMessage(msg);
    }

    /**
     * Gson fills these fields from the JSON keys of the same names; absent keys leave text and
     * buttonFunc null and display 0.
     */
    class ButtonEntity {
        String text;
        int display;
        String buttonFunc;
    }
}
