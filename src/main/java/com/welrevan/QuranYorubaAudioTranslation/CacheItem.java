package com.welrevan.QuranYorubaAudioTranslation;

/**
 * One entry of the audio cache: where the item's file goes, its status, the saved playback
 * position in milliseconds (-1 when there is none) and whether the download finished.
 */
public class CacheItem
{
    /**
     * Its fields are package-visible and not final, so nothing in the package may write to this
     * shared entry.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    final String uri;
    String filePath = "";
    ItemStatus status = ItemStatus.NONE;
    int progress = -1;
    boolean downloaded;

    CacheItem(String uri)
    {
        this.uri = uri;
    }

    /**
     * The shared entry handed out for uris the cache does not know; it is never changed.
     */
    public static CacheItem empty()
    {
        return EMPTY;
    }
}
