/*
 * Outcome of an SDK operation: a null Error means success, otherwise the Error and an optional
 * message describe the failure. A payload object and a Bundle of extra arguments travel alongside,
 * and every constructor leaves the Bundle non-null.
 */
package com.torvito.sdk.core;

import android.os.Bundle;

public class Result {
    private Error mError;
    private String mErrorMessage;
    private Object mResult;
    private Bundle mArgs;
    private int mErrorId;

    public Result(Error error, Object result, Bundle data) {
        mError = error;
        mResult = result;
        mArgs = (data == null) ? new Bundle() : data;
    }

    /**
     * Routes the second argument by type: a Bundle becomes the args whatever the error, a String
     * with an Error becomes the message, and anything else becomes the result; Http.send's (null,
     * body) therefore stores the body as the result.
     */
    public Result(Error error, Object result) {
        this(error, null, null);

        if (result instanceof Bundle) {
            mArgs = (Bundle) result;
        } else if (error != null && result instanceof String) {
            mErrorMessage = (String) result;
        } else {
            mResult = result;
        }
    }

    public Result(Error error) {
        this(error, null, null);
    }

    /**
     * Error values not listed here give an empty string.
     */
    public static String getErrorMessage(Error error) {
        String message = "";
        switch (error) {
            case DATA:
                message = "Data problem";
                break;
            case NETWORK:
                message = "Connection problem";
                break;
            case OFFLINE:
                message = "No internet connection";
                break;
            case EMPTY:
                message = "App Key or User Id cannot be empty";
                break;
        }
        return message;
    }

    public boolean isSuccess() {
        return mError == null;
    }

    public Error getError() {
        return mError;
    }

    public String getErrorMessage() {
        // A message set by the constructor or setErrorMessage takes precedence over the default
        // text for the error.
        return (mErrorMessage != null) ? mErrorMessage : getErrorMessage(mError);
    }

    public void setErrorMessage(String message) {
        mErrorMessage = message;
    }

    public Object getResult() {
        return mResult;
    }

    public Bundle getArgs() {
        return mArgs;
    }
}
