/*
 * Uploads a video, and then its details with a thumbnail, to CONSTANTS.server as
 * multipart/form-data POSTs built by hand over HttpURLConnection. Both public methods share send,
 * which writes every field and at most one file. post sends the video in the "file" field and
 * returns the first line of the reply, read as GBK, or null on a non-200 status or any exception.
 * uploadVideoInfo adds dbPath to the fields, sends the thumbnail in the "img" field and reports
 * whether the status was 200.
 */
package com.cn.vellarex.recordh264.net;

import android.app.ProgressDialog;

import com.cn.vellarex.recordh264.CONSTANTS;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 以multipart/form-data方式上传文件
 *
 */
public class SocketHttpRequester {
	/**
	 * Frames every part and the closing line, and must match the boundary named in the
	 * Content-Type header.
	 */
	private static final String BOUNDARY = "---------------------------7da2137580612";

	/**
	 * 上传视频，返回服务器保存视频的路径，失败返回null
	 */
	public static String post(String url, Map<String, String> params, File file, ProgressDialog pd) {
		try {
			HttpURLConnection conn = send(url, params, "file", file.getName(), file, pd);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "gbk"));
			String path = in.readLine();
			in.close();
			return path;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 上传视频信息和缩略图（缩略图以服务器上的视频名命名），成功返回true
	 */
	public static boolean uploadVideoInfo(File img, String imgAllPath, String url,
			HashMap<String, String> params, String dbPath) {
		try {
			// This changes the caller's map, so dbPath stays in it after the call. The image's
			// file name is the last segment of imgAllPath plus .jpg: "/a.mp4" gives "a.mp4.jpg".
			params.put("dbPath", dbPath);
			return send(url, params, "img", new File(imgAllPath).getName() + ".jpg", img, null)
					.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** 以multipart/form-data发送参数和文件（file为空时只发参数），pd不为空时显示已上传的字节数 */
	private static HttpURLConnection send(String url, Map<String, String> params, String name,
			String fileName, File file, ProgressDialog pd) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://" + CONSTANTS.server + url).openConnection();
		conn.setDoOutput(true);
		// Chunked streaming sends the body as it is written, so no length is needed up front and
		// the file is not held in memory.
		conn.setChunkedStreamingMode(8192);
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(30000);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		OutputStream out = conn.getOutputStream();
		// Each field becomes its own part: delimiter line, Content-Disposition header, blank line,
		// value, CRLF, all in UTF-8.
		for (String key : params.keySet()) {
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + key
					+ "\"\r\n\r\n" + params.get(key) + "\r\n").getBytes("UTF-8"));
		}
		if (file != null) {
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name
					+ "\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int sent = 0;
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				// The dialog gets the running byte total, not a percentage: a 20,000-byte file
				// sets it to 8192, 16384, then 20000.
				sent += len;
				if (pd != null) {
					pd.setProgress(sent);
				}
			}
			in.close();
			// This CRLF ends the file data before the closing delimiter.
			out.write("\r\n".getBytes());
		}
		// The closing delimiter has two trailing dashes. The reply is read only when the caller
		// asks for the response code.
		out.write(("--" + BOUNDARY + "--\r\n").getBytes());
		out.close();
		return conn;
	}
}
