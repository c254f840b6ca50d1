/*
 * Fetches text over HTTP with bounded retries and returns either the response body or the
 * REQUEST_FAILED sentinel. There are three paths. sendPOSTRequestStr builds a fresh
 * DefaultHttpClient for each attempt. The HttpURLConnection GETs decode as UTF-8 or GBK, and
 * fetchFromUrl adds an FsCache lookup and fallback. doGet and doPost share one pooled client that
 * is built lazily. Every body is decoded by Stream2String. The retry loops outside doGet/doPost
 * stop early when isNetException sees no network, and NetTip then notifies the static listener at
 * most once per five minutes. The timeouts, listener and shared client are static state used by
 * all callers.
 */
package com.garrenor.lib;

import android.content.Context;
import android.text.TextUtils;

import com.garrenor.joke.JokeApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpRequest
{
	public static final int DEFAULT_SOCKET_BUFFER_SIZE = 8192;
	private static final String TAG = "HttpRequest";
	/**
	 * Failure sentinel: callers test a result with equals against this value, so a body that reads
	 * exactly "failed" looks like a failure.
	 */
	public static final String REQUEST_FAILED = "failed";

	/**
	 * Milliseconds. The POST client, the HttpURLConnection GETs and the shared client all read
	 * both timeouts.
	 */
	private static int connectTimeOut = 4000;
	private static int readTimeOut = 10000;

	private static NetExceptionListener listener = null;

	/**
	 * Volatile because doGet/doPost check it for null without a lock. A thread that sees it
	 * non-null also sees the client fully built by initHttpClient.
	 */
	private static volatile DefaultHttpClient httpClient;

	/**
	 * Post方式请求数据
	 *
	 * @param url
	 * @param strParams
	 * @param retryTime
	 *            重试次数，最多5次
	 * @return
	 */
	public static String sendPOSTRequestStr(final String url, Map<String, String> strParams, int retryTime)
	{
		return sendPOSTRequestStr(url, strParams, retryTime, true);
	}

	/**
	 * Post方式请求数据
	 *
	 * @param url
	 * @param strParams
	 * @param retryTime
	 *            重试次数，最多5次
	 * @return
	 */
	public static String sendPOSTRequestStr(final String url, Map<String, String> strParams, int retryTime,
			boolean toast)
	{
		// A null or empty map yields an empty form body, not an error.
		List<NameValuePair> pair = new ArrayList<NameValuePair>();
		if (strParams != null && !strParams.isEmpty())
			for (Map.Entry<String, String> entry : strParams.entrySet())
			{

				pair.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}

		// Caps attempts at 5. Zero or a negative count skips the loop, so the result stays
		// REQUEST_FAILED.
		if (retryTime > 5)
			retryTime = 5; // 最多N次
		String result = REQUEST_FAILED;
		if (!TextUtils.isEmpty(url))
		{
			for (int retry = 0; retry < retryTime; ++retry)
			{
				DefaultHttpClient dhc = null;
				try
				{
					// A new client is built for every attempt and shut down when the attempt ends.
					UrlEncodedFormEntity uee = new UrlEncodedFormEntity(pair, "utf-8");
					HttpPost post = new HttpPost(url);
					post.setEntity(uee);
					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeOut);
					HttpConnectionParams.setSoTimeout(httpParameters, readTimeOut);
					dhc = new DefaultHttpClient(httpParameters);
					HttpResponse response = dhc.execute(post);
					// Any non-200 status leaves result as REQUEST_FAILED, so the attempt counts as
					// failed and may be retried.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
					{
						InputStream input = response.getEntity().getContent();
						result = Stream2String(input, "UTF-8");
					}

				} catch (UnsupportedEncodingException e)
				{
					// An encoding or state error ends the loop at once with no further attempts.
					Mlog.e(TAG, "url:" + url + e.toString());
					break;
				} catch (IllegalStateException e)
				{
					Mlog.e(TAG, "url:" + url + e.toString());
					break;
				} catch (Throwable e)
				{
					// Other errors, such as timeouts or refused connections, fall through to the
					// retry decision below.
					Mlog.e(TAG, "url:" + url + e.toString());
				} finally
				{
					// Runs whether the attempt succeeded or threw, releasing that attempt's
					// connections before the next client is built.
					if (dhc != null)
						dhc.getConnectionManager().shutdown();
				}
				// On failure with no network, an optional tip is shown and the loop stops.
				// Otherwise it sleeps 500 ms and retries. Example: retryTime 3, network up, server
				// returns 500 each time: three attempts and three sleeps (1.5 s, including one
				// after the last attempt), then REQUEST_FAILED.
				if (result.equals(REQUEST_FAILED))
				{
					if (isNetException())
					{
						if (toast)
							NetTip();
						break;
					} else
					{
						try
						{
							Thread.sleep(500); // retry interval
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				} else
					break;
			}
		}
		return result;
	}

	/**
	 * Get方式请求数据
	 *
	 * @param url
	 * @param retryTime
	 *            重试次数，最多5次
	 * @return
	 */
	public static String getResultForHttpGet(String url, int retryTime)
	{
		// Defaults: show the network tip and send no User-Agent header.
		return getResultForHttpGet(url, retryTime, true, null);
	}

	public static String getResultForHttpGet(String url, int retryTime, boolean toast, String useragent)
	{
		String result = REQUEST_FAILED;

		HttpURLConnection connection = null;
		URL url_path;
		InputStream inputStream = null;
		if (retryTime > 5)
			retryTime = 5; // 最多N次
		if (!TextUtils.isEmpty(url))
		{
			for (int retry = 0; retry < retryTime; ++retry)
			{
				if (connection != null)
					connection.disconnect(); // the failed attempt's
				try
				{
					url_path = new URL(url);
					connection = (HttpURLConnection) url_path.openConnection();
					connection.setConnectTimeout(connectTimeOut);
					connection.setReadTimeout(readTimeOut);
					if (!TextUtils.isEmpty(useragent))
						connection.setRequestProperty("User-Agent", useragent);
					connection.setRequestProperty("If-Modified-Since", "0");
					connection.connect();
					// HttpURLConnection throws here for error statuses (400 and up). The throw is
					// caught below and handled like any failed attempt.
					inputStream = connection.getInputStream();
					// Other non-200 successes, e.g. 204, leave the result as REQUEST_FAILED.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
						result = Stream2String(inputStream, "UTF-8");
				} catch (MalformedURLException e)
				{
					Mlog.e(TAG, "url:" + url + e.toString());
				} catch (Throwable e)
				{
					Mlog.e(TAG, "url:" + url + e.toString());
				}

				if (result.equals(REQUEST_FAILED))
				{
					if (isNetException())
					{
						if (toast)
							NetTip();
						break;
					} else
					{
						try
						{
							Thread.sleep(500); // retry interval
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				} else
					break;
			}

			// Closes only the last attempt's stream and connection. Earlier connections were
			// disconnected at the top of the loop.
			try
			{
				if (inputStream != null)
					inputStream.close();
				if (connection != null)
					connection.disconnect();
			} catch (Exception e)
			{
			}
		}

		return result;
	}

	// 使用GBK编码方式
	public static String getResultForHttpGetGBK(String url, int retryTime)
	{

		// Same loop as getResultForHttpGet, but it decodes as GBK, sets no User-Agent or
		// If-Modified-Since header, and always shows the tip on network loss.
		String result = REQUEST_FAILED;

		HttpURLConnection connection = null;
		URL url_path;
		InputStream inputStream = null;
		if (retryTime > 5)
			retryTime = 5; // 最多N次
		if (!TextUtils.isEmpty(url))
		{
			for (int retry = 0; retry < retryTime; ++retry)
			{
				if (connection != null)
					connection.disconnect(); // the failed attempt's
				try
				{
					url_path = new URL(url);
					connection = (HttpURLConnection) url_path.openConnection();
					connection.setConnectTimeout(connectTimeOut);
					connection.setReadTimeout(readTimeOut);
					connection.connect();
					inputStream = connection.getInputStream();
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
						result = Stream2String(inputStream, "GBK");
				} catch (MalformedURLException e)
				{
					Mlog.e(TAG, "url:" + url + e.toString());
				} catch (Throwable e)
				{
					Mlog.e(TAG, "url:" + url + e.toString());
				}
				if (result.equals(REQUEST_FAILED))
				{
					if (isNetException())
					{
						NetTip();
						break;
					} else
					{
						try
						{
							Thread.sleep(500); // retry interval
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				} else
					break;
			}

			try
			{
				if (inputStream != null)
					inputStream.close();
				if (connection != null)
					connection.disconnect();
			} catch (Exception e)
			{
			}
		}

		return result;
	}

	/**
	 * Get方式请求数据
	 *
	 * @param url
	 * @param retryTime
	 *            重试次数，最多5次
	 * @param expireTime
	 *            为0时不使用缓存；否则优先返回有效缓存，请求出错时返回老缓存数据
	 * @return
	 */
	public static String fetchFromUrl(String url, int retryTime, long expireTime, boolean showtip, boolean[] isNetData)
	{

		if (retryTime > 5)
			retryTime = 5; // 最多N次
		// isNetData is an optional out-parameter. Slot 0 ends true only when the returned value
		// came from the network.
		if (isNetData != null && isNetData.length > 0)
			isNetData[0] = true; // 默认是联网数据
		String result = REQUEST_FAILED;
		// When expireTime is 0 the cache is bypassed. Otherwise an entry that FsCache accepts for
		// expireTime is returned with no network request.
		if (expireTime != 0 && FsCache.getInstance().hasValidCache(url, expireTime))
		{
			result = FsCache.getInstance().get(url);
			if (FsCache.isValidString(result))
			{
				if (isNetData != null && isNetData.length > 0)
					isNetData[0] = false;
				return result;
			}
		}

		HttpURLConnection connection = null;
		URL url_path;
		InputStream inputStream = null;
		// An empty url skips both the network and the fallback below, so the result is
		// REQUEST_FAILED.
		if (!TextUtils.isEmpty(url))
		{
			for (int retry = 0; retry < retryTime; ++retry)
			{
				if (connection != null)
					connection.disconnect(); // the failed attempt's
				try
				{
					url_path = new URL(url);
					connection = (HttpURLConnection) url_path.openConnection();
					connection.setConnectTimeout(connectTimeOut);
					connection.setReadTimeout(readTimeOut);
					connection.setRequestProperty("If-Modified-Since", "0");
					connection.connect();
					inputStream = connection.getInputStream();
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
						result = Stream2String(inputStream, "UTF-8");
				} catch (MalformedURLException e)
				{
					Mlog.e(TAG, "url:" + url + e.toString());
				} catch (Throwable e)
				{
					// including exception : java.net.SocketException
					Mlog.e(TAG, "url:" + url + e.toString());
				}
				if (result.equals(REQUEST_FAILED))
				{
					if (isNetException())
					{
						if (showtip)
							NetTip();
						break;
					} else
					{
						try
						{
							Thread.sleep(500); // retry interval
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				} else
					break;
			}

			try
			{
				if (inputStream != null)
					inputStream.close();
				if (connection != null)
					connection.disconnect();
			} catch (Exception e)
			{

			}

			// After a network failure, any entry that passes the one-argument hasValidCache check
			// (which takes no expiry) is returned. Example: expireTime 60000 and an older entry:
			// the first check rejects it, the network fails, and this fallback returns it with
			// isNetData[0] = false. Network results are never written to the cache here.
			if (result.equals(REQUEST_FAILED) && (expireTime != 0) && FsCache.getInstance().hasValidCache(url))
			{
				String cached = FsCache.getInstance().get(url);
				if (FsCache.isValidString(cached))
				{
					if (isNetData != null && isNetData.length > 0)
						isNetData[0] = false; // 应该不是联网数据(除非遇到本地老缓存是无用缓存的情况)
					result = cached;
				}
			}
		}

		return result;
	}

	/**
	 * Stream转成String对象
	 *
	 * @param inputStream
	 * @return
	 */
	private static String Stream2String(InputStream inputStream, String encode)
	{
		// Reads the whole stream line by line and appends "\n" after each line, so "a\r\nb"
		// becomes "a\nb\n". An unsupported encoding, or a read that fails (the connection dropped or
		// timed out), returns REQUEST_FAILED. An empty body returns "", which callers treat as success.
		BufferedReader reader = null;
		// 1 marks failure. -1 means the body was read completely.
		int errCode = -1;
		try
		{
			reader = new BufferedReader(new InputStreamReader(inputStream, encode));
		} catch (UnsupportedEncodingException e1)
		{
			// The reader stays null, so readLine below throws, and the catch keeps errCode at 1.
			errCode = 1;
			e1.printStackTrace();
		}
		StringBuilder sb = new StringBuilder();
		String line = null;
		try
		{
			while ((line = reader.readLine()) != null)
			{
				sb.append(line + "\n");
			}
			reader.close();
			reader = null;
			inputStream.close();
			inputStream = null;
		} catch (Throwable e)
		{
			e.printStackTrace();
			errCode = 1; // what was read is only part of the body
			try
			{
				inputStream.close();
			} catch (Throwable e2)
			{
			}
		}

		return errCode == 1 ? REQUEST_FAILED : sb.toString();
	}

	/**
	 * Throttled by a timestamp stored through PrefrencesUtils. Example: a tip at time t, a call at
	 * t+4 min gives no tip, and a call at t+6 min gives one. The timestamp is updated even when no
	 * listener is set, so the throttle applies either way.
	 */
	public static void NetTip()
	{
		long now = System.currentTimeMillis();
		long lastTipTime = PrefrencesUtils.getLastNetExceptionTipTime(JokeApplication.getAppContext());
		if (now - lastTipTime > 5 * 60 * 1000)
		{
			PrefrencesUtils.setLastNetExceptionTime(JokeApplication.getAppContext(), now);
			if (listener != null)
				listener.onShow();
		}

	}

	/**
	 * 设置网络异常发生时显示对话框界面的监听器
	 *
	 * @param exlistener
	 *            listener==null取消默认的网络异常提示
	 */
	public static void setNetExceptionListener(NetExceptionListener exlistener)
	{
		listener = exlistener;
	}

	/**
	 * Reports true only when the app context exists and AndroidNetworkUtils says no network. A
	 * null context reports false, so callers keep retrying.
	 */
	public static boolean isNetException()
	{
		boolean ret = false;
		Context context = JokeApplication.getAppContext();
		if (context != null && !AndroidNetworkUtils.isNetworkAvailable(context))
			ret = true;
		return ret;
	}

	/**
	 * HttpClient使用基础代码
	 *
	 * @param schemeRegistry
	 */
	private static synchronized void initHttpClient(SchemeRegistry schemeRegistry)
	{
		// Rechecked under the class lock, so concurrent first calls from doGet/doPost build the
		// client only once.
		if (httpClient != null)
			return; // built by another thread meanwhile
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setSoTimeout(httpParams, readTimeOut);
		HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeOut);
		HttpConnectionParams.setTcpNoDelay(httpParams, true);
		HttpConnectionParams.setSocketBufferSize(httpParams, DEFAULT_SOCKET_BUFFER_SIZE);
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

		// The thread-safe pooled manager lets concurrent doGet/doPost calls share this one client.
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
		httpClient = new DefaultHttpClient(cm, httpParams);
		httpClient.getParams().setParameter("http.protocol.allow-circular-redirects", true);

	}

	private static SchemeRegistry getDefaultSchemeRegistry()
	{

		// 当请求URI为https时使用的SSLSocketFactory
		SSLSocketFactory sslSocketFactory = MySSLSocketFactory.getFixedSocketFactory();

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// http on port 80 is always registered. https on 443 is registered only when
		// MySSLSocketFactory supplies a factory; without it, https URLs fail in execute.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		if (sslSocketFactory != null)
		{
			sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
		}

		return schemeRegistry;
	}

	/**
	 * Unlike the loops above, there is no cap on retryTime, no sleep, no network check and no tip.
	 * The same HttpGet object is reused for every attempt.
	 */
	public static String doGet(String url, int retryTime)
	{
		String ret = REQUEST_FAILED;

		if (!TextUtils.isEmpty(url))
		{
			if (httpClient == null)
				initHttpClient(getDefaultSchemeRegistry());
			HttpGet httpRequest = new HttpGet(url);
			for (int retry = 0; retry < retryTime; ++retry)
			{
				try
				{
					HttpResponse response = httpClient.execute(httpRequest);
					StatusLine status = response.getStatusLine();
					int statusCode = status.getStatusCode();
					// A status of 300 or more aborts the request and stops the loop without
					// retrying, returning REQUEST_FAILED.
					if (statusCode >= 300)
					{
						httpRequest.abort();
						break;
					}

					HttpEntity entity = response.getEntity();
					ret = Stream2String(entity.getContent(), "UTF-8");
				} catch (ClientProtocolException e)
				{
					e.printStackTrace();
				} catch (IOException e)
				{
					e.printStackTrace();
				}

				if (!ret.equals(REQUEST_FAILED))
				{
					break;
				}
			}
		}

		return ret;
	}

	public static String doPost(String url, List<NameValuePair> params, int retryTime)
	{
		String ret = REQUEST_FAILED;

		if (!TextUtils.isEmpty(url))
		{
			if (httpClient == null)
				initHttpClient(getDefaultSchemeRegistry());
			HttpPost httpRequest = new HttpPost(url);
			if (params != null && params.size() > 0)
			{
				try
				{
					// The entity is built once and reused for every attempt. An encoding failure
					// returns REQUEST_FAILED before any request is made, and null or empty params
					// send a POST with no body.
					httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				} catch (UnsupportedEncodingException e)
				{
					return ret;
				}
			}

			for (int retry = 0; retry < retryTime; ++retry)
			{
				try
				{
					HttpResponse response = httpClient.execute(httpRequest);
					StatusLine status = response.getStatusLine();
					int statusCode = status.getStatusCode();
					if (statusCode >= 300)
					{
						httpRequest.abort();
						break;
					}

					HttpEntity entity = response.getEntity();
					ret = Stream2String(entity.getContent(), "UTF-8");
				} catch (ClientProtocolException e)
				{
					e.printStackTrace();
				} catch (IOException e)
				{
					e.printStackTrace();
				}

				if (!ret.equals(REQUEST_FAILED))
				{
					break;
				}
			}
		}

		return ret;
	}

}
