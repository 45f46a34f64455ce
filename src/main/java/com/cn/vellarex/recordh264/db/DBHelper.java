/*
 * Opens the app's video.db at schema version 1 and creates the video table on first use. The table
 * is keyed by file path, so a path has at most one row, and inserts without a column list must
 * follow its column order.
 */
package com.cn.vellarex.recordh264.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 视频数据库，表video保存录制的视频
 *
 */
public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context) {
		super(context, "video.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// duration 秒，upload 0未上传 1已上传，size 字节
		db.execSQL("create table video(path text primary key,imgpath text,duration integer,title text,displayname text,upload integer default 0,size integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
