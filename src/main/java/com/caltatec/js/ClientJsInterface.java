/*
 * Carries out native operations for callers that pass plain strings, numbers and JSON text. It
 * copies session fields from a token JSON into the JJDDClient and tears down cookies and caches on
 * logout. It also opens update or app links, downloads a file to external storage and hands it to
 * the package installer, and reports device, telephony and network details. Only the download path
 * is multi-threaded: downloadFile does its HTTP work on the calling thread while mHandler drives
 * the progress dialog on its looper thread, and the two share pBar, file, downloadingSize and
 * isAcitve.
 */
package com.caltatec.js;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.caltatec.Common;
import com.caltatec.JJDDClient;
import com.caltatec.R;
import com.caltatec.consts.StringPools;
import com.caltatec.db.XmlDB;
import com.caltatec.manager.DialogManager;
import com.caltatec.util.HttpUtil;
import com.caltatec.util.MobileConfig;
import com.caltatec.util.file.FileHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientJsInterface
{
    private JJDDClient mClient;
    /**
     * Telephony and connectivity services are looked up once in the constructor and reused by the
     * getters below.
     */
    private TelephonyManager mTelManager;
    private ConnectivityManager cm;
    /**
     * Update-check flag. In this class only setCheckedFlag writes it and only getCheckedFlag reads
     * it.
     */
    private boolean hasChecked = false;
    private boolean hasStarted = false;
    /**
     * Rebuilt on mHandler's thread each time downloadFile starts. updateProDiaBar and the dismiss
     * runnables act on whichever dialog was built last.
     */
    public ProgressDialog pBar;
    /**
     * Percent downloaded, from 0 upward. The download thread writes it, and the handler reads it
     * when it processes a progress message.
     */
    private int downloadingSize = 0;
    /**
     * Target of the current download. The cancel button deletes it.
     */
    File file = null;
    Message msg = null;
    /**
     * Volatile because the cancel button clears it on the dialog's thread while the download loop
     * reads it between chunks.
     */
    volatile boolean isAcitve=true;

    /**
     * Bound to the looper of the thread that constructs this object, which must have one. A
     * message with what == 1 pushes downloadingSize into the dialog. The value is read when the
     * message is handled, so several queued messages may all show the latest percent.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 1)
            {
                updateProDiaBar(downloadingSize);
            }
            super.handleMessage(msg);
        }
    };
    

    public ClientJsInterface(JJDDClient client)
    {
        mClient = client;
        mTelManager = (TelephonyManager) client.getSystemService(Context.TELEPHONY_SERVICE);
        cm = (ConnectivityManager) client.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * 设置http的token
     */
    public void configHttpToken(String token, String cookie)
    {
        // The token must be JSON holding uid, sex, vip, vip_page, isShowVideoauth, isShowSexIcon
        // and sort_type. Keys are copied in that order, so a missing or mistyped key throws and
        // stops the copy there: earlier fields stay updated and later ones keep their old values.
        try
        {
                JSONObject json = new JSONObject(token);
                mClient.uid = json.getString("uid");
                mClient.sex = json.getInt("sex");
                mClient.vip = json.getInt("vip");
                mClient.vip_page = json.getInt("vip_page");
                mClient.isShowVideoauth = json.getInt("isShowVideoauth");
                mClient.isShowSexIcon = json.getInt("isShowSexIcon");
                
                // The nearby manager receives the freshly stored isShowVideoauth, so this call has
                // to stay after that assignment.
                mClient.mNearbyManager.config(mClient.isShowVideoauth,json.getInt("sort_type"));

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Clears the persisted cookie, the in-memory cookie list, the client's cookie and the HTTP
     * client's cookie store. It then logs out the nearby and grade views, deletes cached HTML
     * files and shows a toast.
     */
    public void logout(){
        Common.logD("test","Client logout!!!");
        
        XmlDB.getInstance(mClient).saveKeyStringValue(Common.COOKIE_KEY,"");
        HttpUtil.mLocalCookieList.clear();
        mClient.loginOutDeleteCacheChat();
        
        mClient.mCookie =null;   
        HttpUtil.getHttpUtil(mClient)
        .getHttpClientInstance().setCookieStore(null);
        
        HttpUtil.getHttpUtil(mClient)
        .getHttpClientInstance().getCookieStore().clear();
      
         mClient.mNearbyManager.logout();
         mClient.mGradeView.logout();
         FileHandler.delAllHtmls(mClient);
         DialogManager.cleanHistory=false;
         
         DialogManager.getInstance(mClient).showToast4d("logout is called");
        
       
    }

    /**
     * 设置Log存储
     * 
     * @param logEnable
     *            0：不存储,1:存储
     */
    public void setLogEnable(int logEnable)
    {
        XmlDB.getInstance(mClient).saveKeyIntValue(StringPools.mLogEnableKey, logEnable);
    }

    /**
     * 获取客户端版本号
     */
    public int getVersionCode()
    {
        return MobileConfig.getInstance(mClient).getPkgVerCode();
    }

    /**
     * 获取客户端版本更新flag
     */
    public boolean getCheckedFlag()
    {
        return hasChecked;
    }

    /**
     * 获取客户端版本包名
     */
    public String readPackageName()
    {
        Common.logD("package=small");
        
        // Always the fixed string "small", whatever the app's real package name is.
        return "small";
    }

    /**
     * 设置是否检查更新
     */
    public void setCheckedFlag(boolean flag)
    {
        hasChecked = flag;
    }

    /**
     * 开启浏览器下载更新
     */
    public void upgrade(String strURL, final boolean isExit)
    {
        // hasStarted is false while startActivity runs and becomes true only if that call returns
        // without throwing.
        hasStarted = false;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(strURL));
        // REORDER_TO_FRONT brings an existing instance of the handling activity forward instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mClient.startActivity(intent);
        hasStarted = true;
        // With isExit the app kills itself right after handing off the URL.
        if (isExit)
        {
            mClient.killSelf();
        }
    }

    /**
     * 开启Market下载更新
     */
    public void goMarket(String pkg)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // If no installed app handles the market: scheme, startActivity throws
        // ActivityNotFoundException.
        intent.setData(Uri.parse("market://details?id=" + pkg));
        mClient.startActivity(intent);
    }

    /**
     * 启动已安装App
     */
    public void launchApp(String params)
    {
        try
        {
            Common.logD(params);
            // params must hold pkg, installMode, appPath, fileName and isExit. A missing key
            // throws before launchApp is reached, so nothing is launched.
            JSONObject json = new JSONObject(params);
            mClient.mLaunchApp.launchApp(json.getString("pkg"),
                    json.getInt("installMode"), json.getString("appPath"),
                    json.getString("fileName"), json.getBoolean("isExit"));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 下载App
     */
    public void downloadApp(String strURL, String fileName, boolean isExit)
    {
        downloadFile(strURL, fileName, isExit);
    }

    /**
     * 判断App是否已经安装
     */
    public void isInstallApp(String pkg)
    {
        // 检查是否已安装
        mClient.mLaunchApp.isInstallApp(pkg);

    }

    /**
     * 下载并安装更新
     */
    public void autoUpgrade(String strURL, String fileName)
    {
        Common.logD("autoUpgrade()=" + strURL);
        // isExit is false here, so the app keeps running after the installer opens.
        downloadFile(strURL, fileName, false);
    }
    
    /**
     * Must run on mHandler's thread, after the runnable posted by downloadFile has created pBar.
     */
    public void updateProDiaBar(int download) {
        pBar.setProgress(download);
    }

    /**
     * Synchronized, so a second call on this object waits until the first download ends. Network
     * I/O blocks the calling thread, and only dialog work is posted to mHandler. The steps are:
     * reset state, show the dialog, stream the response into fileName under external storage,
     * dismiss the dialog, then install unless cancelled.
     */
    private synchronized void downloadFile(String url, final String fileName,
            boolean isExit)
    {
        Common.logD("downloadFile()=" + url);
        // Both values are reset before the dialog appears so that a previous cancel or a finished
        // 100 does not carry over.
        isAcitve=true;
        downloadingSize = 0;
        mHandler.post( new Runnable()
        { 
            public void run()
            {
                pBar = new ProgressDialog(mClient);
                pBar.setMessage(mClient.getString(R.string.PLEASE_WAIT));
                pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pBar.setMax(100);
                pBar.setCancelable(false);
                pBar.setTitle(mClient.getString(R.string.DOWNLOADING));
                pBar.setButton("取消",
                        new DialogInterface.OnClickListener()
                        { 
                            public void onClick(DialogInterface dialog, int which)
                            {
                            	// Cancel does nothing before the file exists or once progress
                            	// reaches 100. Otherwise it deletes the partial file and clears
                            	// isAcitve, so the loop stops at its next chunk.
                            	if(file==null||downloadingSize>=100)return;
                                file.delete();
                                isAcitve=false;
                            }
                        });
                pBar.show();
            }
        });
        int BUFFER_SIZE = 1024;
        FileOutputStream fileOutputStream = null;
        long count = 0;
        HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);
        HttpResponse response;
        try
        {
            response = client.execute(get);
            HttpEntity entity = response.getEntity();
            // -1 when the response has no Content-Length.
            long length = entity.getContentLength();
            int ch = 0;
            InputStream is = entity.getContent();
            Common.logD("JJDDLog", "downloading File");
            if (is != null)
            {
                File storageDir = Environment.getExternalStorageDirectory();
                File target = new File(storageDir, fileName);
                // Canonical paths resolve .. segments, so a fileName such as ../x.apk falls
                // outside storage and throws here. The catch below then dismisses the dialog.
                if (!isInsideDirectory(storageDir, target))
                {
                    throw new IOException("Invalid file name: " + fileName);
                }
                file = target;
                // A file of the same name is replaced, so writing starts from an empty file.
                if (file.exists())
                {
                    file.delete();
                }
                file.createNewFile();
                fileOutputStream = new FileOutputStream(file);
                byte[] buf = new byte[BUFFER_SIZE];
                Common.logD("JJDDLog", "writing file..");
                while ((ch = is.read(buf)) != -1)
                {
                	
                	// Checked before each chunk is written. On cancel the stream is closed, the
                	// request aborted and the method returns without installing.
                	if(!isAcitve){
                		fileOutputStream.close();
                		get.abort();
                		return;
                	}
                    fileOutputStream.write(buf, 0, ch);
                    count += ch;
                    // When the length is unknown, 2,000,000 bytes is assumed, so 500,000 bytes
                    // read gives 25. With a Content-Length of 12,000, 3,000 bytes also gives 25.
                    // count is a long, so count * 100 is computed in long arithmetic.
                    if (length < 0)
                    {
                        length = 2000000;
                    }
                    downloadingSize = (int) (count * 100 / length);
                    // One progress message is sent per chunk of up to 1024 bytes.
                    msg = mHandler.obtainMessage();
                    msg.what = 1;
                    msg.sendToTarget();
                }

            }
            if (msg != null)
            {
                msg.what = 0;
            }
            fileOutputStream.flush();
            if (fileOutputStream != null)
            {
                fileOutputStream.close();
            }
            // The dialog is dismissed on mHandler's thread, the same thread that created it.
            mHandler.post( new Runnable()
            { 
                public void run()
                {
                    pBar.dismiss();
                }
            });
            
            // This path names the file written above, because target was built from the same
            // storage directory and fileName.
            if(isAcitve)install(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                    + fileName, isExit);
            else{
                if(isExit){
                    mClient.killSelf();
                }
            }
            
        }
        catch (Exception e)
        {
            // Any failure (the path check, a network error, a read error) only dismisses the
            // dialog and logs. Nothing is installed and isExit is not acted on.
            mHandler.post( new Runnable()
            { 
                public void run()
                {
                    pBar.dismiss();
                }
            });
            Common.logD("JJDDLog", "IOException:" + e.getMessage());
        }
        
    }

    /**
     * The base gets a trailing separator before the comparison, so /sdcard2/a is not counted as
     * inside /sdcard. getCanonicalPath also resolves . and .. segments and, where the file system
     * has them, symbolic links.
     */
    private static boolean isInsideDirectory(File dir, File target) throws IOException
    {
        String base = dir.getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    /**
     * Opens the system installer for the APK at strFile through a file Uri with the
     * package-archive MIME type. hasStarted and isExit behave as in upgrade.
     */
    public void install(String strFile, boolean isExit)
    {
        hasStarted = false;
        Common.logD("JJDDLog", "installing File:" + strFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        
        intent.setDataAndType(Uri.fromFile(new File(strFile)),
                "application/vnd.android.package-archive");
        
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mClient.startActivity(intent);
        hasStarted = true;
        if (isExit)
        {
            mClient.killSelf();
        }
    }

    /**
     * 获取网络运营商代码
     */
    public String getNetworkOperator()
    {
        // MCC plus MNC of the registered network as TelephonyManager reports it, empty when the
        // device is not registered.
        return mTelManager.getNetworkOperator();
    }

    /**
     * 获取网络运营商
     */
    public String getNetworkOperatorName()
    {
        return mTelManager.getNetworkOperatorName();
    }

    /**
     * 获取网络类型
     */
    public int getNetworkType()
    {
        // Returns a TelephonyManager NETWORK_TYPE_ code. getNetworkTypeName maps a few of these
        // codes to names.
        return mTelManager.getNetworkType();
    }

    /**
     * 获取SIM卡运营商名称
     */
    public String getSimOperatorName()
    {
        return mTelManager.getSimOperatorName();
    }

    /**
     * 获取手机类型
     */
    public int getPhoneType()
    {
        return mTelManager.getPhoneType();
    }

    /**
     * 获取产品型号
     */
    public String getModel()
    {
        return Build.MODEL;
    }

    /**
     * 获取手机品牌
     */
    public String getBrand()
    {
        return Build.BRAND;
    }

    /**
     * 获取设备名
     */
    public String getDevice()
    {
        return Build.DEVICE;
    }

    /**
     * 获取产品名
     */
    public String getProduct()
    {
        return Build.PRODUCT;
    }

    /**
     * 获取生产商
     */
    public String getMANUFACTURER()
    {
        return Build.MANUFACTURER;
    }

    /**
     * 获取系统版本
     */
    public String getOS()
    {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取UUID
     */
    public String getUuid()
    {
        // This is the ANDROID_ID secure setting, not a generated UUID.
        String android_id = Settings.Secure.getString(
                mClient.getContentResolver(), Settings.Secure.ANDROID_ID);
        return android_id;
    }

    /**
     * 获取分辨率之width
     */
    public int getWidth()
    {
        return MobileConfig.getInstance(mClient).getWidth();
    }

    /**
     * 获取分辨率之height
     */
    public int getHeight()
    {
        return MobileConfig.getInstance(mClient).getHeight();
    }

    /**
     * 获取device id
     */
    public String getDeviceId()
    {
        // This getter and the subscriber, serial and line-number getters below need the
        // phone-state permission, and TelephonyManager throws SecurityException without it.
        return mTelManager.getDeviceId();
    }

    /**
     * 获取手机号
     */
    public String getLine1Number()
    {
        return mTelManager.getLine1Number();
    }

    /**
     * 获取序列号
     */
    public String getSimSerialNumber()
    {
        return mTelManager.getSimSerialNumber();
    }

    /**
     * 获取唯一标识符如 IMSI
     */
    public String getSubscriberId()
    {
        return mTelManager.getSubscriberId();
    }

    /**
     * 获取网络类型名称
     */
    public String getNetworkTypeName()
    {
        // Returns WIFI, GPRS, EDGE, UMTS or others. The result stays others when the connectivity
        // service or the active network is missing, for network types other than mobile and Wi-Fi,
        // and for mobile subtypes without a case, such as LTE.
        String network = "others";
        if (cm == null)
        {
            network = "others";
        }
        else
        {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null)
            {
                network = "others";
            }
            else
            {
                if (info.getType() == ConnectivityManager.TYPE_MOBILE)
                {
                    // The subtype comes from TelephonyManager, not from the NetworkInfo just
                    // fetched.
                    int subType = getNetworkType();
                    switch (subType)
                    {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        network = "GPRS";
                        break;

                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        network = "EDGE";
                        break;

                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        network = "UMTS";
                        break;

                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        network = "others";
                        break;
                    }

                }
                else if (info.getType() == ConnectivityManager.TYPE_WIFI)
                {
                    network = "WIFI";
                }
            }
        }

        return network;
    }
}
