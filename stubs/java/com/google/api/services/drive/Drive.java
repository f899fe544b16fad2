package com.google.api.services.drive;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.FileList;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * Stand-in for the Drive v3 REST client that keeps the "drive" in a local folder, so backup and
 * restore run for real: files().create/get/list and about().get work on that folder. Each Drive
 * file is two files there: &lt;id&gt;.meta (name, type, parents, times) and &lt;id&gt;.data (the
 * content). The folder is the system property "drive.local.dir", else "drive-local" in the
 * temporary folder. Listing understands the query forms the app sends: name/mimeType with = != or
 * contains, 'id' in parents, trashed = false, joined by and/or/not and brackets.
 */
public class Drive {

    private static final int PAGE_SIZE = 100;

    private final String applicationName;
    private final java.io.File root;

    Drive(String applicationName) {
        this.applicationName = applicationName;
        String dir = System.getProperty("drive.local.dir");
        this.root = dir != null ? new java.io.File(dir) : new java.io.File(System.getProperty("java.io.tmpdir"), "drive-local");
        root.mkdirs();
    }

    public String getApplicationName() {
        return applicationName;
    }

    /**
     * This gives the local folder's file URI, where the real client answers the API's HTTPS root.
     */
    public String getRootUrl() {
        return root.toURI().toString();
    }

    public String getServicePath() {
        return "drive/v3/";
    }

    public Files files() {
        return new Files();
    }

    public About about() {
        return new About();
    }

    public static final class Builder {
        private String applicationName;

        /**
         * The transport, JSON factory and credential are ignored here, while the real builder
         * sends every request through them.
         */
        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
        }

        public Builder setApplicationName(String applicationName) {
            this.applicationName = applicationName;
            return this;
        }

