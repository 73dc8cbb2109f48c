/*
 * Checks ApiClient against the local HTTPS portal of PortalTestBase. Each test queues replies on
 * the mock server, calls the client, then inspects the recorded request or the exception thrown.
 * Uploads read their document through Docs, a content provider whose name and bytes document sets
 * just before registering it.
 */
package com.mellefen.esmeaptcep;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.robolectric.Robolectric;

public class ApiClientTest extends PortalTestBase {
    private final ApiClient api = new ApiClient(app);

    /** The phone's document provider, handing over one document. */
    public static class Docs extends ContentProvider {
        /**
         * These are static because Robolectric constructs the provider itself from the class, so
         * values can only reach it through these fields.
         */
        static String name; static byte[] bytes;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Only DISPLAY_NAME is offered, whatever the projection asks. A null name leaves a
            // null cell, which is the case displayNameFallsBackToDekont covers.
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[] {name});
            return c;
        }
        @Override public String getType(Uri u) { return "application/pdf"; }
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) {
            try {
                // Each open writes the bytes to a new temp file directly in the cache directory,
                // outside the proof_uploads folder whose emptiness one test checks.
                File f = File.createTempFile("doc", null, getContext().getCacheDir());
                Files.write(f.toPath(), bytes);
                return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) { throw new RuntimeException(e); }
        }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private Uri document(String name, byte[] bytes) {
        Docs.name = name; Docs.bytes = bytes;
        // The provider ignores the URI path, so every document has the same address and is served
        // with the name and bytes set last.
        Robolectric.setupContentProvider(Docs.class, "docs");
        return Uri.parse("content://docs/proof");
    }

    private static MockResponse ok() { return new MockResponse().setBody("{\"ok\":true,\"n\":5}"); }

    private static void assertFails(Class<? extends Exception> type, String message, ThrowingRunnable call) {
        assertTrue(assertThrows(type, call).getMessage().contains(message));
    }

    @Test public void getSendsTheActionQueryAndHeaders() throws Exception {
        signIn("tk");
        server.enqueue(ok());
        // The action is form-encoded, so its space becomes +, while the extra query string is
        // appended after & as given. The n=5 from ok() proves the parsed reply is returned.
        assertEquals(5, api.get("aidat listesi", "yil=2026").getInt("n"));
        RecordedRequest r = server.takeRequest();
        assertEquals("/mobile_api.php?action=aidat+listesi&yil=2026", r.getPath());
        assertEquals("application/json", r.getHeader("Accept"));
        assertEquals(AppConfig.VERSION, r.getHeader("X-App-Version"));
        assertEquals("Bearer tk", r.getHeader("Authorization"));
        signIn("");
        server.enqueue(ok());
        api.get("aidat", "");
        assertNull(server.takeRequest().getHeader("Authorization"));
    }

    @Test public void postJsonSendsExactUtf8Bytes() throws Exception {
        signIn("tk");
        // The letters ö, ş and ı take two bytes each in UTF-8, so a byte-for-byte comparison
        // catches any other charset.
        JSONObject body = new JSONObject().put("not", "Ödeme şubeden yapıldı");
        server.enqueue(ok());
        api.postJson("odeme", body, false);
        RecordedRequest r = server.takeRequest();
        assertEquals("POST", r.getMethod());
        assertEquals("application/json; charset=UTF-8", r.getHeader("Content-Type"));
        assertArrayEquals(body.toString().getBytes(UTF_8), r.getBody().readByteArray());
        // With false as the last argument no Authorization header is sent, although a token is
        // stored.
        assertNull(r.getHeader("Authorization"));
        server.enqueue(ok());
        api.postJson("odeme", null, true);
        // A null body is sent as an empty JSON object.
        assertEquals("{}", server.takeRequest().getBody().readUtf8());
    }

    @Test public void repliesOtherThanSuccessThrow() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>"));
        assertFails(IOException.class, "HTTP 502", () -> api.get("aidat", ""));
        server.enqueue(new MockResponse().setBody(""));
        // A 200 reply with an empty body is still an error, because it carries no JSON to read.
        assertFails(IOException.class, "HTTP 200", () -> api.get("aidat", ""));
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"ok\":false,\"message\":\"Oturum sona erdi.\"}"));
        // A 401 becomes a SecurityException carrying the portal's message, which
        // NotificationJobService uses to cancel its job.
        assertFails(SecurityException.class, "Oturum sona erdi.", () -> api.get("aidat", ""));
        server.enqueue(new MockResponse().setBody("{\"ok\":false,\"code\":\"closed\",\"message\":\"Dönem kapalı.\"}"));
        ApiClient.ApiException e = assertThrows(ApiClient.ApiException.class, () -> api.get("aidat", ""));
        assertEquals("closed", e.getApiCode());
        // ok:false fails even with status 200, and the exception keeps both the portal's code and
        // the HTTP status.
        assertEquals(200, e.getHttpStatus());
        server.enqueue(new MockResponse().setResponseCode(422).setBody("{\"ok\":false,\"code\":\"invalid\",\"message\":\"Geçersiz tutar.\"}"));
        // A JSON error body on a 422 gives an ApiException with its code, not the plain HTTP
        // failure that the 502 HTML page gives.
        e = assertThrows(ApiClient.ApiException.class, () -> api.postJson("odeme", null, true));
        assertEquals("invalid", e.getApiCode());
        assertEquals(422, e.getHttpStatus());
        server.shutdown();
        assertFails(IOException.class, "Portal sunucusuna ulaşılamadı.", () -> api.get("aidat", ""));
    }

    @Test public void postMultipartSendsFieldsAndTheDocument() throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("ay", "Kasım");
        // A null value is sent as a part with an empty body, as the expected bytes show.
        fields.put("not", null);
        server.enqueue(ok());
        api.postMultipart("dekont_yukle", fields, "dosya", document("kasım dekontu.pdf", "%PDF-1.4 ödeme".getBytes(UTF_8)));
        RecordedRequest r = server.takeRequest();
        String b = r.getHeader("Content-Type").replace("multipart/form-data; boundary=", "");
        // Parts follow the LinkedHashMap order, and the file part comes last, named by the
        // provider's display name and typed by its getType.
        byte[] expected = ("--" + b + "\r\nContent-Disposition: form-data; name=\"ay\"\r\n\r\nKasım\r\n"
                + "--" + b + "\r\nContent-Disposition: form-data; name=\"not\"\r\n\r\n\r\n"
                + "--" + b + "\r\nContent-Disposition: form-data; name=\"dosya\"; filename=\"kasım dekontu.pdf\"\r\n"
                + "Content-Type: application/pdf\r\n\r\n%PDF-1.4 ödeme\r\n--" + b + "--\r\n").getBytes(UTF_8);
        assertArrayEquals(expected, r.getBody().readByteArray());
        // A Content-Length equal to the body size shows the body is sent with a known length
        // rather than chunked.
        assertEquals(String.valueOf(expected.length), r.getHeader("Content-Length"));
    }

    @Test public void postMultipartRejectsMissingEmptyAndOversizedDocuments() {
        Map<String, String> fields = new LinkedHashMap<>();
        assertFails(IOException.class, "Dekont dosyası seçilmedi.", () -> api.postMultipart("dekont_yukle", fields, "dosya", null));
        Uri empty = document("bos.pdf", new byte[0]);
        assertFails(IOException.class, "Dekont dosyası boş görünüyor.", () -> api.postMultipart("dekont_yukle", fields, "dosya", empty));
        // 8 * 1024 * 1024 + 1 = 8,388,609 bytes, one byte past the 8 MB limit.
        Uri big = document("buyuk.pdf", new byte[8 * 1024 * 1024 + 1]);
        assertFails(IOException.class, "Dekont en fazla 8 MB olabilir.", () -> api.postMultipart("dekont_yukle", fields, "dosya", big));
        // No rejected document leaves a copy in proof_uploads, and none of the three reached the
        // server.
        assertEquals(0, new File(app.getCacheDir(), "proof_uploads").list().length);
        assertEquals(0, server.getRequestCount());
    }

    @Test public void displayNameFallsBackToDekont() {
        assertEquals("makbuz.png", api.displayName(document("makbuz.png", new byte[1])));
        assertEquals("dekont", api.displayName(document(null, new byte[1])));
    }
}
