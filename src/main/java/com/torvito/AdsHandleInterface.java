package com.torvito;

/**
 * Events of an AdWebView. onClose and onClick return true when they handled the URL load.
 */
interface AdsHandleInterface {
	boolean onClose();

	boolean onClick();

	void onLoad();
}
