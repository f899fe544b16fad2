/*
 * Picks a random pan, zoom or pan-plus-zoom motion for a still image or video. The motion is a
 * pair of start and end crop rectangles in coordinates normalized to the media's width and height,
 * where 0 to 1 spans the frame. getRoiDecode reads the pixel size, chooses one of six modes
 * without repeating the previous one, and dispatches to a horizontal builder when the media is
 * wider than tall and to a vertical one otherwise. Each builder sizes the window so its pixel
 * aspect matches displayRatio and places its start and end. It then hands the corners to
 * buildRoiEffect, directly or through buildCenteredEffect, which squeezes them toward the centre
 * with scaleAboutCenter. The static random, lastMode and ratio fields are shared by every call.
 */
package app.text.layout;

import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import app.timeline2.Cut;
import app.timeline2.Cut.RoiEffect;
import app.timeline2.Cut.RoiEffect.Roi;

import java.util.Random;

public class RoiGenerator {

    /**
     * Shared source for size jitter, zoom order and mode choice; all threads calling these static
     * methods draw from this one instance.
     */
    public static Random random = new Random();
    /**
     * Number of motion modes; getRoiDecode maps indices 0 to modeCount - 1 onto six switch cases
     * per orientation, so a larger value makes unmatched indices return null.
     */
    public static int modeCount = 6;
    /**
     * Mode chosen by the previous successful getRoiDecode call, seeded randomly so that even the
     * first call avoids one arbitrary mode.
     */
    public static int lastMode = random.nextInt(modeCount);
    /**
     * Base window size before ±0.05 jitter, as a fraction of the media side across the motion:
     * height for horizontal motion on landscape displays, width for vertical motion on portrait
     * displays.
     */
    public static float landscapeRatio = 0.85f;
    /**
     * Base size for the opposite pairings; at 2.0 the window is twice the media side, so before
     * scaling its edges lie outside 0 to 1, e.g. top -0.5 and bottom 1.5.
     */
    public static float portraitRatio = 2.0f;
    /**
     * Horizontal pan limits on portrait displays: the window starts at 0.05 and ends at 0.95
     * instead of the media edges.
     */
    public static float minBound = 0.05f;
    public static float maxBound = 0.95f;
    /**
     * Vertical pan limits on landscape displays; createVerticalZoomRoi also centres on their
     * midpoint, 0.5 with these values.
     */
    public static float minVerticalBound = 0.05f;
    public static float maxVerticalBound = 0.95f;

