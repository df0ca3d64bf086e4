package org.cylerix.dk.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import org.cylerix.dk.helpers.multipart.ContentPart;
import org.cylerix.dk.helpers.multipart.FilePart;
import org.cylerix.dk.helpers.multipart.MultipartBody;

/**
 * Static helpers for GET and POST requests that share one HTTP client and keep its cookies in step
 * with the WebView: cookies are copied in before each request and pushed back afterwards.
 * getTextAsync and postTextAsync go through a throttled queue. postFormAsync, postBodyAsync and
 * postImagesAsync start their tasks at once.
 */
public class HttpHelper {

	/**
	 * The one queue behind getTextAsync, postTextAsync and cancelRequest. Requests started
	 * directly by the other async methods are neither counted nor limited by it.
	 */
	public static final RequestQueue queue = new RequestQueue();
	
	public HttpHelper() {
		
	}
	
	/**
	 * Upper bound on queued tasks started and not yet finished. The worker reads it on every loop
	 * pass, so a change applies to the next request it dequeues.
	 */
	public static int maxConcurrent = 5;
	
	public static HttpClient createClient(final Context context) {
		return AppUtils.getInstance(context).getHttpClient();
	}
	
	/**
	 * Cancel a request in the queue. Only the first one matching the url pattern will be canceled.
	 * @param baseUrl base server url
	 * @param path relative path to the endpoint
	 * @param query query part of URL, appended to the path as given
	 */
	public static void cancelRequest(String baseUrl, String path, String query) {
		// Rebuilds the URL prefix that the async senders produce when they add a timestamp, minus
		// the time value itself. With query "?x=1" the prefix is base + path + "?x=1&m=1&time=",
		// and with a null query it is base + path + "?m=1&time=". A request whose callback turned
		// the timestamp off never matches.
		String url = baseUrl + path + (query != null ? (query+"&") : "?") + "m=1&time=";
		queue.cancelByPrefix(url);
	}
	
	/**
	 * Asynchronously return a HTTP GET request as text using the shared web client. A timestamp will be appended to URL if indicated by the ResponseCallback.
	 * @param context Context to run in
	 * @param baseUrl base server url
	 * @param path relative path to the endpoint
	 * @param query query part of URL, appended to the path as given
	 * @param callBack when done, this callback will be executed with a String containing the server response
	 */
	public static void getTextAsync(final Context context, final String baseUrl, final String path, final String query, final ResponseCallback callBack) {
		getTextAsync(context, baseUrl, path, query, callBack, true);
	}
	
