/*
 * Stand-in for xUtils 2's HttpUtils (com.lidroid.xutils), which no registry serves. send() makes
 * the real request with HttpURLConnection off the main thread and calls back on the main thread;
 * download() saves a file the same way, reporting progress. When the system property
 * futejia.server holds an origin such as http://127.0.0.1:8080, every request goes there in place
 * of the URL's own scheme and host, keeping path and query.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtils {
	public static final String SERVER_PROPERTY = "futejia.server";
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Map<String, Object[]> cache = new HashMap<String, Object[]>();
	private long cacheExpiry;

	/** Keeps each GET's answer for that many milliseconds. */
	public HttpUtils configCurrentHttpCacheExpiry(long expiryMillis) {
		cacheExpiry = expiryMillis;
		return this;
	}

	public void send(final HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		final String target = redirect(url);
		if (method == HttpMethod.GET && cacheExpiry > 0) {
			synchronized (cache) {
				Object[] hit = cache.get(target);
				if (hit != null && (Long) hit[0] > System.currentTimeMillis()) {
					succeed(callBack, (String) hit[1]);
					return;
				}
			}
		}
		// onStart is never called here; xUtils calls it before the request begins.
		EXECUTOR.execute(new Runnable() {
			public void run() {
				try {
					HttpURLConnection connection = open(method, target, params);
					int status = connection.getResponseCode();
					if (status >= 300) {
						fail(callBack, new HttpException(status + " " + connection.getResponseMessage(), null));
						return;
					}
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					copy(connection.getInputStream(), body, -1, null);
					String text = body.toString("UTF-8");
					if (method == HttpMethod.GET && cacheExpiry > 0) {
						synchronized (cache) {
							cache.put(target, new Object[] { System.currentTimeMillis() + cacheExpiry, text });
						}
					}
					succeed(callBack, text);
				} catch (Exception e) {
					fail(callBack, new HttpException(e.toString(), e));
				}
			}
		});
	}

	/** Saves url into target, calling onLoading as it goes and onSuccess with the file. */
	public void download(final String url, final String target, final RequestCallBack<File> callBack) {
		EXECUTOR.execute(new Runnable() {
			public void run() {
				try {
					HttpURLConnection connection = open(HttpMethod.GET, redirect(url), null);
					int status = connection.getResponseCode();
					if (status >= 300) {
						fail(callBack, new HttpException(status + " " + connection.getResponseMessage(), null));
						return;
					}
					File file = new File(target);
					OutputStream out = new FileOutputStream(file);
					try {
						copy(connection.getInputStream(), out, connection.getContentLength(), callBack);
					} finally {
						out.close();
					}
					succeed(callBack, file);
				} catch (Exception e) {
					fail(callBack, new HttpException(e.toString(), e));
				}
			}
		});
	}

	static String redirect(String url) {
		String origin = System.getProperty(SERVER_PROPERTY);
		if (origin == null || origin.isEmpty()) {
			return url;
		}
		URI uri = URI.create(url);
		String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
		return origin.replaceAll("/+$", "") + uri.getRawPath() + query;
	}

	private static HttpURLConnection open(HttpMethod method, String url, RequestParams params)
			throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method.name());
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		// Only headers are applied; xUtils also sends the query-string and body parameters of
		// RequestParams with the request.
		if (params != null) {
			for (Map.Entry<String, String> header : params.getHeaders().entrySet()) {
				if (header.getValue() != null) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
		}
		return connection;
	}

	private void copy(InputStream in, OutputStream out, final long total, final RequestCallBack<?> progress)
			throws IOException {
		try {
			byte[] buffer = new byte[8192];
			long current = 0;
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
				current += n;
				if (progress != null) {
					final long done = current;
					mainHandler.post(new Runnable() {
						public void run() {
							progress.onLoading(total, done, false);
						}
					});
				}
			}
		} finally {
			in.close();
		}
	}

	private <T> void succeed(final RequestCallBack<T> callBack, final T result) {
		mainHandler.post(new Runnable() {
			public void run() {
				callBack.onSuccess(new ResponseInfo<T>(result));
			}
		});
	}

	private void fail(final RequestCallBack<?> callBack, final HttpException error) {
		mainHandler.post(new Runnable() {
			public void run() {
				callBack.onFailure(error, error.getMessage());
			}
		});
	}
}