    /**
     * Builds a horizontal pan with a fixed window size. The window height is heightRatio of the
     * media height and its width is moveMargin = h * heightRatio * displayRatio / w, so the window
     * keeps the display's aspect in pixels; it slides from [bound_2, bound_2 + moveMargin] to
     * [bound_1 - moveMargin, bound_1]. Example: 1920x1080 on a 16:9 display with heightRatio 0.85
     * gives moveMargin 0.85, x moving from 0..0.85 to 0.15..1 and y fixed at 0.075..0.925.
     */
    public static Cut.RoiEffect createHorizontalPanRoi(int w, int h, float displayRatio, boolean panFromLeft) {
        float scale_x = 1.0f;
        float scale_y = 1.0f;

        // When the media is wider than the display, scale_y exceeds 1 and only y is later squeezed
        // toward the centre; otherwise x is. Example: 16:9 media on a 9:16 display gives scale_y ≈
        // 3.16.
        float mediaRatio = (float) w / (float) h;
        if (mediaRatio > displayRatio) {
            scale_y = mediaRatio / displayRatio;
        } else {
            scale_x = displayRatio / mediaRatio;
        }

        float ratioBound_1 = 1.0f;
        float ratioBound_2 = 0.0f;
        float heightRatio = 0.0f;
        if (displayRatio > 1.0f) {
            // Jitter of up to ±0.05, since nextFloat lies in [0, 1), so repeated pans differ
            // slightly.
            heightRatio = landscapeRatio + (random.nextFloat() * 0.1f - 0.05f);

            log("createHorizontalPanROI, landscape (" + w + "x" + h + ", " + displayRatio + "), using heightRatio " + heightRatio);
            ratioBound_1 = 1.0f;
            ratioBound_2 = 0.0f;
        } else {
            heightRatio = portraitRatio + (random.nextFloat() * 0.1f - 0.05f);

            log("createHorizontalPanROI, portrait (" + w + "x" + h + ", " + displayRatio + "), using heightRatio " + heightRatio);
            ratioBound_1 = maxBound;
            ratioBound_2 = minBound;
        }

        // ratioBound equals mediaRatio / displayRatio, the heightRatio at which moveMargin reaches
        // 1 and the window spans the whole media width, leaving no room to slide. Values within
        // 0.02 of it are pushed 0.05 beyond or below it; e.g. ratioBound 0.84 with heightRatio
        // 0.85 becomes 0.79.
        float ratioBound = (float) w / (float) displayRatio / (float) h;
        if (Math.abs(heightRatio - ratioBound) < 0.02f) {
            if (ratioBound > 1.0) {
                heightRatio = 0.05f + ratioBound;
            } else {
                heightRatio = ratioBound - 0.05f;
            }

            log("  Adjust heightRatio as " + heightRatio + ", for ratioBound " + ratioBound);
        }

        log("  bound: " + ratioBound_2 + ", " + ratioBound_1);

        // The window is centred vertically: heightRatio 0.85 gives top 0.075 and bottom 0.925,
        // while 2.0 gives -0.5 and 1.5.
        float startYTop = (1.0f - heightRatio) / 2.0f;
        float startYBottom = 1.0f - startYTop;

        float moveMargin = (float)(h) * heightRatio  * (float)displayRatio / (float)w;
        float startXLeft = ratioBound_2;
        float startXRight = ratioBound_2 + moveMargin;

        float endXLeft = ratioBound_1 - moveMargin;
        float endXRight = ratioBound_1;
        float endYTop = startYTop;
        float endYBottom = startYBottom;

        // The reverse direction swaps the start and end rectangles rather than recomputing them.
        if (panFromLeft) {
            log("  from left to right");
            return buildRoiEffect(startXLeft, startYTop, startXRight, startYBottom, endXLeft, endYTop, endXRight, endYBottom, scale_x, scale_y);
        } else {
            log("  from right to left");
            return buildRoiEffect(endXLeft, endYTop, endXRight, endYBottom, startXLeft, startYTop, startXRight, startYBottom, scale_x, scale_y);
        }
    }

