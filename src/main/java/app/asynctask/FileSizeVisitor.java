/*
 * File-tree visitor that counts each file passed to visitFile and sums their sizes from the
 * attributes, continuing the walk after each one. Read the totals once the walk ends.
 */
package app.asynctask;

import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

public final class FileSizeVisitor extends SimpleFileVisitor<Path> {

    public long totalSize;

    public int fileCount;

    public final int getFileCount() {
        return fileCount;
    }

    public final long getTotalSize() {
        return totalSize;
    }

    @Override
    public FileVisitResult visitFile(Path path, BasicFileAttributes attr) {
        fileCount++;
        if (attr != null) totalSize += attr.size();
        return FileVisitResult.CONTINUE;
    }
}
