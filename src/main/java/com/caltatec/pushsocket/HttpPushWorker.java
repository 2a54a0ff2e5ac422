/*
 * Polls an HTTP endpoint on a schedule and hands each response body to
 * PushService.parseHttpPushData. config fills the shared static URL, uid, sex and token from
 * Intent extras, falling back to SharedPreferences, and first stops any running schedule.
 * startPush then schedules PushThread on a one-thread executor, and stopPush cancels it. Each
 * PushThread run does one of three things: it stops polling when the service reports a running
 * client, skips the poll during quiet hours when pushStatus is 2, or calls getPushMessage. config
 * must come first, since startPush does nothing until mURL is non-blank and mHttpPushEnable is
 * true.
 */
package com.caltatec.pushsocket;

import android.content.Intent;
import android.content.SharedPreferences;

import com.caltatec.Common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/******************************************************************************************************************
 HttpPushWorker ,For PushService
 this class ,process http push
 ******************************************************************************************************************/
public class HttpPushWorker
{
    /**
     * Static, so every instance and the static getPushMessage share it, and each config call
     * overwrites it.
     */
    public static String mURL;

    public static String mUID = null;
    private static String mSex = null;
    private static String mToken = null;
    /**
     * Static, so constructing another worker replaces the service that every instance and
     * PushThread report to.
     */
    private static PushService mPushService = null;
    public boolean mHttpPushEnable;

    /**
     * The value is in seconds, because startPush passes it with TimeUnit.SECONDS. A new value from
     * config takes effect only at the next startPush.
     */
    int mPushInterval = 600;//10*60 s 10 minute
    private ScheduledThreadPoolExecutor pushExecutor = null;
    private PushThread pushThread = null;
    /**
     * Stops startPush from scheduling twice. It becomes true only after scheduleAtFixedRate
     * returns.
     */
    public boolean pushExecutorRunning = false;

    HttpPushWorker(PushService pushService)
    {
        mPushService = pushService;
    }

    /**
     * Clears only the running flag; pushExecutor and pushThread are left as they are.
     */
    public void init()
    {
        this.pushExecutorRunning =  false;
    }
    