    /**
     * Like createHorizontalPanRoi, but the window height changes by 0.1 during the pan: one end
     * uses widthRatio + 0.05 and the other widthRatio - 0.05, in random order, so the motion zooms
     * in or out while sliding. Each end's width is derived from its own height, so both ends keep
     * the display's pixel aspect.
     */
    public static RoiEffect createHorizontalPanZoomRoi(int w, int h, float displayRatio, boolean panFromLeft) {
        float scale_x = 1.0f;
        float scale_y = 1.0f;

        float mediaRatio = (float) w / (float) h;
        if (mediaRatio > displayRatio) {
            scale_y = mediaRatio / displayRatio;
        } else {
            scale_x = displayRatio / mediaRatio;
        }

        float ratioBound_1 = 1.0f;
        float ratioBound_2 = 0.0f;
        // Base height fraction of the window, jittered the same way as in the plain pan.
        float widthRatio = 0.0f;
        if (displayRatio > 1.0f) {
            widthRatio = landscapeRatio + (random.nextFloat() * 0.1f - 0.05f);

            log("createHorizontalPanZoomROI, landscape (" + w + "x" + h + ", " + displayRatio + "), using heightRatio " + widthRatio);
            ratioBound_1 = 1.0f;
            ratioBound_2 = 0.0f;
        } else {
            widthRatio = portraitRatio + (random.nextFloat() * 0.1f - 0.05f);

            log("createHorizontalPanZoomROI, portrait (" + w + "x" + h + ", " + displayRatio + "), using heightRatio " + widthRatio);
            ratioBound_1 = maxBound;
            ratioBound_2 = minBound;
        }

        float heightRatio_1 = 0.0f;
        float heightRatio_2 = 0.0f;
        // A coin flip decides whether the window shrinks or grows on its way from the low bound to
        // the high bound.
        if (random.nextBoolean()) {
            heightRatio_1 = widthRatio + 0.05f;
            heightRatio_2 = widthRatio - 0.05f;
        } else {
            heightRatio_1 = widthRatio - 0.05f;
            heightRatio_2 = widthRatio + 0.05f;
        }

        log("  height ratio: " + heightRatio_1 + ", " + heightRatio_2);
        log("  bound: " + ratioBound_2 + ", " + ratioBound_1);

        // The start window is anchored at the low bound with its own margin; the end window is
        // anchored at the high bound with a margin from heightRatio_2, so the rectangles differ in
        // both size and position.
        float startYTop = (1.0f - heightRatio_1) / 2.0f;
        float startYBottom = 1.0f - startYTop;
        float startMoveMargin = (float)(h) * heightRatio_1  * (float)displayRatio / (float)w;
        float startXLeft = ratioBound_2;
        float startXRight = ratioBound_2 + startMoveMargin;

        float endYTop = (1.0f - heightRatio_2) / 2.0f;
        float endYBottom = 1.0f - endYTop;
        float endMoveMargin = (float)(h) * heightRatio_2  * (float)displayRatio / (float)w;
        float endXLeft = ratioBound_1 - endMoveMargin;
        float endXRight = ratioBound_1;

        if (panFromLeft) {
            log("  from left to right");
            return buildRoiEffect(startXLeft, startYTop, startXRight, startYBottom, endXLeft, endYTop, endXRight, endYBottom, scale_x, scale_y);
        } else {
            log("  from right to left");
            return buildRoiEffect(endXLeft, endYTop, endXRight, endYBottom, startXLeft, startYTop, startXRight, startYBottom, scale_x, scale_y);
        }
    }

    /**
     * Zooms about the media centre without panning. Landscape displays move between full height
     * 1.0 and roughly 0.85, portrait displays between 2.2 and roughly 2.0. Because the jittered
     * size stays below 0.9 or 2.05, size 1 is always the larger, so zoomFromLeft true shrinks the
     * window and false grows it.
     */
    public static RoiEffect createHorizontalZoomRoi(int w, int h, float displayRatio, boolean zoomFromLeft) {
        float scale_x = 1.0f;
        float scale_y = 1.0f;

        float mediaRatio = (float) w / (float) h;
        if (mediaRatio > displayRatio) {
            scale_y = mediaRatio / displayRatio;
        } else {
            scale_x = displayRatio / mediaRatio;
        }

        float heightRatio_1 = 1.0f;
        float heightRatio_2 = 1.0f;
        if (displayRatio > 1.0f) {
            heightRatio_2 = landscapeRatio + (random.nextFloat() * 0.1f - 0.05f);

            log("createHorizontalZoomROI, landscape (" + w + "x" + h + ", " + displayRatio + "), using height " + heightRatio_2 + ", " + heightRatio_1);
        } else {
            heightRatio_1 = 0.2f + portraitRatio;
            heightRatio_2 = portraitRatio + (random.nextFloat() * 0.1f - 0.05f);

            log("createHorizontalZoomROI, portrait (" + w + "x" + h + ", " + displayRatio + "), using height " + heightRatio_2 + ", " + heightRatio_1);
        }

        log("  Height ratio: " + heightRatio_1 + ", " + heightRatio_2);

        float cx = 0.5f;
        float cy = 0.5f;

        log("  Canter: " + cx + ", " + cy);

        // Widths follow from heights so each window has the display's pixel aspect; e.g. 1920x1080
        // on 16:9 with height 1.0 gives width 1.0, the whole frame.
        float width_1 = (float)(h) * heightRatio_1  * (float)displayRatio / (float)w;
        float height_1 = heightRatio_1;

        float width_2 = (float)(h) * heightRatio_2  * (float)displayRatio / (float)w;
        float height_2 = heightRatio_2;

        return buildCenteredEffect(cx, cy, width_1, height_1, width_2, height_2, scale_x, scale_y, zoomFromLeft);
    }