        public Drive build() {
            return new Drive(applicationName);
        }
    }

    // Local store

    private java.io.File meta(String id) {
        return new java.io.File(root, id + ".meta");
    }

    private java.io.File data(String id) {
        return new java.io.File(root, id + ".data");
    }

    private synchronized com.google.api.services.drive.model.File load(String id) throws IOException {
        java.io.File m = meta(id);
        if (!m.exists()) {
            throw new GoogleJsonResponseException(404, "File not found: " + id);
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(m)) {
            p.load(in);
        }
        String parents = p.getProperty("parents", "");
        // Every file loads as not trashed, since this store has no trash, whereas the real API
        // reports each file's trashed flag.
        return new com.google.api.services.drive.model.File()
                .setId(id)
                .setName(p.getProperty("name"))
                .setMimeType(p.getProperty("mimeType"))
                .setParents(parents.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(parents.split(","))))
                .setModifiedTime(new DateTime(Long.parseLong(p.getProperty("modifiedTime", "0"))))
                .setCreatedTime(new DateTime(Long.parseLong(p.getProperty("createdTime", "0"))))
                .setSize(data(id).length())
                .setTrashed(false);
    }

    private synchronized void store(com.google.api.services.drive.model.File f) throws IOException {
        Properties p = new Properties();
        p.setProperty("name", f.getName() == null ? "Untitled" : f.getName());
        p.setProperty("mimeType", f.getMimeType() == null ? "application/octet-stream" : f.getMimeType());
        List<String> parents = f.getParents() == null || f.getParents().isEmpty()
                ? Collections.singletonList("root") : f.getParents();
        p.setProperty("parents", String.join(",", parents));
        long now = System.currentTimeMillis();
        p.setProperty("modifiedTime", Long.toString(f.getModifiedTime() != null ? f.getModifiedTime().getValue() : now));
        p.setProperty("createdTime", Long.toString(f.getCreatedTime() != null ? f.getCreatedTime().getValue() : now));
        try (OutputStream out = new FileOutputStream(meta(f.getId()))) {
            p.store(out, null);
        }
    }

    private List<com.google.api.services.drive.model.File> all() throws IOException {
        List<com.google.api.services.drive.model.File> files = new ArrayList<>();
        String[] names = root.list();
        if (names == null) {
            return files;
        }
        Arrays.sort(names);
        for (String n : names) {
            if (n.endsWith(".meta")) {
                files.add(load(n.substring(0, n.length() - 5)));
            }
        }
        return files;
    }

    private static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        long total = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            total += n;
        }
        return total;
    }

    public final class Files {

        public List list() {
            return new List();
        }

        public Get get(String fileId) {
            return new Get(fileId);
        }

        public Create create(com.google.api.services.drive.model.File metadata) {
            return new Create(metadata, null);
        }

        public Create create(com.google.api.services.drive.model.File metadata, AbstractInputStreamContent content) {
            return new Create(metadata, content);
        }

        public final class List {
            private String q;
            private String pageToken;
            private String orderBy;

            public List setQ(String q) {
                this.q = q;
                return this;
            }

            /** Only "drive" is kept here. */
            public List setSpaces(String spaces) {
                return this;
            }

            /** Every field is answered, so the selection is not needed. */
            public List setFields(String fields) {
                return this;
            }

            /** "createdTime", "modifiedTime" or "name", each maybe followed by "desc". */
            public List setOrderBy(String orderBy) {
                this.orderBy = orderBy;
                return this;
            }

            public List setPageToken(String pageToken) {
                this.pageToken = pageToken;
                return this;
            }

            public FileList execute() throws IOException {
                java.util.List<com.google.api.services.drive.model.File> matches = new ArrayList<>();
                Query query = q == null ? null : new Query(q);
                for (com.google.api.services.drive.model.File f : all()) {
                    if (query == null || query.matches(f)) {
                        matches.add(f);
                    }
                }
                if (orderBy != null) {
                    // Only the first word is read as the sort key, so a comma list, which the real
                    // API accepts, or any unknown key sorts by name.
                    String[] order = orderBy.trim().split("\\s+");
                    java.util.Comparator<com.google.api.services.drive.model.File> by;
                    switch (order[0]) {
                        case "createdTime":
                            by = java.util.Comparator.comparingLong(f -> f.getCreatedTime().getValue());
                            break;
                        case "modifiedTime":
                            by = java.util.Comparator.comparingLong(f -> f.getModifiedTime().getValue());
                            break;
                        default:
                            by = java.util.Comparator.comparing(com.google.api.services.drive.model.File::getName);
                            break;
                    }
                    matches.sort(order.length > 1 && order[1].equalsIgnoreCase("desc") ? by.reversed() : by);
                }
                // Page tokens here are plain offsets into the sorted matches, such as 100 for the
                // second page, whereas the real API's tokens are opaque strings.
                int start = pageToken == null ? 0 : Integer.parseInt(pageToken);
                int end = Math.min(matches.size(), start + PAGE_SIZE);
                return new FileList()
                        .setFiles(new ArrayList<>(matches.subList(Math.min(start, end), end)))
                        .setNextPageToken(end < matches.size() ? Integer.toString(end) : null);
            }
        }

        public final class Get {
            private final String fileId;
            private final MediaHttpDownloader downloader = new MediaHttpDownloader();

            Get(String fileId) {
                this.fileId = fileId;
            }

            public MediaHttpDownloader getMediaHttpDownloader() {
                return downloader;
            }

            public com.google.api.services.drive.model.File execute() throws IOException {
                return load(fileId);
            }

            public void executeMediaAndDownloadTo(OutputStream out) throws IOException {
                load(fileId);
                long length = data(fileId).length();
                // Progress is reported only at the start and the end, not chunk by chunk as with
                // the real downloader.
                downloader.update(MediaHttpDownloader.DownloadState.MEDIA_IN_PROGRESS, 0.0);
                try (InputStream in = new FileInputStream(data(fileId))) {
                    copy(in, out);
                }
                out.flush();
                downloader.update(MediaHttpDownloader.DownloadState.MEDIA_COMPLETE, length >= 0 ? 1.0 : 0.0);
            }
        }

        public final class Create {
            private final com.google.api.services.drive.model.File metadata;
            private final AbstractInputStreamContent content;
            private final MediaHttpUploader uploader = new MediaHttpUploader();

            Create(com.google.api.services.drive.model.File metadata, AbstractInputStreamContent content) {
                this.metadata = metadata;
                this.content = content;
            }

            /**
             * This is ignored, since execute answers every field, whereas the real API returns
             * only the requested ones.
             */
            public Create setFields(String fields) {
                return this;
            }

            public MediaHttpUploader getMediaHttpUploader() {
                return uploader;
            }

            public com.google.api.services.drive.model.File execute() throws IOException {
                // The id is made locally and written into the caller's metadata object, whereas
                // the real API assigns it on the server and leaves the request object unchanged.
                String id = UUID.randomUUID().toString().replace("-", "");
                metadata.setId(id);
                if (metadata.getMimeType() == null && content != null) {
                    metadata.setMimeType(content.getType());
                }
                // Each upload state is reported once with a fixed fraction, not chunk by chunk as
                // with the real uploader.
                uploader.update(MediaHttpUploader.UploadState.INITIATION_STARTED, 0.0);
                uploader.update(MediaHttpUploader.UploadState.INITIATION_COMPLETE, 0.0);
                try (OutputStream out = new FileOutputStream(data(id))) {
                    if (content != null) {
                        uploader.update(MediaHttpUploader.UploadState.MEDIA_IN_PROGRESS, 0.0);
                        try (InputStream in = content.getInputStream()) {
                            copy(in, out);
                        }
                    }
                }
                store(metadata);
                uploader.update(MediaHttpUploader.UploadState.MEDIA_COMPLETE, 1.0);
                return load(id);
            }
        }
    }

    public final class About {
        public Get get() {
            return new Get();
        }

        public final class Get {
            public Get setFields(String fields) {
                return this;
            }

            /** The quota is the folder's disk: what is stored plus the free space left. */
            public com.google.api.services.drive.model.About execute() throws IOException {
                long used = 0;
                for (com.google.api.services.drive.model.File f : all()) {
                    used += f.getSize();
                }
                return new com.google.api.services.drive.model.About().setStorageQuota(
                        new com.google.api.services.drive.model.About.StorageQuota()
                                .setLimit(used + root.getUsableSpace()).setUsageInDrive(used));
            }
        }
    }

    /** The Drive query language, as far as the app uses it. */
    static final class Query {
        private final java.util.List<String> tokens = new ArrayList<>();
        private int pos;
        private com.google.api.services.drive.model.File file;

        Query(String q) {
            int i = 0;
            while (i < q.length()) {
                char c = q.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder("'");
                    i++;
                    while (i < q.length() && q.charAt(i) != '\'') {
                        if (q.charAt(i) == '\\' && i + 1 < q.length()) {
                            i++;
                        }
                        sb.append(q.charAt(i++));
                    }
                    i++;
                    tokens.add(sb.toString());
                } else if (c == '(' || c == ')' || c == '=') {
                    tokens.add(String.valueOf(c));
                    i++;
                } else if (c == '!' && i + 1 < q.length() && q.charAt(i + 1) == '=') {
                    tokens.add("!=");
                    i += 2;
                } else {
                    int j = i;
                    while (j < q.length() && !Character.isWhitespace(q.charAt(j)) && "()='!".indexOf(q.charAt(j)) < 0) {
                        j++;
                    }
                    tokens.add(q.substring(i, j));
                    i = j;
                }
            }
        }

        synchronized boolean matches(com.google.api.services.drive.model.File f) throws IOException {
            file = f;
            pos = 0;
            boolean result = or();
            if (pos != tokens.size()) {
                throw new GoogleJsonResponseException(400, "Invalid query near " + tokens.get(pos));
            }
            return result;
        }

        private String next() throws IOException {
            if (pos >= tokens.size()) {
                throw new GoogleJsonResponseException(400, "Invalid query: unexpected end");
            }
            return tokens.get(pos++);
        }

        private boolean peek(String word) {
            return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word);
        }

        private boolean or() throws IOException {
            boolean v = and();
            while (peek("or")) {
                pos++;
                v |= and();
            }
            return v;
        }

        private boolean and() throws IOException {
            boolean v = not();
            while (peek("and")) {
                pos++;
                v &= not();
            }
            return v;
        }

        private boolean not() throws IOException {
            if (peek("not")) {
                pos++;
                return !not();
            }
            if (peek("(")) {
                pos++;
                boolean v = or();
                if (!")".equals(next())) {
                    throw new GoogleJsonResponseException(400, "Invalid query: missing )");
                }
                return v;
            }
            return term();
        }

        private boolean term() throws IOException {
            String left = next();
            String op = next();
            if (left.startsWith("'") && op.equalsIgnoreCase("in")) {
                String field = next();
                if (!field.equals("parents")) {
                    throw new GoogleJsonResponseException(400, "Invalid query: in " + field);
                }
                return file.getParents() != null && file.getParents().contains(left.substring(1));
            }
            String right = next();
            String value = right.startsWith("'") ? right.substring(1) : right;
            String actual;
            switch (left) {
                case "name":
                    actual = file.getName();
                    break;
                case "mimeType":
                    actual = file.getMimeType();
                    break;
                case "trashed":
                    // As load marks every file untrashed, "trashed = true" matches nothing here.
                    actual = String.valueOf(Boolean.TRUE.equals(file.getTrashed()));
                    break;
                default:
                    throw new GoogleJsonResponseException(400, "Invalid query: field " + left);
            }
            if (actual == null) {
                actual = "";
            }
            switch (op.toLowerCase()) {
                case "=":
                    return actual.equals(value);
                case "!=":
                    return !actual.equals(value);
                case "contains":
                    return actual.contains(value);
                default:
                    throw new GoogleJsonResponseException(400, "Invalid query: operator " + op);
            }
        }
    }
}
