/*
 * Plain data holder for a notice response's settings, credential and flags.
 */
package com.torvito.sdk.backend.model;

public class NoticeResponse {

    public NoticeEnable enable;
    public int passive_video_interval;
    public boolean is_police;
    public NoticeCredential credential;

}
