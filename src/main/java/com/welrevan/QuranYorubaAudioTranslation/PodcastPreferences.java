/*
 * Shows the podcast settings screen loaded from podcast_prefs and keeps each list preference's
 * summary set to its chosen entry. The default play mode summary is set on resume, and a
 * shared-preference listener registered there updates summaries after later changes. Other code
 * reads the stored default through the static getter.
 */
package com.welrevan.QuranYorubaAudioTranslation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

public class PodcastPreferences extends SherlockPreferenceActivity
	implements SharedPreferences.OnSharedPreferenceChangeListener
{	
	/**
	 * Falls back to STREAM when no value is stored; a stored value must be the name of a PlayMode.
	 */
	public static PlayMode getDefaultPlayMode(Context context)
	{
		PlayMode result = PlayMode.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if(prefs!= null)
		{
			result = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));	
		}
		return result;
	}

	private ListPreference playModePreference;	

	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.podcast_prefs);

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
			ActionBarHelper.setupActionBar(actionBar, true, false);
			ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			actionBar.setHomeButtonEnabled(false);			
		}
	
		PreferenceScreen screen = getPreferenceScreen();
		// The cast requires the DEFAULT_PLAY_MODE key in the XML to be a ListPreference.
		playModePreference = (ListPreference)screen.findPreference("DEFAULT_PLAY_MODE");		
	}
	
	@Override
	protected void onStart()
	{		
		super.onStart();
	}
	
	@Override
    protected void onResume()
	{
		super.onResume();
				
		// Set here because the listener only reacts to changes made after it is registered.
		playModePreference.setSummary(playModePreference.getEntry().toString());
		
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if(prefs != null)
        {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		ActivityCleaner.activityStopped(this);
	}	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The helper gets the first chance; the superclass handles any item it declines.
		return ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Keys with no preference on this screen give null and fail the instanceof test, so only
		// list preferences get their summaries updated.
		Preference preference = findPreference(key);
		if(preference instanceof ListPreference)
		{
			ListPreference listPreference = (ListPreference)preference;
			listPreference.setSummary(listPreference.getEntry());
		}
	}	
}
