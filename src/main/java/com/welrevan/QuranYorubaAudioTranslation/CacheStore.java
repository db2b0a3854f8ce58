/*
 * Declares a store of downloaded audio keyed by each item's uri, holding per-item file path,
 * status, progress and downloaded flag, and reporting status changes to the listener set with
 * setCallback.
 */
package com.welrevan.QuranYorubaAudioTranslation;

/**
 * Downloaded audio and its state, keyed by the item's uri.
 */
public interface CacheStore {
	CacheItem getItem(String uri);

	String getCacheDirPath();

	boolean contains(String uri);

	boolean isCached(String uri);

	ItemStatus getStatus(String uri);

	int getProgress(String uri);

	String getFilePath(String uri);

	String getDisplayName(String uri);

	/**
	 * CacheChangeListener is one such listener; it passes each status change on as a broadcast.
	 */
	void setCallback(CacheListener listener);

	void setItemProgress(String uri, int progress);

	void setItemStatusAt(String uri, int position, ItemStatus status);

	void setStatus(String uri, ItemStatus status);

	void setPath(String uri, String filePath);

	void setDownloaded(String uri, boolean downloaded);

	String buildFilePath(String uri);
}
