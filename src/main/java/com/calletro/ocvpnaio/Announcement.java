package com.calletro.ocvpnaio;

/**
 * The announcement from /announcement (Gson). The day ranges and durationHours are checked by
 * AioApplication.shouldShowAnnouncement; content is the text its dialog shows.
 */
public class Announcement {
    public String id;
    public boolean firstRunShow;
    public int minInstallDays;
    public int maxInstallDays;
    public int minExpireDays;
    public int maxExpireDays;
    public int durationHours;
    public String content;
}
