/*
 * Sends one HTTP request through HttpURLConnection and wraps the reply in HttpResponse. Every
 * public entry point funnels into the byte-array request method. That method runs requestInner on
 * a new thread and blocks on join until it ends, then returns the response or rethrows the
 * exception the thread recorded. requestInner puts the parameters on the URL as a query string and
 * takes its timeouts from Configuration. It writes a body only for POST or PUT with a non-null
 * body, and disconnects in its finally block.
 */
package jp.co.evbelio.jakomo.jakomo4j.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import jp.co.evbelio.jakomo.jakomo4j.Configuration;
import jp.co.evbelio.jakomo.jakomo4j.JakomoException;
import jp.co.evbelio.jakomo.jakomo4j.util.Log;

public class HttpClient {
	public static HttpResponse request(RequestMethod method, String url, HttpParameter[] parameters) throws JakomoException {
		// No body is passed, so a POST made through this form carries its parameters only in the
		// URL query string.
		return request(method, url, parameters, "application/x-www-form-urlencoded", (byte[]) null);
	}

	private static HttpResponse requestInner(RequestMethod method, String url, HttpParameter[] parameters,String postMediaType, byte[] postStream) throws JakomoException {

		// Parameters go into the query string for every method, POST included, joined as-is by
		// HttpParameter.toParameterString; a null array leaves the URL unchanged.
		if (parameters != null) {
			url = url + "?" + HttpParameter.toParameterString(parameters);
		}
		Log.println("access url = " + url);

		// keep-aliveを無効にする
		System.setProperty("http.keepAlive", "false");

		// 設定（タイムアウトなど）を取得する
		Configuration configuration = Configuration.getInstance();

		HttpURLConnection connection = null;
		HttpResponse result = null;
		OutputStream os = null;
		try {
			URL nonProxyURL = new URL(url);
			connection = (HttpURLConnection) nonProxyURL.openConnection();
			connection.setConnectTimeout(configuration.getConnectTimeout());
			connection.setReadTimeout(configuration.getReadTimeout());
			connection.setDoInput(true);
			connection.setRequestMethod(method.getName());

			// Content-Type and Content-Length are set before connect because HttpURLConnection
			// does not accept new request headers once the connection is open.
			if (RequestMethod.POST == method || RequestMethod.PUT == method) {
				if (postStream != null) {// パラメータで行う場合
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", postMediaType);
					connection.setRequestProperty("Content-Length", Integer.toString(postStream.length));
				}
				connection.connect();
				if (postStream != null) {// パラメータで行う場合
					os = connection.getOutputStream();
					os.write(postStream);
					os.flush();
					os.close();
				}
			} else {
				connection.connect();
			}

			// The response is wrapped while the connection is still open; the finally block
			// disconnects it right after.
			result = new HttpResponse(connection);
		} catch (SocketTimeoutException se) {
			// SocketTimeoutException is a subclass of IOException, so it must be caught first to
			// report "Timeout." rather than the generic message.
			throw new JakomoException("Timeout.", JakomoException.ErrorType.IO);
		} catch (IOException e) {
			throw new JakomoException("Failed to communicate.", JakomoException.ErrorType.IO);
		} finally {
			// For GET, or a POST without a body, os is still null here; the NullPointerException
			// from close is swallowed by the empty catch.
			try {
				os.close();
			} catch (Exception exception) {
			}
			try {
				connection.disconnect();
			} catch (Exception exception) {
			}
		}
		return result;
	}

	public static HttpResponse get(String url, HttpParameter[] parameters) throws JakomoException {
		return request(RequestMethod.GET, url, parameters);
	}

	public static HttpResponse post(String url, HttpParameter[] parameters, String postMediaType, String postData) throws JakomoException {
		return request(RequestMethod.POST, url, parameters, postMediaType, postData);
	}

	public static HttpResponse post(String url, HttpParameter[] parameters) throws JakomoException {
		return request(RequestMethod.POST, url, parameters);
	}

	public static HttpResponse request(final RequestMethod method, final String url, final HttpParameter[] parameters,
			final String postMediaType, final String postData) throws JakomoException {
		// The text is turned into bytes with the platform default charset; a null postData throws
		// NullPointerException here before any thread starts.
		return request(method, url, parameters, postMediaType, postData.getBytes());
	}

	public static HttpResponse request(final RequestMethod method, final String url, final HttpParameter[] parameters,
			final String postMediaType, final byte[] postStream) throws JakomoException {

		// The request runs on its own thread while the caller waits in join, so the call still
		// returns only after the request has finished.
		class RequestThread extends Thread {

			// 受信データを保持しておく
			private HttpResponse response = null;
			private JakomoException jakomoException = null;

			private RequestMethod method;
			private String url;
			private HttpParameter[] parameters;
			private String postMediaType;
			private byte[] postStream;

			public RequestThread(RequestMethod method, String url, HttpParameter[] parameters, String postMediaType, byte[] postStream) {
				this.method = method;
				this.url = url;
				this.parameters = parameters;
				this.postMediaType = postMediaType;
				this.postStream = postStream;
			}

			public void run() {
				try {
					response = requestInner(method, url, parameters, postMediaType, this.postStream);
				} catch (JakomoException e) {
					this.jakomoException = e;
				}
			}
		}
		RequestThread thread = new RequestThread(method, url, parameters, postMediaType, postStream);
		thread.start();
		try {
			thread.join();
			// A response wins; otherwise the recorded JakomoException is thrown. If neither is
			// set, for example when a runtime exception ended the thread, a generic "network
			// exception" IO error is thrown.
			if (thread.response != null) {
				return thread.response;
			}
			if (thread.jakomoException != null)
				throw thread.jakomoException;
			else
				throw new JakomoException("network exception", JakomoException.ErrorType.IO);
		} catch (InterruptedException e) {
			// An interrupt while waiting is reported as an IO JakomoException carrying the
			// interruption's text.
			throw new JakomoException(e.toString(), JakomoException.ErrorType.IO);
		}
	}

}
