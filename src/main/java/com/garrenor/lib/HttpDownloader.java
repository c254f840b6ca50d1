/*
 * Fetches files and images over HttpURLConnection. downTextFile saves a text response under path
 * plus fileName through FileUtils, unless that file already exists. DownloadImage and
 * DownloadGifImage request gzip and fall back to sniffing the gzip magic bytes when the header
 * does not declare it. They read the whole body, reject a plain body shorter than Content-Length,
 * and copy the raw bytes once to AppUtils.getDefaultPath(url). saveFile writes a Bitmap to disk in
 * a chosen compression format, WEBP by default.
 */
package com.garrenor.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garrenor.joke.JokeApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * 基于URLConnection的HTTP下载操作类
 *
 */

public class HttpDownloader {
	private URL url = null;

	/**
	 * 根据URL下载文本文件
	 */
	public int downTextFile(String sURL, String path, String fileName) {
		// Result codes: 1 when the target already exists and nothing is downloaded, 0 after the
		// response was written, and -1 on any failure, including an exception.
		int nReturn = -1;
		InputStream urlStream = null;
		try {
			FileUtils fileUtils = new FileUtils();
			if (fileUtils.isFileExist(path + fileName)) // 目标文件是否已经存在？
			{
				return 1;
			} else {
				//建立并连接URL
				url = new URL(sURL);
				HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
				// There are 30-second limits for connecting and for each read; a timeout surfaces
				// as an exception and yields -1.
				urlConn.setConnectTimeout(30000);
				urlConn.setReadTimeout(30000);
				//得到输入流
				urlStream = urlConn.getInputStream();
				if (urlStream == null) // 下载文本文件失败？
					return nReturn;

				else if (null == fileUtils.write2SDTextFromInput(path, fileName, urlStream)) { // 写文本文件并保存文件失败？
					return nReturn;
				}
				return 0;
			}
		} catch (Exception e) {
			nReturn = -1;
			e.printStackTrace();
		} finally {
			try {
				urlStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return nReturn;
	}

	public static Bitmap DownloadImage(String url) {
		InputStream is;
		Bitmap bitmap = null;
		URL myFileUrl;
		try {
			myFileUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}

		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) myFileUrl
					.openConnection();
			// Asking for gzip lets the server compress the body; the branch below unwraps it
			// either from Content-Encoding or from the body's first bytes.
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(10000);
			conn.setDoInput(true);
			conn.connect();
			String encode = conn.getContentEncoding();
			InputStream input = conn.getInputStream();
			if (encode != null && encode.contains("gzip")) {
				is = new GZIPInputStream(input);
			} else {
				BufferedInputStream bis = new BufferedInputStream(input);
				// Marking before the peek and resetting after leaves the sniffed bytes in the
				// stream, so the decoder or GZIPInputStream still sees the full body.
				bis.mark(2);
				byte[] header = new byte[4];
				int result = bis.read(header);
				bis.reset();
				int headerData = getShort(header);
				// Only header[0] and header[1] are compared, and a result of -1 means an empty
				// body, which is left unwrapped.
				if (result != -1 && headerData == 0x1f8b) {
					is = new GZIPInputStream(bis);
				} else {
					is = bis;
				}
			}
			int len = conn.getContentLength();
			// read to the end: an unzipped gzip body is longer than its Content-Length, a chunked one has none
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			int readLen;
			byte[] temp = new byte[512];
			while ((readLen = is.read(temp)) > 0) {
				body.write(temp, 0, readLen);
			}
			byte[] data = body.toByteArray();
			// a plain body short of its Content-Length was cut off (GZIPInputStream throws on a cut gzip one)
			if (len == -1 || is instanceof GZIPInputStream || data.length == len) {
				try {
					// ARGB_8888 keeps full colour and alpha; an OutOfMemoryError while decoding
					// gives a null result and warns the application instead of propagating.
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
					opt.inInputShareable = true;
					opt.inPurgeable = true;
					bitmap = BitmapFactory
							.decodeByteArray(data, 0, data.length, opt);
				} catch (OutOfMemoryError e) {
					bitmap = null;
					JokeApplication.onWarnLowMemory();
				}


				if (bitmap != null) {
					// The raw downloaded bytes are cached, not a re-encoded bitmap, and only when
					// no file is there yet, so an existing cache copy is never overwritten.
					File cacheFile = new File(AppUtils.getDefaultPath(url));
					if (!cacheFile.exists() && cacheFile.createNewFile()) {
						BufferedOutputStream bos =
								new BufferedOutputStream(new FileOutputStream(cacheFile));
						bos.write(data);
						bos.flush();
						bos.close();
					}
				}
			}

			try {
				if (is != null) is.close();
				if (conn != null) conn.disconnect();
			} catch (Exception e) {
			}

		} catch (Throwable e) {
			// Any other failure, such as network errors or an OutOfMemoryError outside the decode,
			// makes the result null.
			bitmap = null;
		} finally {
			// also when reading, decoding or saving failed
			if (conn != null) conn.disconnect();
		}

		return bitmap;
	}

