/*
 * Downloads a time-limited logo image into one of two cache slots and picks which cached logo to
 * show now. updateLogo posts the JSON parameters to a handler on its own background thread. There,
 * handleMessage skips URLs that are already cached, picks a size suffix from the screen width and
 * chooses a slot. It then streams the image to logotemp1.png or logotemp2.png and saves its URL,
 * dates and two background values under keys that carry the slot number. checkLogo reads those
 * keys back, and the volatile isDownloading flag, shared by caller and worker, allows one download
 * at a time and lets closeDownload cancel it.
 */
package com.caltatec.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.caltatec.Common;
import com.caltatec.consts.BooleanPools;
import com.caltatec.db.XmlDB;
import com.caltatec.util.net.GetRequest;
import com.caltatec.util.net.HttpUrlHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于下载logo的类
 */
public class UpdateLogo {
    private Context mContext;
    private MyHandler myHandler;
    /**
     * True from the moment updateLogo posts a request until handleMessage finishes, skips, fails
     * or is cancelled; requests made meanwhile are dropped.
     */
    private volatile boolean isDownloading = false;
    
    public UpdateLogo(Context mContext) {
        this.mContext = mContext;
        // The thread is started and never quit, so each handleMessage runs on it in posting order
        // and off the caller's thread.
        HandlerThread handlerThread = new HandlerThread("logo");
        handlerThread.start();
        myHandler = new MyHandler(handlerThread.getLooper());
    }
    
    /**
     * 辅助函数，将比较工作放在子线程中进行，方便返回后UI及时展示
     * @param params
     */
    public synchronized void updateLogo(String params) {
        // The check and the set happen together under the lock, so two callers cannot both post; a
        // call while a download is pending returns without queueing anything.
        if(!this.isDownloading){
            isDownloading = true;
            Message message = myHandler.obtainMessage();
            message.obj = params;
            myHandler.sendMessage(message);
        }
    }
    
    public class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            Common.show(mContext, "开始下载logo");
            // params must be a JSON object with url, beginDate, endDate, logoBg1 and logoBg2; only
            // url is read before the download.
            String params = (String) msg.obj;//url begindata enddata
            Common.logD("Logo", "params value is --->"+params);
            JSONObject obj = null;
            int logoIndex = 0;//0--表示缓存文件都不存在； 1--logotemp1；2--logotemp2
            String temp1 = XmlDB.getInstance(mContext).getKeyStringValue("logoUrl1", "");//最终要替换的第一个缓存文件
            String temp2 = XmlDB.getInstance(mContext).getKeyStringValue("logoUrl2", "");//最终要替换的第二个缓存文件
            
            Common.logD("Logo", "updateLogo---temp1 value is --->"+temp1);
            Common.logD("Logo", "updateLogo---temp2 value is --->"+temp2);
            
