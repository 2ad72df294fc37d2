/*
 * Turns a SHOUTcast server's comma-separated listener reply into counts, status, bitrate and song
 * title. parse builds a new object for each reply, or returns null on text it cannot read, while
 * empty() always hands out one shared all-zero instance.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Listener statistics of a SHOUTcast server, as its 7.html page reports them.
 */
public class ListenerStats {

    /**
     * Stands for "no stats"; the screen compares against this very instance.
     */
    private static final ListenerStats EMPTY = new ListenerStats();

    /**
     * Stream status: 0 when the source is offline, 1 when it is online.
     */
    public int state;
    public int currentListeners;
    /**
     * The unique listeners.
     */
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    /**
     * In kbps.
     */
    public int bitrate;
    private String streamTitle = "";

    public static ListenerStats empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Reads the text of 7.html's body: current listeners, stream status, peak listeners, maximum
     * listeners, unique listeners, bitrate and song title, separated by commas. The song title may
     * hold commas itself, so it takes the rest of the text. Returns null when the text has not
     * this form.
     */
    static ListenerStats parse(String text) {
        // The limit of 7 keeps every comma after the sixth inside the title:
        // "12,1,30,100,25,128,Live, Vol. 2" gives fields[6] = "Live, Vol. 2". Blank text splits
        // into one empty field and fails the length check.
        String[] fields = text.trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        ListenerStats stats = new ListenerStats();
        // A field that is not a whole number, or lies beyond int range, throws and turns the whole
        // reply into null rather than a half-filled object.
        try {
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.state = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.totalListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Six fields mean no title, so streamTitle keeps its initial empty string and is never
        // null.
        if (fields.length == 7) {
            stats.streamTitle = fields[6].trim();
        }
        return stats;
    }
}