    /**
     * Applies scaleAboutCenter to every corner, x values with scaleX and y values with scaleY, and
     * pairs the two rectangles. The coordinates go to Roi in left, top, right, bottom order.
     */
    public static RoiEffect buildRoiEffect(float startXLeft, float startYTop, float startXRight, float startYBottom, float endXLeft, float endYTop, float endXRight, float endYBottom, float scaleX, float scaleY) {
        Roi start = new Roi(
                scaleAboutCenter(startXLeft, scaleX),
                scaleAboutCenter(startYTop, scaleY),
                scaleAboutCenter(startXRight, scaleX),
                scaleAboutCenter(startYBottom, scaleY));

        Roi end = new Roi(
                scaleAboutCenter(endXLeft, scaleX),
                scaleAboutCenter(endYTop, scaleY),
                scaleAboutCenter(endXRight, scaleX),
                scaleAboutCenter(endYBottom, scaleY));

        log("  create ROIEffect from " + start +  " to " + end);

        return new RoiEffect(start, end);
    }

    /**
     * Vertical counterpart of createHorizontalPanRoi. The window width is widthRatio of the media
     * width and its height is moveMargin = w * widthRatio / displayRatio / h; it slides in y from
     * [bound_1, bound_1 + moveMargin] to [bound_2 - moveMargin, bound_2]. Portrait displays use
     * the full 0..1 range and landscape displays stay within 0.05..0.95. Example: 1080x1920 on a
     * 9:16 display with widthRatio 0.85 keeps x at 0.075..0.925 while y moves from 0..0.85 to
     * 0.15..1.
     */
    public static Cut.RoiEffect createVerticalPanRoi(int w, int h, float displayRatio, boolean panFromTop) {
        float scale_x = 1.0f;
        float scale_y = 1.0f;

        float mediaRatio = (float) w / (float) h;
        if (mediaRatio > displayRatio) {
            scale_y = mediaRatio / displayRatio;
        } else {
            scale_x = displayRatio / mediaRatio;
        }

        float ratioBound_1 = 1.0f;
        float ratioBound_2 = 0.0f;
        float widthRatio = 0.0f;
        if (displayRatio > 1.0f) {
            widthRatio = portraitRatio + (random.nextFloat() * 0.1f - 0.05f);

            log("createVerticalPanROI, landscape (" + w + "x" + h + ", " + displayRatio + "), using widthRatio " + widthRatio);
            ratioBound_1 = minVerticalBound;
            ratioBound_2 = maxVerticalBound;
        } else {
            widthRatio = landscapeRatio + (random.nextFloat() * 0.1f - 0.05f);

            log("createVerticalPanROI, portrait (" + w + "x" + h + ", " + displayRatio + "), using widthRatio " + widthRatio);
            ratioBound_1 = 0.0f;
            ratioBound_2 = 1.0f;
        }

        // ratioBound is displayRatio / mediaRatio, the widthRatio at which the window spans the
        // full media height. Widths within 0.05 of it, a wider band than the horizontal pan's
        // 0.02, are moved 0.05 beyond or below it.
        float ratioBound = (float) h * (float) displayRatio / (float) w;
        if (Math.abs(widthRatio - ratioBound) < 0.05f) {
            if (ratioBound > 1.0) {
                widthRatio = 0.05f + ratioBound;
            } else {
                widthRatio = ratioBound - 0.05f;
            }

            log("  Adjust widthRatio as " + widthRatio + ", for ratioBound " + ratioBound);
        }

        log("  bound: " + ratioBound_1 + ", " + ratioBound_2);

        float startXLeft = (1.0f - widthRatio) / 2.0f;
        float startXRight = 1.0f - startXLeft;

        float moveMargin = (float)(w) * widthRatio  / (float)displayRatio / (float)h;
        // In these y names, Left and Right stand for the window's top and bottom edges.
        float startYLeft = ratioBound_1;
        float startYRight = ratioBound_1 + moveMargin;

        float endXLeft = startXLeft;
        float endXRight = startXRight;
        float endYLeft = ratioBound_2 - moveMargin;
        float endYRight = ratioBound_2;

        if (panFromTop) {
            log("  from top to bottom");
            return buildRoiEffect(startXLeft, startYLeft, startXRight, startYRight, endXLeft, endYLeft, endXRight, endYRight, scale_x, scale_y);
        } else {
            log("  from bottom to top");
            return buildRoiEffect(endXLeft, endYLeft, endXRight, endYRight, startXLeft, startYLeft, startXRight, startYRight, scale_x, scale_y);
        }
    }

