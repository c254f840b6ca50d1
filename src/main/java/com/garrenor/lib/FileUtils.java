/*
 * Helpers for creating files and directories, writing text or raw bytes to a path, summing the
 * size of the app directory, and formatting byte counts. creatSDFile, creatSDDir and the write2SD
 * methods are instance methods; the size and storage-state helpers are static. Each write method
 * creates the directory, then the file, then the stream, and returns the File when it succeeds or
 * null when it fails. calculateCacheFile walks the directory from Config.getSDPath recursively,
 * and storageSizeLongToString formats a byte count with one decimal and a unit letter.
 */
package com.garrenor.lib;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * SD卡相关的辅助类
 */
public class FileUtils {
	
	/**
	 * 在SD卡上创建文件
	 * 
	 * @throws IOException
	 */
	public File creatSDFile(String fileName) throws IOException {
		File file = new File(fileName);
		// createNewFile returns false if the file exists, but the File is returned either way; it
		// throws IOException if the parent directory is missing.
		file.createNewFile();
		return file;
	}

	/**
	 * 在SD卡上创建目录
	 * 
	 * @param dirName
	 */
	public File creatSDDir(String dirName) {
		File dir = new File(dirName);
		// mkdirs also creates missing parent directories.
		dir.mkdirs();
		return dir;
	}

	/**
	 * 判断文件是否存在
	 * 
	 * @param fileName
	 */
	public boolean isFileExist(String fileName) {
		File file = new File(fileName);
		return file.exists();
	}
	/**
	 * 将一个InputStream里面的数据写入到SD卡中
	 */
	public File write2SDTextFromInput(String path, String fileName,
			InputStream input) {
		File file = null;
		OutputStreamWriter ow = null;
		InputStreamReader ir = null;
		BufferedWriter bw = null;
		BufferedReader br = null;
		try {
			creatSDDir(path);
			file = creatSDFile(path + fileName);
			// Reads and writes as GBK and rewrites each line with the platform line separator,
			// flushing after every line.
			ow = new OutputStreamWriter(new FileOutputStream(file), "GBK");
			bw = new BufferedWriter(ow);
			ir = new InputStreamReader(input, "GBK");
			br = new BufferedReader(ir);
			String line = "";
			while ((line = br.readLine()) != null) {
				bw.write(line);
				bw.newLine();
				bw.flush();
			}
			// The finally block still runs after this return and closes the streams.
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the partly written file is deleted and null is returned.
			if (file != null) {
				file.delete();
				file = null;
			}
		} finally {
			try {
				bw.flush();
				ow.flush();
				ow.close();
				bw.close();
				ir.close();
				br.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	/**
	 * 将一个String里面的数据写入到SD卡中
	 */
	public File write2SDTextFromString(String path, String fileName,
			String content) {
		File file = null;
		BufferedWriter bw = null;
		try {
			creatSDDir(path);
			file = creatSDFile(path + fileName);
			OutputStreamWriter ow = new OutputStreamWriter(
					new FileOutputStream(file), "GBK");
			bw = new BufferedWriter(ow);
			// Writes the content as GBK exactly as given, with no newline added.
			bw.write(content);
			bw.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while writing or closing makes the method return null.
			file = null;
		} finally {
			try {
				bw.close();
			} catch (Exception e) {
				e.printStackTrace();
				file = null;
			}
		}
		return file;
	}

	/**
	 * 将一个InputStream里面的数据写入到SD卡中
	 */
	public File write2SDImageFromInput(String path, String fileName,
			InputStream input) {
		File file = null;
		OutputStream output = null;
		try {
			creatSDDir(path);
			file = creatSDFile(path + fileName);
			output = new FileOutputStream(file);
			// Copies raw bytes 4 KB at a time with no charset; input is never closed here, so the
			// caller still owns it.
			byte buffer[] = new byte[4096];
			int len;
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
			output.flush();
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			file = null;
		} finally {
			try {
				output.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	/**
	 * 计算缓存
	 */
	public static long calculateCacheFile() {
		// 计算缓存
		long fileSize = 0;
		// Totals the bytes of every file under the app directory, cache and config files included;
		// getSDPath creates the directory if it is missing, which then gives 0.
		File file = new File(Config.getSDPath());
		fileSize += getFileSize(file);
		return fileSize;
	}

	private static long getFileSize(File file) {
		long size = 0;
		if (file.exists()) {
			if (file.isDirectory()) {
				// listFiles returns null on an I/O error, and that directory then counts as empty.
				File[] flist = file.listFiles();
				if (flist != null) {
					for (int i = 0; i < flist.length; i++) {
						size = size + getFileSize(flist[i]);
					}
				}
			} else {
				size = file.length();
			}
		}
		return size;
	}
	
	/**
	 * 外部存储是否已挂载
	 */
	public static boolean isExtStorageAvailable() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts, so storage mounted read-only returns false.
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/**
	 * 存储占用空间转化为字符显示
	 * 
	 * @param size
	 */
	public static String storageSizeLongToString(long size) {
		double tempSize = size;
		String sizeFormat;
		long kByte = 1024;
		long mByte = kByte * kByte;
		long gByte = mByte * kByte;
		// Units step by 1024. Example: 1536 gives 1.5 and "1.5K"; 5,000,000 / 1,048,576 = 4.768
		// gives "4.7M"; 500 gives "500.0B".
		if (tempSize < kByte) {
			sizeFormat = "B";
		} else if (tempSize < mByte) {
			tempSize = tempSize / kByte;
			sizeFormat = "K";
		} else if (tempSize < gByte) {
			tempSize = tempSize / mByte;
			sizeFormat = "M";
		} else {
			tempSize = tempSize / gByte;
			sizeFormat = "G";
		}
		// Splits at the decimal point and keeps only the first fraction digit, so the value is cut
		// off rather than rounded.
		String[] splitArray = Double.toString(tempSize).split("\\.");
		String result = "";
		if (splitArray != null && splitArray.length != 0) {
			if (1 == splitArray.length) {
				result = splitArray[0] + ".0" + sizeFormat;
			} else {
				result = splitArray[0] + "." + splitArray[1].charAt(0)
						+ sizeFormat;
			}
		} else {
			result = "0.0" + sizeFormat;
		}
		return result;
	}
	
}
