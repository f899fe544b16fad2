/*
 * Audio format and bitrate choice for an export, where the bitrate depends on quality level and
 * frame rate.
 */
package app.export.settings;

public interface ExportProfile {

	int getBitrate(QualityLevel level, int fps);

	int getSampleRate();

	boolean isHiRes();

	int getChannelCount();
}
