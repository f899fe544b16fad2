/*
 * Joins the logging and time-formatting contracts into one type, adding no members.
 */
package app.flyer.base;

import app.core.TimeFormat;
import d.e.a.logging.Logger2;

public interface FlyerService extends Logger2, TimeFormat {

}
