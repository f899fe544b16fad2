/*
 * Undo entry for title edits that can carry one of six payloads, each set by its own constructor:
 * unit pair, resize handle pair, item lists, text with label and times, the same plus layer and
 * track, or a style pair. Each constructor also sets undoType and redoType, and undo and redo hand
 * apply only the matching unit and type. TitleDetailStyle snapshots every text style setting and
 * compares two snapshots field by field.
 */
package app.undo;

import android.graphics.Typeface;

import com.en.creative.video.editing.widget.ResizerView;

import app.timeline.TimelineUnit;

import java.lang.reflect.Method;
import java.util.List;

public class TitleCommand implements Command {
    public List<TitleItem> undoItems;
    public List<TitleItem> redoItems;

    public TimelineUnit undoUnit;
    public TimelineUnit redoUnit;

    public TitleDetailStyle undoStyle;
    public TitleDetailStyle redoStyle;
    /**
     * Integer codes for the kind of edit in each direction; toString treats an undoType of 16 as a
     * style edit.
     */
    public int undoType;
    public int redoType;


    public String text;
    public String label;
    public long startTime;
    public long endTime;

    /**
     * Resize handles before and after, set only by the handle constructor.
     */
    public ResizerView.Handle undoHandle;
    public ResizerView.Handle redoHandle;
    public int layerIndex;
    public int trackIndex;


    /**
     * Units before and after the edit; every other payload field stays null or 0.
     */
    public TitleCommand(TimelineUnit undoUnit,TimelineUnit redoUnit,
                        int undoType,int redoType) {
        this.undoUnit = undoUnit;
        this.redoUnit = redoUnit;
        this.undoType = undoType;
        this.redoType = redoType;
    }

    public TitleCommand(ResizerView.Handle undoHandle, ResizerView.Handle redoHandle,
                        int undoType,int redoType) {

        this.undoHandle = undoHandle;
        this.redoHandle = redoHandle;
        this.undoType = undoType;
        this.redoType = redoType;
    }

    /**
     * Item lists for each direction, each item naming a unit, an operation and its times.
     */
    public TitleCommand(List<TitleItem> undoItems, List<TitleItem> redoItems,
                        int undoType,int redoType) {
        this.undoItems = undoItems;
        this.redoItems = redoItems;
        this.undoType = undoType;
        this.redoType = redoType;
    }

    /**
     * Text, label and time range of one title; layerIndex and trackIndex stay 0 here, unlike in
     * the next constructor.
     */
    public TitleCommand(String text, String label,long startTime,long endTime,
                        int undoType,int redoType) {
        this.text = text;
        this.label = label;
        this.startTime = startTime;
        this.endTime = endTime;
        this.undoType = undoType;
        this.redoType = redoType;
    }

    public TitleCommand(int layerIndex,int trackIndex,String text, String label,long startTime,long endTime,
                        int undoType,int redoType) {
        this.layerIndex = layerIndex;
        this.trackIndex = trackIndex;
        this.text = text;
        this.label = label;
        this.startTime = startTime;
        this.endTime = endTime;
        this.undoType = undoType;
        this.redoType = redoType;
    }

    /**
     * A style edit keeps one editType for both directions, so undoType equals redoType and, with
     * 16, toString prints the style pair.
     */
    public TitleCommand(TitleDetailStyle undoParam, TitleDetailStyle redoParam,
                        int editType) {
        this.undoStyle = undoParam;
        this.redoStyle = redoParam;
        this.undoType = editType;
        this.redoType = editType;
    }

    public TitleDetailStyle getRedoStyle() {
        return redoStyle;
    }

    @Override
    public void undo() {
        // Undo uses undoUnit, which stays null in every constructor but the unit-pair one.
        apply(undoUnit,undoType);
    }

    @Override
    public void redo() {
        apply(redoUnit,redoType);
    }

    public void apply(TimelineUnit unit, int type) {

    }


    @Override
    public String toString() {
        // 16 picks the style form, printing both style snapshots; any other code prints units and
        // types, and none of the other payloads appear.
        if (undoType == 16) {
            return "UndoTitle{" +
                    "mUndoStyle=" + undoStyle +
                    ", mRedoStyle=" + redoStyle +
                    '}';
        } else {
            return "UndoTitle{" +
                    "mUndoUnit=" + undoUnit +
                    ", mRedoUnit=" + redoUnit +
                    ", mUndoType=" + undoType +
                    ", mRedoType=" + redoType +
                    '}';
        }

    }

