/*
 * Lists recorded videos from the local "video" table and lets the user play, delete, select and
 * upload them. setFileListAdapter fills mFileLists, which backs FileListAdapter. The selection,
 * delete and upload actions all work on that same list and on the db handle opened there, which
 * stays open until onDestroy. Upload runs HandlerNet on a worker thread that posts results back
 * through handler, sharing creatingProgress with it. A full wake lock is held while the activity
 * lives.
 */
package com.cn.vellarex.recordh264;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.cn.vellarex.recordh264.FileListAdapter.FileInfo;
import com.cn.vellarex.recordh264.db.DBHelper;
import com.cn.vellarex.recordh264.net.HandlerNet;

import java.io.File;
import java.util.ArrayList;

public class VideoShow extends Activity implements OnItemClickListener {
	public static final String TAG = "FileListActivity";
	private ListView lvFileList;
	private FileListAdapter mFileListAdapter;
	private ArrayList<FileInfo> mFileLists;
	/**
	 * Opened in setFileListAdapter and reused by deleteFile and the upload worker; it is closed
	 * only in onDestroy.
	 */
	private SQLiteDatabase db;
	private PowerManager.WakeLock mWakeLock = null;
	/**
	 * Shared by the UI thread and the upload worker; each result message dismisses it and sets it
	 * back to null.
	 */
	private ProgressDialog creatingProgress = null;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (db != null) {
			db.close();
		}
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.filelist);
		lvFileList = findViewById(R.id.filelist);
		lvFileList.setEmptyView(findViewById(R.id.tvEmptyHint));
		lvFileList.setOnItemClickListener(this);
		setFileListAdapter();
		if (mWakeLock == null) {
			// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired, and
			// ON_AFTER_RELEASE keeps it lit briefly after onDestroy releases it.
			mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
					.newWakeLock(PowerManager.FULL_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP
							| PowerManager.ON_AFTER_RELEASE,
							"fullon");
			if (mWakeLock != null) {
				mWakeLock.acquire();
			}
		}

	}

	// 从数据库读取视频列表并设置Adapter
	public void setFileListAdapter() {
		DBHelper dbHelper = new DBHelper(this);
		db = dbHelper.getWritableDatabase();
		String sql = "select path,imgpath,duration,title,displayname,upload,size from video";
		Cursor c = db.rawQuery(sql, null);
		mFileLists = new ArrayList<FileInfo>();// 没有视频时按钮也要用
		mFileListAdapter = new FileListAdapter(this, mFileLists);
		// With no rows the ListView gets a null adapter, so its empty view tvEmptyHint is shown.
		if (c == null || c.getCount() < 1) {
			lvFileList.setAdapter(null);
			return;
		}
		while (c.moveToNext()) {
			// Column indexes follow the select list: 0 is path and 6 is size, and upload at index
			// 5 becomes true for any positive value, for example 1 marks the file as already
			// uploaded.
			FileInfo info = new FileInfo(c.getString(0), false, c.getLong(6),
					c.getInt(5) > 0);
			info.setDuration(c.getInt(2));
			info.setFileName(c.getString(4));
			info.setTitle(c.getString(3));
			info.setImgPath(c.getString(1));
			mFileLists.add(info);
		}
		if (c != null) {
			c.close();
		}
		lvFileList.setAdapter(mFileListAdapter);
	}

	/**
	 * File.listFiles returns null when the path is not a readable directory, so callers get null
	 * in that case.
	 */
	public File[] folderScan(String path) {
		File file = new File(path);
		File[] files = file.listFiles();
		return files;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		FileListAdapter adapter = (FileListAdapter) parent.getAdapter();
		FileInfo info = (FileInfo) adapter.getItem(position);
		if (!info.isDirectory()) {
			if (info.isSupportedFile()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("oneshot", 0);
				intent.putExtra("configchange", 0);
				Uri uri = Uri.fromFile(new File(info.getFilePath()));
				intent.setDataAndType(uri, "video/*");
				startActivity(intent);

			} else {
				toast(getString(R.string.open_file_error_format));
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens MainActivity and finishes this activity, then still passes the key on to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void toast(CharSequence message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * 手机回放视频
	 * 
	 * @param view
	 */
	public void showMove(View view) {
		if (view instanceof Button) {
			Button btn = (Button) view;
			// This button's tag must be the video path string; when that file is gone from disk,
			// only a toast is shown.
			String path = (String) btn.getTag();
			File file = new File(path);
			if (!file.exists()) {
				Toast.makeText(this, "\u78c1\u76d8\u6587\u4ef6\u5df2\u88ab\u5220\u9664\uff0c\u8bf7\u70b9\u51fb\u5220\u9664\u6309\u94ae\u6e05\u9664\uff01",
						Toast.LENGTH_LONG).show();

			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("oneshot", 0);
				intent.putExtra("configchange", 0);
				Uri uri = Uri.fromFile(new File(path));
				intent.setDataAndType(uri, "video/*");
				startActivity(intent);
			}

		}
	}

	/**
	 * 删除文件
	 * 
	 * @param view
	 */
	public void deleteFile(View view) {
		if (view instanceof Button) {
			Button btn = (Button) view;
			// Here the tag must be the FileInfo itself; the row is deleted from the table first,
			// then the entry is removed from mFileLists and the adapter is refreshed.
			FileInfo file = (FileInfo) btn.getTag();
			String sql = "delete from video where path=?";
			db.execSQL(sql, new Object[] { file.getFilePath() });
			mFileLists.remove(file);
			File videoFile=new File(file.getFilePath());//如果本地存在视频文件，删除文件及其所在目录
			if(videoFile.exists()){
				// The parent directory is deleted after the file; File.delete removes a directory
				// only if it is empty, so a folder holding other files stays.
				File dir=	videoFile.getParentFile();
				videoFile.delete();
				dir.delete();
			}
			mFileListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 上传视频
	 * 
	 * @param view
	 */
	public void upload(View view) {
		// Upload starts only if at least one entry is checked and not yet uploaded; otherwise it
		// shows a toast and returns.
		boolean result = false;
		for (FileInfo file : mFileLists) {
			if (file.isCheck() && !file.isUpload()) {
				result = true;
				break;
			}
		}
		if (!result) {
			Toast.makeText(this, "\u8bf7\u9009\u62e9\u672a\u4e0a\u4f20\u7684\u6587\u4ef6", Toast.LENGTH_LONG).show();
			return;
		}
		createProgress();// 在启动线程前创建，上传时要用
		// The worker prepares its own Looper and then loops, so it stays alive after sync returns;
		// results reach the UI only through handler.
		new Thread() {
			public void run() {
				Looper.prepare();
				sync();
				Looper.loop();
			};
		}.start();

	}

	private void createProgress() {
		creatingProgress = new ProgressDialog(this);
		creatingProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		creatingProgress.setCancelable(false);
		creatingProgress.setCanceledOnTouchOutside(false);
		creatingProgress.setMessage("\u6b63\u5728\u4e0a\u4f20\u6587\u4ef6\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85");
		creatingProgress.setTitle("\u89c6\u9891\u4e0a\u4f20");
		creatingProgress.show();
	}

	/**
	 * Chains the network check, login and HandlerNet.upload, which receives the db, list, dialog
	 * and handler. The outcome becomes message 2 or 4, or 3 with the error text in obj when the
	 * network check or login fails.
	 */
	private void sync() {
		if (HandlerNet.CheckNet(this)) {
			if (HandlerNet.login(this)) {
				if (HandlerNet.upload(this, db, mFileLists, creatingProgress,
						handler)) {
					handler.sendEmptyMessage(2);
				} else {
					handler.sendEmptyMessage(4);
				}

			} else {
				Message msg = Message.obtain();
				msg.what = 3;
				msg.obj = "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u53ca\u7528\u6237\u5bc6\u7801\uff01";
				handler.sendMessage(msg);

			}
		} else {
			Message msg = Message.obtain();
			msg.what = 3;
			msg.obj = "\u7f51\u7edc\u6545\u969c\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\uff01";
			handler.sendMessage(msg);

		}
	}

	/**
	 * 选择上传的文件
	 * 
	 * @param view
	 */
	public void checked(View view) {
		if (view instanceof Button) {
			Button btn = (Button) view;
			String tag = (String) btn.getTag();
			// The tag must parse as an int: 1 checks every entry, 2 inverts each one and 3 clears
			// all. Any other number only refreshes the list, and a non-numeric tag throws
			// NumberFormatException.
			int flag = Integer.parseInt(tag);
			switch (flag) {
			case 1:// 全选
				for (int i = 0; i < mFileListAdapter.getCount(); i++) {
					FileInfo file = (FileInfo) mFileListAdapter.getItem(i);
					file.setCheck(true);
				}
				break;
			case 2:// 反选
				for (int i = 0; i < mFileListAdapter.getCount(); i++) {
					FileInfo file = (FileInfo) mFileListAdapter.getItem(i);
					if (file.isCheck()) {
						file.setCheck(false);
					} else {
						file.setCheck(true);
					}

				}
				break;
			case 3:// 全不选
				for (int i = 0; i < mFileListAdapter.getCount(); i++) {
					FileInfo file = (FileInfo) mFileListAdapter.getItem(i);
					file.setCheck(false);
				}
				break;
			default:
				break;
			}
			mFileListAdapter.notifyDataSetChanged();
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				createProgress();
				break;
			case 2:// 上传结束
				// Each result case dismisses and clears creatingProgress; an exception from
				// dismiss is printed, and the field is still set to null.
				try {
					if (creatingProgress != null) {
						creatingProgress.dismiss();
					}
					creatingProgress = null;
				} catch (Exception e) {
					e.printStackTrace();
					creatingProgress = null;
				}
				mFileListAdapter.notifyDataSetChanged();
				showDialog("\u4e0a\u4f20\u5b8c\u6210");
				break;
			case 3:// 显示错误信息
				try {
					if (creatingProgress != null) {
						creatingProgress.dismiss();
					}
					creatingProgress = null;
				} catch (Exception e) {
					e.printStackTrace();
					creatingProgress = null;
				}
				String text = (String) msg.obj;
				showDialog(text);
				break;
			case 4:// 上传失败
				try {
					if (creatingProgress != null) {
						creatingProgress.dismiss();
					}
					creatingProgress = null;
				} catch (Exception e) {
					e.printStackTrace();
					creatingProgress = null;
				}
				mFileListAdapter.notifyDataSetChanged();
				showDialog("\u4e0a\u4f20\u5931\u8d25");
				break;
			// Message 220 carries a CharSequence in obj that replaces the progress dialog's title;
			// it relies on creatingProgress still being set.
			case 220:
				creatingProgress.setTitle((CharSequence) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	private void showDialog(String text) {
		new AlertDialog.Builder(this).setTitle("\u63d0\u793a").setMessage(text)
				.setPositiveButton("OK", null).create().show();
	}

}
