/*
 * Lets a caller hear when the loading dialog closes or is cancelled.
 */
package com.renroro.app.reader.inface.impls;

/**
 * Listener of the loading dialog that CommonUtil.showLoadingDialog shows.
 */
public interface OnLoadingInterface {
	void onDismiss();

	void onCancle();
}
