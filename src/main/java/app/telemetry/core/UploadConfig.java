package app.telemetry.core;

/**
 * Upload configuration
 */
public class UploadConfig {

    /**
     * Max upload batch size in KB
     */
    public int maxBatchKb = 1024;

    /**
     * Delay in seconds before the first scheduled upload
     */
    public int sessionTimeout = 10;

    /**
     * Interval in seconds between scheduled uploads
     */
    public int reportInterval = 10 * 60;

    /**
     * This value is in KB. UnoCore multiplies it by 1024, so the default 1024 gives a limit of
     * 1,048,576 bytes.
     */
    public int getMaxBatchKb() {
        return maxBatchKb;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public int getReportInterval() {
        return reportInterval;
    }

    /**
     * Values above 2,097,151 overflow int once multiplied by 1024.
     */
    public void setMaxBatchKb(int maxBatchKb) {
        this.maxBatchKb = maxBatchKb;
    }

    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    /**
     * The default of 600 seconds means ten minutes between ticks.
     */
    public void setReportInterval(int reportInterval) {
        this.reportInterval = reportInterval;
    }
}