	/**
	 * Asynchronously return a HTTP GET request as text using the shared web client. A timestamp will be appended to URL if indicated by the ResponseCallback.
	 * @param context Context to run in
	 * @param baseUrl base server url
	 * @param path relative path to the endpoint
	 * @param query query part of URL, appended to the path as given
	 * @param callBack when done, this callback will be executed with a String containing the server response
	 * @param useSharedClient indicates if the shared HTTP client should be used.
	 */
	public static void getTextAsync(final Context context, final String baseUrl, final String path, final String query, final ResponseCallback callBack, final boolean useSharedClient) {
		// Create the dynamic request object
		final DefaultHttpClient client;
		// A private client still gets the WebView cookies copied in below. The cookies pushed back
		// afterwards always come from the shared client.
		if (useSharedClient) {
			client = AppUtils.getInstance(context).getHttpClient();
		} else {
			client = new DefaultHttpClient();
		}
		
		// Sync webview cookies to client
		AppUtils.copyWebViewCookies(context, baseUrl, client);
		
		// The query is appended verbatim, so it must carry its own leading "?". The timestamp step
		// below then joins with "&".
		String url = baseUrl + path;
		boolean hasQuery = false;
		if (query != null) {
			url += query;
			hasQuery = true;
		}
		
		if (callBack.shouldAddTimestamp()) {
			url += (hasQuery ? "&" : "?") + "m=1&time=" + System.currentTimeMillis();
		}
		final HttpGet get = new HttpGet(url);
		// Set before the callback headers, so a callback header with this name replaces it.
		get.setHeader("X-Requested-With", "XMLHttpRequest");
		
		// Set any additional headers
		for (Map.Entry<String, String> e : callBack.getHeaders().entrySet()) {
			get.setHeader(e.getKey(), e.getValue());
		}
		
		// doRequest expects params in the order {context, client, request} and reads only indexes
		// 1 and 2. QueuedRequest.execute passes them in that order.
		AsyncTask<Object, String, String> task = new AsyncTask<Object, String, String>() {
			CharSequence errorMessage = null;
						
			@Override
			protected String doInBackground(final Object... params) {
				return doRequest(params);
			}
			
			@Override
			protected void onPostExecute(String result) {
				handleResult(result);
			};
			
			protected String doRequest(final Object... params) {
				HttpClient client = (HttpClient) params[1];
				HttpGet get = (HttpGet) params[2];
				
				try {
					// A task cancelled before or during the call returns null without reading the
					// body. AsyncTask then skips onPostExecute for it.
					if (isCancelled()) {
						return null;
					}
					HttpResponse res = client.execute(get);
					if (isCancelled()) {
						return null;
					}
					
					// A response without a body is treated like a failure, and the callback
					// receives null.
					HttpEntity entity = res.getEntity();
					if (entity != null) {
						try {				
							return EntityUtils.toString(entity);
						} catch (Exception e) {
							Log.e("Login", e.getMessage());
							errorMessage = "Veri hatası, daha sonra tekrar deneyin!";
						}
					} else {
						// data is null
						Log.d("Login", "Error on login");
						errorMessage = "Bağlantı hatası, daha sonra tekrar deneyin!";
					}

				} catch (Exception e) {
					Log.d("Login",
							"Error downloading list."
									+ e.getMessage());
					errorMessage = "Hata, daha sonra tekrar deneyin!";
				}
				
				// Every failure path ends here, so the callback gets null whatever the cause.
				return null;
			}
			
			protected void handleResult(String result) {
				// Frees the queue slot before the callback runs, so a callback that throws still
				// does not hold a slot. This runs on the main thread via onPostExecute.
				queue.onRequestFinished();
				
				if (callBack != null) {
					callBack.onResult(result);
				}
				// Runs after every finished request, including failed ones with a null result.
				AppUtils.pushCookiesToWebView(context, baseUrl, AppUtils.getInstance(context).getHttpClient(), context);
			};
		};
		
		try {
			// The task is only queued here. QueueWorker starts it once fewer than maxConcurrent
			// queued tasks are active.
			queue.enqueue(new QueuedRequest(url, task, context, client, get));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Asynchronously return a HTTP POST request as text using the shared web client. A timestamp will be appended to URL if indicated by the ResponseCallback.
	 * @param context Context to run in
	 * @param baseUrl base server url
	 * @param path relative path to the endpoint
	 * @param query query part of URL, appended to the path as given
	 * @param paramNames names of POST parameters
	 * @param paramValues values of POST parameters
	 * @param callBack when done, this callback will be executed with a String containing the server response
	 */
	public static void postTextAsync(final Context context, final String baseUrl, final String path, final String query, final String[] paramNames, final String[] paramValues, final ResponseCallback callBack) {
		postTextAsync(context, baseUrl, path, query, paramNames, paramValues, callBack, true);
	}
	
	/**
	 * Asynchronously return a HTTP POST request as text using the shared web client. A timestamp will be appended to URL if indicated by the ResponseCallback.
	 * @param context Context to run in
	 * @param baseUrl base server url
	 * @param path relative path to the endpoint
	 * @param query query part of URL, appended to the path as given
	 * @param paramNames names of POST parameters
	 * @param paramValues values of POST parameters
	 * @param callBack when done, this callback will be executed with a String containing the server response
 	 * @param useSharedClient indicates if the shared HTTP client should be used.
	 */
	public static void postTextAsync(final Context context, final String baseUrl, final String path, final String query, final String[] paramNames, final String[] paramValues, final ResponseCallback callBack, final boolean useSharedClient) {
		// Create the dynamic request object
		final DefaultHttpClient client;
		if (useSharedClient) {
			client = AppUtils.getInstance(context).getHttpClient();
		} else {
			client = new DefaultHttpClient();
		}
		
		// Sync webview cookies to client
		AppUtils.copyWebViewCookies(context, baseUrl, client);
		
		String url = baseUrl + path;
		boolean hasQuery = false;
		if (query != null) {
			url += query;
			hasQuery = true;
		}
		
		if (callBack.shouldAddTimestamp()) {
			url += (hasQuery ? "&" : "?") + "m=1&time=" + System.currentTimeMillis();
		}
		final HttpPost post = new HttpPost(url);
		post.setHeader("X-Requested-With", "XMLHttpRequest");
		
		// Set any additional headers
		for (Map.Entry<String, String> e : callBack.getHeaders().entrySet()) {
			post.setHeader(e.getKey(), e.getValue());
		}
		
		// A null or empty paramNames sends the POST with no body.
		if (paramNames != null && paramNames.length > 0) {
		    List<NameValuePair> nvps = new ArrayList <NameValuePair>();
		    for (int i = 0; i < paramNames.length; i++) {
		    	// paramValues must have at least as many entries as paramNames, otherwise this
		    	// indexing throws.
		    	nvps.add(new BasicNameValuePair(paramNames[i], paramValues[i]));
		    }
		    try {
		    	// UTF-8 is always supported, so this catch is not expected to run.
		    	post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		// Same task shape as in getTextAsync, including the order of the params array and the
		// release of the queue slot in handleResult.
		AsyncTask<Object, String, String> task = new AsyncTask<Object, String, String>() {
			CharSequence errorMessage = null;
						
			@Override
			protected String doInBackground(final Object... params) {
				return doRequest(params);
			}
			
			@Override
			protected void onPostExecute(String result) {
				handleResult(result);
			};
			
			protected String doRequest(final Object... params) {
				HttpClient client = (HttpClient) params[1];
				HttpPost post = (HttpPost) params[2];
				
				try {
					if (isCancelled()) {
						return null;
					}
					HttpResponse res = client.execute(post);
					if (isCancelled()) {
						return null;
					}
					
					HttpEntity entity = res.getEntity();
					if (entity != null) {
						try {				
							return EntityUtils.toString(entity);
						} catch (Exception e) {
							Log.e("Login", e.getMessage());
							errorMessage = "Veri hatası, daha sonra tekrar deneyin!";
						}
					} else {
						// data is null
						Log.d("Login", "Error on login");
						errorMessage = "Bağlantı hatası, daha sonra tekrar deneyin!";
					}

				} catch (Exception e) {
					Log.d("Login",
							"Error downloading list."
									+ e.getMessage());
					errorMessage = "Hata, daha sonra tekrar deneyin!";
				}
				
				return null;
			}
			
			protected void handleResult(String result) {
				queue.onRequestFinished();
				
				if (callBack != null) {
					callBack.onResult(result);
				}
				AppUtils.pushCookiesToWebView(context, baseUrl, AppUtils.getInstance(context).getHttpClient(), context);
			};
		};
		
		try {
			queue.enqueue(new QueuedRequest(url, task, context, client, post));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds a timestamp and no extra headers.
	 */
	public static String getText(final Context context, final String baseUrl, final String path, final String query) {
		return getText(context, baseUrl, path, query, true, new HashMap<String,String>());
	}
	
	public static String getText(final Context context, final String baseUrl, final String path, final String query, final boolean addTimestamp) {
		return getText(context, baseUrl, path, query, addTimestamp, new HashMap<String,String>());
	}
	
	public static String getText(final Context context, final String baseUrl, final String path, final String query, final HashMap<String, String> headers) {
		return getText(context, baseUrl, path, query, true, headers);
	}
	
	/**
	 * Returns a HTTP GET request as text using the shared web client
	 * @param context Context to run in
	 * @param baseUrl base server url
	 * @param path relative path to the endpoint
	 * @param query query part of URL, appended to the path as given
	 * @param addTimestamp should a timestamp be appended to the url? This is useful to avoid caching of the response.
	 * @param headers additional headers to be set in the request
	 * @return the response body, or null on error
	 */
	public static String getText(final Context context, final String baseUrl, final String path, final String query, final boolean addTimestamp, final HashMap<String, String> headers) {
		// Create the dynamic request object
		final HttpClient client = AppUtils.getInstance(context).getHttpClient();
		
		// Sync webview cookies to client
		AppUtils.copyWebViewCookies(context, baseUrl, client);
		
		String url = baseUrl + path;
		boolean hasQuery = false;
		if (query != null) {
			url += query;
			hasQuery = true;
		}
		
		if (addTimestamp) {
			url += (hasQuery ? "&" : "?") + "m=1&time=" + System.currentTimeMillis();
		}
		
		HttpGet get = new HttpGet(url);
		get.setHeader("X-Requested-With", "XMLHttpRequest");
		
		// Set any additional headers
		for (Map.Entry<String, String> e : headers.entrySet()) {
			get.setHeader(e.getKey(), e.getValue());
		}

		// Blocks the calling thread until the whole body has been read.
		try {
			HttpResponse res = client.execute(get);
			HttpEntity entity = res.getEntity();

			if (entity != null) {
				try {				
					String resultString = EntityUtils
							.toString(entity);
					
					AppUtils.pushCookiesToWebView(context, baseUrl, AppUtils.getInstance(context).getHttpClient(), context);
					return resultString;
				} catch (Exception e) {
					Log.e("Login", e.getMessage());
				}
			} else {
				// data is null
				Log.d("Login", "Error on login");
			}

		} catch (Exception e) {
			Log.d("Login",
					"Error downloading list."
							+ e.getMessage());
		}
		
		// Cookies are pushed back on the failure paths as well, before returning null.
		AppUtils.pushCookiesToWebView(context, baseUrl, AppUtils.getInstance(context).getHttpClient(), context);
		return null;
	}

	/**
	 * Returns a HTTP GET request as text using the shared web client
	 * @param context Context to run in
	 * @param url absolute URL of the request
	 * @return the response body, or null on error
	 */
	public static String getText(final Context context, final String url) {
		// Create the dynamic request object
		final HttpClient client = AppUtils.getInstance(context).getHttpClient();
		
		// Sync webview cookies to client
		AppUtils.copyWebViewCookies(context, url, client);
		
		// Uses the URL as given: no timestamp and no X-Requested-With header.
		HttpGet get = new HttpGet(url);

		try {
			HttpResponse res = client.execute(get);
			HttpEntity entity = res.getEntity();

			if (entity != null) {
				String resultString = EntityUtils
						.toString(entity);
				
				AppUtils.pushCookiesToWebView(context, url, AppUtils.getInstance(context).getHttpClient(), context);
				return resultString;
			} else {
				// data is null
				Log.d("Login", "Error on login");
			}

		} catch (Exception e) {
			Log.d("Login",
					"Error downloading list."
							+ e.getMessage());
		}
		
		AppUtils.pushCookiesToWebView(context, url, AppUtils.getInstance(context).getHttpClient(), context);
		return null;
	}
	
	/**
	 * Asynchronously return a HTTP POST request as text using the shared web client
	 * @param context Context to run in
	 * @param baseUrl base server url
	 * @param path relative path to the endpoint
	 * @param query query part of URL, appended to the path as given
	 * @param paramNames names of POST parameters
	 * @param paramValues values of POST parameters
	 * @param callBack when done, this callback will be executed with a String containing the server response
	 */
	public static void postFormAsync(final Context context, final String baseUrl, final String path, final String query, final String[] paramNames, final String[] paramValues, final ResponseCallback callBack) {
		// Create the dynamic request object
		final DefaultHttpClient client = AppUtils.getInstance(context).getHttpClient();
		
		// Sync webview cookies to client
		AppUtils.copyWebViewCookies(context, baseUrl, client);
		
		String url = baseUrl + path;
		if (query != null) {
			url += query;
		}
		if (callBack.shouldAddTimestamp()) {
			url += (query != null ? "&" : "?") + "m=1&time=" + System.currentTimeMillis();
		}
		final HttpPost post = new HttpPost(url);
		post.setHeader("X-Requested-With", "XMLHttpRequest");
		
		// Set any additional headers
		for (Map.Entry<String, String> e : callBack.getHeaders().entrySet()) {
			post.setHeader(e.getKey(), e.getValue());
		}
		
		if (paramNames != null && paramNames.length > 0) {
		    List<NameValuePair> nvps = new ArrayList <NameValuePair>();
		    for (int i = 0; i < paramNames.length; i++) {
		    	nvps.add(new BasicNameValuePair(paramNames[i], paramValues[i]));
		    }
		    try {
		    	post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		AsyncTask<Object, String, String> task = new AsyncTask<Object, String, String>() {
			CharSequence errorMessage = null;
						
			@Override
			protected String doInBackground(final Object... params) {
				return doRequest(params);
			}
			
			@Override
			protected void onPostExecute(String result) {
				handleResult(result);
			};
			
			protected String doRequest(final Object... params) {
				HttpClient client = (HttpClient) params[1];
				HttpPost post = (HttpPost) params[2];
				
				try {
					HttpResponse res = client.execute(post);
					HttpEntity entity = res.getEntity();
					if (entity != null) {
						try {				
							return EntityUtils.toString(entity);
						} catch (Exception e) {
							Log.e("Login", e.getMessage());
							errorMessage = "Veri hatası, daha sonra tekrar deneyin!";
						}
					} else {
						// data is null
						Log.d("Login", "Error on login");
						errorMessage = "Bağlantı hatası, daha sonra tekrar deneyin!";
					}

				} catch (Exception e) {
					Log.d("Login",
							"Error downloading list."
									+ e.getMessage());
				}
				
				return null;
			}
			
			// This task never took a queue slot, so it must not call queue.onRequestFinished.
			protected void handleResult(String result) {
				if (callBack != null) {
					callBack.onResult(result);
				}
				AppUtils.pushCookiesToWebView(context, baseUrl, AppUtils.getInstance(context).getHttpClient(), context);
			};
		};
		
		try {
			// Started directly, outside RequestQueue, so maxConcurrent does not limit it.
			task.execute(new Object[] {context, client, post});
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Asynchronously return a HTTP POST request as text using the shared web client
	 * @param context Context to run in
	 * @param baseUrl base server url
	 * @param path relative path to the endpoint
	 * @param query query part of URL, appended to the path as given
	 * @param body body text, e.g. utf-8 encoded string
	 * @param callBack when done, this callback will be executed with a String containing the server response
	 */
	public static void postBodyAsync(final Context context, final String baseUrl, final String path, final String query, final String body, final ResponseCallback callBack) {
		// Create the dynamic request object
		final DefaultHttpClient client = AppUtils.getInstance(context).getHttpClient();
		
		// Sync webview cookies to client
		AppUtils.copyWebViewCookies(context, baseUrl, client);
		
		String url = baseUrl + path;
		if (query != null) {
			url += query;
		}
		if (callBack.shouldAddTimestamp()) {
			url += (query != null ? "&" : "?") + "m=1&time=" + System.currentTimeMillis();
		}
		final HttpPost post = new HttpPost(url);
		post.setHeader("X-Requested-With", "XMLHttpRequest");
		
		// Set any additional headers
		for (Map.Entry<String, String> e : callBack.getHeaders().entrySet()) {
			post.setHeader(e.getKey(), e.getValue());
		}
		
		try {
			post.setEntity(new StringEntity(body, HTTP.UTF_8));
		} catch (java.nio.charset.UnsupportedCharsetException e) {
			e.printStackTrace();
		}
		
		AsyncTask<Object, String, String> task = new AsyncTask<Object, String, String>() {
			CharSequence errorMessage = null;
						
			@Override
			protected String doInBackground(final Object... params) {
				return doRequest(params);
			}
			
			@Override
			protected void onPostExecute(String result) {
				handleResult(result);
			};
			
			protected String doRequest(final Object... params) {
				HttpClient client = (HttpClient) params[1];
				HttpPost post = (HttpPost) params[2];
				
				try {
					HttpResponse res = client.execute(post);
					HttpEntity entity = res.getEntity();
					if (entity != null) {
						try {				
							return EntityUtils.toString(entity);
						} catch (Exception e) {
							Log.e("Login", e.getMessage());
							errorMessage = "Veri hatası, daha sonra tekrar deneyin!";
						}
					} else {
						// data is null
						Log.d("Login", "Error on login");
						errorMessage = "Bağlantı hatası, daha sonra tekrar deneyin!";
					}

				} catch (Exception e) {
					Log.d("Login",
							"Error downloading list."
									+ e.getMessage());
				}
				
				return null;
			}
			
			protected void handleResult(String result) {
				if (callBack != null) {
					callBack.onResult(result);
				}
				AppUtils.pushCookiesToWebView(context, baseUrl, AppUtils.getInstance(context).getHttpClient(), context);
			};
		};
		
		try {
			task.execute(new Object[] {context, client, post});
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a HTTP POST request as text using the shared web client
	 * @param context Context to run in
	 * @param baseUrl base server url
	 * @param path relative path to the endpoint
	 * @param query query part of URL, appended to the path as given
	 * @param paramNames names of POST parameters
	 * @param paramValues values of POST parameters
	 * @return The HTTP response of the requested resource
	 */
	public static String postText(final Context context, final String baseUrl, final String path, final String query, final String[] paramNames, final String[] paramValues) {
		return postText(context, baseUrl, path, query, paramNames, paramValues, true, new HashMap<String,String>());
	}
	
	/**
	 * Returns a HTTP POST request as text using the shared web client
	 * @param context Context to run in
	 * @param baseUrl base server url
	 * @param path relative path to the endpoint
	 * @param query query part of URL, appended to the path as given
	 * @param paramNames names of POST parameters
	 * @param paramValues values of POST parameters
	 * @param addTimestamp should a timestamp be appended to the url? This is useful to avoid caching of the response.
	 * @return The HTTP response of the requested resource
	 */
	public static String postText(final Context context, final String baseUrl, final String path, final String query, final String[] paramNames, final String[] paramValues, final boolean addTimestamp) {
		return postText(context, baseUrl, path, query, paramNames, paramValues, addTimestamp, new HashMap<String,String>());
	}
	
	/**
	 * Returns a HTTP POST request as text using the shared web client
	 * @param context Context to run in
	 * @param baseUrl base server url
	 * @param path relative path to the endpoint
	 * @param query query part of URL, appended to the path as given
	 * @param paramNames names of POST parameters
	 * @param paramValues values of POST parameters
	 * @param headers additional headers to set for the request
	 * @return The HTTP response of the requested resource
	 */
	public static String postText(final Context context, final String baseUrl, final String path, final String query, final String[] paramNames, final String[] paramValues, final HashMap<String, String> headers) {
		return postText(context, baseUrl, path, query, paramNames, paramValues, true, headers);
	}
	
	/**
	 * Returns a HTTP POST request as text using the shared web client
	 * @param context Context to run in
	 * @param baseUrl base server url
	 * @param path relative path to the endpoint
	 * @param query query part of URL, appended to the path as given
	 * @param paramNames names of POST parameters
	 * @param paramValues values of POST parameters
	 * @param addTimestamp should a timestamp be appended to the url? This is useful to avoid caching of the response.
	 * @param headers additional headers to set for the request
	 * @return The HTTP response of the requested resource
	 */
	public static String postText(final Context context, final String baseUrl, final String path, final String query, final String[] paramNames, final String[] paramValues, final boolean addTimestamp, final HashMap<String, String> headers) {
		// Create the dynamic request object
		final HttpClient client = AppUtils.getInstance(context).getHttpClient();
		
		// Sync webview cookies to client
		AppUtils.copyWebViewCookies(context, baseUrl, client);
		
		String url = baseUrl + path;
		boolean hasQuery = false;
		if (query != null) {
			url += query;
			hasQuery = true;
		}
		
		if (addTimestamp) {
			url += (hasQuery ? "&" : "?") + "m=1&time=" + System.currentTimeMillis();
		}
		HttpPost post = new HttpPost(url);
		post.setHeader("X-Requested-With", "XMLHttpRequest");
		
		// Set any additional headers
		for (Map.Entry<String, String> e : headers.entrySet()) {
			post.setHeader(e.getKey(), e.getValue());
		}
		
		if (paramNames != null && paramNames.length > 0) {
		    List<NameValuePair> nvps = new ArrayList <NameValuePair>();
		    for (int i = 0; i < paramNames.length; i++) {
		    	nvps.add(new BasicNameValuePair(paramNames[i], paramValues[i]));
		    }
		    try {
		    	post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		try {
			HttpResponse res = client.execute(post);
			HttpEntity entity = res.getEntity();

			if (entity != null) {
				try {				
					String resultString = EntityUtils
							.toString(entity);
					
					AppUtils.pushCookiesToWebView(context, baseUrl, AppUtils.getInstance(context).getHttpClient(), context);
					return resultString;
				} catch (Exception e) {
					Log.e("Login", e.getMessage());
				}
			} else {
				// data is null
				Log.d("Login", "Error on login");
			}

		} catch (Exception e) {
			Log.d("Login",
					"Error downloading list."
							+ e.getMessage());
		}
		
		AppUtils.pushCookiesToWebView(context, baseUrl, AppUtils.getInstance(context).getHttpClient(), context);
		return null;
	}

	/**
	 * Asynchronously posts the given images as JPEG parts of a multipart body.
	 */
	public static void postImagesAsync(final Context context, final String baseUrl, final String path, final String query, final String[] paramNames, final Bitmap[] images, final ResponseCallback callBack) {
		// Create the dynamic request object
		final DefaultHttpClient client = AppUtils.getInstance(context).getHttpClient();
		
		// Sync webview cookies to client
		AppUtils.copyWebViewCookies(context, baseUrl, client);
		
		String url = baseUrl + path;
		if (query != null) {
			url += query;
		}
		if (callBack.shouldAddTimestamp()) {
			url += (query != null ? "&" : "?") + "m=1&time=" + System.currentTimeMillis();
		}
		final HttpPost post = new HttpPost(url);
		post.setHeader("X-Requested-With", "XMLHttpRequest");
		
		// Set any additional headers
		for (Map.Entry<String, String> e : callBack.getHeaders().entrySet()) {
			post.setHeader(e.getKey(), e.getValue());
		}
		
		if (paramNames != null && paramNames.length > 0) {
		    ArrayList<FilePart> files = new ArrayList<FilePart>();
		    for (int i = 0; i < paramNames.length; i++) {
		    	Bitmap image = images[i];
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// Each bitmap is encoded as JPEG at quality 75 into memory before the request
					// is sent.
					image.compress(Bitmap.CompressFormat.JPEG, 75, baos); 
					byte[] data = baos.toByteArray();
					
					FilePart file = null;
					try {
						file = new FilePart(data, paramNames[i], "application/octet-stream");
					} catch (IOException e) {
						e.printStackTrace();
					}
					files.add(file);
				}
				catch (Exception e) {
					// An image that fails to encode is skipped after a toast. The body then holds
					// fewer parts than there are names.
					Toast.makeText(context, "Resim oluştururken hata oluştu lütfen tekrar deneyin.", Toast.LENGTH_LONG).show();
				}
		    }
		    // The parts array is sized to the parts actually collected, not to paramNames.
		    ContentPart[] parts = new ContentPart[files.size()];
			int idx = 0;
			for (ContentPart file : files) {
				parts[idx] = file;
		    	idx++;
		    }
		    // Only set when paramNames is non-empty. Otherwise the POST is sent with no body.
		    post.setEntity(new MultipartBody(parts));
		}
		
		AsyncTask<Object, String, String> task = new AsyncTask<Object, String, String>() {
			CharSequence errorMessage = null;
						
			@Override
			protected String doInBackground(final Object... params) {
				return doRequest(params);
			}
			
			@Override
			protected void onPostExecute(String result) {
				handleResult(result);
			};
			
			protected String doRequest(final Object... params) {
				HttpClient client = (HttpClient) params[1];
				HttpPost post = (HttpPost) params[2];
				
				try {
					HttpResponse res = client.execute(post);
					HttpEntity entity = res.getEntity();
					if (entity != null) {
						try {				
							return EntityUtils.toString(entity);
						} catch (Exception e) {
							Log.e("Login", e.getMessage());
							errorMessage = "Veri hatası, daha sonra tekrar deneyin!";
						}
					} else {
						// data is null
						Log.d("Login", "Error on login");
						errorMessage = "Bağlantı hatası, daha sonra tekrar deneyin!";
					}

				} catch (Exception e) {
					Log.d("Login",
							"Error downloading list."
									+ e.getMessage());
				}
				
				return null;
			}
			
			protected void handleResult(String result) {
				// Unlike the other async senders, this one does not push cookies back to the
				// WebView.
				if (callBack != null) {
					callBack.onResult(result);
				}
			}
		};
		
		try {
			task.execute(new Object[] {context, client, post});
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * FIFO of pending requests with a count of started, unfinished ones. All state changes go
	 * through the synchronized methods, and one worker thread at a time drains the queue.
	 */
	private static class RequestQueue {
		private int activeCount = 0;
		private boolean running = true;
		private static Queue<QueuedRequest> requests = new LinkedList<QueuedRequest>();
		
		/**
		 * A single Runnable is reused for every worker thread that gets started.
		 */
		private final QueueWorker runner = new QueueWorker(this);
		private Thread worker;
		
		public RequestQueue() {
			
		}
		
		public synchronized int getActiveCount() {
			return activeCount;
		}
		
		public synchronized void incrementActive() {
			activeCount++;
		}
		
		public synchronized void decrementActive() {
			activeCount--;
		}
		
		public synchronized QueuedRequest nextRequest() {
			 return requests.poll();
		}
		
		public synchronized void enqueue(QueuedRequest req) {
			requests.add(req);
			// Starts a worker only when none is alive. A running worker picks up the new request
			// on its next loop pass.
			if (worker == null || !worker.isAlive()) {
				worker = null;
				worker = new Thread(runner);
				worker.start();
			}
		}
		
		public synchronized void stop() {
			running = false;
		}
		
		/**
		 * Matches the incrementActive the worker made before starting the task.
		 */
		public synchronized void onRequestFinished() {
			decrementActive();
		}
		
		/**
		 * Called by the worker as it exits. If stop() was called, pending tasks are cancelled and
		 * dropped. Otherwise a new worker is started for requests that arrived after the loop saw
		 * an empty queue but before this lock was taken. Either way running goes back to true and
		 * the active count to 0.
		 */
		private synchronized void resetQueue() {
			if (!running) {
				for (QueuedRequest req : requests) {
					req.task.cancel(true);
				}
				requests.clear();
				running = true;
				activeCount = 0;
			}
			else {
				running = true;
				activeCount = 0;
				if (requests.size() > 0) {
					worker = null;
					worker = new Thread(runner);
					worker.start();
				}
			}
		}
		
		public synchronized boolean isRunning() {
			return running;
		}
		
		public synchronized int pendingCount() {
			return requests.size();
		}
		
		/**
		 * Removes only the first pending request whose URL starts with the prefix. Requests the
		 * worker has already dequeued are no longer in the list.
		 */
		public synchronized void cancelByPrefix(String prefix) {
			QueuedRequest toBeRemoved = null;
			for (QueuedRequest req : requests) {
				if (req.url.startsWith(prefix)) {
					toBeRemoved = req;
					break;
				}
			}
			if (toBeRemoved != null) {
				// A cancelled task never reaches onPostExecute, so its slot would never be freed
				// through handleResult. It is freed here instead.
				if (toBeRemoved.task.getStatus() == AsyncTask.Status.RUNNING) {
					decrementActive();
				}
				toBeRemoved.task.cancel(true);
				requests.remove(toBeRemoved);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private static class QueuedRequest {
		public String url;
		public AsyncTask<Object, String, String> task;
		public Context context;
		public HttpClient client;
		public HttpRequestBase request;
		
		public QueuedRequest(String url, AsyncTask<Object, String, String> task, Context context, HttpClient client, HttpRequestBase request) {
			this.url = url;
			this.task = task;
			this.context = context;
			this.client = client;
			this.request = request;
		}
		/**
		 * The array order {context, client, request} must match the indexes that doRequest reads.
		 */
		synchronized public void execute() {
			this.task.execute(new Object[] {context, client, request});
		}
	}
	
	/**
	 * Drains the queue while it is running. It starts tasks as long as fewer than maxConcurrent
	 * are active and polls every 100 ms while the limit is reached.
	 */
	private static class QueueWorker implements Runnable {

		RequestQueue queue;
		public QueueWorker(RequestQueue queue) {
			this.queue = queue;
		}
		
		@Override
		public void run() {
			while (queue.isRunning() && queue.pendingCount() > 0) {
				if (queue.getActiveCount() < maxConcurrent) {
					// The count is raised before the request is taken, so the limit already
					// includes this one.
					queue.incrementActive();
					QueuedRequest request = queue.nextRequest();
					// A cancel can empty the queue after the pending check; the slot is given back.
					if (request != null)
						request.execute();
					else
						queue.decrementActive();
				}
				else {
					
					try {
						// Waits for finished tasks to lower the active count.
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// Runs on every exit, both after stop() and when the queue is empty.
			queue.resetQueue();
		}
		
	}
}
