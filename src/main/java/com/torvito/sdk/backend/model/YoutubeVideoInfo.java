/*
 * Plain data holder for one video's identity, URL and minimum watch time.
 */
package com.torvito.sdk.backend.model;

public class YoutubeVideoInfo {

    public String id;
    public String title;
    public String channel_title;
    public String type;
    public int  min_watch_time;
    public String url;

}
