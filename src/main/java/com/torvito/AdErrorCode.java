package com.torvito;

/**
 * Why an ad was not received: the HTTP status (-1 when there was none or the ad was not valid) and a
 * message.
 */
public class AdErrorCode {
	private final int mStatus;
	private final String mMessage;

	public AdErrorCode(int status, String message) {
		mStatus = status;
		mMessage = message;
	}

	public int getStatus() {
		return mStatus;
	}

	public String getMessage() {
		return mMessage;
	}

	@Override
	public String toString() {
		return mStatus + ": " + mMessage;
	}
}
