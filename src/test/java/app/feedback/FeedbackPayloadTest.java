/*
 * Writes a payload into a Parcel and reads it back through the payload's CREATOR, checking that
 * the note and the list of file paths come out equal.
 */
package app.feedback;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A feedback payload passed between the feedback screens comes back with its attached file paths.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackPayloadTest {

    @Test
    public void filePathsSurviveTheParcel() {
        FeedbackHelper.FeedbackPayload payload = new FeedbackHelper.FeedbackPayload();
        payload.note = "Export stops at 50%";
        payload.filePaths = new ArrayList<>(Arrays.asList("/sdcard/a.png", "/sdcard/b.png"));

        Parcel parcel = Parcel.obtain();
        payload.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position after the data, so it is rewound to zero, or the
        // read would start past everything written.
        parcel.setDataPosition(0);
        FeedbackHelper.FeedbackPayload read = FeedbackHelper.FeedbackPayload.CREATOR.createFromParcel(parcel);
        // Recycled only after createFromParcel has read it.
        parcel.recycle();

        assertEquals(payload.note, read.note);
        // List equality compares element by element, so the paths must also come back in the same
        // order.
        assertEquals(payload.filePaths, read.filePaths);
    }
}
