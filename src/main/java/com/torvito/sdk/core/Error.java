package com.torvito.sdk.core;

/**
 * Why a Result failed; Result.getErrorMessage(Error) gives the text shown to the user.
 */
public enum Error {
    DATA,
    NETWORK,
    OFFLINE,
    EMPTY
}
