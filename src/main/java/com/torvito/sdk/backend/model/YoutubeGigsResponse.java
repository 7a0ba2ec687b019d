/*
 * Data holder for success, gid, ts and a nested video_info.
 */
package com.torvito.sdk.backend.model;

public class YoutubeGigsResponse {

    public boolean success;
    public String gid;
    public int ts;
    public YoutubeVideoInfo video_info;

}
