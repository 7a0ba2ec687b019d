/*
 * Data holder for one flag, enable_gigs, read from a response.
 */
package com.torvito.sdk.backend.model;

public class NoticeEnable {

    public boolean enable_gigs;

}
