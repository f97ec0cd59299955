/*
 * Collects client details when constructed (app id suffix, interface version "1", network type,
 * stored login id and name, platform and bridge type) and returns them as a JSON object string
 * from toString. Every field is read once at construction, so a new instance is needed to reflect
 * later login or network changes.
 */
package com.renroro.app.reader.bookstore;

import com.renroro.app.reader.PocketreadingApplication;
import com.renroro.app.reader.utils.CommonUtil;
import com.renroro.app.reader.utils.StorageUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientInfo {
	public String appname = CommonUtil.getInstance()
			.getSingleBookApplicationIdSuffix();
	public static final String CLIENT_INTERFACE_VERSION = "1";
	public String version = CLIENT_INTERFACE_VERSION;
	public String network = CommonUtil
			.getNetworkType(PocketreadingApplication.getContext());
	public String userid = StorageUtils.getUserLoginInfo(
			PocketreadingApplication.getContext(), "user_id");
	public String username = StorageUtils.getUserLoginInfo(
			PocketreadingApplication.getContext(), "user_name");
	/**
	 * Both values are fixed enum names, always "Android" and "url".
	 */
	public String platform = PLATFORM.Android.name();
	public String bridgetype = BRIDGETTYPE.url.name();

	enum PLATFORM {
		ios, Android
	};

	enum BRIDGETTYPE {
		url, json
	}

	@Override
	public String toString() {
		JSONObject jsonObject = new JSONObject();
		try {
			// org.json's put with a null value removes the key, so a missing login id or name is
			// left out of the JSON instead of being written as null.
			jsonObject.put("appname", appname);
			jsonObject.put("version", version);
			jsonObject.put("network", network);
			jsonObject.put("userid", userid);
			jsonObject.put("username", username);
			jsonObject.put("platform", platform);
			jsonObject.put("bridgetype", bridgetype);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}
}
