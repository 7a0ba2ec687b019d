/*
 * Two link strings: an ad URL and a video URL.
 */
package mobile9.backend.model;

public class IncentivizedLinks {
    public String ad_url;
    public String video_url;
}
