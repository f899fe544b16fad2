/*
 * Holds a marker time and comment, loaded from the Time and Comment attributes of an XML element
 * or copied from another marker.
 */
package anim.curve;

import android.text.TextUtils;

import org.w3c.dom.Element;

public class TimeMarker {

	public String comment;
	public float time;

	public TimeMarker() {
	}

	public TimeMarker copy() {
		TimeMarker copy = new TimeMarker();
		copy.time = time;
		copy.comment = comment;
		return copy;
	}

	public final void logError(String message, Object... argv) {
	}

	public String getComment() {
		return comment;
	}

	public HResult load(Element elem) {
		HResult ec = HResult.S_OK;
		String strAttr;

		if (elem == null)
			return HResult.E_INVALIDARG;

		strAttr = elem.getAttribute("Time");
		// Comment is read only after Time parses, so a missing Comment returns E_FAIL with time
		// already set; a malformed Time throws NumberFormatException.
		if (!TextUtils.isEmpty(strAttr)) {
			time = Float.parseFloat(strAttr);

			strAttr = elem.getAttribute("Comment");
			if (!TextUtils.isEmpty(strAttr))
				comment = strAttr;
			else {
				logError("load(), failed to parse attribute \"Comment\"");
				ec = HResult.E_FAIL;
			}
		} else {
			logError("load(), failed to parse attribute \"Time\"");
			ec = HResult.E_FAIL;
		}

		return ec;
	}

}
