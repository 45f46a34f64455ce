/*
 * Runs MainActivity under Robolectric to check that one start-and-stop pair of clicks leaves
 * exactly one video row in the expected layout, and that the list button opens VideoShow and
 * finishes this screen.
 */
package com.cn.vellarex.recordh264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import com.cn.vellarex.recordh264.db.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void recordingWritesARowInAFolderOfItsOwn() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// The first click starts, since recorder is null; the second stops and inserts the row.
		activity.findViewById(R.id.btn_record).performClick();
		activity.findViewById(R.id.btn_record).performClick();
		Cursor c = new DBHelper(activity).getReadableDatabase()
				.rawQuery("select path,displayname,upload from video", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		File video = new File(c.getString(0));
		// displayname is the folder name plus .mp4, because startRecord names both from one
		// timestamp; upload starts at 0.
		assertEquals(video.getParentFile().getName() + ".mp4", c.getString(1));
		assertEquals(0, c.getInt(2));
	}

	@Test
	public void listButtonOpensVideoShow() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		activity.findViewById(R.id.btn_list).performClick();
		assertEquals(VideoShow.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