	/**
	 * Follows the same download path as DownloadImage but returns the raw bytes undecoded. It
	 * returns null on a malformed URL, a truncated plain body or a failure.
	 */
	public static byte[] DownloadGifImage(String url) {
		InputStream is;
		byte[] data = null;
		URL myFileUrl;
		try {
			myFileUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}

		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(10000);
			conn.setDoInput(true);
			conn.connect();
			String encode = conn.getContentEncoding();
			InputStream input = conn.getInputStream();
			if (encode != null && encode.contains("gzip")) {
				is = new GZIPInputStream(input);
			} else {
				BufferedInputStream bis = new BufferedInputStream(input);
				bis.mark(2);
				byte[] header = new byte[4];
				int result = bis.read(header);
				bis.reset();
				int headerData = getShort(header);
				if (result != -1 && headerData == 0x1f8b) {
					is = new GZIPInputStream(bis);
				} else {
					is = bis;
				}
			}
			int len = conn.getContentLength();
			// read to the end: an unzipped gzip body is longer than its Content-Length, a chunked one has none
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			int readLen;
			byte[] temp = new byte[512];
			while ((readLen = is.read(temp)) > 0) {
				body.write(temp, 0, readLen);
			}
			// a plain body short of its Content-Length was cut off (GZIPInputStream throws on a cut gzip one)
			if (len == -1 || is instanceof GZIPInputStream || body.size() == len)//download complete
			{
				// data stays null unless the body passed the length check, so a truncated download
				// returns null and is not cached.
				data = body.toByteArray();
				File cacheFile = new File(AppUtils.getDefaultPath(url));
				if (!cacheFile.exists() && cacheFile.createNewFile()) {
					BufferedOutputStream bos =
							new BufferedOutputStream(new FileOutputStream(cacheFile));
					bos.write(data);
					bos.flush();
					bos.close();
				}
			}

			try {
				if (is != null) is.close();
				if (conn != null) conn.disconnect();
			} catch (Exception e) {
			}

		} catch (OutOfMemoryError e) {
			// out of memory: return whatever data is held so far
		} catch (Throwable e) {
			data = null;
		} finally {
			// also when reading or saving failed
			if (conn != null) conn.disconnect();
		}

		return data;
	}

	public static void saveFile(Bitmap bm, String dirPath, String fileName, int quality) {
		saveFile(bm, dirPath, fileName, quality, Bitmap.CompressFormat.WEBP);
	}

	/**
	 * The file path is dirPath and fileName joined directly, so dirPath needs its trailing
	 * separator, and mkdir creates only the last directory level.
	 */
	public static void saveFile(Bitmap bm, String dirPath, String fileName, int quality, Bitmap.CompressFormat compressFormat) {
		File dirFile = new File(dirPath);
		if (dirFile.exists() == false) {
			dirFile.mkdir();
		}
		if (quality > 100) {
			quality = 100;
		}
		File myCaptureFile = new File(dirPath + fileName);
		try {
			BufferedOutputStream bos =
					new BufferedOutputStream(new FileOutputStream(myCaptureFile));
			bm.compress(compressFormat, quality, bos);
			bos.flush();
			bos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// A failed write deletes the partial file; FileNotFoundException is caught first and
			// deletes nothing, since the file could not be opened.
			if (myCaptureFile != null) {
				myCaptureFile.delete();
			}
		}
	}

	private static int getShort(byte[] data) {
		// Masking the second byte stops sign extension: 0x1f and 0x8b give 0x1f00 | 0x8b = 0x1f8b,
		// whereas unmasked 0x8b would be negative and set all the high bits.
		return (data[0] << 8) | (data[1] & 0xff);
	}
}
