/*
 * Uploads one file as a multipart/form-data POST, with an "account" field and a "file" part, over
 * HttpURLConnection. The whole body length is worked out first, so the request streams at a fixed
 * length, and a static volatile percentage is updated as the file bytes go out. The call blocks,
 * and it returns the response text on HTTP 200 and null otherwise.
 */
package com.garrenor.lib;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * 以multipart/form-data方式上传文件：一个名为"file"的文件段加上"account"字段
 */
public class UploadUtil {
	private static final String TAG = "UploadUtil";
	private static final String CHARSET = "UTF-8";
	private static final String LINE_END = "\r\n";
	private static final String PREFIX = "--";

	/**
	 * 当前上传已发送的百分比，0~100
	 */
	private static volatile int sendedPercentage = 0;

	public static int getSendedPercentage() {
		return sendedPercentage;
	}

	/**
	 * 上传文件，阻塞执行，需在后台线程调用
	 * 
	 * @return 服务器返回的文本，失败时为null
	 */
	public static String uploadFile(File file, String url, String account) {
		// The percentage is one static value for all calls, so it reflects whichever upload
		// updated it last.
		sendedPercentage = 0;
		String result = null;
		HttpURLConnection conn = null;
		InputStream fileIn = null;
		try {
			// The boundary is a fresh random UUID, so it is unlikely to appear inside the file's
			// bytes.
			String boundary = UUID.randomUUID().toString();

			StringBuilder head = new StringBuilder();
			head.append(PREFIX).append(boundary).append(LINE_END);
			head.append("Content-Disposition: form-data; name=\"account\"")
					.append(LINE_END).append(LINE_END);
			head.append(account == null ? "" : account).append(LINE_END);
			head.append(PREFIX).append(boundary).append(LINE_END);
			head.append("Content-Disposition: form-data; name=\"file\"; filename=\"")
					.append(file.getName()).append("\"").append(LINE_END);
			head.append("Content-Type: application/octet-stream").append(LINE_END)
					.append(LINE_END);
			byte[] headBytes = head.toString().getBytes(CHARSET);
			// The closing delimiter is the boundary with a trailing "--", after a line break that
			// ends the file part.
			byte[] endBytes = (LINE_END + PREFIX + boundary + PREFIX + LINE_END)
					.getBytes(CHARSET);

			long fileLength = file.length();
			// Example: a 200-byte head, a 1000-byte file and a 42-byte end give a total of 1242,
			// which is the exact body length declared below.
			long total = headBytes.length + fileLength + endBytes.length;

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", CHARSET);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="
					+ boundary);
			// 定长输出，数据边写边发，进度才是真实的发送进度
			conn.setFixedLengthStreamingMode((int) total);

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(headBytes);
			long sended = headBytes.length;
			fileIn = new FileInputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = fileIn.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				sended += len;
				// The head bytes count toward sended. With 700 bytes sent out of 1242, this gives
				// 56. The end bytes aren't counted here, so the loop never reaches 100.
				sendedPercentage = (int) (sended * 100 / total);
			}
			out.write(endBytes);
			out.flush();
			out.close();
			// Set only once the body is fully written and flushed.
			sendedPercentage = 100;

			// Only a 200 response has its body read; any other code is logged, and the result
			// stays null.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				while ((len = in.read(buffer)) != -1) {
					bos.write(buffer, 0, len);
				}
				in.close();
				result = bos.toString(CHARSET);
			} else {
				Mlog.e(TAG, "url:" + url + " response code:" + conn.getResponseCode());
			}
		} catch (Exception e) {
			// Any exception, including a timeout, is logged, and the method returns null.
			Mlog.e(TAG, "url:" + url + e.toString());
		} finally {
			try {
				if (fileIn != null) fileIn.close();
			} catch (Exception e) {
			}
			// Runs on every path, so the connection is released even after a failure.
			if (conn != null) conn.disconnect();
		}
		return result;
	}
}
