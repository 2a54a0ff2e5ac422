/*
 * Android instrumentation tests for photo storage. setUp gives each test a new PhotoContentProvide
 * on the test context, a blank PhotoEntry and a PhotoGradeManager. The tests write to or clear the
 * provider's mDbPhoto store directly: testInsert adds rows and testDelAll removes them. startTest
 * and endTest only log.
 */
package com.caltatec.test.photo;

import android.database.Cursor;
import android.test.AndroidTestCase;
import android.util.Log;

import com.caltatec.Common;
import com.caltatec.grade.biz.PhotoGradeManager;
import com.caltatec.photo.PhotoContentProvide;
import com.caltatec.photo.domian.PhotoEntry;

import junit.framework.Test;

public class PhotoManagerTest extends AndroidTestCase {

	PhotoContentProvide photoContentProvide;

	PhotoEntry entry;

	PhotoGradeManager mPhotoGradeManger;

	/**
	 * JUnit 3 calls setUp before every test method, so the entry field refilled by testInsert
	 * never carries over into another test.
	 */
	@Override
	public void setUp() {
		photoContentProvide = new PhotoContentProvide(getContext());
		entry = new PhotoEntry();
		mPhotoGradeManger = new PhotoGradeManager();
	}

	public void testDel() {

	}

	public void testPhotoSqlite() {

	}

	public void testInviteTa() {
	}

	/**
	 * The same PhotoEntry object is set to identical values on each pass and handed to insertEntry
	 * fifty times.
	 */
	public void testInsert() {
		for (int i = 0; i < 50; i++) {
			entry.content = "你好";
			entry.uId = 1;
			entry.numPhoto = 2;
			entry.pId = 2;
			entry.url = "http://img1.photos.example/a/7b/91/7b9115b84a640479178e6c78c261a7fc.jpg";
			photoContentProvide.mDbPhoto.insertEntry(entry);
		}
	}

	public void testQuery() {
		Cursor cursos = null;
		boolean closeCursor = false;
		try {
			Common.logD("Photo", "count=" + cursos.getColumnCount());

			while (cursos.moveToNext()) {
				Common.logD("Photo", "content" + cursos.getString(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (closeCursor) {
				cursos.close();
			}
		}

	}

	@SuppressWarnings("static-access")
	public void testReplace() {

		PhotoEntry entry = new PhotoEntry();

		entry.content = "test_user";

	}

	public void testQueryByPid() {
		PhotoEntry pEntry = new PhotoEntry();

		Common.logD("Photo", "_id=" + pEntry.id);
	}

	public void testPhotoGrade() {
	}

	public void testGetImage() {
	}

	public void testDelAll() {
		photoContentProvide.mDbPhoto.delAll();
	}

	public void startTest(Test test) {
		Log.d("test", "start test");
	}

	public void endTest(Test test) {
		Log.d("test", "end test");
	}

}
