/*
 * Collects form data for one HTTP POST and writes it out. The constructor splits a URL into a base
 * url, a host and query parameters. addField and addFile append further entries, kept in insertion
 * order. writeTo emits all fields and then all files as multipart/form-data parts using a
 * caller-supplied boundary, then closes the writer. buildQuery instead joins the fields into a
 * key=value query string for urlencoded bodies.
 */
package app.feedback;

import android.text.TextUtils;
import android.util.Pair;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class FormRequest {
    public String host = "";
    public String contentType = "";
    /**
     * URL without the query string
     */
    public String url = "";
    public ArrayList<Pair<String, String>> params = new ArrayList<>();
    public ArrayList<Pair<String, FormFilePart>> files = new ArrayList<>();

    public FormRequest(final String url) {
        // A null or empty URL leaves url, host and params at their empty defaults.
        if (TextUtils.isEmpty(url)) return;

        String[] split = url.split("\\?");
        if (split.length == 0) return;

        this.url = split[0];
        if (split.length > 1) {
            String[] paramsStr = split[1].split("&");
            for (String param : paramsStr) {
                String[] kv = param.split("=");
                String key = kv[0];
                String value = "";
                // A pair such as "a=1=2" splits into three pieces and is kept as key "a" with an
                // empty value.
                if (kv.length == 2) value = kv[1];
                this.params.add(new Pair<>(key, value));
            }
        }

        try {
            // The host is parsed from the base url only. A malformed url leaves host empty but
            // keeps the parameters already parsed.
            URL urlObj = new URL(split[0]);
            this.host = urlObj.getHost();
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public void addFile(final String name, final byte[] bytes, String mimeType, String fileName) {
        // A null name or null bytes is dropped silently. A null mimeType or fileName is stored and
        // later written out as the text "null".
        if (name == null || bytes == null) return;


        FormFilePart part = new FormFilePart(mimeType, fileName, bytes);
        this.files.add(new Pair<>(name, part));
    }

    /**
     * Headers go through the writer and are flushed before the raw bytes go to outputStream. Both
     * must wrap the same stream, and the flush keeps the headers ahead of the content.
     */
    public final void writeFilePart(PrintWriter writer, String name, FormFilePart part, OutputStream outputStream, String boundary) {
        writer.append("--").append(boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; ").append("name=\"").append(name).append("\"; ")
                .append("filename=\"").append(part.fileName).append("\"").append("\r\n");
        writer.append("Content-Type: ").append(part.contentType).append("\r\n");
        writer.append("\r\n");
        writer.flush();
        try {
            outputStream.write(part.bytes);
            outputStream.write("\r\n".getBytes());
            outputStream.flush();
        }
        catch (IOException e) {
            // On an I/O failure the part is left incomplete and only the stack trace is printed;
            // the caller is not told.
            e.printStackTrace();
        }
    }

    public final void writeFieldPart(PrintWriter writer, String name, String value, String boundary) {
        writer.append("--").append(boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; ").append("name=\"").append(name).append("\"").append("\r\n");
        writer.append("\r\n");
        writer.append(value).append("\r\n");
        writer.flush();
    }

    public <T> void addField(String key, T field) {
        if (key == null || field == null) return;

        this.params.add(new Pair<>(key, field.toString()));
    }

    public void writeTo(final PrintWriter writer, final OutputStream outputStream, final String boundary) {
        // With no params nothing is written at all, not even the files or the closing boundary.
        if (params.size() <= 0) return;

        for (Pair<String, String> pair : this.params) {
            String key = pair.first;
            String value = pair.second;

            // Entries with an empty key are skipped.
            if (key.length() > 0) {
                writeFieldPart(writer, key, value, boundary);
            }
        }

        for (Pair<String, FormRequest.FormFilePart> pair : this.files) {
            String key = pair.first;
            FormFilePart value = pair.second;

            if (key.length() > 0 && value != null) {
                writeFilePart(writer, key, value, outputStream, boundary);
            }
        }

        // The closing delimiter is the boundary with "--" on both sides. Closing the PrintWriter
        // also closes the stream it wraps.
        writer.append("--").append(boundary).append("--").append("\r\n").flush();
        writer.close();
    }

    public String getUrl() {
        return this.url;
    }

    public String getQueryString() {
        return buildQuery(false);
    }

    /**
     * When isUTF8 is true, values are percent-encoded with spaces as %20 rather than +, but keys
     * are never encoded. For example, (a,"x y") becomes "a=x%20y". When false, values are joined
     * as stored.
     */
    public final String buildQuery(boolean isUTF8) {
        String query = "";

        if (params.size() > 0) {
            for (int i = 0; i < params.size(); i++) {
                Pair<String, String> pair = params.get(i);
                String key = pair.first;
                String value = pair.second;

                if (key.length() > 0) {
                    // Adds '&' only between written entries, so skipped empty keys leave no stray
                    // separators.
                    query += query.isEmpty() ? "" : "&";

                    if (isUTF8) {
                        try {
                            value = URLEncoder.encode(value, "UTF-8").replaceAll("\\+", "%20");
                        }
                        catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    query += key + "=" + value;
                }
            }
        }

        return query;
    }

    /**
     * A non-static inner class, so each part is created through, and tied to, a FormRequest
     * instance.
     */
    public class FormFilePart {
        public String contentType;
        public String fileName;
        public byte[] bytes;

        public FormFilePart(String contentType, String fileName, byte[] bytes) {
            this.contentType = contentType;
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }
}
