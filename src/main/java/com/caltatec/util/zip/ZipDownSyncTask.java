package com.caltatec.util.zip;

import android.os.AsyncTask;

import com.caltatec.Common;
import com.caltatec.JJDDApplication;
import com.caltatec.JJDDClient;
import com.caltatec.R;
import com.caltatec.consts.BooleanPools;
import com.caltatec.db.XmlDB;
import com.caltatec.manager.DialogManager;
import com.caltatec.util.HttpUtil;
import com.caltatec.util.encrypt.MD5;
import com.caltatec.util.file.FileHandler;
import com.caltatec.util.net.GetRequest;
import com.caltatec.util.net.HttpException;
import com.caltatec.util.net.HttpUrlHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class ZipDownSyncTask extends AsyncTask<String, Integer, String[]> {

	public static ZipDownSyncTask mZipDownSyncTask;
	/**
	 * Equals DownloadHandler's failure code 2, and onPostExecute compares it with mDownRes as
	 * such.
	 */
	private static final int 	   DONW_JSCSS_SUCCESS = 2;
	public static final int 	   JS_CSS_UPDATE =  0;
	public static final int        IMG_UPDATE    =  1;
	public static final int        DOWN_IMG_SUCCESS = 3;
	public static final int        UNZIP_WAIT_MESSAGE = 4;
	public static final int        UNZIP_SUCCESS_MESSAGE = 5;
	public static final String     mJsCssKey  = "JsCss";
	public static final String     mImgKey    = "Img";
	public static final String     UNZIP_LOCAL_IMAGE_ERROR     = "unzipImageError";
	private static final String    SHOW_ERROR_MESSAGE          = "errorMessage";
	private static final String    SHOW_ERROR_BYTE             = "errorByte";
	private static final String    SHOW_LOCAL_PAGE             = "localPage";
	private static final String    SHOW_DOWNLOAD_JS_ERROR      = "downloadJsError";
	private static final String    SHOW_DOWNLOAD_IMAGE_ERROR      = "downloadImageError";

	private JJDDClient  mClient;
	private int         mJsCssVer;
	private int         mImgVer;
	/**
	 * Server versions, indexed by JS_CSS_UPDATE and IMG_UPDATE.
	 */
	private int[]       versions=new int[2];
	private boolean     isRevised=false;
	/**
	 * -1 until a download runs; then DownloadHandler's code, or 10 when the download succeeded but
	 * unzipping or the version check failed.
	 */
	private int         mDownRes = -1;
	private XmlDB       mXmlDB ;
	private String      mUrl,userAgent;
	private String      mPath,filePath,fileUrl;
	private byte[] 		htmlBytes;
	private HttpUtil    mHttpUtil;
	private GetRequest  request;
	
	public ZipDownSyncTask(JJDDClient mClient) {
		this.mClient = mClient;
		mXmlDB = XmlDB.getInstance(this.mClient);
		mHttpUtil=HttpUtil.getHttpUtil(mClient);
	}
	
	/**
	 * Returns a new task on every call; the static field is neither read nor written here.
	 */
	public static ZipDownSyncTask getInstance(JJDDClient mClient) {
		ZipDownSyncTask mZipDownSyncTask = null;
		if (mZipDownSyncTask == null) {
			mZipDownSyncTask = new ZipDownSyncTask(mClient);
		}
		return mZipDownSyncTask;
	}

	@Override
	protected String[] doInBackground(String... params) {
		String[] res;
		mPath = Common.mCachePath;
		// No stored js/css version gives -1, so any non-negative server version triggers a
		// download; the image default 1 matches the version saved when the bundled zip is
		// unpacked.
		mJsCssVer = mXmlDB.getKeyIntValue(mJsCssKey, -1);
		mImgVer = mXmlDB.getKeyIntValue(mImgKey, 1);
		
		Common.logD("test", "Client JsCss ver ----->" + mJsCssVer + " Client Image ver ----->"+ mImgVer);
		mUrl     = params[0];
		userAgent= params[1];
		// The cache file is named by the MD5 of the URL, with a suffix added for URLs containing
		// the three special markers.
		filePath = new StringBuilder(mPath)
			.append("/")
			.append(MD5.getMD5Str(mUrl)).toString();
		if(mUrl.contains("BackSkip")){
			filePath += "BackSkip";
		}else if(mUrl.contains("BackExit")){
			filePath += "BackExit";
		}else if (mUrl.contains("VirtualBackSource")) {
			filePath += "VirtualBackSource";
		}
		fileUrl = new StringBuilder("file://")
			.append(filePath).toString();
		if(mUrl.indexOf('#')>=0){
			fileUrl += "?"+mUrl.substring(mUrl.indexOf('#'), mUrl.length());
		}
		// On HttpException htmlBytes keeps its previous value, which is null for a fresh task.
		if (BooleanPools.mIsNew) {
			try {
				request  = new GetRequest(mUrl);
				htmlBytes= HttpUrlHelper.convertConToBytes(HttpUrlHelper.getData(request));
			} catch (HttpException e) {
				e.printStackTrace();
			}
		}else {
			htmlBytes=mHttpUtil.downloadHtml(mUrl, userAgent);
		}
		if (htmlBytes != null) {
		  Common.logD("test","The html is ----->" + mUrl+ " that down successfully and the length is ----->" + htmlBytes.length);
		}else {
		  Common.logD("test","The html is ----->" + mUrl + " that down fail and return null.");
		}
		// Once the client has confirmed finishing, nothing is downloaded and an error tag is
		// returned.
		if(!mClient.confirmFinish){
			if (BooleanPools.mIsNew) {
				versions=HttpUrlHelper.versions;
			}else {
				versions = mHttpUtil.gerZipVer();
			}
			// Without HTML the cached file is shown only when a cookie is present; otherwise
			// cookies and cached pages are cleared and an error is returned.
			if(htmlBytes == null ){
				if(new File(filePath).exists()){
					if(BooleanPools.mIsNew){
						if(!HttpUrlHelper.isCookieExisted()){
							FileHandler.delAllHtmls(mClient);
							DialogManager.cleanHistory = false;
							res = new String[]{ fileUrl, SHOW_ERROR_MESSAGE , mUrl};
						}else {
							Common.logD("test", "Start load the local html.");
							res = new String[]{ fileUrl, SHOW_LOCAL_PAGE , mUrl};
						}
			    	}else if(XmlDB.getInstance(mClient).getKeyStringValue(Common.COOKIE_KEY, "").
							equalsIgnoreCase("")){
						Common.logD("test","The cookie is uncommon and clear it.");
						mClient.mCookie = null;
						HttpUtil.mLocalCookieList.clear();
						HttpUtil.getHttpUtil(mClient).getHttpClientInstance().setCookieStore(null);
						FileHandler.delAllHtmls(mClient);
						DialogManager.cleanHistory = false;
						res = new String[]{ fileUrl, SHOW_ERROR_MESSAGE , mUrl};
					}else {
						Common.logD("test", "Start load the local html.");
						res = new String[]{ fileUrl, SHOW_LOCAL_PAGE , mUrl};
					}
				}else {
					Common.logD("test", "Load local html not exist and toast the dialog. ");
					res = new String[]{ "", SHOW_ERROR_MESSAGE , mUrl};
				}
				return res;
			}else if (htmlBytes.length > 0 && htmlBytes.length < 10) {
				if(htmlBytes[0] == 1){
					return new String[]{"", SHOW_ERROR_BYTE, mUrl};
				}
			}else if(htmlBytes.length==0){
				Common.logD("test", "The download html length is 0  and show a toast. ");
				DialogManager.getInstance(mClient).showToast4d("The download html length is 0");
				res = new String[]{ "", SHOW_ERROR_MESSAGE , mUrl};
				return res;
			}
			isRevised=false;
			// A missing main image resets the stored version to 1 and sets isRevised, so the
			// bundled zip is unpacked unless the server version differs.
			if (!FileHandler.isMainImgExist()) {
				Common.logD("test", "The main image file iv.jjdd is not exist.");
				XmlDB.getInstance(mClient).saveKeyIntValue(mImgKey, 1);
				mImgVer=1;
				isRevised=true;
			}
			Common.logD("test","Default img zip version is ----->" + mImgVer);
			Common.logD("test","Server img zip version is ----->" + versions[IMG_UPDATE]);
	        // Example: stored 1 and server 3 delete the cached pages, download the image zip, and
	        // on success store 3; equal versions with isRevised unpack the bundled asset instead.
	        if (mImgVer != versions[IMG_UPDATE]) {            
	            FileHandler.delAllHtmls(mClient);
                if (!downImgRemoteZIP(mClient.zipUrls[IMG_UPDATE], mPath, versions[IMG_UPDATE])) {
                	//既然下载失败,就不再解压
                	res = new String[]{ "", SHOW_DOWNLOAD_IMAGE_ERROR, mUrl };
	    			return res; 
	    		}
	    		mImgVer = versions[IMG_UPDATE];
                XmlDB.getInstance(mClient).saveKeyIntValue(mImgKey, mImgVer);
	            publishProgress(DOWN_IMG_SUCCESS);
	        }else if (isRevised) {
	        	FileHandler.delAllHtmls(mClient);
				try {
					Common.logD("test","Start unzip local image zip.");
					publishProgress(UNZIP_WAIT_MESSAGE);
					InputStream mFileIn=mClient.getAssets().open("jjdd_android_img.zip");
					if(!ZipHandler.UnZipFileStream(mFileIn,new StringBuilder(mPath)
	                        .append("/").toString(),"GBK")){
						Common.logD("test","Unzip local image zip error.");
						// This result has two elements; its branch in onPostExecute reads only
						// index 1.
						res = new String[] { "", UNZIP_LOCAL_IMAGE_ERROR };
	    				return res;
	                }
					XmlDB.getInstance(mClient).saveKeyIntValue(mImgKey, mImgVer);
					publishProgress(UNZIP_SUCCESS_MESSAGE);
					Common.logD("test","Unzip image zip successfully.");
					// The bundled zip must carry the server's image version, otherwise the unpack
					// counts as an error.
					if (!checkImgInZipVer()) {
						mDownRes = 10;
						Common.logD("test","Unzip local image zip error.");
						res = new String[] { "", UNZIP_LOCAL_IMAGE_ERROR };
	    				return res; 
					}
				} catch (IOException e) {
					e.printStackTrace();
					Common.logD("test","Unzip local image zip error.");
					res = new String[] { "", UNZIP_LOCAL_IMAGE_ERROR };
					return res;
				}
	        }
   	        
		    // second :JsCss 
	        
		    if (!FileHandler.isMainJsExist()) {
				Common.logD("test", "The Main Js Css file or header,footer html are not exist and we need to down JsCss zip again.");
			}
		    Common.logD("test","Default JsCss version is ----->" + mJsCssVer);
			Common.logD("test","Server JsCss version is ----->" + versions[JS_CSS_UPDATE]);
		    // Js/css are fetched when versions differ or the main js file is missing.
		    if (mJsCssVer != versions[JS_CSS_UPDATE] || !FileHandler.isMainJsExist()) {
	            FileHandler.delAllHtmls(mClient);
	            if (!downJsCssRemoteZIP(mClient.zipUrls[JS_CSS_UPDATE], mPath, versions[JS_CSS_UPDATE])) {
	    			Common.logD("-----------Download js css error.-----------");	                		
	    			//既然下载失败,就不再解压
					res = new String[]{ "", SHOW_DOWNLOAD_JS_ERROR, mUrl };
	    			return res; 
	            }	              
	        mJsCssVer = versions[JS_CSS_UPDATE];
	      
	        XmlDB.getInstance(mClient).saveKeyIntValue(mJsCssKey, mJsCssVer);
	        publishProgress(DONW_JSCSS_SUCCESS);
	        Common.logD("test", "Saved jsCss version is "+mJsCssVer);
	        // Cleared after new js/css are unpacked, so onPostExecute loads header and footer
	        // again.
	        mClient.headerFooterReady=false;
		    }
		    // store the html content to the sdcard and return the html path.
		    mHttpUtil.savaHtml2LocalPath(htmlBytes,filePath);
		    res = new String[]{ fileUrl, "", mUrl };
	    }else {
	    	res = new String[]{ "", SHOW_ERROR_MESSAGE , mUrl };
	    }
		return res;
		
	}
	
	// image zip file download;
	private boolean downImgRemoteZIP(String mUrl, String localPath, int mVer) {
		boolean resFlog = false;
		DownloadHandler mDown = new DownloadHandler(mClient);
        ((JJDDApplication) mClient.getApplication()).setDownHandler(mDown);
		mDownRes = mDown.downloadImgZip(mUrl, localPath, mVer);
		
		if (mDownRes == 0) {
	        if (ZipHandler.UnZipFile(new StringBuilder(mPath)
                    .append(mUrl.substring(mUrl.lastIndexOf("/"))).toString(), mPath,
                    "GBK")) {
		    	File mFile= new File(new StringBuilder(mPath)
	                    .append(mUrl.substring(mUrl.lastIndexOf("/")))
	                    .toString());
		        if(mFile.exists()){
		            mFile.delete();
		        }
		        resFlog = checkImgInZipVer();
	        }
	        // Only reached after a successful download, so mDownRes keeps the download's own code
	        // on a failed download.
	        if (!resFlog) {
		    	mDownRes = 10;
	        }
		}
		return resFlog;
	}

	/**
	 * Reads g/gv.jjdd from the cache and compares its integer with the server js/css version; an
	 * empty file or a read error gives false.
	 */
	public boolean checkJsCssInZipVer() {
		boolean resFlog = false;
		boolean isLegal = false;
		String mResVerCode = null;
		try {
			mResVerCode = FileHandler.readFileToString(new StringBuilder(mPath)
					.append("/g/gv.jjdd").toString());
			if (!"".equals(mResVerCode)) {
				isLegal = true;
			}
			if (isLegal) {
				int mVerCode = Integer.parseInt(mResVerCode);
				if (mVerCode == versions[JS_CSS_UPDATE]) {
					resFlog = true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return resFlog;
	}

	/**
	 * Same check as the js/css one, on i/iv.jjdd and the server image version.
	 */
	public boolean checkImgInZipVer() {
		boolean resFlog = false;
		boolean isLegal = false;
		String mResVerCode = null;
		try {
			mResVerCode = FileHandler.readFileToString(new StringBuilder(mPath)
					.append("/i/iv.jjdd").toString());
			if (!"".equals(mResVerCode)) {
				isLegal = true;
			}
			if (isLegal) {
				int mVerCode = Integer.parseInt(mResVerCode);
				if (mVerCode == versions[IMG_UPDATE]) {
					resFlog = true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return resFlog;
	}

	// main, js and css 's zip file download;
	private boolean downJsCssRemoteZIP(String mUrl, String localPath, int mVer) {
		boolean resFlog = false;
		DownloadHandler mDown = new DownloadHandler(mClient);
		
        ((JJDDApplication) mClient.getApplication()).setDownHandler(mDown);
		mDownRes = mDown.downLoadJsCssZip(mUrl, localPath, mVer);
		if (mDownRes == 0) {
	        if (ZipHandler.UnZipFile(new StringBuilder(mPath)
                    .append(mUrl.substring(mUrl.lastIndexOf("/"))).toString(), mPath,
                    "GBK")) {
		    	File mFile= new File(new StringBuilder(mPath)
	                    .append(mUrl.substring(mUrl.lastIndexOf("/")))
	                    .toString());
		        if(mFile.exists()){
		            mFile.delete();
		        }
		        resFlog = checkJsCssInZipVer();
	        }
	        // 解压或版本校验失败时标记为错误
		    if (!resFlog) {
		    	mDownRes = 10;
	        }
		}
		return resFlog;
	}

	@Override
	protected void onPostExecute(String[] result) {
		// Tags are compared case-insensitively against the constants; an empty tag falls to the
		// last branch.
		if (UNZIP_LOCAL_IMAGE_ERROR.equalsIgnoreCase(result[1])) { // 解压缩本地图片包或者下载图片包提示错误
			if (!mClient.confirmFinish) {
				DialogManager.getInstance(mClient).showErrorTipOfSdcard(mClient);
			}
			// 为网络连接或无效页面
		} else if (SHOW_ERROR_MESSAGE.equalsIgnoreCase(result[1])) {
			if (!mClient.confirmFinish) {
				// For the home URL the user is sent to network settings; for any other page only a
				// toast is shown.
				if (mClient.HOST_URL.equalsIgnoreCase(result[2])) {
					DialogManager.getInstance(mClient).outToNetSetting(mClient, result[2]);
				}else {
				  DialogManager.getInstance(mClient).showShortToast(mClient.getString(R.string.neterror));
				}
				DialogManager.getInstance(mClient).hideLoadingDialog();
			}
			//下载JS 或IMG包错误
		} else if (SHOW_DOWNLOAD_IMAGE_ERROR.equalsIgnoreCase(result[1]) || SHOW_DOWNLOAD_JS_ERROR. equalsIgnoreCase(result[1])) {
			// The network message appears only for mDownRes 2 or 10; a stopped download (1) shows
			// none.
			if (DONW_JSCSS_SUCCESS == mDownRes||mDownRes==10) {
				// 网络状态错误
				if (mClient.HOST_URL.equalsIgnoreCase(result[2])) {
					DialogManager.getInstance(mClient).outToNetSetting(mClient, result[2]);
				} else {
					DialogManager.getInstance(mClient).showShortToast(mClient.getString(R.string.neterror));
				}
			}
			DialogManager.getInstance(mClient).hideLoadingDialog();
			// 什么都不做的情况
		} else if (SHOW_ERROR_BYTE.equalsIgnoreCase(result[1])) {
			DialogManager.getInstance(mClient).showToast4d("enter back and do nothing");
			// 本地页面
		} else if (SHOW_LOCAL_PAGE.equalsIgnoreCase(result[1])) {
			if (!mClient.confirmFinish) {
				Common.logD("test", "Load local head and foot html and the status is  ----->" + mClient.headerFooterReady);
				// When header and footer are not ready, the body load is handed to
				// FootHeaderSyncTask, which waits for them, and their load is started here.
				if (!mClient.headerFooterReady) {
					if (!"".equalsIgnoreCase(result[0])) {
						FootHeaderSyncTask mHeadTask = new FootHeaderSyncTask(mClient);
						mHeadTask.execute(result[0]);
					}
					mClient.loadHeaderFooterUrl();
				} else {
					mClient.mBodyWebView.loadUrl(result[0]);
				}
			}
			// 正常的访问以下
		} else {
			if (!mClient.headerFooterReady) {
				if (!"".equalsIgnoreCase(result[0])) {
					FootHeaderSyncTask mHeadTask = new FootHeaderSyncTask(mClient);
					mHeadTask.execute(result[0]);
				}
				mClient.loadHeaderFooterUrl();
			} else {
				mClient.mBodyWebView.loadUrl(result[0]);
			}
		}

		// Hides the loading dialog 500 ms later on the Timer's thread, then cancels the timer so
		// its thread ends.
		final Timer timer = new Timer();
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				DialogManager.getInstance(mClient).hideLoadingDialog();
				timer.cancel();
			}
		};
		timer.schedule(tt, 500);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Only a default case exists, so published progress codes reach the base method and show
		// nothing.
		switch (values[0]) {
		default:
			super.onProgressUpdate(values);
			break;
		}
	}

}
