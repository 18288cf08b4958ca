package com.soldario.announcermobilelegendsmp3;

/**
 * The status of a live stream's server: the fields of a Shoutcast server's /7.html line.
 */
public class LoadResult {

    /**
     * One shared instance, so identity comparisons against empty() hold.
     */
    private static final LoadResult EMPTY = new LoadResult();

    /** 0: the stream is offline. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String streamTitle = "";

    /**
     * No status; the screens compare against this very instance.
     */
    public static LoadResult empty() {
        return EMPTY;
    }

    /**
     * "" when the server names no song.
     */
    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Parses currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,
     * songtitle (the title may itself hold commas), inside HTML tags. Throws
     * IllegalArgumentException on anything else.
     */
    static LoadResult parse(String html) {
        // Tags are stripped first, and the limit of 7 keeps the commas of the song title inside
        // the last field. Example: "<body>3,1,5,100,2,128,Artist, Song</body>" gives the title
        // "Artist, Song".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // All six numbers are required, but the title may be missing.
        if (fields.length < 6)
            throw new IllegalArgumentException("Not a stream status: " + html);
        LoadResult result = new LoadResult();
        // A field that is not a number throws NumberFormatException, which is itself an
        // IllegalArgumentException.
        result.currentListeners = Integer.parseInt(fields[0].trim());
        // The second field is the status, not a listener count.
        result.status = Integer.parseInt(fields[1].trim());
        result.peakListeners = Integer.parseInt(fields[2].trim());
        result.maxListeners = Integer.parseInt(fields[3].trim());
        result.uniqueListeners = Integer.parseInt(fields[4].trim());
        result.bitrate = Integer.parseInt(fields[5].trim());
        result.streamTitle = fields.length > 6 ? fields[6].trim() : "";
        return result;
    }
}
