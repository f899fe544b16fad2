/*
 * Joins an export profile and frame dimensions into one type, adding no members of its own.
 */
package app.export.settings;

public interface ExportSpec extends ExportProfile, Dimensions {
}
