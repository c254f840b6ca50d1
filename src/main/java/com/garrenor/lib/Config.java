/*
 * Keeps process-wide static settings and saves the openid and access_token pair to a properties
 * file in the app's storage directory. getSDPath chooses the external files directory when
 * AppUtils reports external memory, otherwise the internal files directory, and creates it if
 * needed. readConfig and saveConfig rebuild config_filepath from getSDPath on every call, so the
 * file follows the current storage choice. readConfig copies the file's values into the static
 * fields, and saveConfig writes the current fields out. Screen size is held in private statics
 * that stay 0 until the setters run.
 */
package com.garrenor.lib;

import com.garrenor.joke.JokeApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class Config {
	public static final String appName = "DuanZiJie";
	public static final String packageName = "com.garrenor.joke";
	public static String openid = "";
	public static String access_token = "";
	public static String config_filepath = null;
	public static int appver = 0;
	public static String verName = "";			
	public static boolean SD = false;
	/**
	 * 获取应用在SD卡（或下载缓存目录）上的目录，不存在时创建
	 */
	public static String getSDPath(){		
		String SDPATH;
		if(AppUtils.externalMemoryAvailable())
		{    
		    SDPATH = JokeApplication.getAppContext().getExternalFilesDir(null)+"/"+appName+"/";//得到路径   
		}
		else
		{    
		    SDPATH = JokeApplication.getAppContext().getFilesDir().getPath() + "/"+appName+"/";  
		    SD = false;
		}
		File f = new File(SDPATH);
		if(!f.exists())
		{
			f.mkdirs();//创建文件夹 
		}	
		return SDPATH;   
	}
	
	
	public static boolean readConfig(){
		boolean result = false;
		// Both readConfig and saveConfig must build this same relative name, which gives a path
		// such as <app dir>/config/config.cache.
		config_filepath = getSDPath()
				+ "config/config.cache";// 文件名，同saveConfig
		File configFile = new File(config_filepath);
		
		Properties properties = new Properties();
		if (configFile.exists()) {
			// An empty file is deleted and treated as absent, so the fields keep their old values
			// and false is returned.
			if (configFile.length() == 0) {
				configFile.delete();
			} else {
				try {
					FileInputStream fip = new FileInputStream(config_filepath);
					properties.load(fip);
					fip.close();
					// A missing key falls back to "", so a file holding only one key still loads
					// and returns true.
					openid = properties
							.getProperty("openid", "");
					access_token = properties
							.getProperty("access_token", "");
					result = true;
				} catch (IOException e) {
					e.printStackTrace();
					// When the load fails, the file is deleted so the next read starts fresh; the
					// fields keep their previous values because they are assigned only after a
					// good load.
					configFile.delete();
				}
			}
		}
		return result;
	}
	
	public static boolean saveConfig(){
		boolean result = false;
		config_filepath = getSDPath()
				+ "config/config.cache";// 文件名
		
		File file = new File(config_filepath);
		if (!file.exists()) //创建文件
		{
			// Keeps the directory part including the trailing slash, for example ".../config/", so
			// it can be created before the file.
			String path_dir = config_filepath.substring(0,
					config_filepath.lastIndexOf("/") + 1);
			AppUtils.creatSDDir(path_dir);
			try {
				// If creation throws, file still points at the path, and the FileOutputStream
				// below will try to create it again.
				file = AppUtils.creatSDFile(config_filepath);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		Properties properties = new Properties();
		// Both keys are always written, and the stream below replaces the whole earlier file.
		properties.put("openid", Config.openid);
		properties
				.put("access_token", Config.access_token);
		try {
			FileOutputStream fot = new FileOutputStream(file);
			try {
				properties.store(fot, "");
				fot.close();
				// True only when store and close both succeed; any failure is printed and false is
				// returned.
				result = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}

	private static int screenWidth = 0;
	private static int screenHeight = 0;

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	public static void setScreenWidth(int screenWidth) {
		Config.screenWidth = screenWidth;
	}

	public static void setScreenHeight(int screenHeight) {
		Config.screenHeight = screenHeight;
	}
}
