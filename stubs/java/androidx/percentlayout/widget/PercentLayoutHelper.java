package androidx.percentlayout.widget;

/**
 * Stand-in for androidx.percentlayout's PercentLayoutHelper (androidx.percentlayout:percentlayout
 * 1.0.0, which Maven Central does not serve): the per-child size fractions that percent layouts
 * read from their children's layout params. Only the members the project uses.
 */
public class PercentLayoutHelper {

    /** Layout params of a percent layout's child: they carry the child's size fractions. */
    public interface PercentLayoutParams {
        PercentLayoutInfo getPercentLayoutInfo();
    }

    /** A child's width and height as fractions of its parent's; negative means not set. */
    public static class PercentLayoutInfo {
        public float widthPercent = -1f;
        public float heightPercent = -1f;
    }
}
