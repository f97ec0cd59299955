/*
 * Gathers helpers for network state, build info, URL signing, dialogs, reading records and the
 * soft keyboard. Most are static. The loading dialog, the reading-record helper and the
 * application id helper go through the single instance from getInstance, which keeps at most one
 * loading dialog at a time. getNetworkType feeds isConnectingToInternet and
 * PocketreadingApplication.getNetworkType, and signUrl relies on Md5Util.
 */
package com.renroro.app.reader.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.renroro.app.book.BuildConfig;
import com.renroro.app.reader.PocketreadingApplication;
import com.renroro.app.reader.inface.impls.OnLoadingInterface;

public class CommonUtil {
	public static final String NETWORK_NONE = "none";
	private static final CommonUtil instance = new CommonUtil();
	/**
	 * The one dialog shown by showLoadingDialog; it is replaced on each show and cleared by
	 * dismissLoadingDialog.
	 */
	private ProgressDialog loadingDialog;

	public static CommonUtil getInstance() {
		return instance;
	}

	/** The last part of the application id: the store links' scheme and the app's name. */
	public String getSingleBookApplicationIdSuffix() {
		String id = BuildConfig.APPLICATION_ID;
		// For an id a.b.c this returns c; an id without a dot is returned whole, since lastIndexOf
		// gives -1 and the substring starts at 0.
		return id.substring(id.lastIndexOf('.') + 1);
	}

	/** @return the active network's name, "wifi" or "mobile", or NETWORK_NONE */
	public static String getNetworkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No network, or one that is still connecting, counts as none.
		if (info == null || !info.isConnected()) {
			return NETWORK_NONE;
		}
		// Every connected type other than wifi, ethernet included, is reported as mobile.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	public static boolean isConnectingToInternet(Context context) {
		return !NETWORK_NONE.equals(getNetworkType(context));
	}

	public static String getCverInfo(Context context) {
		// The context is not used; the version comes from the build config.
		return getCverInfo();
	}

	public static String getCverInfo() {
		// A version name of 2.1 gives android_2.1.
		return "android_" + BuildConfig.VERSION_NAME;
	}

	public static String getChannel(Context context) {
		// The context is not used; the channel is the build flavor.
		return BuildConfig.FLAVOR;
	}

	public static String getMetaValue(Context context, String name) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			// Any meta-data value, number or text, comes back as a string; a missing key gives the
			// string "null" rather than null.
			return metaData == null ? null : String.valueOf(metaData.get(name));
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** Appends sign, the MD5 of the url's query. */
	public static String signUrl(String url) {
		return url + "&sign=" + Md5Util.getMD5Str(url.substring(url.indexOf('?') + 1));
	}

	public void showLoadingDialog(String msg, Context context, OnLoadingInterface listener) {
		showLoadingDialog(msg, context, listener, true);
	}

	public void showLoadingDialog(String msg, Context context, final OnLoadingInterface listener, boolean cancelable) {
		// Closes any dialog still open, so only one is ever shown.
		dismissLoadingDialog();
		loadingDialog = new ProgressDialog(context);
		loadingDialog.setMessage(msg);
		loadingDialog.setCancelable(cancelable);
		// Without a listener the dialog still closes normally, just with no callbacks.
		if (listener != null) {
			loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					listener.onDismiss();
				}
			});
			// A cancel by back key or outside tap calls onCancle and then also dismisses, so the
			// listener gets both calls.
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					listener.onCancle();
				}
			});
		}
		// The context must be an Activity whose window can show dialogs.
		loadingDialog.show();
	}

	public void dismissLoadingDialog() {
		// Leaves an already closed dialog alone but always clears the field.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		loadingDialog = null;
	}

	/** Removes the reading record that PocketreadingApplication.insertBook wrote. */
	public void delReadRecord(Context context, String bookId) {
		((PocketreadingApplication) context.getApplicationContext())
				.getCacheFile(PocketreadingApplication.readRecordKey(bookId)).delete();
	}

	public static void showMoneyNotEnough(Activity activity) {
		// The dialog has only an OK button with no action, and the activity must be running for it
		// to show.
		new AlertDialog.Builder(activity).setTitle("书豆不足").setMessage("您的书豆余额不足，请充值后再打赏")
				.setPositiveButton("确定", null).create().show();
	}

	public static void showSoftInput(EditText editText) {
		InputMethodManager imm = (InputMethodManager) editText.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT lets the system decline when the user did not ask for the keyboard.
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hideSoftInput(Activity activity) {
		// With no focused view there is no window token, so nothing is hidden.
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}
}
