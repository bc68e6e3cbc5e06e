/*
 * Stands in for a server reply: a fixed body and status code are returned by resultAsString and
 * getResponseCode instead of anything read from the network. A MockConnection with the same code
 * is passed to the parent constructor.
 */
package jp.co.evbelio.jakomo.jakomo4j.http;

import java.net.HttpURLConnection;

import jp.co.evbelio.jakomo.jakomo4j.JakomoException;

/**
 * このクラスは友爆とのコネクションが完了したときにその結果を持たせるためのものです。<br/>
 * <br/>
 */
public class HttpResponseMock extends HttpResponse {
	private String responseText = null;
	private int statusCode = 0;

	/**
	 * Status code defaults to 200 (HTTP_OK).
	 */
	public HttpResponseMock(String responseText) throws JakomoException {
		super(new MockConnection(HttpURLConnection.HTTP_OK));
		this.responseText = responseText;
		this.statusCode = HttpURLConnection.HTTP_OK;
	}

	public HttpResponseMock(String responseText, int statusCode) throws JakomoException {
		super(new MockConnection(statusCode));
		this.responseText = responseText;
		this.statusCode = statusCode;
	}

	@Override
	public String resultAsString() {
		return responseText;
	}

	@Override
	public int getResponseCode() {
		return statusCode;
	}
}
