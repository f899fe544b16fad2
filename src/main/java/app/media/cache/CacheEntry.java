/*
 * Immutable record of one cached file (key, path, hash, version and two time values) that can
 * travel in an Android Parcel. Values are set directly or through Builder, and the Parcel
 * constructor and writeToParcel mirror each other field by field.
 */
package app.media.cache;

import android.os.Parcel;
import android.os.Parcelable;

public class CacheEntry implements Parcelable {

    public final String key;

    public final String path;

    public final String hash;

    public final int version;
    public final long timestamp;
    public final long lastAccess;

    public CacheEntry(String key, String path, String hash,
                      int version, long timestamp, long lastAccess) {
        this.key = key;
        this.path = path;
        this.hash = hash;
        this.version = version;
        this.timestamp = timestamp;
        this.lastAccess = lastAccess;
    }

    /**
     * Reads in exactly the order writeToParcel writes: three strings, one int, two longs;
     * reordering either side would shift every later field.
     */
    public CacheEntry(Parcel parcel) {
        this.key = parcel.readString();
        this.path = parcel.readString();
        this.hash = parcel.readString();
        this.version = parcel.readInt();
        this.timestamp = parcel.readLong();
        this.lastAccess = parcel.readLong();
    }

    @Override
    public int describeContents() {
        // 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(key);
        parcel.writeString(path);
        parcel.writeString(hash);
        parcel.writeInt(version);
        parcel.writeLong(timestamp);
        parcel.writeLong(lastAccess);
    }

    /**
     * Android looks up this static CREATOR to rebuild entries, and arrays of them, from a Parcel.
     */
    public static final Creator<CacheEntry> CREATOR = new Creator<CacheEntry>() {
        @Override
        public CacheEntry createFromParcel(Parcel parcel) {
            return new CacheEntry(parcel);
        }

        @Override
        public CacheEntry[] newArray(int size) {
            return new CacheEntry[size];
        }
    };

    /**
     * key, path and hash are fixed in the constructor; the other three default to -1 until a
     * setter changes them, and each setter returns this so calls can be chained before build.
     */
    public static final class Builder {

        public final String key;
        public final String path;
        public final String hash;

        public int version = -1;
        public long timestamp = -1L;
        public long lastAccess = -1L;

        public Builder(String key, String path, String hash) {
            this.key = key;
            this.path = path;
            this.hash = hash;
        }

        public CacheEntry build() {
            return new CacheEntry(key, path, hash, version, timestamp, lastAccess);
        }

        public Builder setLastAccess(long lastAccess) {
            this.lastAccess = lastAccess;
            return this;
        }

        public Builder setVersion(int version) {
            this.version = version;
            return this;
        }

        public Builder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }
    }
}
