/*
 * Assembles a multipart/form-data body from text fields plus one file part. The headers and
 * closing boundary are held as pre-encoded UTF-8 bytes. The file data comes either from an
 * in-memory byte array or, through the second constructor, from an APK file read during writing.
 * writeTo streams prefix, data and suffix in 8192-byte chunks, reports progress, and checks the
 * bytes sent against length.
 */
package com.raldetia.agency;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Builds a multipart body for one photo or APK upload. */
final class UploadBody {
    interface Progress { void sent(long sent, long total); }

    private final byte[] prefix, photo, suffix;
    // Optional APK streamed from disk instead of the in-memory photo bytes.
    private File apkFile;

    UploadBody(String boundary, Map<String, String> fields, String field, String mime, byte[] bytes) {
        // Boundary and field names are limited to letters and digits (plus underscore for field),
        // so they cannot break the quoted header or the boundary lines.
        if (!boundary.matches("[A-Za-z0-9]+") || !field.matches("[A-Za-z0-9_]+")) throw new IllegalArgumentException("Invalid upload field.");
        String extension;
        switch (mime) {
            case "image/jpeg":
                extension = "jpg";
                break;
            case "image/webp":
                extension = "webp";
                break;
            case "image/png":
                extension = "png";
                break;
            case "application/vnd.android.package-archive":
                extension = "apk";
                // The APK type is accepted only under the field name apk.
                if (!field.equals("apk")) throw new IllegalArgumentException("Invalid APK field.");
                break;
            default:
                throw new IllegalArgumentException("Choose JPEG, PNG or WebP.");
        }
        StringBuilder head = new StringBuilder();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            if (!entry.getKey().matches("[A-Za-z0-9_]+")) throw new IllegalArgumentException("Invalid upload field.");
            head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                    .append(entry.getKey()).append("\"\r\n\r\n").append(entry.getValue()).append("\r\n");
        }
        // The file part's filename is always photo plus the extension chosen above, APK included.
        head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                .append(field).append("\"; filename=\"photo.").append(extension).append("\"\r\nContent-Type: ").append(mime).append("\r\n\r\n");
        prefix = head.toString().getBytes(StandardCharsets.UTF_8);
        photo = bytes;
        suffix = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
    }

    UploadBody(String boundary, Map<String, String> fields, File apk) {
        // Passes an empty array so photo is non-null. apkFile is set afterward, so length and
        // writeTo use the file instead.
        this(boundary, fields, "apk", "application/vnd.android.package-archive", new byte[0]);
        apkFile = apk;
    }

    /**
     * For an APK the size is read from disk at call time, so writeTo fixes total once at its
     * start.
     */
    long length() { return prefix.length + (apkFile == null ? photo.length : apkFile.length()) + suffix.length; }

    void writeTo(OutputStream output, Progress progress) throws IOException {
        long total = length(), sent = 0;
        progress.sent(sent, total);
        output.write(prefix);
        progress.sent(sent += prefix.length, total);
        if (apkFile == null) {
            for (int offset = 0; offset < photo.length; offset += 8192) {
                int count = Math.min(8192, photo.length - offset);
                output.write(photo, offset, count);
                // Progress updates during the data stay below total, and only the final call after
                // the suffix reports total of total.
                if ((sent += count) < total) progress.sent(sent, total);
            }
        } else try (InputStream input = new FileInputStream(apkFile)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1;) {
                output.write(buffer, 0, count);
                if ((sent += count) < total) progress.sent(sent, total);
            }
        }
        output.write(suffix);
        // Catches a file that changed size after total was fixed: for example, a 100-byte prefix,
        // 5060 bytes expected and a 40-byte suffix give total 5200, and if only 5000 bytes are
        // read, 5140 does not equal 5200.
        if (sent + suffix.length != total) throw new IOException("Upload file changed during transfer.");
        output.flush();
        progress.sent(total, total);
    }
}
