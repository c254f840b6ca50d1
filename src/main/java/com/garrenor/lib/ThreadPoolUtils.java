/*
 * Holds one static cached thread pool: each task reuses an idle thread or starts a new one, with
 * no cap on the number of threads.
 */
package com.garrenor.lib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 全局共用的后台线程池。与ImageDownLoader自己的图片线程池无关，cancelTask不会停掉这里的任务。
 */
public class ThreadPoolUtils {
	private static ExecutorService threadPool = Executors.newCachedThreadPool();

	/**
	 * 在后台线程执行任务
	 */
	public static void execute(Runnable runnable) {
		threadPool.execute(runnable);
	}
}
