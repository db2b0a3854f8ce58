package com.welrevan.QuranYorubaAudioTranslation;

/**
 * Told when the status of a cached item changes.
 */
public interface CacheListener {
	/**
	 * uri is the cache key of the item whose status changed.
	 */
	void onStatusChanged(String uri, ItemStatus status);
}