    /**
     * Vertical pan whose window width changes by 0.1 between the ends, in random order, with each
     * end's height derived from its own width. As in createVerticalPanRoi, the start is anchored
     * at bound_1 and the end at bound_2.
     */
    public static Cut.RoiEffect createVerticalPanZoomRoi(int w, int h, float displayRatio, boolean panFromTop) {
        float scale_x = 1.0f;
        float scale_y = 1.0f;

        float mediaRatio = (float) w / (float) h;
        if (mediaRatio > displayRatio) {
            scale_y = mediaRatio / displayRatio;
        } else {
            scale_x = displayRatio / mediaRatio;
        }

        float ratioBound_1 = 1.0f;
        float ratioBound_2 = 0.0f;
        float widthRatio = 0.0f;
        if (displayRatio > 1.0f) {
            widthRatio = portraitRatio + (random.nextFloat() * 0.1f - 0.05f);

            log("createVerticalPanZoomROI, landscape (" + w + "x" + h + ", " + displayRatio + "), using widthRatio " + widthRatio);
            ratioBound_1 = minVerticalBound;
            ratioBound_2 = maxVerticalBound;
        } else {
            widthRatio = landscapeRatio + (random.nextFloat() * 0.1f - 0.05f);

            log("createVerticalPanZoomROI, portrait (" + w + "x" + h + ", " + displayRatio + "), using widthRatio " + widthRatio);
            ratioBound_1 = 0.0f;
            ratioBound_2 = 1.0f;
        }

        float widthRatio_1 = 0.0f;
        float widthRatio_2 = 0.0f;
        if (random.nextBoolean()) {
            widthRatio_1 = widthRatio + 0.05f;
            widthRatio_2 = widthRatio - 0.05f;
        } else {
            widthRatio_1 = widthRatio - 0.05f;
            widthRatio_2 = widthRatio + 0.05f;
        }

        log("  width ratio: " + widthRatio_1 + ", " + widthRatio_2);
        log("  bound: " + ratioBound_1 + ", " + ratioBound_2);

        float startXLeft = (1.0f - widthRatio_1) / 2.0f;
        float startXRight = 1.0f - startXLeft;
        float startMoveMargin = (float)(w) * widthRatio_1  / (float)displayRatio / (float)h;
        float startYLeft = ratioBound_1;
        float startYRight = ratioBound_1 + startMoveMargin;

        float endXLeft = (1.0f - widthRatio_2) / 2.0f;
        float endXRight = 1.0f - endXLeft;
        float endMoveMargin = (float)(w) * widthRatio_2  / (float)displayRatio / (float)h;
        float endYLeft = ratioBound_2 - endMoveMargin;
        float endYRight = ratioBound_2;

        if (panFromTop) {
            log("  from top to bottom");
            return buildRoiEffect(startXLeft, startYLeft, startXRight, startYRight, endXLeft, endYLeft, endXRight, endYRight, scale_x, scale_y);
        } else {
            log("  from bottom to top");
            return buildRoiEffect(endXLeft, endYLeft, endXRight, endYRight, startXLeft, startYLeft, startXRight, startYRight, scale_x, scale_y);
        }
    }

