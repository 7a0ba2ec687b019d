package com.torvito;

/**
 * Receives the result of an AdRequest.
 */
interface ResponseInterface {
	void onResponse(AdResult result);
}