            String downurl = null;
            try {
                obj = new JSONObject(params);
                downurl = obj.getString("url");
                
                // A slot whose stored URL matches but whose file is gone is treated as empty, so
                // the logo is fetched again into a free slot.
                if (temp1.equals(downurl)) {
                    File f1 = new File(Common.mCachePath, "logotemp1.png");
                    if (!f1.exists()) {
                        temp1 = "";
                    }
                }
                
                if (temp2.equals(downurl)) {
                    File f2 = new File(Common.mCachePath, "logotemp2.png");
                    if (!f2.exists()) {
                        temp2 = "";
                    }
                }
                
                // Reached only when some slot still holds both this URL and its image file.
                if(temp1.equals(downurl)|| temp2.equals(downurl)) {
                    //表示令当前有效的url未过期也没被删除，所以不需要更新
                    Common.show(mContext, "已经下载该logo");
                    isDownloading = false;
                    return;
                }
                int width = MobileConfig.getInstance(mContext).getWidth();
                Common.logD("Logo","width="+width);
                // The url field is a base to which a size-specific name is appended, e.g. width
                // 320 gives url + "android_middle.png" and width 481 gives "android_xlarge.png";
                // the saved logoUrl keys hold the base read again below, so the comparisons above
                // compare base URLs.
                if (width <= 240) {
                    downurl += "android_small.png";
                } else if (width <= 320) {
                    downurl += "android_middle.png";
                } else if (width <= 480) {
                    downurl += "android_large.png";
                } else {
                    downurl += "android_xlarge.png";
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
                isDownloading = false;
                Common.show(mContext, "下载该logo失败，参数错误");
                return;
            }
            
            File file = null;
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                //在此处进行后台下载
                String fileName = "";
                // Slot 1 is filled first when empty, then slot 2. If both hold other URLs,
                // the slot whose end date comes first is replaced.
                if ("".equals(temp1)) {
                    fileName = "logotemp1.png";
                    logoIndex = 1;
                }else if("".equals(temp2)){
                    fileName = "logotemp2.png";
                    logoIndex = 2;
                }else{
                    long end1 = Long.parseLong(XmlDB.getInstance(mContext).getKeyStringValue("logoEnd1", ""));
                    long end2 = Long.parseLong(XmlDB.getInstance(mContext).getKeyStringValue("logoEnd2", ""));
                    // Ties go to slot 1; e.g. end1=100 and end2=200 replaces slot 1, keeping the
                    // logo whose period ends later.
                    if (end1 <= end2) {
                        fileName = "logotemp1.png";
                        logoIndex = 1;
                    } else {
                        fileName = "logotemp2.png";
                        logoIndex = 2;
                    }
                }
                if (BooleanPools.mIsNew)
                    conn = HttpUrlHelper.getData(new GetRequest(downurl));
                else
                    conn = HttpUtil.doHttpGetRequest(null,downurl);
                is = conn.getInputStream();
                file = new File(Common.mCachePath, fileName);
                // Any old image in the chosen slot is removed before the new one is written.
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();
                fos = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int length;
                while (true) {
                    length = is.read(buffer);
                    if (length == -1) {
                        break;
                    }
                    // closeDownload clears the flag; the check runs after each read of up to 1024
                    // bytes, so a cancel deletes the partial file and returns without saving any
                    // keys.
                    if (!isDownloading) {
                        if (file != null && file.exists()) {
                            file.delete();
                        }
                        return;
                    }
                    fos.write(buffer, 0, length);
                }
                fos.flush();
                fos.close();
                // Keys are written only once the whole image is on disk; a missing beginDate,
                // endDate, logoBg1 or logoBg2 field throws here, and the catch deletes the new
                // file.
                String logoUrl = obj.getString("url");
                String logoBegin = obj.getString("beginDate");
                String logoEnd = obj.getString("endDate");
                String bg1 = obj.getString("logoBg1");
                String bg2 = obj.getString("logoBg2");
                Common.show(mContext, "下载logo成功");
                // The slot number is appended to each key: slot 2 writes logoUrl2, logoBegin2,
                // logoEnd2, logoBg12 and logoBg22, the same names checkLogo reads.
                XmlDB.getInstance(mContext).saveKeyStringValue("logoUrl"+logoIndex, logoUrl);
                XmlDB.getInstance(mContext).saveKeyStringValue("logoBegin"+logoIndex, logoBegin);
                XmlDB.getInstance(mContext).saveKeyStringValue("logoEnd"+logoIndex, logoEnd);
                XmlDB.getInstance(mContext).saveKeyStringValue("logoBg1"+logoIndex, bg1);
                XmlDB.getInstance(mContext).saveKeyStringValue("logoBg2"+logoIndex, bg2);
                isDownloading = false;
            } catch (Exception e) {
                e.printStackTrace();
                Common.show(mContext, "下载logo失败，删除");
                isDownloading = false;
                if (file != null && file.exists()) {
                    file.delete();
                }
            } finally {
                // Covers the cancel and failure paths, where the streams and the connection are
                // still open.
                try {
                    if (fos != null) fos.close();
                } catch (Exception ignored) {
                }
                try {
                    if (is != null) is.close();
                } catch (Exception ignored) {
                }
                if (conn != null) conn.disconnect();
            }
        }
    }

    /**
     * Returns {image path, logoBg1 value, logoBg2 value} for the first of slots 1 and 2 whose
     * dates strictly bracket the current time and whose file exists, or null when none qualifies.
     */
    public String[] checkLogo(){
        String[] res = null;
        for(int i=1;i<3;i++){
            String urlStr = XmlDB.getInstance(mContext).getKeyStringValue("logoUrl"+i, "").trim();
            if(!"".equals(urlStr)){
                long begin = Long.parseLong(XmlDB.getInstance(mContext).getKeyStringValue("logoBegin"+i, ""));
                long end = Long.parseLong(XmlDB.getInstance(mContext).getKeyStringValue("logoEnd"+i, ""));
                // Seconds since the epoch, so the stored dates must also be in seconds; e.g.
                // begin=100 and end=200 is active only when current is between 101 and 199.
                long current = System.currentTimeMillis()/1000;
                Common.logD("begin="+begin+",end="+end+",current="+current);
                if(begin<current && end>current){
                    //有效
                    File logoFile = new File(Common.mCachePath,"logotemp"+i+".png");
                    if(logoFile.exists()){
                        res = new String[3];
                        res[0] = logoFile.getPath();
                        res[1] = XmlDB.getInstance(mContext).getKeyStringValue("logoBg1"+i, "");
                        res[2] = XmlDB.getInstance(mContext).getKeyStringValue("logoBg2"+i, "");
                        break;
                    }
                }
              //没有有效的，删除缓存的文件？先不实现
            }
        }
        return res;
    }
    
    /**
     * Only clears the flag: a running download stops at its next chunk, and new updateLogo calls
     * are accepted again.
     */
    public void closeDownload(){
        this.isDownloading = false;
    }
}
