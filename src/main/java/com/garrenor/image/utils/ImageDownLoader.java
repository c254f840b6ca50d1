/*
 * Loads bitmaps and GIF byte arrays from an in-memory LRU cache, a file path derived from the URL,
 * or an HTTP download, and keeps the results in two byte-bounded caches. Synchronous callers use
 * sycLoadImage or loadImage(resId). Asynchronous callers go through downloadImage, which returns a
 * cached bitmap at once or queues a task on a fixed thread pool that reports to a listener on the
 * main thread. A shared tag set marks loads in flight, so repeated debounced requests for the same
 * tag are dropped while one is pending. The static loadImage helpers bind results to an ImageView
 * and check the view's tag, so a reused view only shows the URL it last asked for.
 */
package com.garrenor.image.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garrenor.joke.JokeApplication;
import com.garrenor.lib.AndroidUtils;
import com.garrenor.lib.AppConfig;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.HttpDownloader;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.ui.GifView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageDownLoader {
	public interface OnImageLoaderListener {
		public void onImageLoader(Bitmap bitmap, String url);
	};

	public interface GifCallback {
		void gifLoaded(byte[] data, String url, GifView gifView);
	};

	public interface OnByteLoaderListener {
		public void onImageLoader(byte[] bytes, String url);
	};

	/**
	 * Bitmaps keyed by URL, or by a resource id plus "resId". The capacity counts bytes because
	 * sizeOf below returns pixel bytes.
	 */
	private LruCache<String, Bitmap> mMemoryCache;
	private LruCache<String, byte[]> mMemoryCacheGif;
	private ExecutorService mImageThreadPool = null;
	private Handler handler = null;
	private static ImageDownLoader instance;
	/**
	 * These divide the heap limit, so a larger value gives a smaller cache. The defaults are 15
	 * for GIFs and 5 for bitmaps.
	 */
	private int gifSize = AppConfig.getConfig("gifCacheSize", 15);
	private int imageSize = AppConfig.getConfig("imageCacheSize", 5);

	public ImageDownLoader() {
		final int maxMemory = (int) Runtime.getRuntime().maxMemory();

		// Example: a 64 MB heap limit with imageSize 5 lets bitmaps use about 12.8 MB, and gifSize
		// 15 lets GIF bytes use about 4.3 MB.
		int cacheSize = maxMemory / imageSize;
		int cacheSizeGif = maxMemory / gifSize;

		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};

		// 用于缓存Gif图片
		mMemoryCacheGif = new LruCache<String, byte[]>(cacheSizeGif) {
			@Override
			protected int sizeOf(String key, byte[] value) {
				return value.length;
			}
		};
		// Bound to the main looper, so listener callbacks posted from pool threads run on the UI
		// thread.
		handler = new Handler(Looper.getMainLooper());
	}

	public static ImageDownLoader getInstance() {
		if (instance == null) {
			instance = new ImageDownLoader();
		}

		return instance;
	}

	/**
	 * 释放缓存
	 */
	public void clearCache() {
		if (mMemoryCache != null) {
			mMemoryCache.evictAll();
		}
		if (mMemoryCacheGif != null) {
			mMemoryCacheGif.evictAll();
		}
	}

	public ExecutorService getThreadPool() {
		if (mImageThreadPool == null) {
			// The null check inside the lock means a thread that waited on the lock reuses the
			// pool built by the thread before it. The pool has 5 threads when hasHoneycomb is
			// true, otherwise 3.
			synchronized (ExecutorService.class) {
				if (mImageThreadPool == null) {
					if (AndroidUtils.hasHoneycomb()) {
						mImageThreadPool = Executors.newFixedThreadPool(5);
					} else {
						mImageThreadPool = Executors.newFixedThreadPool(3);
					}
				}
			}
		}

		return mImageThreadPool;
	}

	public void removeBitmapFromCache(String uri) {

		// The bitmap is recycled before it is removed, so any view still holding it must not draw
		// it again.
		Bitmap bitMap = getBitmapFromMemCache(uri);
		if (bitMap != null && bitMap.isRecycled() == false) {
			bitMap.recycle();
		}
		if (!TextUtils.isEmpty(uri))
			mMemoryCache.remove(uri);
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// The first bitmap stored under a key is kept, and later ones for the same key are
		// ignored. Null is skipped because LruCache rejects null values.
		Bitmap oldbp = getBitmapFromMemCache(key);
		if (oldbp == null && bitmap != null)
			mMemoryCache.put(key, bitmap);
	}

	public void addByteToMemoryCache(String key, byte[] bytes) {
		byte[] oldbyte = getByteFromMemCache(key);
		if (oldbyte == null && bytes != null) {
			mMemoryCacheGif.put(key, bytes);
		}

	}

	public Bitmap getBitmapFromMemCache(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}

		return mMemoryCache.get(url);
	}

	public byte[] getByteFromMemCache(String url) {
		return mMemoryCacheGif.get(url);
	}

	/**
	 * 加载自定义资源文件（比如项目自己的背景，图标）
	 * 
	 * @param resId
	 *            资源ID
	 */
	public Bitmap loadImage(int resId) {

		Bitmap bitMap = null;
		// The suffix keeps resource keys apart from URL keys in the shared cache; for example,
		// resId 42 becomes "42resId".
		String ckey = resId + "resId";
		bitMap = getCacheBitmap(ckey);
		if (bitMap == null) {
			// Any Throwable from decoding, OutOfMemoryError included, is swallowed and null is
			// returned.
			try {
				bitMap = BitmapFactory.decodeResource(JokeApplication
						.getAppContext().getResources(), resId);
				if (bitMap != null) {
					addBitmapToMemoryCache(ckey, bitMap);
				}

			} catch (Throwable e) {
			}
		}

		return bitMap;

	}

	/**
	 * 从内存、sd卡或网络同步加载图像，失败则返回null。
	 */
	public Bitmap sycLoadImage(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		Bitmap bitmap = getBitmapFromMemCache(url);
		if (bitmap == null && !TextUtils.isEmpty(url)) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			opt.inInputShareable = true;
			opt.inPurgeable = true;
			// HTTP(S) URLs try the disk copy at the derived path first and download only if that
			// gives no bitmap. Any other string is read as a local file path. This work runs on
			// the calling thread.
			if (url.startsWith("http://") || url.startsWith("https://")) {
				try {
					String path = AppUtils.getDefaultPath(url);
					if (!TextUtils.isEmpty(path)
							&& AppUtils.isFileExist(path)) {
						bitmap = BitmapFactory.decodeFile(
								AppUtils.getDefaultPath(url), opt);
					}
				} catch (OutOfMemoryError e) {
				}

				if (bitmap == null) {
					// This is also reached when decoding the disk copy ran out of memory.
					bitmap = HttpDownloader.DownloadImage(url);
				}
			} else {
				if (AppUtils.isFileExist(url)) {
					try {
						bitmap = BitmapFactory.decodeFile(url, opt);
					} catch (Throwable e) {
					}
				}
			}

			if (bitmap != null) {
				// The bitmap is cached under the URL, so the next call is served by the memory
				// check above.
				addBitmapToMemoryCache(url, bitmap);
			}

		}
		return bitmap;
	}

	/**
	 * Holds the tags of loads that are queued or running. It is read and written under its own
	 * lock from both UI and pool threads.
	 */
	private HashSet<String> loadingSet = new HashSet<String>();

	private boolean isLoading(String tag) {
		boolean ret = false;
		synchronized (loadingSet) {
			if (loadingSet.contains(tag))
				ret = true;
		}
		return ret;
	}

	private void addLoading(String tag) {
		synchronized (loadingSet) {
			loadingSet.add(tag);
		}
	}

	private void removeLoading(String tag) {
		synchronized (loadingSet) {
			loadingSet.remove(tag);
		}
	}

	public void loadImage(final String url, final OnImageLoaderListener listener) {
		// The load is not debounced and uses the URL as its tag. A cache hit is delivered here,
		// synchronously, because downloadImage calls the listener only for loads it queues.
		Bitmap bm = downloadImage(url,url, false, listener);
		if (bm != null && listener != null) {
			listener.onImageLoader(bm, url);
		}
	}
	/**
	 * 从缓存取图像，没有则异步加载并通过listener回调，此时返回null。
	 */
	public Bitmap downloadImage(final String url,
			final OnImageLoaderListener listener) {
		return downloadImage(url,url, true, listener);
	}

	/**
	 * 从缓存取图像，没有则异步加载并通过listener回调，此时返回null。
	 * @param url 图像地址，同时作为缓存键
	 * @param loadTag 加载中状态的标识
	 * @param debounce 是否防抖
	 */
	public Bitmap downloadImage(final String url,final String loadTag,
			final boolean debounce, final OnImageLoaderListener listener) {
		Bitmap bitmap = null;
		if (TextUtils.isEmpty(url)) {
			return bitmap;
		} else {
			bitmap = getCacheBitmap(url);
		}
		// With debounce on, a request whose tag is already loading returns null and its listener
		// is never called; only the first request's listener gets the result. With debounce off,
		// another task is queued and both listeners are called.
		if (bitmap != null || (debounce && isLoading(loadTag))) {
			return bitmap;
		}
		if (bitmap == null) {
			// The tag is added before the task is queued, so a request arriving while it waits
			// already sees it as loading.
			addLoading(loadTag);
			getThreadPool().execute(new Runnable() {

				// The tag, by which cancelTask frees it when it drops this task unrun.
				@Override
				public String toString() {
					return loadTag;
				}

				@Override
				public void run() {
					if (url.startsWith("http://") || url.startsWith("https://")) {

						String path = AppUtils.getDefaultPath(url);
						if (!TextUtils.isEmpty(path)
								&& AppUtils.isFileExist(path)) {
							BitmapFactory.Options opt = new BitmapFactory.Options();
							opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
							opt.inInputShareable = true;
							opt.inPurgeable = true;
							try {
								final Bitmap bitmap = BitmapFactory
										.decodeFile(
												AppUtils.getDefaultPath(url),
												opt);
								// A file that does not decode (null) is left to the network
								// download below.
								if (bitmap != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											if (listener != null)
												listener.onImageLoader(bitmap, url);
										}
									});

									// The bitmap is cached before the tag is freed, so a request
									// in between finds the cache hit instead of queuing a second
									// load.
									addBitmapToMemoryCache(url, bitmap);
									removeLoading(loadTag);

									return;
								}
							} catch (Throwable e) {
							}
						}

						// Reached on a disk miss or when the decode failed or threw.
						final Bitmap bitmap = HttpDownloader
								.DownloadImage(url);
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (listener != null)
									listener.onImageLoader(bitmap, url);
							}
						});

						// A failed download posts null to the listener, and addBitmapToMemoryCache
						// skips caching it.
						addBitmapToMemoryCache(url, bitmap);
						removeLoading(loadTag);
					} else {
						if (AppUtils.isFileExist(url)) {
							BitmapFactory.Options opt = new BitmapFactory.Options();
							opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
							opt.inInputShareable = true;
							opt.inPurgeable = true;
							try {
								final Bitmap bitmap = BitmapFactory
										.decodeFile(url, opt);
								// Unlike the HTTP branch, a decode that returns null is posted to
								// the listener as null.
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (listener != null)
											listener.onImageLoader(bitmap, url);
									}
								});

								addBitmapToMemoryCache(url, bitmap);
								removeLoading(loadTag);
								return;
							} catch (Throwable e) {
							}
						}

						// A missing file or a decode that threw: the listener gets null.
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (listener != null)
									listener.onImageLoader(null, url);
							}
						});
						removeLoading(loadTag);
					}

				}
			});

		}

		// Only reached with bitmap null, because a cache hit returns earlier.
		return bitmap;
	}

	/**
	 * 判断链接的图片是否缓存到sd卡上。
	 */
	public static boolean hasSDCache(String url) {
		boolean ret = false;
		if (!TextUtils.isEmpty(url)) {
			// An empty URL counts as not cached.
			String path = AppUtils.getDefaultPath(url);
			if (AppUtils.isFileExist(path)) {
				ret = true;
			}
		}

		return ret;
	}

	public Bitmap getCacheBitmap(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}

		return getBitmapFromMemCache(url);
	}

	public byte[] getCacheByte(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}

		return getByteFromMemCache(url);
	}

	/**
	 * Running tasks are interrupted and free their own tags. Queued ones never run, so their tags
	 * are freed here. The next getThreadPool call builds a new pool.
	 */
	public synchronized void cancelTask() {
		// Only this pool is affected. GIF loads run on ThreadPoolUtils and keep their tags.
		if (mImageThreadPool != null) {
			for (Runnable task : mImageThreadPool.shutdownNow()) {
				removeLoading(task.toString());
			}
			mImageThreadPool = null;
		}
	}

	public byte[] loadGif(final String url, final GifView gifView,
			final GifCallback imageCallback) {
		// Returns the cached bytes, or null while a load is queued. On a miss, the URL is the
		// loading tag. The callback is always posted, even with null data, and it is called
		// without a null check.
		if (TextUtils.isEmpty(url))
			return null;
		byte[] bytes = getByteFromMemCache(url);
		if (bytes == null) {
			if (isLoading(url))
				return null;
			addLoading(url);
			ThreadPoolUtils.execute(new Runnable() {

				@Override
				public void run() {
					final byte[] data = loadGifImageFromUrl(url);
					if (data != null) {
						addByteToMemoryCache(url, data);
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							imageCallback.gifLoaded(data, url, gifView);
						}
					});
					removeLoading(url);
				}
			});
		}
		return bytes;
	}

	private static byte[] loadGifImageFromUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		byte[] bytes = null;
		if (url != null) {
			try {
				// A missing or unreadable disk copy is printed and then falls through to the GIF
				// download.
				FileInputStream in = new FileInputStream(
						AppUtils.getDefaultPath(url));
				bytes = input2byte(in);
				in.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}

			if (bytes == null) {
				bytes = HttpDownloader.DownloadGifImage(url);
			}
		}
		return bytes;
	}

	private final static byte[] input2byte(InputStream inStream) {
		// Copies the stream in 100-byte chunks until read stops returning a positive count. It
		// returns null if a read throws, and leaves closing the stream to the caller.
		ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
		byte[] buff = new byte[100];
		int rc = 0;
		byte[] bytes = null;
		try {
			while ((rc = inStream.read(buff, 0, 100)) > 0) {
				swapStream.write(buff, 0, rc);
			}
			bytes = swapStream.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}

	/**
	 * Loads the image into the caches only: there is no view to show it in.
	 */
	public static void loadImage(String url) {
		// With no listener, a queued result is only written to the memory cache.
		ImageDownLoader.getInstance().downloadImage(url, null);
	}

	public static void loadImage(String url, ImageView imageView, int resId) {
		loadImage(url, imageView, null, 0, resId, 0, 0);
	}

	public static void loadImage(final String url, final ImageView imageView,
			final ViewGroup.LayoutParams params, final int fillWidth,
			int resId, int defWidth, int defHeight) {
		if (imageView == null)
			return;
		if (!TextUtils.isEmpty(url)) {
			// The view's tag records the URL it last asked for; the listener compares against it
			// before drawing.
			imageView.setTag(url);
		}
		// The load tag joins the view's string form and the URL. The same URL in two views loads
		// for each view, while repeated requests from one view for one URL are debounced.
		String tag = imageView + url;
		Bitmap bitmap = ImageDownLoader.getInstance().downloadImage(url, tag,
				true, new OnImageLoaderListener() {

					@Override
					public void onImageLoader(Bitmap bitmap, String url) {
						// This skips results for a URL the view no longer wants, such as after a
						// list row was rebound.
						if (url.equals(imageView.getTag())) {
							ImageViewHelper.setImageData(bitmap, imageView,
									params, fillWidth);
						}
					}
				});
		if (bitmap != null) {
			ImageViewHelper.setImageData(bitmap, imageView, params, fillWidth);
		} else {
			// The resource placeholder is shown only on a cache miss with a nonzero resId, while
			// the async load may still replace it.
			if (imageView == null || resId == 0) {
				return;
			}
			try {
				bitmap = ImageDownLoader.getInstance().loadImage(resId);
				if (bitmap != null) {
					ImageViewHelper.setImageData(bitmap, imageView, params,
							fillWidth);
				}
			} catch (Throwable e) {
			}

		}

	}
}
