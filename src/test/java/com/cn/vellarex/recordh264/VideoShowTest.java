/*
 * Tests the recordings list screen with rows and files it writes itself into the app's external
 * files directory, each file in its own folder. It covers the empty hint, play, delete, the all,
 * invert and none buttons, the back key, and uploads to the stub server after a real sign-in.
 * Buttons without ids are found by tag. Rows are built through the list's adapter, so their views
 * are fresh ones bound to the same FileInfo objects the screen holds.
 */
package com.cn.vellarex.recordh264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cn.vellarex.recordh264.FileListAdapter.FileInfo;
import com.cn.vellarex.recordh264.db.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(HttpClientTestRunner.class)
public class VideoShowTest extends ServerTestCase {

	/** A recording on disk, in a folder of its own, and its row, as MainActivity writes them. */
	private static File video(String name) throws Exception {
		// The name is used for both the folder and the file in it. The row gets no image, a
		// duration of 5, upload 0 and the file's length.
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name + "/" + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("video " + name).getBytes());
		new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(
				"insert into video values(?,null,5,?,?,0,?)", new Object[] { file.getPath(), name, name, file.length() });
		return file;
	}

	private static ListView list(VideoShow activity) {
		return (ListView) activity.findViewById(R.id.filelist);
	}

	/**
	 * Binds a new view that is not attached to the list; clicks on its checkbox or buttons still
	 * reach the screen's own FileInfo.
	 */
	private static View row(VideoShow activity, int position) {
		return list(activity).getAdapter().getView(position, null, list(activity));
	}

	/**
	 * where is pasted into the SQL, so rows("1") counts every row.
	 */
	private static int rows(String where) {
		return new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("select path from video where " + where, null).getCount();
	}

	/**
	 * Searches the whole window; the tests take tags "1", "2" and "3" as check all, invert and
	 * none.
	 */
	private static View button(VideoShow activity, String tag) {
		return activity.getWindow().getDecorView().findViewWithTag(tag);
	}

	@Test
	public void listShowsTheRowsOrTheHint() throws Exception {
		VideoShow empty = Robolectric.setupActivity(VideoShow.class);
		// Opened on an empty table, the screen shows the hint; the second screen, opened after two
		// inserts, lists them, so rows are read when the screen is created.
		assertEquals(View.VISIBLE, empty.findViewById(R.id.tvEmptyHint).getVisibility());
		video("a.mp4");
		video("b.mp4");
		VideoShow activity = Robolectric.setupActivity(VideoShow.class);
		assertEquals(2, list(activity).getAdapter().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.tvEmptyHint).getVisibility());
	}

	@Test
	public void playOpensTheVideoOrToasts() throws Exception {
		File file = video("a.mp4");
		// b's row stays while its file is gone, and c's extension is not supported. The test takes
		// rows in insertion order, so a, b and c sit at positions 0, 1 and 2.
		video("b.mp4").delete();
		video("c.avi");
		VideoShow activity = Robolectric.setupActivity(VideoShow.class);
		list(activity).performItemClick(row(activity, 0), 0, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("video/*", intent.getType());
		assertEquals(file.getPath(), intent.getData().getPath());
		row(activity, 1).findViewById(R.id.btn_play).performClick();
		assertEquals("\u78c1\u76d8\u6587\u4ef6\u5df2\u88ab\u5220\u9664\uff0c\u8bf7\u70b9\u51fb\u5220\u9664\u6309\u94ae\u6e05\u9664\uff01",
				ShadowToast.getTextOfLatestToast());
		// An unsupported file toasts the open_file_error_format text, and the final null check
		// shows that neither failed click started anything.
		list(activity).performItemClick(row(activity, 2), 2, 2);
		assertEquals(activity.getString(R.string.open_file_error_format), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void deleteRemovesTheRowTheFileAndItsFolder() throws Exception {
		File file = video("a.mp4");
		video("b.mp4");
		VideoShow activity = Robolectric.setupActivity(VideoShow.class);
		row(activity, 0).findViewById(R.id.btn_delete).performClick();
		// Deleting a removes its whole folder, its row and its list entry, and b stays.
		assertFalse(file.getParentFile().exists());
		assertEquals(1, rows("1"));
		assertEquals(1, list(activity).getAdapter().getCount());
	}

	@Test
	public void allInvertAndNoneSetTheChecks() throws Exception {
		video("a.mp4");
		video("b.mp4");
		VideoShow activity = Robolectric.setupActivity(VideoShow.class);
		FileInfo a = (FileInfo) list(activity).getAdapter().getItem(0);
		FileInfo b = (FileInfo) list(activity).getAdapter().getItem(1);
		button(activity, "1").performClick();
		assertTrue(a.isCheck() && b.isCheck());
		// After check all, this click turns a off, so the invert leaves a on and b off.
		row(activity, 0).findViewById(R.id.check).performClick();
		button(activity, "2").performClick();
		assertTrue(a.isCheck() && !b.isCheck());
		button(activity, "3").performClick();
		assertFalse(a.isCheck() || b.isCheck());
	}

	@Test
	public void backKeyOpensMain() {
		VideoShow activity = Robolectric.setupActivity(VideoShow.class);
		// onKeyDown is called directly, not dispatched through the window.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	private void signedIn() throws Exception {
		LoginActivity login = signIn("zhang", "secret", address(), "oa");
		// A started activity marks a finished sign-in, so the server and run_id are set for the
		// upload.
		assertTrue(waitFor(5000, () -> shadowOf(login).peekNextStartedActivity() != null));
	}

	/** Opens the list, checks all and presses upload. */
	private static void upload() {
		VideoShow activity = Robolectric.setupActivity(VideoShow.class);
		// Checks all, then presses the first child of that button's parent, which the tests take
		// to be the upload button.
		button(activity, "1").performClick();
		((ViewGroup) button(activity, "1").getParent()).getChildAt(0).performClick();
	}

	@Test
	public void uploadSendsTheCheckedVideosAndDropsTheGoneOnes() throws Exception {
		File a = video("a.mp4");
		File b = video("b.mp4");
		// c's row points at a missing file; after the upload the test expects the row to be gone,
		// leaving two.
		video("c.mp4").delete();
		signedIn();
		upload();
		// The upload finishes off the main thread, so the test waits for the completion dialog's
		// message.
		waitForDialog("\u4e0a\u4f20\u5b8c\u6210");
		for (File video : new File[] { a, b }) {
			// Each file must arrive byte for byte under its own name. Its info line holds the
			// user, the database, the path the server returned, the values 1 and 5, and the file
			// name sent as dbPath.
			assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(folder, video.getName()).toPath()));
			assertTrue(Files.readAllLines(new File(folder, "videos").toPath())
					.contains("zhang\toa\t/" + video.getName() + "\t1\t5\t" + video.getName()));
		}
		assertEquals(2, rows("upload=1"));
		assertEquals(2, rows("1"));
	}

	@Test
	public void uploadWithNothingChosenToasts() throws Exception {
		// With no rows and no sign-in, the upload stops at a toast.
		upload();
		assertEquals("\u8bf7\u9009\u62e9\u672a\u4e0a\u4f20\u7684\u6587\u4ef6", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void uploadWithTheServerDownShowsTheError() throws Exception {
		video("a.mp4");
		signedIn();
		// Stopping the stub after sign-in makes the upload's connection fail, which must show the
		// error dialog and mark no row uploaded.
		server.stop(0);
		upload();
		waitForDialog("\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u53ca\u7528\u6237\u5bc6\u7801\uff01");
		assertEquals(0, rows("upload=1"));
	}
}
