/*
 * Backs a list view with the caller's ArrayList of FileInfo entries, one row per entry. Each row
 * shows a thumbnail decoded from disk, a title, an info line and a checkbox. The adapter stores
 * the list reference rather than a copy, so adding or removing entries in that list changes the
 * rows on the next redraw. A checkbox click writes straight into its entry's check flag. The play
 * and delete buttons are only tagged here, with the file path and the whole entry, so a click on
 * them can find its entry.
 */
package com.cn.vellarex.recordh264;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 视频列表
 *
 */
public class FileListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<FileInfo> files;

	public FileListAdapter(Context context, ArrayList<FileInfo> files) {
		this.context = context;
		this.files = files;
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so an entry's id changes when an entry before it is
		// removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row may still show another entry's data, so every widget below is set again
		// on each bind.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.file_item, parent, false);
		}
		// The info line divides the byte size by 1024 with integer division, so 1,500 bytes shows
		// as 1KB and anything under 1,024 bytes as 0KB.
		final FileInfo info = files.get(position);
		ImageView img = convertView.findViewById(R.id.img);
		// Clearing the image for an entry without a thumbnail keeps a recycled row from showing
		// the previous entry's picture; decodeFile runs on every bind, with no caching.
		if (info.getImgPath() == null) {
			img.setImageDrawable(null);
		} else {
			img.setImageBitmap(BitmapFactory.decodeFile(info.getImgPath()));
		}
		((TextView) convertView.findViewById(R.id.title)).setText(info.getTitle());
		// 文件名 时长 大小 是否已上传
		((TextView) convertView.findViewById(R.id.info)).setText(info.getFileName() + "  "
				+ info.getDuration() + "\u79d2  " + info.getSize() / 1024 + "KB  "
				+ (info.isUpload() ? "\u5df2\u4e0a\u4f20" : "\u672a\u4e0a\u4f20"));
		CheckBox check = convertView.findViewById(R.id.check);
		check.setChecked(info.isCheck());
		// A click listener rather than a change listener: setChecked during binding fires no
		// click, so rebinding a recycled row never writes one entry's state into another. Each
		// bind replaces the listener with one that holds this row's entry.
		check.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				info.setCheck(((CheckBox) v).isChecked());
			}
		});
		convertView.findViewById(R.id.btn_play).setTag(info.getFilePath());
		convertView.findViewById(R.id.btn_delete).setTag(info);
		return convertView;
	}

	/**
	 * 视频文件信息
	 *
	 */
	public static class FileInfo {
		private String filePath;
		private boolean directory;
		private long size;
		private boolean upload;
		private boolean check;
		private String fileName;
		private String title;
		private String imgPath;
		/** 时长，秒 */
		private int duration;

		/**
		 * Only path, directory flag, size and upload state are set here; name, title and image
		 * path stay null, duration 0 and check false until their setters run.
		 */
		public FileInfo(String filePath, boolean directory, long size, boolean upload) {
			this.filePath = filePath;
			this.directory = directory;
			this.size = size;
			this.upload = upload;
		}

		/** 录制的和可播放的视频文件 */
		public boolean isSupportedFile() {
			// Matches on the lower-cased suffix, so "A.MP4" and "b.3gp" pass while "c.avi" or a
			// path with no extension fails.
			String path = filePath.toLowerCase();
			return path.endsWith(".mp4") || path.endsWith(".3gp");
		}

		public boolean isDirectory() {
			return directory;
		}

		public String getFilePath() {
			return filePath;
		}

		public long getSize() {
			return size;
		}

		public boolean isUpload() {
			return upload;
		}

		public void setUpload(boolean upload) {
			this.upload = upload;
		}

		public boolean isCheck() {
			return check;
		}

		public void setCheck(boolean check) {
			this.check = check;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getImgPath() {
			return imgPath;
		}

		public void setImgPath(String imgPath) {
			this.imgPath = imgPath;
		}

		public int getDuration() {
			return duration;
		}

		public void setDuration(int duration) {
			this.duration = duration;
		}
	}
}
