package com.en.creative.video.editing.util;

/**
 * The app's content provider for sharing its files (produced videos, feedback attachments) with
 * other apps, under the authority "&lt;package&gt;.fileprovider"; the folders it may hand out are
 * in res/xml/file_paths.xml.
 */
public class FileProvider extends androidx.core.content.FileProvider {
}
