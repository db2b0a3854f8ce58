package com.welrevan.QuranYorubaAudioTranslation;

/**
 * Status of a Shoutcast stream as its 7.html page reports it:
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public class ShoutcastInfo {

    /**
     * Shared instance meaning "no Shoutcast data"; callers compare against it by reference.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int streamStatus;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title becomes "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Parses the body of a 7.html page. The tags are dropped and the text split into seven fields;
     * the song title is the last one, so it may itself contain commas.
     *
     * @return the parsed info, or null when the page does not have that form.
     */
    static ShoutcastInfo parse(String html) {
        if (html == null) {
            return null;
        }
        // For example "<body>3,1,5,100,2,128,Title, Part</body>" becomes "3,1,5,100,2,128,Title,
        // Part"; HTML entities in the title stay as written.
        String text = html.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps the commas in the title: the example splits into six numbers and
        // "Title, Part". Empty text gives one field and fails the check.
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        // A non-numeric or empty field among the first six, or a number beyond int range, fails
        // the whole page instead of defaulting to 0.
        try {
            return new ShoutcastInfo(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public int getCurrentListeners() {
        return currentListeners;
    }

    public int getStreamStatus() {
        return streamStatus;
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    public int getMaxListeners() {
        return maxListeners;
    }

    public int getUniqueListeners() {
        return uniqueListeners;
    }

    public int getBitrate() {
        return bitrate;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
