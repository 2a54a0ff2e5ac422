/*
 * Extracts ZIP archives, from a file path or an open stream, into a target directory, and packs a
 * file or directory tree into a DEFLATE archive at best compression. Both extract methods share
 * one loop: each entry name is joined to the target directory, checked by isInsideDir, then
 * written out or created as a folder. IOExceptions are printed and reported as false. compressFile
 * works out a path prefix to strip, then writeRecursive walks the tree and streams each file
 * through a buffer stacked on the ZipOutputStream.
 */
package com.caltatec.util.zip;

import com.caltatec.Common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipHandler {
	/**
	 * When true and the prefix holds more than one slash, compressFile cuts the source directory's
	 * own name from the prefix, so entries keep that name as their top folder.
	 */
	private static boolean isCreateSrcDir = true;

    /**
     * Returns true once every entry is read and false on any IOException, including one thrown
     * while resolving canonical paths. Entries that resolve outside mDir are skipped, not treated
     * as errors.
     */
    public static boolean UnZipFile(String mSourceZip, String mDir,String mCode) {
    	Common.logD("test", "Start unzip the zip file--" + mSourceZip);
        long mStart = System.currentTimeMillis();
        ZipInputStream zipIn = null;
        try {
            zipIn = new ZipInputStream(
                    new BufferedInputStream(new FileInputStream(mSourceZip)));
            ZipEntry zE = null;
            while ((zE = zipIn.getNextEntry()) != null) {
                // The raw entry name is appended, so a name such as ../x resolves above mDir and
                // is rejected by the check below.
                File file = new File(mDir + '/' + zE.getName());
                // 跳过解压到目标目录之外的条目
                if (!isInsideDir(file, mDir)) {
                    zipIn.closeEntry();
                    continue;
                }
                if (!zE.isDirectory()) {
                    File e = file.getParentFile();
                    if (!e.exists())
                        e.mkdirs();
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[128];
                        // 将压缩文件内容写入到这个文件中
                        int readedBytes;
                        // read stops at the end of the current entry, not the whole archive, so
                        // each pass of the outer loop copies exactly one entry.
                        while ((readedBytes = zipIn.read(buffer)) > 0) {
                            fos.write(buffer, 0, readedBytes);
                        }
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                } else {
                    file.mkdirs();
                }
                zipIn.closeEntry();
            }
            // Elapsed time is logged in whole seconds by integer division, e.g. 2500 ms logs 2;
            // archives with other names log nothing.
            if (mSourceZip.contains("js_css")) {
                Common.logD(
                        "test",
                        "Unzip download js css zip waste seconds are ----->"
                                + (System.currentTimeMillis() - mStart) / 1000);
            } else if (mSourceZip.contains("img")) {
                Common.logD(
                        "test",
                        "Unzip download img zip waste seconds are ----->"
                                + (System.currentTimeMillis() - mStart) / 1000);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zipIn != null) {
                try {
                    zipIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
    
    /**
     * Same extraction as UnZipFile, but reading from the caller's stream, which is closed in
     * finally whether extraction succeeds or not.
     */
    public static boolean UnZipFileStream(InputStream mSourceZip, String mDir,String mCode) {
        boolean result = false;
        try {
            ZipInputStream zipIn = new ZipInputStream(
                    new BufferedInputStream(mSourceZip));
            ZipEntry zE = null;
            while ((zE = zipIn.getNextEntry()) != null) {
                File file = new File(mDir + '/' + zE.getName());
                // 跳过解压到目标目录之外的条目
                if (!isInsideDir(file, mDir)) {
                    zipIn.closeEntry();
                    continue;
                }
                if (!zE.isDirectory()) {
                    File e = file.getParentFile();
                    if (!e.exists())
                        e.mkdirs();
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[128];
                        // 将压缩文件内容写入到这个文件中
                        int readedBytes;
                        while ((readedBytes = zipIn.read(buffer)) > 0) {
                            fos.write(buffer, 0, readedBytes);
                        }
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                } else {
                    file.mkdirs();
                }
                zipIn.closeEntry();
            }
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                mSourceZip.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links; the added separator stops a
     * sibling such as /data/app2 from passing as inside base /data/app.
     */
    private static boolean isInsideDir(File file, String dir) throws IOException {
        String base = new File(dir).getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals(base) || path.startsWith(base + File.separator);
    }
    
	/**
	 * Throws FileNotFoundException when the source is missing or is an empty directory, since an
	 * archive needs at least one entry.
	 */
	public static void compressFile(String mSrcFiles, final String archive, String comment) throws FileNotFoundException, IOException {
		File srcFile = new File(mSrcFiles);
		if (!srcFile.exists() || (srcFile.isDirectory() && srcFile.list().length == 0)) {
			throw new FileNotFoundException("File must exist and ZIP file must have at least one entry.");
		}
		final FileOutputStream mFos = new FileOutputStream(archive);
		// The CRC32 sees the compressed bytes going to the archive file, so the logged checksum
		// covers the archive, not the source data.
		CheckedOutputStream csum = new CheckedOutputStream(mFos, new CRC32());
		ZipOutputStream zos = new ZipOutputStream(csum);
		zos.setComment(comment);
		zos.setMethod(ZipOutputStream.DEFLATED);
		zos.setLevel(Deflater.BEST_COMPRESSION);
		final BufferedOutputStream out = new BufferedOutputStream(zos);

		String prefixDir;
		if (srcFile.isFile()) {
			prefixDir = mSrcFiles.substring(0, mSrcFiles.lastIndexOf("/") + 1);
		} else {
			prefixDir = mSrcFiles.replaceAll("/$", "") + "/";
		}
		// A prefix holding more than one slash loses its last segment: /data/res/ becomes /data/,
		// so entries start with res/. A single-slash prefix such as /res/ is left alone.
		if (prefixDir.indexOf("/") != prefixDir.length() - 1 && ZipHandler.isCreateSrcDir) {
			prefixDir = prefixDir.replaceAll("[^/]+/$", "");
		}
		writeRecursive(zos, out, srcFile, prefixDir);
		out.close();
		Common.logD("Checksum: " + csum.getChecksum().getValue());
	}

	/**
	 * Adds srcFile and, for a directory, all of its descendants depth-first. Each entry name is
	 * the absolute path with every occurrence of prefixDir removed and any trailing slash cut.
	 */
	private static void writeRecursive(ZipOutputStream zos, BufferedOutputStream bo, File srcFile, String prefixDir) throws IOException, FileNotFoundException {
		String filePath = srcFile.getAbsolutePath().replaceAll("//", "/");
		if (srcFile.isDirectory()) {
			filePath = filePath.replaceAll("/$", "") + "/";
		}
		// E.g. prefix /data/ and file /data/res/img/a.png give the entry res/img/a.png; a
		// directory gets its slash back when its entry is created.
		String entryName = filePath.replace(prefixDir, "").replaceAll("/$", "");
		if (srcFile.isDirectory()) {
			// An empty name means the directory is the prefix itself, so no entry is written for
			// it and only its children are added.
			if (!"".equals(entryName)) {
				Common.logD("正在创建目录 - " + srcFile.getAbsolutePath() + " entryName=" + entryName);
				ZipEntry zipEntry = new ZipEntry(entryName + "/");
				zos.putNextEntry(zipEntry);
			}
			File[] srcFiles = srcFile.listFiles();
			for (int i = 0; i < srcFiles.length; i++) {
				writeRecursive(zos, bo, srcFiles[i], prefixDir);
			}
		} else {
			Common.logD("正在写文件 - " + srcFile.getAbsolutePath() + " entryName=" + entryName);
			BufferedInputStream bi = new BufferedInputStream(new FileInputStream(srcFile));
			try {
				ZipEntry zipEntry = new ZipEntry(entryName);
				zos.putNextEntry(zipEntry);
				byte[] buffer = new byte[1024];
				int readCount = bi.read(buffer);
				while (readCount != -1) {
					bo.write(buffer, 0, readCount);
					readCount = bi.read(buffer);
				}
				// The flush must happen before the next putNextEntry, so that buffered bytes land
				// in this entry rather than the next one.
				bo.flush();
			} finally {
				bi.close();
			}
		}
	}
}
