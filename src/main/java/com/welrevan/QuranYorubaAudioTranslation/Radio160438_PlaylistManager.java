/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome twice: as a broadcast, and as a status kept in a field and in shared
 * preferences. A load reads a stored playlist through PlaylistStore and rejects it as stale when
 * its timestamp falls outside the allowed age. A successful load makes it the static current
 * playlist. An expand builds a new playlist from the current one plus tracks drawn from four
 * string-array resources, replaces the current playlist with it, and can save it straight after. A
 * cancel request is handled on the main thread in onStartCommand, where it raises a flag and
 * cancels the store and expander that the worker checks once its step returns. The static helpers
 * read the persisted status, so other components can query progress without a reference to the
 * service.
 */
package com.welrevan.QuranYorubaAudioTranslation;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * in the background.
 */
public class Radio160438_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by callers of the static accessors; it is replaced only after a
	 * successful load or expansion, and expand and save requests read it as their source.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * setStatus also persists every value written here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save and kept in a field so that onStartCommand and onDestroy, on
	 * the main thread, can mark the current store cancelled.
	 */
	private volatile PlaylistStore playlistStore;
	/**
	 * Created per expand request; the main thread may call cancel on it while the worker is still
	 * building.
	 */
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Once set, it stays true for the life of this service instance, so load and expand requests
	 * handled after it in this instance take their cancelled branches.
	 */
	private volatile boolean cancelled; // Flag set by a cancel request
	
    /**
     * The name goes to IntentService, which uses it to name its worker thread.
     */
    public Radio160438_PlaylistManager() {
        super("Radio160438_PlaylistManager");
    }
    
    /**
     * Returns the current playlist, or null if none has been set.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Returns a playlist only when the stored copy loads fully and is fresh; every other outcome
     * returns null and leaves the reason in status, which is still LOADING when the store reports
     * cancellation without failure. A maxAge of zero or less disables the age check.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
    	Playlist playlist = null;
  
    	playlistStore = new PlaylistStore();
    	
    	if (playlistStore != null) {
	    	try {
	    		// The time is taken before loading so that time spent reading does not count
	    		// towards the playlist's age.
	    		long now = System.currentTimeMillis();
	    		playlistStore.load(Radio160438_PlaylistManager.this, fileName);
	
				// Only build a playlist if loading was neither cancelled
				// nor failed.
				if (!playlistStore.isCancelled() &&
						!playlistStore.hasFailed()) 
				{
					// The loaded playlist is stale if its timestamp lies in
					// the future or is older than maxAge (when maxAge is
					// positive).
					long diff = now - playlistStore.timestamp;
					
					// Example: with the one-day default maxAge of 86,400,000, a now of 100,000,000
					// and a timestamp of 10,000,000 give a diff of 90,000,000, which exceeds
					// maxAge, so the status is STALE and null is returned. A timestamp later than
					// now makes diff negative and is stale too.
					if(maxAge > 0 && (diff < 0 || diff > maxAge)) {
						// Consider stale
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.readPlaylist(Radio160438_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					}
	            } else if (playlistStore.hasFailed()) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	    	} catch (FileNotFoundException fnfe) {
	    		// A missing file is reported as NOT_FOUND, separately from other read errors; this
	    		// catch must stay before the IOException one because FileNotFoundException is its
	    		// subclass.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	// Runs on the main thread when the intent arrives, before it is queued, so a cancel takes
    	// effect while the worker is still busy with an earlier request.
    	if(intent != null) {
    		String action = intent.getAction();
    		
    		if(ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (playlistStore != null){
    				// After load returns, the worker checks the store's isCancelled, so setting
    				// the state here turns the result into a cancelled load.
    				playlistStore.state = TaskState.CANCELLED;
    			}
				
    			if (playlistExpander != null){
    				playlistExpander.cancel();
    			}
    			
				// Stopping the service leads to onDestroy, which cancels any store or expander
				// that is still pending or running.
				stopSelf();
    		}
    	}
    	
    	// The cancel intent is still queued to the worker, where onHandleIntent does nothing with
    	// it.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
    	// Cancel unfinished work, unless a save is in progress
    	if (status != PlaylistStatus.SAVING &&
    		playlistStore != null &&
    			(playlistStore.isPending() ||
    				playlistStore.isRunning()))
		{
    		playlistStore.state = TaskState.CANCELLED;
    	}
    	
    	if (playlistExpander != null &&
    			(playlistExpander.isPending() ||
    					playlistExpander.isRunning())) 
    	{
    		playlistExpander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    /**
     * Runs on the single worker thread, one queued intent at a time, so load, expand and save
     * never overlap. Each load, expand or save branch ends with a final status and at least one
     * broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                // File name of the playlist to load
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                
                // Maximum age of the playlist timestamp, in milliseconds;
                // older playlists are considered stale.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                // A null or empty name skips loading and reports ERROR_LOADING; the error
                // broadcast carries the file name extra only when the name is non-null.
                if (fileName != null && !"".equals(fileName)) {
            		Playlist playlist = loadPlaylist(fileName, maxAge);
					
					// When cancelled, report the cancellation instead of
					// the loaded playlist
					if (cancelled ||
							playlistStore != null &&
							playlistStore.isCancelled() ||
							playlistExpander != null &&
							playlistExpander.isCancelled()) 
					{
						// A cancel wins over any result, even a playlist that loaded fully, and
						// the current playlist is then left unchanged.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(fileName, null);
					} else if (playlist != null) {
						// If successful (playlist is non-null)
						if (playlist != null) {
							Intent localIntent = new Intent();
							
							localIntent.setAction(ACTION_PLAYLIST_LOADED);
	
							// Broadcast to all components (activities) that might
							// need to update their UI.
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before the broadcast is sent, so receivers that call
							// getCurrentPlaylist already see the new playlist.
							currentPlaylist = playlist;
							
							localIntent.putExtra(EXTRA_FILENAME, fileName);
								
							sendBroadcast(localIntent);
						}  
					} else {
						// The status extra, such as STALE or NOT_FOUND, tells receivers why no
						// playlist came back.
						Intent localIntent = new Intent();
						
						localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);

						// Broadcast to all components (activities) that might
						// need to update their UI.
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, fileName);
							
						sendBroadcast(localIntent);
					}
                } else { // "if fileName null or empty"
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	
                	broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Expansion always starts from the shared current playlist; the intent supplies
            	// only the resources that hold the extra tracks.
            	Playlist playlist = currentPlaylist;
            	if (playlist != null) {
	            	String playlistId = playlist.getId();
	            	
	            	// Each id defaults to 0, which is not a valid resource id, so getStringArray
	            	// below throws Resources.NotFoundException unless all four extras are given.
	            	int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                
	            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null file name still sets this flag when saving is requested, and
	            	// savePlaylist then reports ERROR_SAVING; only an empty name suppresses the
	            	// save.
	            	boolean saveAfterExpanding = !"".equals(fileName) &&
	            			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	
	            	Playlist expandedPlaylist;
	            	// A cancel that arrived before this point skips building and reports
	            	// CANCELLED_EXPANDING at once.
	            	if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlist.getId());
						expandedPlaylist = null;
					} else if (playlist != null) {
						// Expand the playlist with the track resource arrays
						Resources resources = getResources();
		            	
						if (resources != null) { 
							// Kept in the field so that a cancel from the main thread can reach it
							// while build runs.
							playlistExpander = new PlaylistExpander(
									playlist.getId(), playlist.getName());				
							
							if (playlistExpander != null) {
					            String[] filesArray = resources.getStringArray(filesId);
					            String[] titlesArray = resources.getStringArray(titlesId);
					            String[] descriptionsArray = resources.getStringArray(descriptionsId);
					            String[] trackTypesArray = resources.getStringArray(trackTypesId);
								// The result carries over the original's id, name, base URL,
								// description, timestamp and existing tracks, and adds tracks
								// taken from the four arrays.
								expandedPlaylist = playlistExpander.
										setBaseUrl(playlist.getBaseUrl()).
										setTracks(playlist.getTracks()).
											setDescription(playlist.getDescription()).
											setTimestamp(playlist.getTimestamp()).
											addTracks(filesArray, 
												titlesArray, 
												descriptionsArray, 
												trackTypesArray).
											build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
	            	
	            	// The !cancelled test stops a second error broadcast when the early cancel
	            	// branch above has already sent one; an expander cancelled mid-build wins over
	            	// whatever build returned.
	            	if (!cancelled && playlistExpander != null && 
	            			playlistExpander.isCancelled()) 
	            	{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// If successful (playlist is non-null)
						// and not cancelled
						setStatus(PlaylistStatus.EXPANDED);
	
						if (expandedPlaylist != null) {
							Intent localIntent = new Intent();
							
							localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	
							// Broadcast to all components (activities) that might
							// need to update their UI.
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set before broadcasting, as with a load, so receivers see the
							// expanded playlist.
							currentPlaylist = expandedPlaylist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
	
							sendBroadcast(localIntent);
						} 
						
						// If we should save after expanding, do it
			        	if (saveAfterExpanding) {
			        		// savePlaylist sends its own SAVED or error broadcast after the
			        		// EXPANDED one and moves status on to SAVED or ERROR_SAVING.
			        		savePlaylist(expandedPlaylist, fileName);
			        	}
					} else if (!cancelled) {
						// Reached without any cancel when build returned null or resources were
						// unavailable.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
					}
            	} else {
            		// With no current playlist there is nothing to expand, so the error carries
            		// neither a file name nor an id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever is current when this intent is handled, which may be a playlist
                // loaded or expanded by an earlier queued request.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancel requests are handled in onStartCommand
            }
        }
    }
    
    /**
     * Checks its input, writes through a new PlaylistStore and sends exactly one broadcast. On
     * success that broadcast is SAVED. It is ERROR, with status ERROR_SAVING, when the playlist or
     * the name is missing or the write throws.
     */
    private void savePlaylist(Playlist pl, String fileName) {
		boolean saveFailed = false;
		 
		if(pl == null || fileName == null || "".equals(fileName)) {
			saveFailed = true;
		}
		
		if(saveFailed == false) { 	
			setStatus(PlaylistStatus.SAVING);
			
        	// Replacing the field lets onDestroy see this store; because status is SAVING,
        	// onDestroy leaves it uncancelled.
        	playlistStore = new PlaylistStore(pl);
    		
        	if (playlistStore != null) {
				try {
					playlistStore.save(Radio160438_PlaylistManager.this, fileName);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent localIntent = new Intent();
					
					localIntent.setAction(ACTION_PLAYLIST_SAVED);

					// Broadcast to all components (activities) that might
					// need to update their UI.
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
					localIntent.putExtra(EXTRA_FILENAME, fileName);
						
					sendBroadcast(localIntent);
				} catch (IOException e) {
					e.printStackTrace();
					saveFailed = true;
				}
        	}
		}
        
		if(saveFailed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(fileName, null);
		}
    }
    
    // Records the status in memory and in shared preferences.
    private void setStatus(PlaylistStatus statusIn) {
    	// commit writes synchronously on the worker thread, so getStatus sees the value before any
    	// broadcast that follows.
    	this.status = statusIn;
    	
    	// Persist the status so other components can read it
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(sharedPrefs != null) {
        	Editor editor = sharedPrefs.edit();
        	if(editor != null) {
        		editor.putString(PREF_STATUS, statusIn.name());	
        		editor.commit();
        	}
        }	
    }
    
    private void broadcastError(String fileName, String playlistId) {
		Intent localIntent = new Intent();
		
		localIntent.setAction(ACTION_ERROR);

		// Broadcast to all components (activities) that might
		// need to update their UI.
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status at the time of the call is the reason given to receivers, so every caller
		// sets status first.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (fileName != null) {
			localIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(localIntent);
    }
    
    /*
     * @return true if state was recorded and is equal to {@link PlaylistStatus} EXPANDING.
     */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * 
	 * @param contextWrapper
	 * @return true if state was recorded and is equal to {@link PlaylistStatus} LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * These checks read shared preferences, so they work from any component and reflect the last
	 * status this service recorded, even after it has stopped.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
    /**
     * Returns the recorded PlaylistStatus, or PlaylistStatus.UNKNOWN if none.
     */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// With no stored value, UNKNOWN is returned; a stored name that matches no PlaylistStatus
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) 
		{
			String statusName = sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
    /**
     * Lets other components replace the shared playlist that later expand and save requests read.
     */
    static void setCurrentPlaylist(Playlist pl) {
    	currentPlaylist = pl;
    }
	
	/************************/
    // Constants
    private static final String ACTION_SAVE =
                    "com.welrevan.QuranYorubaAudioTranslation.Radio160438.PlaylistManager.action.SAVE";
    /**
     * The request actions are private; the public broadcast actions below are what receivers
     * filter on.
     */
    private static final String ACTION_LOAD = 
    				"com.welrevan.QuranYorubaAudioTranslation.Radio160438.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            		"com.welrevan.QuranYorubaAudioTranslation.Radio160438.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
    		"com.welrevan.QuranYorubaAudioTranslation.Radio160438.PlaylistManager.action.CANCEL";
    
    // Broadcast on completion of a save
    public static final String ACTION_PLAYLIST_SAVED =
    		"com.welrevan.QuranYorubaAudioTranslation.Radio160438.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // Action on load of playlist
    public static final String ACTION_PLAYLIST_LOADED =
    		"com.welrevan.QuranYorubaAudioTranslation.Radio160438.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_ERROR =
    		"com.welrevan.QuranYorubaAudioTranslation.Radio160438.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_PLAYLIST_EXPANDED =
    		"com.welrevan.QuranYorubaAudioTranslation.Radio160438.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
    		"com.welrevan.QuranYorubaAudioTranslation.Radio160438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Used both in request intents and in the broadcasts that report on them.
     */
    public static final String EXTRA_FILENAME = 
    		"com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = 
    		"com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = 
    		"com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.PLAYLIST_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
    		"com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
    		"com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = 
    		"com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
    		"com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.TITLES_RES_ID";
    
    // Maximum age of a loaded playlist before it counts as stale
    public static final String EXTRA_MAX_AGE_MILLISECS = 
    		"com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
    		"com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Name of the shared preferences file that holds the persisted status under PREF_STATUS.
     */
    public static final String PREFS_NAME =
    		"com.welrevan.QuranYorubaAudioTranslation.Radio160438.PlaylistManager";
            
    private static final String PREF_STATUS = "STATUS";
}
