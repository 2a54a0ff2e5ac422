package com.socket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.api.func.HttpFunctionHelper;
import com.api.intent.IntentHelperFacade;
import com.caltatec.MyApp;
import com.caltatec.login.Splash;
import com.caltatec.main.Home;
import com.solnevel.framework.util.Trace;
import com.util.ActPools;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpCallbackHandler {
    public static final String TAG = "HttpCallbackHandler";

    /**
     * 执行callback_open后返回跳转的程序页面的intent
     * 
     * @param mCtx
     * @param callback_open
     */
    public static Intent getNotifyIntent(Context mCtx, String callback_open) {

        Intent intent = new Intent();
        if (TextUtils.equals(callback_open, "chat_list") || TextUtils.equals(callback_open, "visit")
                || TextUtils.equals(callback_open, "notice")
                || TextUtils.equals(callback_open, "kiss_my") || TextUtils.equals(callback_open, "nearby")) {
            // 主页来源
            intent.setClass(mCtx, Home.class);
            intent.putExtra("To", callback_open);
            MyApp.mOnPauseStr = "";
        } else {

            String openCallback = "meiliyue://" + callback_open;
            String pageName = getPagename(openCallback);

            Class<?> pageCls = IntentHelperFacade.getInstance().getClassByPagename(pageName);

            // When the app is not running, Splash opens instead of the target page. notify_uri is
            // set in both cases, so the full callback string travels with the intent.
            if (ActPools.isAppRunging(mCtx) == true) {
                intent.setClass(mCtx, pageCls);
            } else {
                intent = new Intent(mCtx, Splash.class);
            }

            intent.putExtra("notify_uri", openCallback);
        }

        return intent;
    }

    /**
     * 根据openCallback获取到跳转的pagename
     * 
     * @param openCallback
     *            "meiliyue://show_circle_detail"
     */
    public static String getPagename(String openCallback) {
        Map<String, String> map = parseMap(openCallback);
        return map.get("pageName");
    }

    /**
     * 处理HttpFunction返回的函数名及参数
     * 
     * @param mCtx
     * @param openCallback
     *            openCallback = meiliyue://enter_circle_list?param1=13&param2=19
     */
    public static void handlerCallback(Context mCtx, String openCallback, Map<String, String> param) {

        if (openCallback == null) {
            return;
        }

        // The page is started with the caller's param map; query pairs parsed from openCallback
        // only supply the page name.
        Map<String, String> map = parseMap(openCallback);
        String pageName = map.get("pageName");

        IntentHelperFacade.getInstance().startActivity(mCtx, pageName, param);
    }

    /**
     * 解析openCallback回调
     * 
     * @param openCallback
     *            openCallback = meiliyue://enter_circle_list?param1=13&param2=19
     * @return <p>
     *         pageName = enter_circle_list
     *         <p>
     *         params = [{param1,13}, {param2,19}]
     */
    public static Map<String, String> parseMap(String openCallback) {

        Map<String, String> map = new HashMap<String, String>();

        Trace.d(TAG, "openCallback = " + openCallback);

        if (openCallback == null) {
            return map;
        }

        openCallback = openCallback.substring("meiliyue://".length());
        boolean contains = openCallback.contains("?");

        String pageName = "";

        if (contains) {
            pageName = openCallback.substring(0, openCallback.indexOf("?"));
            String paramStr = openCallback.substring(openCallback.indexOf("?") + 1);

            String[] array = paramStr.split("&");
            for (int i = 0; i < array.length; i++) {

                if (array[i].indexOf("=") < 0) {
                    continue;
                }
                String key = array[i].substring(0, array[i].indexOf("="));
                String value = array[i].substring(array[i].indexOf("=") + 1);

                map.put(key, value);
            }

        } else {
            pageName = openCallback;
        }

        // This entry is put last, so a query key named pageName is always overwritten by the real
        // page name.
        map.put("pageName", pageName);

        return map;
    }

    /**
     * 解析json
     * 
     * @param json
     */
    public static void handler(Context context, String json) {

        String funcName = null;
        String funcData = null;
        // A missing funcName or funcData makes getString throw. The exception is caught, and any
        // field not yet read stays null, so the empty check below shows the error toast instead of
        // dispatching.
        try {
            JSONObject jsonObject = new JSONObject(json);
            funcName = jsonObject.getString("funcName");
            funcData = jsonObject.getString("funcData");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(funcName) || TextUtils.isEmpty(funcData)) {
            Trace.showShortToast("服务端数据错误");
        } else {
            handler(context, funcName, funcData);
        }
    }

    /**
     * 处理服务端返回的json数据
     * 
     * @param context
     *            当前的活动activity
     * @param methodName
     *            获得的json数据中的要被执行的函数名
     * @param param
     *            获得的json数据中的要被执行的函数的参数
     */
    public static void handler(Context context, String methodName, String param) {

        try {

            // The helper is built through its Activity constructor, so the context must be an
            // Activity. Otherwise newInstance throws IllegalArgumentException, which is caught and
            // printed like the other reflection failures.
            Constructor<HttpFunctionHelper> constructor = HttpFunctionHelper.class.getDeclaredConstructor(new Class[] { Activity.class });

            HttpFunctionHelper helper = constructor.newInstance(new Object[] { context });
            Class<? extends HttpFunctionHelper> clazz = helper.getClass();

            Object[] params = new Object[] { param };

            Trace.i(TAG, "funcName: " + methodName);

            // Only methods declared directly in HttpFunctionHelper that take one String are found.
            // An unknown funcName ends in a NoSuchMethodException that is only printed.
            Method method = clazz.getDeclaredMethod(methodName, String.class);
            method.invoke(helper, params);

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
}
