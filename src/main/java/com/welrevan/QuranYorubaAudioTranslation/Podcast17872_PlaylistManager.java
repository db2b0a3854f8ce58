/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, chosen by the
 * intent action, and reports each outcome as a broadcast. LOAD reads a stored playlist through
 * PlaylistStore and keeps it only if it is fresh enough. EXPAND builds a full playlist from
 * string-array resources with PlaylistExpander and can then save it. SAVE writes the current
 * playlist. The playlist lives in a static field shared with callers, and every status change is
 * also written to private shared preferences so the static helpers can read it from any context.
 */
package com.welrevan.QuranYorubaAudioTranslation;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast17872_PlaylistManager extends IntentService
{
	/**
	 * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile PlaylistStore playlistStore;	
		
	private volatile PlaylistExpander expander;
	
	/**
	 * Static, so it outlives a destroyed service instance; LOAD and EXPAND replace it, and EXPAND
	 * and SAVE read it.
	 */
	private static Playlist playlist;
	
	/**
	 * Set by a CANCEL and never cleared, so it affects every later intent this instance handles.
	 */
	private volatile boolean cancelled;
	
	static Playlist getPlaylist()
	{
		return playlist;
	}
	
	static void setPlaylist(Playlist playlist)
	{
		Podcast17872_PlaylistManager.playlist = playlist;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as saving as well as loading, because an expand can finish with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the value persisted by setStatus and gives UNKNOWN when the key has never been
	 * written; the preferences name and key must match setStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences pmPreferences = contextWrapper.getSharedPreferences("com.welrevan.QuranYorubaAudioTranslation.Podcast17872.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if(pmPreferences!= null)
		{
			if(pmPreferences.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(pmPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
		
	}
	public Podcast17872_PlaylistManager()
	{		
		super("Podcast17872_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{	
		if(intent!= null)
		{
			String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent takes intents one
			// at a time, so a CANCEL queued behind a running LOAD would otherwise wait until that
			// LOAD ended; flagging the store and expander lets the running job see it.
			if("com.welrevan.QuranYorubaAudioTranslation.Podcast17872.PlaylistManager.action.CANCEL".equals(action))	
			{
				cancelled = true;
				if(playlistStore != null)
				{
					playlistStore.state = TaskState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onDestroy()
	{	
		// A save in progress is not cancelled on destroy, while a pending or running expand always
		// is.
		if(status != PlaylistStatus.SAVING)
		{
			if(playlistStore != null)
			{
				if(playlistStore.isPending() || playlistStore.isRunning())
				{
					playlistStore.state = TaskState.CANCELLED;
				}
			}
		}
		if(expander != null)
		{
			if(expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
				
		if(intent != null)
		{
			final String action = intent.getAction();
			if("com.welrevan.QuranYorubaAudioTranslation.Podcast17872.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.FILENAME");
				// Defaults to one day; zero or a negative value turns off the age check in
				// loadPlaylist.
				long maxAge = intent.getLongExtra("com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if(filename != null && !"".equals(filename))
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// A cancel that arrives while the load runs discards the result, even if the
					// load itself finished.
					if(!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && 
						(expander == null || !expander.isCancelled()))
					{	
						if(loadedPlaylist != null)
						{
							Intent loadBroadcast = new Intent();
							loadBroadcast.setAction("com.welrevan.QuranYorubaAudioTranslation.Podcast17872.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast goes out, so
							// receivers calling getPlaylist see the new one.
							playlist = loadedPlaylist;
							loadBroadcast.putExtra("com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadBroadcast);
						}
						else
						{
							Intent errorBroadcast = new Intent();
							errorBroadcast.setAction("com.welrevan.QuranYorubaAudioTranslation.Podcast17872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left behind, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing was loaded.
							errorBroadcast.putExtra("com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.STATUS", status.name());
							errorBroadcast.putExtra("com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(errorBroadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);						
					}
				}
				else
				{
					// A null or empty filename fails at once, without touching the store.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
			}
			else if("com.welrevan.QuranYorubaAudioTranslation.Podcast17872.PlaylistManager.action.EXPAND".equals(action))
			{				
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever playlist is already held, so a LOAD or setPlaylist must come
				// first; otherwise ERROR_EXPANDING is broadcast with neither a filename nor a
				// playlist id.
				Playlist namedPlaylist = playlist;
				if(namedPlaylist != null)
				{
					Playlist expandedPlaylist = null;
					String playlistId = namedPlaylist.getId();
					// All four IDs must name string-array resources, because each is passed to
					// getStringArray.
					int filesResId = intent.getIntExtra("com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean writeToStore = !"".equals(filename)
										&& intent.getBooleanExtra("com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
							
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, namedPlaylist.getId());
					}
					else
					{													
						Resources resources = getResources();
						if(resources != null)
						{
							expander = new PlaylistExpander(namedPlaylist.getId(), namedPlaylist.getName());
							if(expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								expandedPlaylist = expander
													.setDescription(namedPlaylist.getDescription())
													.setAuthor(namedPlaylist.getAuthor())
													.setLink(namedPlaylist.getLink())
													.setImageUrl(namedPlaylist.getImageUrl())
													.addTracks(files, titles, descriptions, trackTypes)
													.build();
							}
						}
					}
					
					// When cancelled is already true, this branch is skipped, so it only catches
					// an expander cancelled in another way, such as by onDestroy.
					if(!cancelled && expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					}
					else if(expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if(expandedPlaylist!= null)
						{
							Intent expandBroadcast = new Intent();
							expandBroadcast.setAction("com.welrevan.QuranYorubaAudioTranslation.Podcast17872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, so receivers see the expanded
							// playlist; the save then writes the same object.
							playlist = expandedPlaylist;
							expandBroadcast.putExtra("com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
							sendBroadcast(expandBroadcast);
						}
						if(writeToStore)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else if(!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);	
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if("com.welrevan.QuranYorubaAudioTranslation.Podcast17872.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.FILENAME");
				// If there is no playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(playlist, filename);
				
			}
			else if("com.welrevan.QuranYorubaAudioTranslation.Podcast17872.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}		
	}

	/**
	 * Returns a playlist only when the store is read and judged FRESH; otherwise it returns null
	 * and leaves STALE, NOT_FOUND or ERROR_LOADING as the status, or leaves LOADING if the store
	 * was cancelled without failing.
	 */
	private Playlist loadPlaylist(String filename, long loadThreshold)
	{
		Playlist namedPlaylist = null;
		
		// Kept in the field so onStartCommand and onDestroy can cancel this load.
		playlistStore = new PlaylistStore();
		if(playlistStore != null)
		{
			try
			{
				long loadStart = System.currentTimeMillis();			
				playlistStore.load(this, filename);
				if(!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					// For example, a playlist saved two hours before loadStart gives 7,200,000 ms,
					// within the default 86,400,000, so it is FRESH; a saved timestamp later than
					// loadStart gives a negative value and counts as STALE.
					long elapsed = loadStart - playlistStore.timestamp;
					if(loadThreshold <= 0 || (elapsed >=0 && elapsed <= loadThreshold))
					{
						namedPlaylist = playlistStore.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{					
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(playlistStore.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException fnfex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);							
			}
			catch(IOException ioex)
			{
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);							
			}
		}
		return namedPlaylist;
	}
	/**
	 * Reports SAVED and PLAYLIST_SAVED on success; a null playlist, a missing filename or an
	 * IOException all fall through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist namedPlaylist, String filename)
	{	
		if(namedPlaylist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field points onStartCommand's cancel and onDestroy's check at this
			// save.
			playlistStore = new PlaylistStore(namedPlaylist);
			if(playlistStore != null)
			{
				try
				{				
					playlistStore.save(this,filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent saveBroadcast = new Intent();
					saveBroadcast.setAction("com.welrevan.QuranYorubaAudioTranslation.Podcast17872.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					saveBroadcast.putExtra("com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(saveBroadcast);
					
					// Returning here keeps a successful save from falling through to the error
					// report below.
					return;
				}
				catch(IOException ioex)
				{
					ioex.printStackTrace();						
				}
			}	
		}
		setStatus(PlaylistStatus.ERROR_SAVING);	
		broadcastError(filename, null);
		
	}
	/**
	 * Updates the field and the persisted copy together; commit writes synchronously, so a
	 * getStatus call made right after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences pmPreferences = getSharedPreferences("com.welrevan.QuranYorubaAudioTranslation.Podcast17872.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if(pmPreferences != null)
		{
			SharedPreferences.Editor pmPrefsEditor = pmPreferences.edit();
			if(pmPrefsEditor != null)
			{
				pmPrefsEditor.putString("STATUS", status.name());
				pmPrefsEditor.commit();
			}
		}
		
	}
	
	/**
	 * The STATUS extra is taken from the field, so callers must call setStatus before this; the
	 * filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction("com.welrevan.QuranYorubaAudioTranslation.Podcast17872.PlaylistManager.broadcast.ERROR");
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra("com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
		{
			errorBroadcast.putExtra("com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null)
		{
			errorBroadcast.putExtra("com.welrevan.QuranYorubaAudioTranslation.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorBroadcast);
		
	}
	

	
}
