/*
 * Four strings describing one preset asset, made Parcelable so that Preset can write and read its
 * asset list through CREATOR. The fields are final. writeToParcel and the Parcel constructor must
 * keep the order name, url, path, hash, or values land in the wrong fields.
 */
package d.c.a.y.presets.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PresetMeta implements Parcelable {

    public final String name;
    public final String url;
    public final String path;
    public final String hash;

    public PresetMeta(String name, String url, String path, String hash) {
        this.name = name;
        this.url = url;
        this.path = path;
        this.hash = hash;
    }

    /**
     * Used by Preset's Parcel constructor to rebuild each asset in its list.
     */
    public static final Creator<PresetMeta> CREATOR = new Creator<PresetMeta>() {
        @Override
        public PresetMeta createFromParcel(Parcel in) {
            return new PresetMeta(in);
        }

        @Override
        public PresetMeta[] newArray(int size) {
            return new PresetMeta[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.url);
        dest.writeString(this.path);
        dest.writeString(this.hash);
    }

    public PresetMeta(Parcel in) {
        this.name = in.readString();
        this.url = in.readString();
        this.path = in.readString();
        this.hash = in.readString();
    }
}
