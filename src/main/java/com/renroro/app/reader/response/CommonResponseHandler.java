/*
 * Apache response handler that returns the body as text after checking the server's ret code.
 */
package com.renroro.app.reader.response;

import android.content.Context;

import com.google.gson.Gson;
import com.renroro.app.reader.model.bean.BaseType;
import com.renroro.app.reader.utils.LogUtil;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.BasicResponseHandler;

import java.io.IOException;

/**
 * Reads the server's common answer (BaseType) and logs it when it is not a success.
 */
public class CommonResponseHandler extends BasicResponseHandler {
	private final Context context;

	public CommonResponseHandler(Context context) {
		this.context = context;
	}

	@Override
	public String handleResponse(HttpResponse response) throws IOException {
		// The base class throws for a status of 300 or above, so only other answers reach the
		// check below.
		String body = super.handleResponse(response);
		BaseType baseType = new Gson().fromJson(body, BaseType.class);
		// A body that is not JSON of this shape makes Gson throw; an empty body gives null and is
		// logged, as is any ret other than "0000".
		if (baseType == null || !"0000".equals(baseType.ret)) {
			LogUtil.e(context.getClass().getSimpleName(), "request failed: " + body);
		}
		// The body is returned even when it was logged as failed.
		return body;
	}
}
