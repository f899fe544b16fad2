/*
 * Declares a final class with no members, so it contributes no constants.
 */
package app.ads;

public final class AdsConstants {
}
