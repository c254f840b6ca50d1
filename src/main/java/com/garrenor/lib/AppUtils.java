/*
 * Static helpers shared by the app. The image cache paths are built under Config.getSDPath() plus
 * "image/", with the MD5 of the URL as the file name. The file helpers hand off to a fresh
 * FileUtils on each call. The rest covers deleting files, installing and launching packages,
 * reading this app's version, and converting or reading screen dimensions.
 */
package com.garrenor.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.garrenor.joke.JokeApplication;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;

/**
 * 应用通用的静态工具：缓存路径、文件、版本、尺寸、安装和启动应用
 */
public class AppUtils {
	/**
	 * 图片磁盘缓存目录，在Config.getSDPath()之下
	 */
	private static final String IMAGE_CACHE_DIR = "image/";

	/**
	 * 图片地址对应的磁盘缓存文件路径，文件名是地址的MD5，所在目录已创建。地址为空时返回null
	 */
	public static String getDefaultPath(String url) {
		// Null and empty URLs give null instead of a path, so callers must check the result.
		if (url == null || url.length() == 0) {
			return null;
		}
		// The result is the directory followed by a 32-character hex name; equal URLs always map
		// to the same file.
		return getImageCacheDir() + md5(url);
	}

	private static String getImageCacheDir() {
		String dir = Config.getSDPath() + IMAGE_CACHE_DIR;
		// The directory is created, or checked, on every call, so a cache wiped from outside is
		// rebuilt on the next lookup.
		creatSDDir(dir);
		return dir;
	}

	private static String md5(String str) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// OR-ing in 0x100 forces three hex digits, and substring(1) keeps the last two.
				// Byte 0x0a gives "10a" and then "0a", so the leading zero is kept.
				sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (Exception e) {
			// If the digest fails, the name falls back to the string's hashCode in decimal; names
			// are then shorter and can collide.
			return String.valueOf(str.hashCode());
		}
	}

	public static boolean isFileExist(String path) {
		return new FileUtils().isFileExist(path);
	}

	public static File creatSDDir(String dirName) {
		return new FileUtils().creatSDDir(dirName);
	}

	public static File creatSDFile(String fileName) throws IOException {
		return new FileUtils().creatSDFile(fileName);
	}

	/**
	 * 外部存储是否可用
	 */
	public static boolean externalMemoryAvailable() {
		return FileUtils.isExtStorageAvailable();
	}

	/**
	 * 在图片缓存目录下放.nomedia，相册就不会扫描缓存的图片
	 */
	public static void hidePicPath() {
		try {
			// Creating the cache directory first makes sure the .nomedia file has a place to go.
			creatSDFile(getImageCacheDir() + ".nomedia");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除目录下(包括子目录)所有文件，目录本身保留，因为各缓存只在初始化时创建自己的目录
	 * 
	 * @return 全部删除成功时为true
	 */
	public static boolean delAllFile(String path) {
		boolean ret = true;
		File dir = new File(path);
		// listFiles returns null for a missing path or a non-directory, and the method then
		// returns true with nothing deleted.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					// Subdirectories are emptied but not removed. &= keeps going past failures, so
					// one failed delete turns the whole result false.
					ret &= delAllFile(file.getPath());
				} else {
					ret &= file.delete();
				}
			}
		}
		return ret;
	}

	/**
	 * 安装APK文件
	 */
	public static void installApk(String path) {
		Context context = JokeApplication.getAppContext();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)),
				"application/vnd.android.package-archive");
		// The context is the application's, not an activity's, so NEW_TASK is needed to start an
		// activity from it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 应用是否已安装
	 * 
	 * @return 已安装为1，否则为0
	 */
	public static int isAppInstall(Context context, String packageName) {
		try {
			// Finding package info means the package is installed; NameNotFoundException means it
			// isn't. The result is an int, 1 or 0, not a boolean.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return 1;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * 启动已安装的应用
	 */
	public static void launchAPP(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(
				packageName);
		// getLaunchIntentForPackage is null when the package is missing or has no launcher
		// activity, and then nothing happens.
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	public static int getAppVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		// If this app's own package info can't be read, the result falls back to 0 here and to ""
		// for the name.
		return info == null ? 0 : info.versionCode;
	}

	public static String getAppVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? "" : info.versionName;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel: 10dp at density 1.5 gives 15.5,
		// which truncates to 15; 11dp gives 16.5 + 0.5 = 17.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * 状态栏高度，取系统的status_bar_height尺寸
	 */
	public static int getStatusBarHeight(Activity activity) {
		int resId = activity.getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		// getIdentifier returns 0 when the dimen isn't found, which gives a height of 0.
		return resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
	}
}
