/*
 * Holder for a single RoiEffect reference, which stays null until a caller sets it.
 */
package app.editing.data;

import app.timeline.RoiEffect;

public class DataForRoi extends BaseData {
    public RoiEffect roiEffect;
}