    /**
     * Reads line by line and appends "\n" after each line, so "a\r\nb" becomes "a\nb\n". The
     * stream is closed in finally, and a read error returns whatever was read before it. The
     * result is never null.
     */
    public static String convertStreamToString(InputStream is)
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try
        {
            while ((line = reader.readLine()) != null)
            {
                sb.append(line + "\n");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
    
/***********************************************************************************************************
 *    Paramter process
 *    intent    --- input Service Intent
 *    configParams  ---Used Shared parameter
 ***********************************************************************************************************/
    public synchronized void config(Intent intent,SharedPreferences configParams)
    {
        // Stopping first means no schedule keeps running with old settings; polling resumes only
        // when startPush is called again.
        if ((pushExecutor != null || pushThread != null))
        {
            stopPush();
        }
        // For URL, token, sex and UID, a null or blank extra falls back to the stored preference,
        // whose default is "".
        mURL = intent.getStringExtra("httpPushURL");
        // when local is null ,used share parameter
        if (mURL == null || "".equals(mURL.trim()))
        {
            mURL = configParams.getString("httpPushURL", "");
        }
        
        // For interval and enable, an extra that is present wins; otherwise the stored value is
        // used, and failing that 600 seconds or true.
        mPushInterval = intent.getIntExtra("httpPushInterval", configParams.getInt("httpPushInterval", 600));
        
        mHttpPushEnable = intent.getBooleanExtra("httpPushEnable",configParams.getBoolean("httpPushEnable", true));
        // set mToken for http post parameter
        mToken = intent.getStringExtra("httpPushToken");
        if (mToken == null || "".equals(mToken.trim()))
        {
            mToken = configParams.getString("httpPushToken", "");
        }
        // set mSex for http post parameter
        mSex = intent.getStringExtra("httpPushSex");
        if (mSex == null || "".equals(mSex.trim()))
        {
            mSex = configParams.getString("httpPushSex", "");
        }
        // set mUID for http post parameter
        mUID = intent.getStringExtra("httpPushUID");
        if (mUID == null || "".equals(mUID.trim()))
        {
            mUID = configParams.getString("httpPushUID", "");
        }

        Common.logD("HTTPPUSH", "HttpPushWorker config,httpPushURL:" + mURL);
        // the token itself is not logged
        Common.logD("HTTPPUSH", "HttpPushWorker config,mToken:" + (mToken == null || mToken.length() == 0 ? "" : "***"));
        Common.logD("HTTPPUSH", "HttpPushWorker config,mUID:" + mUID);
        Common.logD("HTTPPUSH", "HttpPushWorker config,mSex:" + mSex);
        Common.logD("HTTPPUSH", "HttpPushWorker config,httpPushEnable:" + mHttpPushEnable);
    }
/*****************************************************************************************************************
 *   Public Interface for start HTTP push
 *
 *****************************************************************************************************************/
    private String httpPushWorkerString = null;
    public synchronized void startPush()
    {

        // A blank URL or a disabled push makes the call a silent no-op.
        if (mURL != null && !"".equals(mURL.trim()) && mHttpPushEnable)
        {
            // Kept so that PushThread log lines show which worker scheduled them.
            httpPushWorkerString = this.toString();
            if (!pushExecutorRunning)
            {
                if (pushThread == null)
                {
                    pushThread = new PushThread();
                }
                if (pushExecutor == null)
                {
                    pushExecutor = new ScheduledThreadPoolExecutor(1);
                }
                try
                {
                    // The initial delay of 0 polls at once, then every mPushInterval seconds. On
                    // the single thread, runs never overlap, and a slow run delays the next one. A
                    // period of zero or less throws, and the catch leaves pushExecutorRunning
                    // false.
                    pushExecutor.scheduleAtFixedRate(pushThread, 0, mPushInterval, TimeUnit.SECONDS);
                    pushExecutorRunning = true;
                }
                catch (Exception ex)
                {
                    pushExecutorRunning = false;
                    ex.printStackTrace();
                }
            }
        }
    }
/*****************************************************************************************************************
 *     Public Interface for stop http push
 *
 *****************************************************************************************************************/
    public synchronized void stopPush()
    {
        if (pushExecutor != null)
        {
            try
            {
                pushExecutorRunning =  false;
                // shutdownNow interrupts a poll in progress. Clearing both references lets the
                // next startPush build a fresh executor and thread.
                pushExecutor.remove(pushThread);
                pushExecutor.shutdownNow();
                pushExecutor = null;
                pushThread = null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
/****************************************************************************************************************
 *    HTTP Push Interface
 *
 ****************************************************************************************************************/
    public static void getPushMessage()
    {
        // A new client is created for each poll and shut down in finally. The form fields uid, sex
        // and token come from the static values that config set.
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(mURL);
        try
        {
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("uid", mUID));
            nameValuePairs.add(new BasicNameValuePair("sex", mSex));
            nameValuePairs.add(new BasicNameValuePair("token", mToken));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpClient.execute(httpPost);
            // The status is only logged, so a body with a non-200 status is still parsed.
            Common.logD("HTTPPUSH", "StatusLine:" + response.getStatusLine().toString());
            HttpEntity entity = response.getEntity();
            if (entity != null)
            {
                InputStream inStream = entity.getContent();
                String result = convertStreamToString(inStream);
                Common.logD("HTTPPUSH", "http Data:" + result);
                if (result != null)
                {
                    // parse http push data
                    mPushService.parseHttpPushData(result);
                }
                inStream.close();
            }
        }
        catch (ClientProtocolException e)
        {
            Common.logD("HTTPPUSH", "ClientProtocolException" + e.getMessage());
        }
        catch (IOException e)
        {
            Common.logD("HTTPPUSH", "IOException" + e.getMessage());
        }
        finally
        {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * An inner class, so it can call stopPush and read httpPushWorkerString.
     */
    public  class PushThread implements Runnable
    {
        @Override
        public void run()
        {
            Common.logD("HTTPPUSH", httpPushWorkerString + "--" + this.toString() +",time="+System.currentTimeMillis()/1000);
            // While the client runs, the whole schedule is stopped, not just this run skipped;
            // polling returns only through startPush.
            if(mPushService.mClientRunning)
            {
                stopPush();
            }else if( mPushService.pushStatus == 2)
            {
                // skip polling inside the configured quiet hours
                Date date = new Date();
                // With start 1 and end 7, hours 1 to 6 are skipped. Otherwise the window wraps
                // midnight: start 22 and end 7 skip 22:00 to 06:59. Equal start and end skip every
                // hour.
                if (mPushService.start < mPushService.end)
                {
                    // 获取一天中的某小时数字， 这个地方是当天（0-23 ,0代表00:00 - 01:00),
                    if (date.getHours() >= mPushService.start && date.getHours() < mPushService.end)
                    {
                        return;
                    }
                }
                else
                {
                    if (date.getHours() >= mPushService.start || date.getHours() < mPushService.end)
                    {
                        return;
                    }
                }
                getPushMessage();
            }
            else
            {
                // Any pushStatus other than 2 polls without the hour check.
                getPushMessage();
            }

        }
    }

}
