/*
 * Checks for a newer build of the app and offers to fetch it. checkUpgrade reads the saved server
 * from the userInfo preferences and fetches the version file on a background thread. When the
 * file's first line holds a number above the installed versionCode, it posts the second line,
 * turned into a full http URL, to the Handler. The Handler shows a yes/no dialog, and yes opens
 * that URL with ACTION_VIEW. Nothing is shown when no server is saved, when the reply is not 200,
 * or when the file can't be parsed.
 */
package com.cn.vellarex.recordh264.upgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.cn.vellarex.recordh264.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * 软件升级：服务器上的版本文件第一行是最新的versionCode，第二行是APK的路径
 *
 */
public class SoftUpgrade {
	private Activity activity;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds this object, so
	 * SoftUpgrade must be created on the main thread for the dialog to show.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg.obj carries the full APK URL; the message code is not read.
			final String apkUrl = (String) msg.obj;
			new AlertDialog.Builder(activity).setTitle("\u8f6f\u4ef6\u5347\u7ea7")
					.setMessage("\u53d1\u73b0\u65b0\u7248\u672c\uff0c\u662f\u5426\u5347\u7ea7\uff1f")
					.setPositiveButton("\u662f", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
						}
					}).setNegativeButton("\u5426", null).create().show();
		}
	};

	public SoftUpgrade(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 检查服务器上是否有新版本，有则提示升级
	 */
	public void checkUpgrade() {
		final String server = activity.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("server", "");
		// With no saved server, no request is made.
		if (server.equals("")) {
			return;
		}
		new Thread() {
			public void run() {
				try {
					DefaultHttpClient client = new DefaultHttpClient();
					HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
					HttpConnectionParams.setSoTimeout(client.getParams(), 10000);
					HttpResponse response = client.execute(new HttpGet("http://" + server
							+ activity.getResources().getString(R.string.upgradeUrl)));
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						return;
					}
					String[] lines = EntityUtils.toString(response.getEntity()).split("\n");
					// trim lets the file use CRLF line endings too.
					int versionCode = Integer.parseInt(lines[0].trim());
					if (versionCode > activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode) {
						// This runs on the worker thread, so the dialog is left to the handler on
						// its own thread.
						handler.obtainMessage(1, "http://" + server + lines[1].trim()).sendToTarget();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
