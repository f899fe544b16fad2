/*
 * Lists failure reasons for project operations, from missing folders or clips to full disks and
 * corruption.
 */
package app.project;

public enum ProjectError {
    UNKNOWN,
    FOLDER_MISSING,
    PROJECT_MISSING,
    PROJECT_CLIP_MISSING,
    PROJECT_CLIPS_MISSING,
    PROJECT_PERMISSION,
    DISK_FULL,
    PROJECT_CORRUPTED,
    PROJECT_OUT_OF_MEMORY,
    APP_OUT_OF_DATE
}
