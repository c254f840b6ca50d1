/*
 * Caches strings in files under dataCache in the app directory from Config.getSDPath, one file per
 * URL key. Each URL maps to its hashCode in hex plus ".cache". put writes the file, get reads it
 * back, remove deletes it, and hasValidCache checks that it exists, optionally within an age
 * limit. The single instance comes from the synchronized getInstance, and get, put and remove are
 * synchronized on it. Strings of 15 characters or fewer are never stored.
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

public class DataCache {
	private static DataCache _instance;
	private String secondLevelCacheDir;
	private static final String SUFFIX = "cache";
	public static final int CACHE_MIN_SIZE = 15;

	private DataCache(boolean useSysCache) {
		// The path is fixed when the instance is built and does not follow later storage changes.
		secondLevelCacheDir = Config.getSDPath() + "dataCache";
		createDirectories();
	}

	public static synchronized DataCache getInstance() {
		if (_instance == null) {
			_instance = new DataCache(false);
		}
		return _instance;
	}

	/**
	 * create cache directory
	 */
	private void createDirectories() {
		// check directories for the application
		File f = new File(secondLevelCacheDir);
		f.mkdirs();
	}

	/**
	 * Valid caches
	 * 
	 * @param url
	 */
	public boolean hasValidCache(String url) {
		// Checks only that the file exists, whatever its age.
		boolean ret = false;
		File info = getInfoFile(url);
		if (info.exists()) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Valid caches
	 * 
	 * @param url
	 * @param expireTime maximum age of the cache file in milliseconds
	 */
	public boolean hasValidCache(String url, long expireTime) {
		boolean ret = false;
		File infoFile = getInfoFile(url);
		if (infoFile.exists()) {
			long lastModifyTime = infoFile.lastModified();
			long lDateTime = new Date().getTime();
			// Math.abs makes a modification time in the future count as fresh too. Example:
			// expireTime 3,600,000 with a file written two hours ago gives 7,200,000, so the
			// result is false.
			if (Math.abs(lDateTime - lastModifyTime) <= expireTime) {
				ret = true;
			}
		}
		return ret;
	}
	
	public synchronized void remove(String url) {
		File info = getInfoFile(url);
		if (info.exists()) {
			info.delete();
		}
	}

	public synchronized String get(String url) {
		String ret = null;
		InputStream instream = null;
		try {
			File infoFile = getInfoFile(url);
			// Returns null when the file is missing or unreadable, or when reading throws.
			if (infoFile.exists() && infoFile.canRead()) {
				instream = new FileInputStream(infoFile);
				// Each line read loses its terminator and gets "\n" added, so a stored "abc" comes
				// back as "abc\n" and CRLF becomes LF.
				ret = convertStreamToString(instream);
			}
		} catch (Exception ex) {

		} finally {
			if (instream != null) {
				try {
					instream.close();
				} catch (IOException ex) {
				}
			}
		}
		return ret;
	}

	public synchronized void put(String url, String info) {
		// Null or short strings are dropped silently, so any older entry for the URL stays.
		if (!isValidString(info)) {
			return;
		}
		// Recreates the directory in case it was removed after the instance was built.
		createDirectories();

		File infoFile = getInfoFile(url);
		FileOutputStream ostream = null;
		try {
			// createNewFile does nothing if the file exists; the stream then truncates it, so put
			// replaces the old content.
			infoFile.createNewFile();
			if (infoFile.canWrite()) {
				ostream = new FileOutputStream(infoFile);
				// Uses the default charset, the same one the reader in get uses.
				ostream.write(info.getBytes());
			}
		} catch (Exception ex) {

		} finally {
			if (ostream != null) {
				try {
					ostream.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	private File getInfoFile(String url) {
		// URLs with equal hashCode share one file and overwrite each other; a hashCode of -1 gives
		// "ffffffff.cache".
		String filename = Integer.toHexString(url.hashCode());
		filename = filename + "." + SUFFIX;
		return new File(secondLevelCacheDir + "/" + filename);
	}

	private String convertStreamToString(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line + "\n");
		}
		return sb.toString();
	}

	public static boolean isValidString(String string) {
		boolean flag = true;
		// A string needs at least 16 characters to pass, since CACHE_MIN_SIZE is 15.
		if (string == null || string.length() <= CACHE_MIN_SIZE)
			flag = false;
		return flag;
	}

}
