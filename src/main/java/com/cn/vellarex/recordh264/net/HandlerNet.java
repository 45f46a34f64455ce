/*
 * Static helpers that check connectivity, log in to a server with a form POST and upload recorded
 * videos with their metadata. login builds the URL from the shared CONSTANTS values and calls
 * doPost. When the response shows success, doPost copies the run_id cookie into CONSTANTS.run_id
 * and saves the credentials to the "userInfo" preferences. upload walks the selected file list,
 * removes database rows for invalid files and sends each remaining file through uploadVideo, which
 * sends CONSTANTS.run_id, so login should come first.
 */
package com.cn.vellarex.recordh264.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.cn.vellarex.recordh264.CONSTANTS;
import com.cn.vellarex.recordh264.FileListAdapter;
import com.cn.vellarex.recordh264.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

public class HandlerNet {

	/**
	 * Reports only whether an active network exists and is available, not whether the server can
	 * be reached.
	 */
	public static Boolean CheckNet(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = manager.getActiveNetworkInfo();
		Boolean flag = true;
		if (networkinfo == null || !networkinfo.isAvailable()) {
			flag = false;
		}
		return flag;
	}

	/*
	 * 登录 成功返回true 失败返回 false
	 */
	public static boolean login(Context context) {
		boolean ok = false;
		try {
			SharedPreferences sp = context.getSharedPreferences("userInfo",
					Context.MODE_PRIVATE);
			String url = "http://" + CONSTANTS.server
					+ context.getResources().getString(R.string.loginUrl);
			// With an empty user or password no request is made and the method returns false.
			if (!CONSTANTS.user.equals("") && !CONSTANTS.passwd.equals("")) {
				ok = doPost(context, url, sp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ok;
	}

	public static boolean doPost(Context context, String url,
			SharedPreferences sp) {
		boolean flag = false;
		try {
			Map<String, String> params = new HashMap<String, String>();
			// 添加参数
			params.put("database", CONSTANTS.database);
			params.put("passwd", CONSTANTS.passwd);
			params.put("user", CONSTANTS.user);
			DefaultHttpClient client = new DefaultHttpClient();
			// 发送post请求的对象
			HttpPost httppost = new HttpPost(url);
			// 将参数转成list
			ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
			for (String key : params.keySet()) {
				nvps.add(new BasicNameValuePair(key, params.get(key)));
			}
			// 实例化一个UrlEncodedFormEntity对象，这个对象也是entity接口的实现类对象
			// 设置编码格式
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "gb2312");
			// 设置当前请求的实体
			httppost.setEntity(entity);
			// Timeouts are 5 s to connect and 10 s per read; a timeout throws and the catch turns
			// it into false.
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000); // 请求超时
			HttpConnectionParams.setSoTimeout(client.getParams(), 10000); // 读取超时

			// 通过HttpResponse接口来执行发送post请求
			HttpResponse response = client.execute(httppost);
			// 从状态行中或取状态码，如果为200，说明我们访问成功
			int resCode = response.getStatusLine().getStatusCode();
			if (resCode != HttpStatus.SC_OK) {
				return false;
			}
			InputStream is = response.getEntity().getContent();
			InputStreamReader isr = new InputStreamReader(is, "gbk");
			BufferedReader reader = new BufferedReader(isr);
			// The first line that contains any marker decides the result; if no line has one, flag
			// stays false. On each line the two failure markers are checked before the success
			// markers.
			String inStr = reader.readLine();
			while (inStr != null) {

				System.out.println("login=" + inStr);
				if (inStr.contains("请输入用户名及密码")) {
					flag = false;
					break;
				}
				if (inStr.contains("用户名密码错误")) {
					flag = false;
					break;
				}
				if (inStr.contains("完成") || inStr.contains("Loading")) {
					flag = true;
					break;
				}
				inStr = reader.readLine();
			}
			// Credentials are saved only when a cookie named run_id (trimmed) exists; without it
			// the method still returns true but CONSTANTS.run_id keeps its old value.
			if (flag) {
				List<Cookie> cookies = client.getCookieStore().getCookies();
				for (int i = 0; i < cookies.size(); i++) {
					Cookie cookie = cookies.get(i);
					if (cookie.getName().trim().equals("run_id")) {
						CONSTANTS.run_id = cookie.getValue().trim();
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("user", CONSTANTS.user);
						editor.putString("passwd", CONSTANTS.passwd);
						editor.putString("server", CONSTANTS.server);
						editor.putString("database", CONSTANTS.database);
						editor.commit();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}

	/*
	 * 上传视频 成功返回true 失败返回 false
	 */
	public static boolean upload(Activity activity, SQLiteDatabase db,
			ArrayList<FileListAdapter.FileInfo> mFileLists, ProgressDialog pd, Handler handler) {
		boolean flag = false;
		try {
			// A null or empty list counts as success.
			if (mFileLists == null || mFileLists.size() < 1)
				return true;
			// countUP counts checked, not yet uploaded files that passed the validity test, and
			// each successful upload decrements it. For example, with three valid files and two
			// successes it ends at 1, so the method returns false.
			int countUP = 0;
			for (FileListAdapter.FileInfo fileInfo : mFileLists) {
				if (!fileInfo.isCheck())
					continue;
				if (fileInfo.isUpload())
					continue;
				String fPath = fileInfo.getFilePath();
				// A file with duration under 1 or no file on disk loses its database row and is
				// not counted, but it stays in mFileLists.
				if (fileInfo.getDuration() < 1
						|| !new File(fPath).exists()) {
					// 删除数据库中的
					String sql = "delete from video where path=?";
					db.execSQL(sql, new Object[] { fPath });
					continue;
				} else {
					countUP++;
				}
				HashMap<String, String> item = new HashMap<String, String>();
				item.put("imgPath", fileInfo.getImgPath());
				item.put("videoPath", fileInfo.getFilePath());
				item.put("duration", fileInfo.getDuration() + "");

				// Message 220 passes the title to the handler before the transfer starts; the
				// dialog maximum is the file size cast to int.
				Message msgSend = handler.obtainMessage();
				msgSend.what = 220;
				msgSend.obj = fileInfo.getTitle();
				msgSend.sendToTarget();
				pd.setMax((int) fileInfo.getSize());

				// flag is overwritten for each file; the returned result comes from countUP, not
				// from flag.
				flag = uploadVideo(activity, item, pd);
				if (flag) {
					String sql = "update video set upload=1 where path=?";
					db.execSQL(sql, new Object[] { fPath });
					fileInfo.setUpload(true);
					fileInfo.setCheck(false);
					countUP--;
				}
			}
			return countUP == 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Deletes the video and then the image named in item. Any exception is swallowed, so a failure
	 * on the video path skips the image deletion.
	 */
	private static void rmFiles(HashMap<String, String> item) {
		try {
			File fileTemp = new File(item.get("videoPath"));
			if (fileTemp.exists()) {
				fileTemp.delete();
			}

			fileTemp = new File(item.get("imgPath"));
			if (fileTemp.exists()) {
				fileTemp.delete();
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Works in two steps: it posts the video file with uid and runid, then posts the info form
	 * with the server's returned path as c2. A null videoPath counts as success.
	 */
	private static boolean uploadVideo(Context context,
			HashMap<String, String> item, ProgressDialog pd) {
		String videoUrl = context.getResources().getString(
				R.string.uploadVideoUrl);
		String infoUrl = context.getResources().getString(
				R.string.uploadVideoInfoUrl);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", CONSTANTS.user);
		params.put("runid", CONSTANTS.run_id);
		String videoPath = item.get("videoPath");

		if (videoPath == null)
			return true;

		String imgAllPath = SocketHttpRequester.post(videoUrl, params, new File(
				videoPath), pd);
		if (imgAllPath != null) {
			params.put("database", CONSTANTS.database);
			params.put("c2", imgAllPath);
			params.put("c3", "1");
			params.put("c11", item.get("duration"));
			String imgPath = item.get("imgPath");
			// Keeps the part after the last slash, so "/sdcard/a/v1.mp4" gives "v1.mp4"; with no
			// slash, lastIndexOf returns -1 and the whole path is kept.
			String dbPath = videoPath.substring(videoPath.lastIndexOf("/") + 1);
			// Without an image, null is passed in place of the image file.
			if (imgPath == null) {
				if (SocketHttpRequester.uploadVideoInfo(null, imgAllPath,
						infoUrl, params, dbPath))
					return true;
			} else {
				if (SocketHttpRequester.uploadVideoInfo(new File(imgPath),
						imgAllPath, infoUrl, params, dbPath))
					return true;
			}
		}
		// Reached when the video post returned null or the info upload failed.
		return false;
	}

}
