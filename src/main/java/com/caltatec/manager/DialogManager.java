/*
 * Shows toasts, alert dialogs and a loading dialog for the JJDDClient activity, and decides what
 * the back key does in a WebView. Toasts and the loading dialog are posted through a Handler on
 * the client's main looper, so any thread may request them; the alert dialogs are built on the
 * calling thread from getDialog(). The loading dialog lives in mProDialog and is paired with one
 * static Timer and TimerTask: each show cancels the previous timeout and schedules one that hides
 * the dialog after 40 seconds, and hideLoadingDialog cancels it. back() walks the WebView history,
 * skipping marked entries, and falls through to showExitDialog when nothing is left to go back to.
 */
package com.caltatec.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.caltatec.Common;
import com.caltatec.JJDDApplication;
import com.caltatec.JJDDClient;
import com.caltatec.R;
import com.caltatec.util.HttpUtil;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * @Title:DialogManager.java
 * @Description:对话框管理类
 */
public class DialogManager {
    /**
     * Shared instance created by getInstance; the constructor is public too, so other instances
     * can exist beside it.
     */
    private static DialogManager mDialog;

    private Handler mHandler;

    private JJDDClient mClient;

    /**
     * Static flag read and reset by back(): while true, running out of history loads the nearby
     * page instead of offering to exit.
     */
    public static boolean cleanHistory;

    private AlertDialog.Builder mAltDlg;

    public Dialog mProDialog = null;

    /**
     * One timer thread for every instance; timerTask holds the single pending timeout, so a new
     * one is only scheduled after the old one is cancelled.
     */
    private static Timer timer = new Timer();

    private static TimerTask timerTask = null;

    public Dialog getProDialog() {
        return mProDialog;
    }

    public DialogManager(JJDDClient client) {
        mClient = client;
        // Bound to the client's main looper, so every Runnable posted from this class runs on the
        // UI thread, where toasts and dialogs must be shown.
        mHandler = new Handler(mClient.getMainLooper());
    }

    /**
     * 取得单例
     * 
     * @param client
     * @return
     */
    public static DialogManager getInstance(JJDDClient client) {
        // The client from the first call is kept; later calls return the same instance whatever
        // client they pass.
        if (mDialog == null) {
            mDialog = new DialogManager(client);
        }
        return mDialog;
    }

