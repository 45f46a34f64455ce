/*
 * Records video with audio from the camera into an MP4 file with H.264 video and AAC audio, then
 * saves a thumbnail and adds a row to the video table. One button toggles between startRecord and
 * stopRecord, and whether recorder is null is the only record of whether a recording is running.
 * The camera is opened in onResume and released in onPause. It is unlocked while the MediaRecorder
 * uses it and locked again once the recorder is released. If starting fails, the recorder is reset
 * so the button can be pressed again.
 */
package com.cn.vellarex.recordh264;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.cn.vellarex.recordh264.db.DBHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 录像类，H264编码，录好的视频写入数据库
 *
 */
public class MainActivity extends Activity implements SurfaceHolder.Callback {
	private Camera camera;
	private MediaRecorder recorder;
	private SurfaceHolder holder;
	/** 录像按钮 */
	private Button btn_record;
	/** 正在录制的文件 */
	private File videoFile;
	/**
	 * Set by startRecord and read by stopRecord for the row's title and for the duration.
	 */
	private Date startTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		holder = ((SurfaceView) findViewById(R.id.preview)).getHolder();
		holder.addCallback(this);
		btn_record = findViewById(R.id.btn_record);
		btn_record.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// A non-null recorder means a recording is running, so this click stops it.
					if (recorder == null) {
						startRecord();
					} else {
						stopRecord();
					}
				} catch (Exception e) {
					// When stopRecord fails, its own finally block has already cleared recorder.
					// So only a failure while starting a recording reaches the cleanup below.
					e.printStackTrace();
					if (recorder != null) {// 失败后可以重新录像
						recorder.release();
						recorder = null;
						// startRecord unlocked the camera for the recorder, so it is locked back
						// for the preview and the next recording.
						camera.lock();
						btn_record.setText("\u5f00\u59cb\u5f55\u50cf");
					}
					Toast.makeText(MainActivity.this, "\u5f55\u50cf\u5931\u8d25", Toast.LENGTH_LONG).show();
				}
			}
		});
		findViewById(R.id.btn_list).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, VideoShow.class));
				// finish closes the recorder screen, so onPause then stops any running recording
				// and releases the camera.
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Opened on each resume and released on each pause, so the camera is held only while this
		// screen is in front.
		camera = Camera.open();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A recording still running when the screen is left is stopped and saved like a normal
		// stop.
		if (recorder != null) {
			try {
				stopRecord();
			} catch (RuntimeException e) {// 还没有数据时stop会失败
				e.printStackTrace();
			}
		}
		// Released only after stopRecord, because stopRecord calls lock on the camera.
		camera.release();
		camera = null;
	}

	/**
	 * 开始录像，每个视频一个目录，以时间命名
	 */
	private void startRecord() throws Exception {
		// One timestamp gives the folder name, the file name, the title and the duration. The
		// yyyyMMddHHmmss pattern gives a 14-digit name, so two starts in the same second map to
		// the same folder and file.
		startTime = new Date();
		String name = new SimpleDateFormat("yyyyMMddHHmmss").format(startTime);
		File dir = new File(getExternalFilesDir(null), name);
		dir.mkdirs();
		videoFile = new File(dir, name + ".mp4");
		// The camera has to be unlocked before setCamera. The calls below keep MediaRecorder's
		// required order: sources, output format, encoders, output file, then prepare and start.
		camera.unlock();
		recorder = new MediaRecorder();
		recorder.setCamera(camera);
		recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		recorder.setOutputFile(videoFile.getAbsolutePath());
		// The recorder draws its preview into the same surface the camera preview uses.
		recorder.setPreviewDisplay(holder.getSurface());
		recorder.prepare();
		recorder.start();
		btn_record.setText("\u505c\u6b62\u5f55\u50cf");
	}

	/**
	 * 停止录像，生成缩略图，写入数据库
	 */
	private void stopRecord() {
		try {
			recorder.stop();
		} finally {// stop失败时也释放，可以重新录像
			recorder.release();
			recorder = null;
			camera.lock();
			btn_record.setText("\u5f00\u59cb\u5f55\u50cf");
		}
		// Reached only when stop succeeded. A failed stop rethrows after the finally block, so no
		// thumbnail or row is written for it.
		String path = videoFile.getAbsolutePath();
		String imgPath = null;
		try {
			// A null bitmap or any error while writing the JPEG leaves imgPath null, and the row
			// is still written, without an image.
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
			if (bitmap != null) {
				// The thumbnail goes beside the video with the extension swapped, so name.mp4 in
				// its folder gets name.jpg in the same folder.
				File img = new File(videoFile.getParentFile(), videoFile.getName().replace(".mp4", ".jpg"));
				FileOutputStream out = new FileOutputStream(img);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.close();
				imgPath = img.getAbsolutePath();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Whole seconds of wall-clock time since the start click, by integer division: 65,400 ms
		// gives 65.
		long duration = (new Date().getTime() - startTime.getTime()) / 1000;
		String title = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(startTime);
		DBHelper dbHelper = new DBHelper(this);
		// The values follow the table's column order: path, imgpath, duration, title, displayname,
		// then upload fixed at 0, then the size in bytes, read after stop.
		dbHelper.getWritableDatabase().execSQL(
				"insert into video values(?,?,?,?,?,0,?)",
				new Object[] { path, imgPath, duration, title, videoFile.getName(), videoFile.length() });
		dbHelper.close();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The preview starts once the surface exists; a failure is only logged.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
