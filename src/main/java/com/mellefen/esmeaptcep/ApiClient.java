/*
 * Wraps HTTPS calls to one JSON endpoint, picking the operation through an "action" query
 * parameter. get and postJson go through request, which builds the URL, applies the shared
 * settings from common, sends an optional UTF-8 JSON body and hands the connection to finish.
 * postMultipart first copies the chosen content URI into the cache, then streams a hand-built
 * multipart body. finish turns each response into a JSONObject or an exception, and timeouts and
 * unreachable-host errors become IOExceptions with user-facing messages.
 */
package com.mellefen.esmeaptcep;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class ApiClient {
    private final Context ctx;

    public ApiClient(Context c) {
        // The application context is used so that holding it does not keep an Activity alive; it
        // serves the token store, content resolver and cache directory.
        ctx = c.getApplicationContext();
    }

    public JSONObject get(String action, String query) throws Exception {
        // GET always asks for the bearer token; query is appended raw after "&", so callers pass
        // it already encoded.
        return request("GET", action, query, null, true);
    }

    public JSONObject postJson(String action, JSONObject body, boolean auth) throws Exception {
        // A null body is sent as "{}" so the server always receives a JSON object.
        return request("POST", action, "", body == null ? "{}" : body.toString(), auth);
    }

    /**
     * Sets a 20 s connect and 60 s read timeout, no caching, and headers shared by every call;
     * Authorization is added only when auth is true and the stored token is non-empty, so a
     * missing token gives an anonymous request, not a bare "Bearer ".
     */
    private void common(HttpsURLConnection c, boolean auth) {
        c.setConnectTimeout(20000);
        c.setReadTimeout(60000);
        c.setUseCaches(false);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("X-App-Version", AppConfig.VERSION);
        c.setRequestProperty("Connection", "close");
        if (auth) {
            String tk = new SecureStore(ctx).getToken();
            if (!tk.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + tk);
        }
    }

    private JSONObject finish(HttpsURLConnection c) throws Exception {
        int code = c.getResponseCode();
        // Non-2xx replies are read from the error stream so a JSON error message from the server
        // can still be shown.
        InputStream is = code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream();
        String text = read(is).trim();
        // Any text not starting with "{", such as an empty body or an HTML page, is rejected
        // before JSONObject parses it.
        if (text.isEmpty() || !text.startsWith("{")) throw new java.io.IOException(
                "Sunucu mobil API yanıtı vermedi (HTTP " + code + "). mobile_api.php dosyasını kontrol edin.");
        JSONObject o = new JSONObject(text);
        // 401 is tested before the general failure check so callers can tell session loss apart as
        // SecurityException.
        if (code == 401) throw new SecurityException(o.optString("message", "Oturum gerekli."));
        // Success needs both a 2xx status and "ok": true; HTTP 200 with {"ok":false,"code":"X"}
        // still throws ApiException carrying "X" and 200.
        if (code < 200 || code >= 300 || !o.optBoolean("ok", false))
            throw new ApiException(o.optString("message", "İşlem tamamlanamadı."), o.optString("code", ""), code);
        return o;
    }

    private JSONObject request(String method, String action, String query, String body, boolean auth) throws Exception {
        HttpsURLConnection c = null;
        try {
            // Example: action "list" with query "page=2" gives API + "?action=list&page=2"; a null
            // or empty query adds nothing.
            String url = AppConfig.API + "?action=" + URLEncoder.encode(action, "UTF-8") + (query == null || query.isEmpty() ? "" : "&" + query);
            c = (HttpsURLConnection) new URL(url).openConnection();
            // All properties must be set before the output stream or response is requested, since
            // either opens the connection.
            common(c, auth);
            c.setRequestMethod(method);
            if ("POST".equals(method)) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                byte[] bytes = (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8);
                // Fixed-length mode sends an exact Content-Length instead of chunking; the count
                // is in UTF-8 bytes, so a non-ASCII letter such as "ı" counts as 2.
                c.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream os = c.getOutputStream()) { os.write(bytes); os.flush(); }
            }
            // ApiException and SecurityException from finish pass through the catch clauses below
            // unchanged.
            return finish(c);
        } catch (SocketTimeoutException e) {
            throw new java.io.IOException("Sunucu yanıtı gecikti. İnternet bağlantınızı kontrol edin.");
        } catch (ConnectException | java.net.UnknownHostException e) {
            throw new java.io.IOException("Portal sunucusuna ulaşılamadı.");
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * 8 MiB is 8,388,608 bytes, checked while staging and again on the staged file length.
     */
    private static final long MAX_PROOF_BYTES = 8L * 1024L * 1024L;

    public JSONObject postMultipart(String action, java.util.Map<String, String> fields, String fileField, android.net.Uri uri) throws Exception {
        // A null uri is rejected before any connection or file work.
        if (uri == null) throw new java.io.IOException("Dekont dosyası seçilmedi.");
        HttpsURLConnection c = null;
        File tmp = null;
        // The same boundary marks every part and the closing tail: "----Portal" plus the 13-digit
        // millisecond clock, 23 characters.
        String b = "----Portal" + System.currentTimeMillis();
        try {
            String name = fileName(uri);
            String mime = ctx.getContentResolver().getType(uri);
            // Falls back to the extension-based guess when the provider reports no type.
            if (mime == null || mime.isEmpty()) mime = guessMime(name);
            // Copy to the cache first so the exact Content-Length is known for fixed-length streaming.
            tmp = stageUri(uri, name);
            long tmpLen = tmp.length();
            // An empty staged file is rejected so no file part without content is sent.
            if (tmpLen <= 0L) throw new java.io.IOException("Dekont dosyası boş görünüyor.");
            if (tmpLen > MAX_PROOF_BYTES) throw new java.io.IOException("Dekont en fazla 8 MB olabilir.");
            // Everything before the file bytes is built in memory so its exact length is known for
            // the Content-Length.
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (java.util.Map.Entry<String, String> f : fields.entrySet())
                writeField(head, b, f.getKey(), f.getValue() == null ? "" : f.getValue());
            writeAscii(head, "--" + b + "\r\n");
            writeAscii(head, "Content-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + safeName(name) + "\"\r\n");
            writeAscii(head, "Content-Type: " + mime + "\r\n\r\n");
            byte[] headBytes = head.toByteArray();
            // The tail ends the file part with CRLF and then the closing "--boundary--" line.
            byte[] tail = ("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8);
            // Example: 300 header bytes, a 1,000,000-byte file and a 23-character boundary give a
            // tail of 2+2+23+2+2 = 31 bytes and a total of 1,000,331.
            long totalLength = headBytes.length + tmpLen + tail.length;
            String url = AppConfig.API + "?action=" + URLEncoder.encode(action, "UTF-8");
            c = (HttpsURLConnection) new URL(url).openConnection();
            common(c, true);
            // Raises the read timeout from common's 60 s to 120 s for the upload; connect stays 20
            // s.
            c.setConnectTimeout(20000); c.setReadTimeout(120000);
            c.setRequestMethod("POST"); c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
            // Any gap between this length and the bytes actually written makes the upload fail.
            c.setFixedLengthStreamingMode(totalLength);
            try (OutputStream os = new BufferedOutputStream(c.getOutputStream());
                 InputStream input = new BufferedInputStream(new FileInputStream(tmp))) {
                // Writes the header bytes, then the file in 64 KiB chunks, then the tail, in that
                // order to match totalLength.
                os.write(headBytes);
                byte[] r = new byte[64 * 1024]; int n;
                while ((n = input.read(r)) != -1) os.write(r, 0, n);
                os.write(tail);
                os.flush();
            }
            return finish(c);
        } catch (SocketTimeoutException e) {
            throw new java.io.IOException("Dekont yüklenirken sunucu yanıtı gecikti. Lütfen tekrar deneyin.");
        } catch (ConnectException | java.net.UnknownHostException e) {
            throw new java.io.IOException("Dekont yüklenirken Portal sunucusuna ulaşılamadı.");
        } finally {
            if (c != null) c.disconnect();
            // The staged copy is removed on success and failure alike.
            if (tmp != null && tmp.exists()) tmp.delete();
        }
    }

    private File stageUri(android.net.Uri uri, String name) throws java.io.IOException {
        // Copies the content into a unique temp file under cache/proof_uploads, counting bytes so
        // an oversized source is stopped mid-copy.
        File dir = new File(ctx.getCacheDir(), "proof_uploads");
        if (!dir.exists() && !dir.mkdirs()) throw new java.io.IOException("Geçici yükleme klasörü oluşturulamadı.");
        String suffix = ".tmp";
        int dot = name == null ? -1 : name.lastIndexOf('.');
        // The extension is kept only when a dot exists and is not last; after stripping other
        // characters it must be 2–8 long with the dot: "scan.PDF" gives ".PDF", "file." and
        // "noext" give ".tmp".
        if (dot >= 0 && dot < name.length() - 1) {
            String raw = name.substring(dot).replaceAll("[^A-Za-z0-9.]", "");
            if (raw.length() > 1 && raw.length() <= 8) suffix = raw;
        }
        // createTempFile adds a unique part between prefix and suffix, so parallel uploads do not
        // collide.
        File out = File.createTempFile("proof_", suffix, dir);
        long total = 0;
        try (InputStream is = ctx.getContentResolver().openInputStream(uri);
             OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
            // A null stream is thrown inside the try so the catch below still deletes the empty
            // file.
            if (is == null) throw new java.io.IOException("Dekont dosyası açılamadı.");
            byte[] r = new byte[64 * 1024]; int n;
            while ((n = is.read(r)) != -1) {
                total += n;
                // Checked before writing, so exactly 8 MiB passes and one byte more aborts.
                if (total > MAX_PROOF_BYTES) throw new java.io.IOException("Dekont en fazla 8 MB olabilir.");
                os.write(r, 0, n);
            }
            os.flush();
            return out;
        } catch (java.io.IOException e) {
            out.delete();
            throw e;
        }
    }

    private static String guessMime(String n) {
        // Matching ignores case; a null or unknown name gives application/octet-stream.
        String s = n == null ? "" : n.toLowerCase();
        if (s.endsWith(".jpg") || s.endsWith(".jpeg")) return "image/jpeg";
        if (s.endsWith(".png")) return "image/png";
        if (s.endsWith(".webp")) return "image/webp";
        if (s.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    /**
     * Emits one form part: boundary line, Content-Disposition with the field name, a blank line,
     * the UTF-8 value and a closing CRLF.
     */
    private static void writeField(OutputStream os, String b, String name, String value) throws java.io.IOException {
        writeAscii(os, "--" + b + "\r\n");
        writeAscii(os, "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
        os.write(value.getBytes(StandardCharsets.UTF_8));
        writeAscii(os, "\r\n");
    }

    private static void writeAscii(OutputStream os, String s) throws java.io.IOException {
        // UTF-8 matches ASCII byte for byte for ASCII text; a non-ASCII file name is written as
        // UTF-8 bytes.
        os.write(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Display name of the selected document, falling back to "dekont". */
    public String displayName(android.net.Uri uri) {
        return fileName(uri);
    }

    private String fileName(android.net.Uri uri) {
        String result = "dekont";
        android.database.Cursor c = null;
        try {
            // A failed query, no row, no DISPLAY_NAME column or a null value all leave the
            // "dekont" fallback; the cursor is closed either way.
            c = ctx.getContentResolver().query(uri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                int i = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (i >= 0) result = c.getString(i);
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.close();
        }
        return result == null ? "dekont" : result;
    }
    /**
     * Quotes, CR and LF become "_" so the name cannot end the quoted filename parameter or the
     * header line.
     */
    private static String safeName(String n) { return (n == null ? "dekont" : n).replace("\"", "_").replace("\r", "_").replace("\n", "_"); }
    private static String read(InputStream is) throws Exception {
        // A null stream gives "", which finish then rejects.
        if (is == null) return "";
        try (BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            // Lines are joined without their breaks; JSON allows no raw newline inside strings, so
            // parsing is unaffected.
            StringBuilder b = new StringBuilder(); String s; while ((s = r.readLine()) != null) b.append(s); return b.toString();
        }
    }
    /**
     * Extends IOException so callers catching IOException also get it, carrying the server's code
     * (empty when null) and the HTTP status.
     */
    public static class ApiException extends java.io.IOException {
        private final String apiCode; private final int httpStatus;
        public ApiException(String m, String c, int h) { super(m); apiCode = c == null ? "" : c; httpStatus = h; }
        public String getApiCode() { return apiCode; } public int getHttpStatus() { return httpStatus; }
    }
}