    public enum TitleOperation { DELETE, TRIM }

    /**
     * One timeline unit with the operation applied to it and its start, end, offset and duration
     * values.
     */
    public static class TitleItem {
        public TimelineUnit unit;
        public TitleOperation operation;
        public long startTime;
        public long endTime;
        public long offset;
        public long duration;
    }

    /**
     * Snapshot of every style setting of a title's text. typeface starts as Typeface.DEFAULT and
     * the font strings start non-null, so isSameAs can call equals on them even when they are left
     * unset.
     */
    public static class TitleDetailStyle {
        public Typeface typeface = Typeface.DEFAULT;
        public String fontPath = "";
        public String fontName = "";
        public int style;
        public int alignment;
        public int faceColor;
        public float faceOpacity;
        public boolean enableFace;
        public int gradientColor;
        public float gradientOpacity;
        public int borderColor;
        public float borderOpacity;
        public float borderSize;
        public boolean enableBorder;
        public int shadowColor;
        public float shadowOpacity;
        public boolean enableShadow;
        public boolean shadowFilled;
        public float shadowDistance;
        public int titleEffectFaceColor;
        public int titleEffectLightColor;
        public int titleEffectLightColor1;
        public int titleEffectLightColor2;
        /**
         * Reflective Method kept with the style; isSameAs ignores it and toString prints only its
         * name.
         */
        public Method styleChangeMethod;
        public int effectIndex;

        /**
         * True when every field but styleChangeMethod matches. target and its typeface, fontPath
         * and fontName must be non-null, since equals is called on them. Float fields use ==, so
         * NaN never matches itself and 0.0 matches -0.0.
         */
        public boolean isSameAs(TitleDetailStyle target) {
            return target.typeface.equals(typeface) &&
                    target.fontPath.equals(fontPath) &&
                    target.fontName.equals(fontName) &&
                    target.style == style &&
                    target.alignment == alignment &&
                    target.faceColor == faceColor &&
                    target.faceOpacity == faceOpacity &&
                    target.enableFace == enableFace &&
                    target.gradientColor == gradientColor &&
                    target.gradientOpacity == gradientOpacity &&
                    target.borderColor == borderColor &&
                    target.borderOpacity == borderOpacity &&
                    target.borderSize == borderSize &&
                    target.enableBorder == enableBorder &&
                    target.shadowColor == shadowColor &&
                    target.shadowOpacity == shadowOpacity &&
                    target.enableShadow == enableShadow &&
                    target.shadowFilled == shadowFilled &&
                    target.shadowDistance == shadowDistance &&
                    target.titleEffectFaceColor == titleEffectFaceColor &&
                    target.titleEffectLightColor == titleEffectLightColor &&
                    target.titleEffectLightColor1 == titleEffectLightColor1 &&
                    target.titleEffectLightColor2 == titleEffectLightColor2 &&
                    target.effectIndex == effectIndex;
        }

        @Override
        public String toString() {
            // Prints alignment before style, unlike the field order, and prints styleChangeMethod
            // by name or as null.
            return "TitleDetailStyle{" +
                    "typeface=" + typeface +
                    ", fontPath='" + fontPath + '\'' +
                    ", fontName='" + fontName + '\'' +
                    ", alignment=" + alignment +
                    ", style=" + style +
                    ", faceColor=" + faceColor +
                    ", faceOpacity=" + faceOpacity +
                    ", enableFace=" + enableFace +
                    ", gradientColor=" + gradientColor +
                    ", gradientOpacity=" + gradientOpacity +
                    ", borderColor=" + borderColor +
                    ", borderOpacity=" + borderOpacity +
                    ", borderSize=" + borderSize +
                    ", enableBorder=" + enableBorder +
                    ", shadowColor=" + shadowColor +
                    ", shadowOpacity=" + shadowOpacity +
                    ", enableShadow=" + enableShadow +
                    ", shadowFilled=" + shadowFilled +
                    ", shadowDistance=" + shadowDistance +
                    ", titleEffectFaceColor=" + titleEffectFaceColor +
                    ", titleEffectLightColor=" + titleEffectLightColor +
                    ", titleEffectLightColor1=" + titleEffectLightColor1 +
                    ", titleEffectLightColor2=" + titleEffectLightColor2 +
                    ", styleChangeMethod=" + (styleChangeMethod != null ? styleChangeMethod.getName() : "null") +
                    '}';
        }
    }
}
