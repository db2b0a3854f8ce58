package com.welrevan.QuranYorubaAudioTranslation;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache in memory: one CacheItem per uri. Setters create the entry when it is missing;
 * status changes are told to the callback. A parcel or a saved file carries the entries only,
 * never the callback.
 */
public class AudioCacheMap implements CacheStore, Parcelable
{
    /**
     * Shared stand-in for "no cache"; AudioCacheService never attaches a callback to it.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    /**
     * Keyed by uri; each item's uri equals its key.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener callback;

    public AudioCacheMap()
    {
    }

    /**
     * Must read in the order writeToParcel writes: count, then uri, path, status name, progress
     * and downloaded as an int for each entry.
     */
    private AudioCacheMap(Parcel in)
    {
        int count = in.readInt();
        for (int i = 0; i < count; i++)
        {
            CacheItem item = new CacheItem(in.readString());
            item.filePath = in.readString();
            // An unknown status name throws IllegalArgumentException here; read() turns the same
            // case into an IOException.
            item.status = ItemStatus.valueOf(in.readString());
            item.progress = in.readInt();
            item.downloaded = in.readInt() != 0;
            this.items.put(item.uri, item);
        }
    }

    /**
     * Only setters go through here, so reading never adds entries.
     */
    private CacheItem obtain(String uri)
    {
        CacheItem item = this.items.get(uri);
        if (item == null)
        {
            item = new CacheItem(uri);
            this.items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri)
    {
        CacheItem item = this.items.get(uri);
        // For a missing uri the map stays unchanged; writing to the returned item stores nothing.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath()
    {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.welrevan.QuranYorubaAudioTranslation/cache").getPath();
    }

    @Override
    public boolean contains(String uri)
    {
        // True for any uri that has ever been set, even while downloaded is false.
        return this.items.containsKey(uri);
    }

    /**
     * The downloaded flag only; whether the file is still on disk is for the caller to check.
     */
    @Override
    public boolean isCached(String uri)
    {
        return getItem(uri).downloaded;
    }

    @Override
    public ItemStatus getStatus(String uri)
    {
        return getItem(uri).status;
    }

    @Override
    public int getProgress(String uri)
    {
        return getItem(uri).progress;
    }

    @Override
    public String getFilePath(String uri)
    {
        return getItem(uri).filePath;
    }

    /**
     * The last path segment of the uri, or the uri itself when it has none.
     */
    @Override
    public String getDisplayName(String uri)
    {
        String name = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
        return name != null && name.length() > 0 ? name : (uri != null ? uri : "");
    }

    @Override
    public void setCallback(CacheListener listener)
    {
        this.callback = listener;
    }

    @Override
    public void setItemProgress(String uri, int progress)
    {
        // Progress changes are not reported to the callback; only status changes are.
        obtain(uri).progress = progress;
    }

    /**
     * Stores the playback position along with the status.
     */
    @Override
    public void setItemStatusAt(String uri, int position, ItemStatus status)
    {
        // Progress holds the playback position here. It is set before setStatus so the listener
        // already sees the new position.
        obtain(uri).progress = position;
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, ItemStatus status)
    {
        obtain(uri).status = status;
        if (this.callback != null)
        {
            this.callback.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setPath(String uri, String filePath)
    {
        // Null is stored as "" because write() uses writeUTF, which cannot take null.
        obtain(uri).filePath = filePath != null ? filePath : "";
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded)
    {
        obtain(uri).downloaded = downloaded;
    }

    /**
     * The cache folder plus the uri's last path segment, cut down to safe characters and made
     * unique by the uri's hash, e.g. ".../cache/1a2b3c4d_episode.mp3". The same uri always gives
     * the same path.
     */
    @Override
    public String buildFilePath(String uri)
    {
        // Each unsafe character becomes "_", so "my episode?.mp3" becomes "my_episode_.mp3". The
        // uri must not be null, since hashCode is called on it below.
        String name = getDisplayName(uri).replaceAll("[^A-Za-z0-9._-]", "_");
        // A negative hash prints as eight hex digits, so -1 gives "ffffffff". Uris with the same
        // last segment still differ unless their hashes collide.
        return getCacheDirPath() + "/" + Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    /**
     * Writes the entries in the format read() takes back.
     */
    void write(DataOutputStream out) throws IOException
    {
        // Format: an int count, then for each entry the uri, path and status name as modified
        // UTF-8 (each at most 65535 bytes), an int progress and a boolean.
        out.writeInt(this.items.size());
        // HashMap order, so entry order varies between writes; read() does not depend on it.
        for (CacheItem item : this.items.values())
        {
            out.writeUTF(item.uri);
            out.writeUTF(item.filePath);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.downloaded);
        }
    }

    /**
     * Reads what write() wrote; anything else is an IOException.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        // Only a damaged file can hold a negative count.
        if (count < 0)
        {
            throw new IOException("Bad entry count " + count);
        }
        for (int i = 0; i < count; i++)
        {
            CacheItem item = new CacheItem(in.readUTF());
            item.filePath = in.readUTF();
            try
            {
                item.status = ItemStatus.valueOf(in.readUTF());
            }
            catch (IllegalArgumentException e)
            {
                // Turned into an IOException so that AudioCacheLoader reports ERROR instead of
                // crashing.
                throw new IOException("Bad status for " + item.uri);
            }
            item.progress = in.readInt();
            item.downloaded = in.readBoolean();
            map.items.put(item.uri, item);
        }
        // The stream must hold exactly one map from its start; trailing bytes reject the whole
        // file.
        if (in.read() != -1)
        {
            throw new IOException("Unexpected data after " + count + " entries");
        }
        // The map comes back without a callback.
        return map;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Keep this order in step with the private Parcel constructor.
        out.writeInt(this.items.size());
        for (CacheItem item : this.items.values())
        {
            out.writeString(item.uri);
            out.writeString(item.filePath);
            out.writeString(item.status.name());
            out.writeInt(item.progress);
            // Stored as 1 or 0 and read back with != 0.
            out.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