    /**
     * Zooms about a fixed centre without panning. Landscape displays move between width 2.2 and
     * roughly 2.0 of the media width, centred on the midpoint of the vertical bounds; portrait
     * displays move between full width 1.0 and roughly 0.85. Size 1 is always the larger, so
     * zoomFromLeft true zooms in.
     */
    public static RoiEffect createVerticalZoomRoi(int w, int h, float displayRatio, boolean zoomFromLeft) {
        float scale_x = 1.0f;
        float scale_y = 1.0f;

        float mediaRatio = (float) w / (float) h;
        if (mediaRatio > displayRatio) {
            scale_y = mediaRatio / displayRatio;
        } else {
            scale_x = displayRatio / mediaRatio;
        }

        float widthRatio_1 = 1.0f;
        float widthRatio_2 = 1.0f;
        float cx = 0.5f;
        float cy = 0.5f;

        if (displayRatio > 1.0f) {
            widthRatio_1 = 0.2f + portraitRatio;
            widthRatio_2 = portraitRatio + (random.nextFloat() * 0.1f - 0.05f);
            cx = 0.5f;
            cy = (minVerticalBound + maxVerticalBound) * 0.5f;

            log("createVerticalZoomROI, landscape (" + w + "x" + h + ", " + displayRatio + "), using width " + widthRatio_2 + ", " + widthRatio_1);
        } else {
            widthRatio_2 = landscapeRatio + (random.nextFloat() * 0.1f - 0.05f);

            log("createVerticalZoomROI, portrait (" + w + "x" + h + ", " + displayRatio + "), using width " + widthRatio_2 + ", " + widthRatio_1);
        }

        log("  width ratio: " + widthRatio_1 + ", " + widthRatio_2);
        log("  Canter: " + cx + ", " + cy);

        float width_1 = widthRatio_1;
        // Heights follow from widths so each window keeps the display's pixel aspect.
        float heigh_1 = (float)(w) * widthRatio_1  / (float)displayRatio / (float)h;

        float width_2 = widthRatio_2;
        float height_2 = (float)(w) * widthRatio_2  / (float)displayRatio / (float)h;

        return buildCenteredEffect(cx, cy, width_1, heigh_1, width_2, height_2, scale_x, scale_y, zoomFromLeft);
    }

    /**
     * Builds rectangles of the two sizes centred on (cx, cy). With zoomFromLeft true the first
     * size is the start; otherwise the sizes swap and the motion runs from size 2 to size 1.
     */
    public static RoiEffect buildCenteredEffect(float cx, float cy, float width_1, float height_1, float width_2, float height_2, float scaleX, float scaleY, boolean zoomFromLeft) {
        float startXLeft = cx - (width_1 * 0.5f);
        float startXRight = cx + (width_1 * 0.5f);
        float startYTop = cy - (height_1 * 0.5f);
        float startYBottom = cy + (height_1 * 0.5f);

        float endXLeft = cx - (width_2 * 0.5f);
        float endXRight = cx + (width_2 * 0.5f);
        float endYTop = cy - (height_2 * 0.5f);
        float endYBottom = cy + (height_2 * 0.5f);

        if (zoomFromLeft) {
            log("  from large to small");
            return buildRoiEffect(startXLeft, startYTop, startXRight, startYBottom, endXLeft, endYTop, endXRight, endYBottom, scaleX, scaleY);
        } else {
            log("  from small to large");
            return buildRoiEffect(endXLeft, endYTop, endXRight, endYBottom, startXLeft, startYTop, startXRight, startYBottom, scaleX, scaleY);
        }
    }

