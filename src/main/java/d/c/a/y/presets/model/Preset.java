/*
 * A downloadable preset made of an id, title, category, thumbnail URL and a list of PresetMeta
 * assets, passed between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor use the same field order (id, title, thumbnailUrl, category, assets) and must stay
 * in step.
 */
package d.c.a.y.presets.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;

public class Preset implements Parcelable {

    public static final Creator<Preset> CREATOR = new Creator<Preset>() {
        @Override
        public Preset createFromParcel(Parcel in) {
            return new Preset(in);
        }

        @Override
        public Preset[] newArray(int size) {
            return new Preset[size];
        }
    };

    public long id;
    public String thumbnailUrl;
    public String title;
    public List<PresetMeta> assets;
    public String category;

    public Preset(String title, long id, String category, String thumbnailUrl, PresetMeta... assets) {
        this.id = id;
        this.title = title;
        this.thumbnailUrl = thumbnailUrl;
        // Wraps the varargs array in a fixed-size list, so add and remove throw; an explicit null
        // array leaves assets null.
        this.assets = assets != null ? Arrays.asList(assets) : null;
        this.category = category;
    }

    public PresetMeta getAsset(int index) {
        // Throws when index is out of range or assets is null.
        return assets.get(index);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.title);
        dest.writeString(this.thumbnailUrl);
        dest.writeString(this.category);
        dest.writeTypedList(assets);
    }

    public Preset(Parcel in) {
        this.id = in.readLong();
        this.title = in.readString();
        this.thumbnailUrl = in.readString();
        this.category = in.readString();
        // Reads back the typed list written by writeToParcel, as an ArrayList, or null when assets
        // was null at write time.
        this.assets = in.createTypedArrayList(PresetMeta.CREATOR);
    }
}
