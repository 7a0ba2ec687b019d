/*
 * Data holder for a success flag, an app key and a message.
 */
package com.torvito.sdk.backend.model;

public class NoticeCredential {

    public boolean success;
    public String app_key;
    public String msg;

}