    /**
     * Treats the path as an image and reads its size with BitmapFactory.
     */
    public static RoiEffect getRoi(String mediaPath, float ratio) {
        return getRoiDecode(mediaPath, ratio, false);
    }

    /**
     * Returns null when no positive size is read, so callers must handle having no effect.
     * Exceptions from the retriever, or from parsing a non-numeric size string, reach the caller
     * after the retriever is released.
     */
    public static RoiEffect getRoiDecode(String mediaPath, float ratio, boolean isVideo) {
        int w = 0;
        int h = 0;

        if (isVideo) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(mediaPath);
                String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                if (height != null && width != null) {
                    h = Integer.valueOf(height);
                    w = Integer.valueOf(width);
                }
            } finally {
                // Release runs even when reading fails, and its own exceptions are swallowed so
                // they cannot replace the one already in flight.
                try {
                    mmr.release();
                } catch (Exception e) {
                }
            }
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the header is read, so no pixel memory is allocated; outWidth and outHeight are
            // -1 if the file cannot be decoded, which leads to the null return below.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mediaPath, options);
            w = options.outWidth;
            h = options.outHeight;
        }

        if (w > 0 && h > 0) {
            // The previous mode is never repeated: a collision steps to the next index modulo
            // modeCount, e.g. lastMode 5 with a draw of 5 gives 0. This step makes lastMode + 1
            // twice as likely as each other index.
            int index = random.nextInt(modeCount);
            if (index == lastMode) {
                index = (index + 1) % modeCount;
                lastMode = index;
            } else {
                lastMode = index;
            }

            // Strictly wider media get horizontal motion; square and tall media get vertical
            // motion. Index pairs select pan (0, 1), zoom (2, 3) and pan-zoom (4, 5), and the even
            // index of each pair passes true for the direction.
            if (w > h) {
                switch (index) {
                    case 0: {
                        return createHorizontalPanRoi(w, h, ratio, true);
                    }
                    case 1: {
                        return createHorizontalPanRoi(w, h, ratio, false);
                    }
                    case 2: {
                        return createHorizontalZoomRoi(w, h, ratio, true);
                    }
                    case 3: {
                        return createHorizontalZoomRoi(w, h, ratio, false);
                    }
                    case 4: {
                        return createHorizontalPanZoomRoi(w, h, ratio, true);
                    }
                    case 5: {
                        return createHorizontalPanZoomRoi(w, h, ratio, false);
                    }
                    default: {
                        log("GetROI, invalid index " + lastMode);
                        return null;
                    }
                }
            } else {
                switch (index) {
                    case 0: {
                        return createVerticalPanRoi(w, h, ratio, true);
                    }
                    case 1: {
                        return createVerticalPanRoi(w, h, ratio, false);
                    }
                    case 2: {
                        return createVerticalZoomRoi(w, h, ratio, true);
                    }
                    case 3: {
                        return createVerticalZoomRoi(w, h, ratio, false);
                    }
                    case 4: {
                        return createVerticalPanZoomRoi(w, h, ratio, true);
                    }
                    case 5: {
                        return createVerticalPanZoomRoi(w, h, ratio, false);
                    }
                    default: {
                        log("GetROI, invalid index " + lastMode);
                        return null;
                    }
                }
            }
        } else {
            log("GetROI, error to get the resolution of " + mediaPath);
            return null;
        }
    }

    /**
     * Moves a normalized coordinate toward 0.5 by dividing its distance from the centre by scale;
     * e.g. 0.1 with scale 2 becomes 0.3, and -0.5 with scale 3.16 becomes about 0.18. Scale 1
     * leaves it unchanged.
     */
    public static float scaleAboutCenter(float coordinate, float scale) {
        return (((coordinate - 0.5f) / scale) + 0.5f);
    }

    public static void log(String format, Object... args) {

    }
}
