/*
 * Each intent is handled on the IntentService worker thread, and checks run in a fixed order:
 * first the type, because every later message names it, then the item, then whether its audio is
 * reachable. The file is then copied, registered in the media store and made the default. Every
 * failure path sends exactly one ERROR broadcast and returns, so a caller gets either ERROR or
 * RINGTONE_SET per handled intent.
 */
package com.welrevan.QuranYorubaAudioTranslation;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * IntentService that copies an item's audio into the public ringtone, notification or alarm
 * folder, adds it to the media store, makes it the default sound of that type, and broadcasts
 * RINGTONE_SET or ERROR (with ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Without an intent there is nothing to report on, so it returns without any broadcast.
		if(intent == null)
		{
			return;
		}
		AudioItem item = intent.getParcelableExtra("com.welrevan.QuranYorubaAudioTranslation.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.welrevan.QuranYorubaAudioTranslation.SetRingtoneService.AUDIO_FOLDER");
		// A missing type extra is treated as a phone ringtone.
		int type = intent.getIntExtra("com.welrevan.QuranYorubaAudioTranslation.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// RingtoneManager sets nothing for other types, so RINGTONE_SET would not be true.
		if(type != RingtoneManager.TYPE_RINGTONE && type != RingtoneManager.TYPE_NOTIFICATION && type != RingtoneManager.TYPE_ALARM)
		{
			broadcastError(getString(R.string.ringtone_error_unknown_type, type));
			return;
		}
		String typeName = getTypeName(type);
		if(item == null)
		{
			broadcastError(getString(R.string.ringtone_error_no_item, typeName));
			return;
		}

		// A downloaded copy is used first; a remote item that is not downloaded cannot be copied.
		String uri = item.getUri();
		// The same cache path is checked again in openAudio to choose where to read from.
		File cached = new File(new AudioCacheMap().buildFilePath(uri));
		// A non-remote item without a cached copy goes on and is opened from its own source.
		if(!cached.exists() && item.isRemote())
		{
			broadcastError(getString(R.string.ringtone_error_not_downloaded, typeName));
			return;
		}

		File dir = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
		// The mkdirs result is ignored; if the folder cannot be made, opening the target throws
		// and the copy error is broadcast.
		dir.mkdirs();
		String name = Uri.parse(uri).getLastPathSegment();
		if(name == null || name.length() == 0)
		{
			name = "sound";
		}
		File target = new File(dir, name);
		try
		{
			// Failures in openAudio and in copy both land in the same catch block.
			copy(openAudio(item, folder, cached), target);
		}
		catch(IOException e)
		{
			// Removes a partly written file so that no broken sound is left in the public folder.
			target.delete();
			broadcastError(getString(R.string.ringtone_error_copy, typeName));
			return;
		}

		String path = target.getAbsolutePath();
		// For "b.mp3" the extension "mp3" maps to "audio/mpeg"; the name "sound" has no extension,
		// so the lookup gives null and falls back to that type as well.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
		if(mimeType == null)
		{
			mimeType = "audio/mpeg";
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		// Exactly one of the three flags is true, the one matching the type, and IS_MUSIC is
		// false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		try
		{
			// An earlier entry for the same file is replaced rather than duplicated.
			getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					MediaStore.MediaColumns.DATA + "=?", new String[] { path });
			// A null result means the media store did not add the row.
			Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if(soundUri == null)
			{
				broadcastError(getString(R.string.ringtone_error_media_store));
				return;
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
		}
		catch(SecurityException e)
		{
			// The copied file stays in place when the media store or the default-sound write is
			// refused.
			broadcastError(getString(R.string.ringtone_error_not_allowed, typeName));
			return;
		}

		Intent setIntent = new Intent();
		setIntent.setAction("com.welrevan.QuranYorubaAudioTranslation.SetRingtoneService.RINGTONE_SET");
		setIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(setIntent);
	}

	/**
	 * Opens the downloaded copy when there is one, else the asset in the playlist folder, the
	 * local file or the resource the uri names.
	 */
	private InputStream openAudio(AudioItem item, String folder, File cached) throws IOException
	{
		String uri = item.getUri();
		// Sources are tried in order: cached copy, local file, resource uri, then an asset under
		// the folder.
		if(cached.exists())
		{
			return new FileInputStream(cached);
		}
		if(item.isLocalFile())
		{
			// A "file:" uri is turned into its path; any other local uri is used as a path as it
			// is.
			return new FileInputStream(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
		}
		if(item.isResource())
		{
			return getContentResolver().openInputStream(Uri.parse(uri));
		}
		return getAssets().open(folder + "/" + uri);
	}

	/**
	 * The outer finally closes the input even when the target cannot be opened; the output is
	 * closed first.
	 */
	private static void copy(InputStream in, File target) throws IOException
	{
		try
		{
			OutputStream out = new FileOutputStream(target);
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				while((count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
				}
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Only validated types reach this, and anything other than notification or alarm maps to the
	 * ringtones folder.
	 */
	private static String getDirectoryType(int type)
	{
		if(type == RingtoneManager.TYPE_NOTIFICATION)
		{
			return Environment.DIRECTORY_NOTIFICATIONS;
		}
		if(type == RingtoneManager.TYPE_ALARM)
		{
			return Environment.DIRECTORY_ALARMS;
		}
		return Environment.DIRECTORY_RINGTONES;
	}

	private String getTypeName(int type)
	{
		if(type == RingtoneManager.TYPE_NOTIFICATION)
		{
			return getString(R.string.notification_sound);
		}
		if(type == RingtoneManager.TYPE_ALARM)
		{
			return getString(R.string.alarm_sound);
		}
		return getString(R.string.ringtone);
	}

	/**
	 * Carries the message under the ERROR_MESSAGE extra, with the default category set, like the
	 * success broadcast.
	 */
	private void broadcastError(String message)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.welrevan.QuranYorubaAudioTranslation.SetRingtoneService.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.welrevan.QuranYorubaAudioTranslation.extra.ERROR_MESSAGE", message);
		sendBroadcast(errorIntent);
	}
}
