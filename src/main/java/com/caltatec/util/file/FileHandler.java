package com.caltatec.util.file;

import android.content.Context;

import com.caltatec.Common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

/**
 * Files of the page cache under Common.mCachePath: the saved pages (named by the MD5 of their URL,
 * see ZipDownSyncTask) and the unpacked JS/CSS and image packages with their version files.
 */
public class FileHandler {

	/** A cached page: 32 hex digits, maybe followed by one of the history markers. */
	private static final Pattern HTML_NAME = Pattern
			.compile("[0-9a-f]{32}(BackSkip|BackExit|VirtualBackSource)?");

	/**
	 * Deletes every cached page, so the next visit downloads it again. The packages and other
	 * cache files stay.
	 */
	public static void delAllHtmls(Context context) {
		if (Common.mCachePath == null) {
			return;
		}
		File[] files = new File(Common.mCachePath).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isFile() && HTML_NAME.matcher(file.getName()).matches()) {
				file.delete();
			}
		}
	}

	/** The image package is unpacked when its version file i/iv.jjdd exists. */
	public static boolean isMainImgExist() {
		return Common.mCachePath != null && new File(Common.mCachePath, "i/iv.jjdd").isFile();
	}

	/**
	 * The JS/CSS package is unpacked when its version file g/gv.jjdd and the header and footer
	 * pages it brings exist.
	 */
	public static boolean isMainJsExist() {
		if (Common.mCachePath == null) {
			return false;
		}
		return new File(Common.mCachePath, "g/gv.jjdd").isFile()
				&& new File(Common.mCachePath, "header.html").isFile()
				&& new File(Common.mCachePath, "footer.html").isFile();
	}

	/** The whole file as UTF-8 text, trimmed (a version file holds one number). */
	public static String readFileToString(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return new String(out.toByteArray(), "UTF-8").trim();
		} finally {
			in.close();
		}
	}
}