    public void showShortToast(final String mInfo) {
        // Posting lets callers on worker threads show a toast; the text is captured as final for
        // the Runnable.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mClient, mInfo, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The int overloads take a string resource id, which Toast resolves itself.
     */
    public void showShortToast(final int mInfo) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mClient, mInfo, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showLongToast(final String mInfo) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mClient, mInfo, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void showLongToast(final int mInfo) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mClient, mInfo, Toast.LENGTH_LONG).show();
            }
        });
    }

    @SuppressWarnings("unused")
    public void showToast4d(final String mInfo) {
    }

    @SuppressWarnings("unused")
    public void showToast4d(final int mInfo) {
    }

    /**
     * 显示sd卡错误对话框
     */
    public void showErrorSdCardDialog() {
        // Runs on the calling thread, not through mHandler. The dialog cannot be cancelled, so its
        // only way out is the button, which dismisses it and ends the client through killSelf().
        mAltDlg = getDialog();
        mAltDlg.setTitle(R.string.HINT);
        mAltDlg.setMessage(R.string.error_sdcard_init);
        mAltDlg.setCancelable(false);
        mAltDlg.setPositiveButton(mClient.getString(R.string.mSure),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mClient.killSelf();
                    }
                });
        mAltDlg.create().show();
    }

    /**
     * 显示载入对话框
     * 
     * @param mContext
     */
    public void showLoadingDialog(final Context mContext) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The dialog is built once and reused while mProDialog is non-null;
                // hideLoadingDialog sets it to null, so the next show builds a fresh one on the
                // context passed then.
                if (mProDialog == null) {
                    mProDialog = new Dialog(mContext, R.style.progress);
                    mProDialog.setContentView(R.layout.progress);
                    // Being cancelable, the back key fires the cancel listener below, which aborts
                    // work in progress rather than only closing the dialog.
                    mProDialog.setCancelable(true);

                    mProDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling sets HttpUtil.breakFlog, stops the application's download
                            // handler when one exists, moves the photo index and stops the body
                            // WebView from loading.
                            HttpUtil.breakFlog = true;
                            // mContext must be a JJDDClient whose application is a
                            // JJDDApplication; otherwise these casts throw ClassCastException.
                            if (((JJDDApplication) ((JJDDClient) mContext)
                                    .getApplication()).getDownHandler() != null) {
                                ((JJDDApplication) ((JJDDClient) mContext)
                                        .getApplication()).getDownHandler()
                                        .stop();
                            }

                            JJDDClient mClient = (JJDDClient) mContext;
                            if (mClient.mPersonPhotoMangr != null
                                    && mClient.mPersonPhotoMangr.mPhotoCurrImgView != null) {
                                // mPhotoIndex moves one step, down when isLeft is set and up
                                // otherwise, but only when the current image view's pageIndex
                                // equals it and is not zero; e.g. pageIndex 3, mPhotoIndex 3,
                                // isLeft true gives mPhotoIndex 2.
                                if (mClient.mPersonPhotoMangr.isLeft) {
                                    if (mClient.mPersonPhotoMangr.mPhotoCurrImgView.pageIndex == mClient.mPersonPhotoMangr.mPhotoIndex) {
                                        if (mClient.mPersonPhotoMangr.mPhotoCurrImgView.pageIndex != 0) {
                                            mClient.mPersonPhotoMangr.mPhotoIndex--;
                                        }
                                    }
                                } else {
                                    if (mClient.mPersonPhotoMangr.mPhotoCurrImgView.pageIndex == mClient.mPersonPhotoMangr.mPhotoIndex) {
                                        if (mClient.mPersonPhotoMangr.mPhotoCurrImgView.pageIndex != 0) {
                                            mClient.mPersonPhotoMangr.mPhotoIndex++;
                                        }
                                    }
                                }
                            }
                            ((JJDDClient) mContext).mBodyWebView.stopLoading();
                        }
                    });
                }
                // The pending timeout is cancelled first, so repeated shows restart the 40-second
                // countdown instead of an older task closing the dialog early; purge drops the
                // cancelled task from the timer queue.
                if (timer != null && timerTask != null) {
                    timerTask.cancel();
                    timer.purge();
                }

                if (!mProDialog.isShowing()) {
                    mProDialog.show();
                }
                // The task runs on the Timer thread, so it posts hideLoadingDialog back to the
                // main looper rather than touching the dialog there.
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        Common.logD("dialog_time_out", "time_close");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideLoadingDialog();
                            }
                        });
                    }
                };
                timer.schedule(timerTask, 40000);
                Common.logD("test", "Show loading dialog!");
            }
        });
    }

    /**
     * 隐藏载入对话框
     */
    public void hideLoadingDialog() {
        // mProDialog is cleared only when it was showing; a built but hidden dialog stays and is
        // reused by the next showLoadingDialog.
        if (null != mProDialog) {
            if (mProDialog.isShowing()) {
                mProDialog.dismiss();
                mProDialog = null;
            }
        }
        // Cancelling here keeps the pending timeout from firing after the dialog was already
        // hidden.
        if (timer != null && timerTask != null) {
            timerTask.cancel();
            timer.purge();
        }

        Common.logD("hideLoadingDialog");
    }

    /**
     * 取得判断对话框实例
     * 
     * @return Dialog 实例
     */
    public AlertDialog.Builder getDialog() {
        // The builder is bound to the activity returned by the application's getPhoneAct(), not to
        // mClient, and replaces any earlier builder in mAltDlg.
        mAltDlg = new AlertDialog.Builder(((JJDDApplication) mClient
                .getApplication()).getPhoneAct());
        return mAltDlg;
    }

    public void setDialogNull() {
        mAltDlg = null;
    }

    /**
     * 显示退出对话框
     * 
     * @param mClient
     */
    public void showExitDialog(final JJDDClient mClient) {
        mAltDlg = getDialog();
        // Any pending loading-dialog timeout is cancelled before the exit prompt appears.
        if (timer != null && timerTask != null) {
            timerTask.cancel();
            timer.purge();
        }
        mAltDlg.setMessage(R.string.EXIT_MESSAGE);
        mAltDlg.setTitle(R.string.EXIT_TITLE);
        mAltDlg.setCancelable(false);
        mAltDlg.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming either closes the socket push connection or switches it to
                        // push mode, depending on enablePush, then closes the nearby manager,
                        // deletes cached photos and chat data and ends the client.
                        dialog.dismiss();

                        /* 判断是否启用推送功能 */
                        if (!mClient.mSocketPushManager.enablePush) {
                            mClient.mSocketPushManager.mSocketJsInterface
                                    .close(0);
                        } else {
                            mClient.mSocketPushManager.startPushMode();
                        }

                        mClient.mNearbyManager.close();
                        mClient.deleteCachePhoto();
                        mClient.deleteCacheChat();
                        mClient.killSelf();
                    }
                });

        mAltDlg.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        mAltDlg.create();
        // Builder.show() creates and shows its own dialog, so the dialog returned by create()
        // above is not the one displayed.
        mAltDlg.show();

        // After 30 seconds this task posts hideLoadingDialog, which dismisses only the loading
        // dialog if one is showing; the exit dialog stays until a button is pressed.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingDialog();
                    }
                });
            }
        };
        timer.schedule(timerTask, 30000);
    }

    /**
     * 访问网络出现错误弹出的对话框
     * 
     * @param mClient
     */
    public void outToNetSetting(final JJDDClient mClient, final String url) {
        // Nothing is shown while the client's confirmFinish is set.
        if (!mClient.confirmFinish) {
            mAltDlg = getDialog();
            mAltDlg.setTitle(R.string.ALERT);
            mAltDlg.setCancelable(false);
            mAltDlg.setMessage(mClient.getString(R.string.neterror));
            // The positive button, labelled with the exit title, runs the same shutdown as
            // showExitDialog; the negative button reloads the given url in the body WebView.
            mAltDlg.setPositiveButton(
                    mClient.getString(R.string.EXIT_TITLE),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            /* 判断是否启用推送功能 */
                            if (!mClient.mSocketPushManager.enablePush) {
                                mClient.mSocketPushManager.mSocketJsInterface
                                        .close(0);
                            } else {
                                mClient.mSocketPushManager.startPushMode();
                            }
                            Common.logD("Photo", "persion="
                                    + mClient.mPersonPhotoMangr);
                            mClient.mNearbyManager.close();
                            mClient.deleteCachePhoto();
                            mClient.deleteCacheChat();
                            mClient.killSelf();
                        }
                    }).setNegativeButton(mClient.getString(R.string.mRetry),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mClient.mBodyWebView.loadUrl(url);
                            dialog.dismiss();
                        }
                    });

            mAltDlg.create().show();
        }
    }

    /**
     * 包下载后，解压过程中发生Sdcard满错误
     * 
     * @param mClient
     */
    public void showErrorTipOfSdcard(final JJDDClient mClient) {
        // This path closes the nearby manager and ends the client without touching push state or
        // deleting caches.
        if (!mClient.confirmFinish) {
            mAltDlg = getDialog();
            mAltDlg.setTitle(R.string.ALERT);
            mAltDlg.setCancelable(false);
            mAltDlg.setMessage(mClient.getString(R.string.mUnzipError));
            mAltDlg.setPositiveButton(mClient.getString(R.string.mSure),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mClient.mNearbyManager.close();
                            mClient.killSelf();
                        }
                    });

            mAltDlg.create().show();

        }
    }

    /**
     * 返回键处理
     * 
     * @param wv
     */
    public boolean back(WebView wv, JJDDClient mClient) {
        // Returns true when the app should exit, in which case the exit dialog has already been
        // shown; false when the key was handled by navigating or by the page.
        boolean exitApp = false;
        Common.logD("test", "back() is called");
        try {
            WebBackForwardList wf = wv.copyBackForwardList();
            // A null history list with cleanHistory set loads the nearby page; with cleanHistory
            // false it reaches the else branch, whose exception is caught below and treated as
            // exit.
            if (wf == null && cleanHistory) {
                cleanHistory = false;
                wv.loadUrl(mClient.HOST_URL + "/nearby/");
            } else {
                WebHistoryItem wh = wf.getCurrentItem();
                String currentURL = wh.getUrl();
                Common.logD("test", "Current url is ----->" + currentURL);
                // A current entry titled BackExit, whose URL contains BackExit, or whose URL is
                // empty asks for exit directly.
                if (wh.getTitle().equals("BackExit")
                        || wh.getUrl().contains("BackExit")
                        || "".equalsIgnoreCase(wh.getUrl())) {
                    exitApp = true;
                } else if (wh.getUrl().contains("VirtualBackSource")) {
                    exitApp = false;
                    mClient.mViewManager.mViewJsInterface.callJs("bodyView",
                            "AndroidBackButtonEvent", "");
                    Common.logD("test", "js AndroidBackButtonEvent() is called");
                } else if (wv.canGoBack()) {
                    // step is the offset for goBackOrForward: -1 for the previous entry, one lower
                    // for each skipped entry.
                    int i, step = -1;
                    WebHistoryItem wh1;
                    // 跳过需要略过的历史记录，i 停在目标记录的下一位
                    for (i = wf.getCurrentIndex(); i > 0; i--) {
                        // Entries titled or marked BackSkip, titled with the page-not-found text,
                        // or with the current URL are skipped. Example: current index 5, entries 4
                        // and 3 skipped, entry 2 kept; the loop breaks with i = 3 and step = -3,
                        // landing on entry 2.
                        wh1 = wf.getItemAtIndex(i - 1);
                        if (wh1.getTitle().equals("BackSkip")
                                || wh1.getUrl().contains("BackSkip")
                                || wh1.getTitle().equals("找不到网页")
                                || wh1.getUrl().equals(currentURL)) {
                            step--;
                        } else {
                            break;
                        }
                    }

                    // i reaching 0 means every earlier entry was skipped, so there is nothing to
                    // go back to.
                    if (i == 0) {
                        if (cleanHistory) {
                            cleanHistory = false;
                            wv.loadUrl(mClient.HOST_URL + "/nearby/");
                        } else {
                            exitApp = true;
                        }
                    } else {

                        mClient.isWebViewBack = true;
                        if (null != wf) {
                            int indexBack = wf.getCurrentIndex();
                            WebHistoryItem wh2 = wf.getItemAtIndex(indexBack
                                    + step);
                            String backurl = wh2.getUrl();
                            // The target URL is treated as a local file URL with its first six
                            // characters dropped; if no file exists there, history is cleared and
                            // the nearby page loaded instead.
                            File f2 = new File(backurl.substring(6,
                                    backurl.length()));
                            if (!f2.exists()) {
                                wv.clearHistory();
                                cleanHistory = false;
                                wv.loadUrl(mClient.HOST_URL + "/nearby/");
                                return false;
                            }
                        }
                        // Cache-only mode is set just around the jump so the earlier page comes
                        // from cache, then the default mode is restored for later loads.
                        wv.getSettings().setCacheMode(
                                WebSettings.LOAD_CACHE_ONLY);
                        wv.goBackOrForward(step);
                        wv.getSettings().setCacheMode(
                                WebSettings.LOAD_DEFAULT);
                    }
                } else {
                    if (cleanHistory) {
                        cleanHistory = false;
                        wv.loadUrl(mClient.HOST_URL + "/nearby/");
                    } else {
                        exitApp = true;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while reading history, such as a null item or title, ends in the exit
            // dialog.
            Common.logD("test", "entered back Exception");
            exitApp = true;
        }
        if (exitApp) {
            showExitDialog(mClient);
        }
        return exitApp;
    }

    /**
     * 置空载入对话框
     */
    public void close() {
        // Drops the reference without dismissing, so a dialog on screen stays open and its pending
        // timeout is not cancelled.
        mProDialog = null;
    }

}
