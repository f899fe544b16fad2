/*
 * Base class for effect parameters. It holds the settings every parameter carries: name, uniform
 * name, a BindMode, the interpolation as text, scale, type code, the adjustable and hidden flags,
 * and a tag. Subclasses supply describing, copying, shader binding and progress handling. describe
 * combines describeSelf and describeChildren into an indented text tree, and the copy constructor
 * lets subclasses duplicate the common fields before adding their own. ParamType links each
 * parameter kind to a name and an integer code, with static lookup maps.
 */
package app.effect2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class EffectParam {


    /**
     * Each constant carries a name equal to its identifier and an integer code, and both are
     * registered in the static lookup maps below.
     */
    public enum ParamType {
        INT           ("INT"          ,  4),
        COLOR         ("COLOR"        ,  7),
        COLORPICKER   ("COLORPICKER"  , 17),
        TEXTURE       ("TEXTURE"      , -2),
        FLOAT         ("FLOAT"        ,  5),
        BOOLEAN       ("BOOLEAN"      ,  8),
        SELECTION     ("SELECTION"    ,  3),
        BOUNDINGBOX   ("BOUNDINGBOX"  , 13),
        POSITION      ("POSITION"     , 15),
        KEYFRAMELIST  ("KEYFRAMELIST" , 16);

        public final String typeName;
        public final int typeCode;

        /**
         * These maps are filled by the static block once all constants exist. codesMap keys are
         * boxed Integer codes, and because the maps are raw types, callers must cast what they
         * read.
         */
        static public Map namesMap = new HashMap();
        static public Map codesMap = new HashMap();
        static {
            ParamType[] dataTypes = ParamType.values();
            for(ParamType dataType: dataTypes) {
                namesMap.put(dataType.typeName, dataType);
                codesMap.put(dataType.typeCode, dataType);
            }
        }
        private ParamType(String typeName, int typeCode) {
            this.typeName = typeName;
            this.typeCode = typeCode;
        }

        /**
         * The lookup is exact and case-sensitive, so an unregistered name such as "int" instead of
         * "INT" returns null.
         */
        static public ParamType fromName(String name) {
            return (ParamType)namesMap.get(name);
        }
    }

    public enum Interpolation {
        NONE,
        STEP,
        LINEAR,
        BEZIER;
    }

    public enum BindMode {
        NONE,
        UNIFORM;

        /**
         * Matches "UNIFORM" in any letter case. Any other string, including null, yields NONE,
         * because equalsIgnoreCase returns false for null.
         */
        public static BindMode fromString(String bind) {
            if (BindMode.UNIFORM.toString().equalsIgnoreCase(bind)) {
                return BindMode.UNIFORM;
            }
            return BindMode.NONE;
        }
    }

    public String name;

    public String uniformName = null;

    /**
     * This field holds a BindMode. The interpolation style is kept separately, as text, in
     * interpolationName.
     */
    public BindMode interpolation = BindMode.NONE;
    public String interpolationName = Interpolation.NONE.toString();
    public float scale = 1;

    // data type code of this parameter
    final public int type;

    // this parameter can be adjusted
    public boolean adjustable = false;

    // hidden
    public boolean hidden = false;

    // tag
    public String tag = null;

    public EffectParam(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public BindMode getInterpolation() {
        return interpolation;
    }

    public String getTag() {
        return tag;
    }

    public String getUniformName() {
        return uniformName;
    }

    public String getInterpolationName() {
        return interpolationName;
    }

    public boolean isAdjustable() {
        return adjustable;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setAdjustable(boolean adjustable) {
        this.adjustable = adjustable;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setInterpolation(BindMode interpolation) {
        this.interpolation = interpolation;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setUniformName(String uniformName) {
        this.uniformName = uniformName;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Null resets the value to "NONE", so this setter never leaves interpolationName null. Other
     * strings are stored without checking them against Interpolation.
     */
    public void setInterpolationName(String interpolationName) {
        if (interpolationName == null) {
            this.interpolationName = Interpolation.NONE.toString();
        } else {
            this.interpolationName = interpolationName;
        }
    }

    /**
     * Returns this parameter's line prefixed with two dots per level, followed by the child lines
     * one level deeper. For example, indentation 1 gives ".." + describeSelf(). A null child list
     * adds nothing.
     */
    public List<String> describe(int indentation) {
        List<String> descriptions = new ArrayList<>();

        String indentLine = "";
        for(int i=0; i<indentation; i++) {
            indentLine += "..";
        }
        descriptions.add(indentLine + describeSelf() + "\n");

        List<String> children = describeChildren(indentation+1);
        if (children != null) {
            descriptions.addAll(children);
        }
        return descriptions;
    }

    public abstract String describeSelf();
    public abstract List<String> describeChildren(int indentation);

    public abstract EffectParam copy();
    public abstract ParamBinder createBinding();
    public abstract ParamType getType();

    public abstract void setProgress(float progress);

    /**
     * Copies every base field from param, including the final type code. Subclasses call this
     * before copying their own state.
     */
    public EffectParam(EffectParam param) {
        this.name = param.name;
        this.interpolation = param.interpolation;
        this.uniformName = param.uniformName;
        this.interpolationName = param.interpolationName;
        this.scale = param.scale;
        this.type = param.type;
        this.adjustable = param.adjustable;
        this.hidden = param.hidden;
        this.tag = param.tag;
    }
}
