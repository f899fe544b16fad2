/*
 * Holds an integer width-to-height pair with a few shared presets. It converts the pair to and
 * from JSON with Gson. It compares ratios by cross-multiplying, so a size such as 1920 x 1080
 * matches 16 x 9 without any division. Instances are immutable, and copy builds a new one through
 * the constructor.
 */
package app.movie.controller;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

/**
 * Width to height ratio, serializable to JSON.
 */
public class AspectRatio {

    public static final AspectRatio SIXTEEN_NINE = new AspectRatio(16, 9);

    public static final AspectRatio NINE_SIXTEEN = new AspectRatio(9, 16);

    public static final AspectRatio SQUARE = new AspectRatio(10, 10);

    public static final AspectRatio FOUR_FIVE = new AspectRatio(4, 5);

    public static final List<AspectRatio> COMMON_RATIOS = Arrays.asList(
            SIXTEEN_NINE, NINE_SIXTEEN, SQUARE
    );

    @SerializedName("width") public final int width;
    @SerializedName("height") public final int height;

    /**
     * Both sides are forced to be positive and at least 1, so height is never zero: (-4, 0)
     * becomes 4 x 1.
     */
    public AspectRatio(int width, int height) {
        this.width = Math.max(1, Math.abs(width));
        this.height = Math.max(1, Math.abs(height));
    }

    public static AspectRatio parse(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, AspectRatio.class);
    }

    public AspectRatio copy() {
        return new AspectRatio(this.width, this.height);
    }

    /**
     * Equal ratios have equal cross products: 16 x 9 against 1920 x 1080 gives 16*1080 = 17280 and
     * 9*1920 = 17280.
     */
    public boolean matchesSize(int width, int height) {
        return this.width * height == this.height * width;
    }

    public boolean matches(AspectRatio ratio) {
        return this.matchesSize(ratio.width, ratio.height);
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this, AspectRatio.class);
    }

    public double getRatio() {
        return width * 1.0f / height;
    }

    @Override
    public String toString() {
        return "" + width + " x " + height;
    }

}
