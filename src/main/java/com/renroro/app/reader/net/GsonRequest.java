/*
 * Volley request for a GET whose body is decoded to text and parsed by Gson into clazz on Volley's
 * worker thread. The parsed object then goes to the listener, while network or parse failures go
 * to the error listener.
 */
package com.renroro.app.reader.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.util.Map;

/**
 * A GET whose answer Gson parses into clazz.
 */
public class GsonRequest<T> extends Request<T> {
	/**
	 * One Gson per request, used only in parseNetworkResponse.
	 */
	private final Gson gson = new Gson();
	private final Class<T> clazz;
	private final Map<String, String> headers;
	private final Response.Listener<T> listener;

	public GsonRequest(String url, Class<T> clazz, Map<String, String> headers, Response.Listener<T> listener,
			Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		this.clazz = clazz;
		this.headers = headers;
		this.listener = listener;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// Null headers fall back to Volley's default of no extra headers.
		return headers != null ? headers : super.getHeaders();
	}

	@Override
	protected void deliverResponse(T response) {
		// Called by Volley on the main thread with the parsed object; Gson gives null for an empty
		// body.
		listener.onResponse(response);
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			// Uses the charset named in Content-Type, or utf-8 when none is named.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
			// The parsed cache headers let Volley keep the answer and reuse it as far as the
			// server allows.
			return Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			// Bad JSON or an unknown charset becomes a ParseError, which Volley hands to the error
			// listener.
			return Response.error(new ParseError(e));
		}
	}
}
