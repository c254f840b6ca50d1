/*
 * Stores text responses on disk, one file per request URL, in a single directory under the SD
 * path, through the one instance getInstance hands out. put writes an entry only when it is longer
 * than CACHE_MIN_SIZE characters, and get reads it back line by line. hasValidCache checks either
 * that the file exists or that its modification time lies within a given age. remove,
 * clearInfoCache and calculateCacheDirectorySize act on the same files, and get, put and remove
 * synchronize on the instance so they do not interleave.
 */
package com.garrenor.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

public class FsCache {
	private static final String TAG = "FsCache";

	//Cache expires time, millseconds.
	public static final long CACHE_EXPIRE_TIME_NONE = 0;        //即不缓存任何东西
	public static final long CACHE_EXPIRE_TIME_1MINUTE = 60 * 1000;
	public static final long CACHE_EXPIRE_TIME_2MINUTE = 2 * 60 * 1000;
	public static final long CACHE_EXPIRE_TIME_5MINUTE = 5 * 60 * 1000;
	public static final long CACHE_EXPIRE_TIME_10MINUTE = 10 * 60 * 1000;
	public static final long CACHE_EXPIRE_TIME_15MINUTE = 15 * 60 * 1000;
	public static final long CACHE_EXPIRE_TIME_30MINUTE = 30 * 60 * 1000;
	public static final long CACHE_EXPIRE_TIME_1HOUR = 60 * 60 * 1000;
	public static final long CACHE_EXPIRE_TIME_2HOUR = 60 * 60 * 1000 * 2;
	public static final long CACHE_EXPIRE_TIME_6HOUR = 60 * 60 * 1000 * 6;
	public static final long CACHE_EXPIRE_TIME_60HOUR = 60 * 60 * 1000 * 60;
	public static final long CACHE_NEVER_EXPIRE = Long.MAX_VALUE;
	/**
	 * Strings must be longer than this to be cached: isValidString rejects 15 characters and
	 * accepts 16, so put silently drops short or null responses.
	 */
	public static final int CACHE_MIN_SIZE = 15;

	private static FsCache _instance = null;
	private static final String SUFFIX = "cache";

	private String secondLevelCacheDir;

	private FsCache(boolean useSysCache) {
		// The SD path and the name info are joined with no separator added here, and every entry
		// file lives directly in this directory.
		secondLevelCacheDir = Config.getSDPath() + "info";
		createDirectories();
	}

	public static synchronized FsCache getInstance() {
		if (null == _instance) {
			_instance = new FsCache(false);
		}
		return _instance;
	}

	private void createDirectories() {
		new File(secondLevelCacheDir).mkdirs();
	}

	public boolean hasValidCache(final String requestUrl) {
		boolean ret = false;
		File infoFile = getInfoFile(requestUrl);
		if (infoFile.exists()) {
			ret = true;
		}
		return ret;
	}

	/**
	 * An entry is valid when its modification time is within expireTime of now, in either
	 * direction. With CACHE_EXPIRE_TIME_5MINUTE (300000 ms), a file written 200000 ms ago passes
	 * and one written 400000 ms ago fails; CACHE_EXPIRE_TIME_NONE passes only at a 0 ms
	 * difference.
	 */
	public boolean hasValidCache(final String requestUrl, final long expireTime) {
		boolean ret = false;
		File infoFile = getInfoFile(requestUrl);
		if (infoFile.exists()) {
			long lastModified = infoFile.lastModified();    //return milliseconds (1/1000)
			long lDateTime = new Date().getTime();          //return milliseconds (1/1000)
			if (Math.abs(lDateTime - lastModified) <= expireTime) {
				ret = true;
			}
		}
		return ret;
	}

	public synchronized void remove(final String requestUrl) {
		File infoFile = getInfoFile(requestUrl);
		if (infoFile.exists()) {
			infoFile.delete();
		}
	}

	/**
	 * Returns the stored text, or null when the file is missing, unreadable or reading throws; the
	 * stream is closed in every case.
	 */
	public synchronized String get(final String requestUrl) {
		String ret = null;

		InputStream instream = null;
		try {
			File infoFile = getInfoFile(requestUrl);
			if (infoFile.exists() && infoFile.canRead()) {
				instream = new FileInputStream(infoFile);
				ret = convertStreamToString(instream);
			}
		} catch (Exception e) {
			ret = null;
		} finally {
			if (null != instream) {
				try {
					instream.close();
				} catch (java.io.IOException e) {}
			}
		}
		return ret;
	}

	public synchronized void put(final String requestUrl, final String info) {
		if (isValidString(info)) {
			// Recreated here so a write still succeeds if the directory was removed after
			// construction.
			createDirectories();
			File infoFile = getInfoFile(requestUrl);
			FileOutputStream ostream = null;
			try {
				infoFile.createNewFile();
				if (infoFile.canWrite()) {
					// Opening the stream truncates any older entry, so put replaces the content
					// and refreshes the modification time that hasValidCache compares.
					ostream = new FileOutputStream(infoFile);
					ostream.write(info.getBytes());
				}
			} catch (Exception e) {
				infoFile.delete(); // a part written would be read back as the whole entry
			} finally {
				if (null != ostream) {
					try {
						ostream.close();
					} catch (java.io.IOException e) {}
				}
			}
		}
	}

	public int clearInfoCache() {
		File directory = new File(secondLevelCacheDir);
		File[] files = directory.listFiles();
		int length = 0;
		if (null == files) {
			length = 0;
		} else {
			// The count is of listed entries taken before deletion, so it includes any file whose
			// delete fails; an absent or unlistable directory gives 0.
			length = files.length;
		}
		if (null != files) {
			for (File file : files) {
				file.delete();
			}
		}
		return length;
	}

	private File getInfoFile(final String requestUrl) //固定，获取文件名
	{
		// The name is the URL's hash code in hex, so a URL hashing to -1 maps to ffffffff.cache,
		// and two URLs with equal hash codes share one entry.
		String fileName = Integer.toHexString(requestUrl.hashCode()) + "." + SUFFIX;
		return new File(secondLevelCacheDir + "/" + fileName);
	}

	/**
	 * 计算存储目录下所有文件的总大小
	 *
	 * @return
	 */
	public long calculateCacheDirectorySize() {
		long directorySize = 0;
		File dir = new File(secondLevelCacheDir);
		File[] files = dir.listFiles();
		if (null != files) {
			for (File file : files) {
				if (file.isFile()) {
					directorySize += file.length();
				}
			}
		}
		return directorySize;
	}

	private String convertStreamToString(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			// Every line, the last included, gets a trailing newline, so a stored abc reads back
			// as abc followed by a newline.
			sb.append(line + "\n");
		}
		return sb.toString();
	}

	public static boolean isValidString(final String data) {
		return (data != null) && (data.length() > CACHE_MIN_SIZE);
	}
}
