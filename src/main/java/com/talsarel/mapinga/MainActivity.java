/*
 * Turns a file opened or shared from another app into a browser File object inside the Capacitor
 * WebView. Both onCreate and onNewIntent pass their intent to handleIncomingFile, which extracts
 * the URI and, on a new background thread, looks up the display name and MIME type and reads the
 * whole stream into memory. deliverToWebView base64-encodes the bytes up front, then polls on the
 * main looper until the WebView reports a loaded page. Once it does, it injects bootstrapScript
 * and calls its start, chunk and end receivers in that order, and the script keeps the collected
 * chunks in closure state between those calls.
 */
package com.talsarel.mapinga;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Entry point that makes Mapinga a share/open target.
 *
 * When a file is opened or shared into Mapinga from another app, we read the bytes
 * natively here (capped at MAX_BYTES) and hand them to the WebView in base64 chunks
 * over the JS bridge. The page's JavaScript assembles the bytes and feeds them to
 * the file importer.
 *
 * If the page isn't ready yet, delivery is retried for about 30 seconds.
 */
public class MainActivity extends BridgeActivity {

    private static final String TAG = "MapingaFile";
    /**
     * 384 KiB is 393216 bytes, a multiple of three, so every full chunk encodes to exactly 524288
     * base64 characters with no padding. A 1 MiB file (1048576 bytes) splits into 393216, 393216
     * and 262144.
     */
    private static final int CHUNK_BYTES = 384 * 1024;            // raw bytes per base64 chunk
    /**
     * 62914560 bytes; readAll rejects a stream only once its running total goes past this, so a
     * file of exactly this size is still accepted.
     */
    private static final int MAX_BYTES = 60 * 1024 * 1024;         // largest file accepted

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIncomingFile(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning this newest intent rather than the one that first started the
        // activity.
        setIntent(intent);
        handleIncomingFile(intent);
    }

    /** Pull a URI out of an ACTION_VIEW / ACTION_SEND intent, read it, and hand to JS. */
    private void handleIncomingFile(Intent intent) {
        Uri uri = extractUri(intent);
        // A launch with no view or send action, or with no URI attached, delivers nothing.
        if (uri == null) return;

        // The provider query and the full read stay off the main thread. Any exception, including
        // the oversize one thrown by readAll, ends in the log below and nothing reaches the page.
        new Thread(() -> {
            try {
                String name = displayName(uri);
                String mime = getContentResolver().getType(uri);
                byte[] bytes = readAll(uri);
                // Drops both a provider that returns no stream and an empty file.
                if (bytes == null || bytes.length == 0) {
                    Log.w(TAG, "Nothing to read from " + uri);
                    return;
                }
                // With the octet-stream fallback, the page script can still detect a PDF by its
                // ".pdf" name.
                deliverToWebView(name, mime == null ? "application/octet-stream" : mime, bytes);
            } catch (Exception e) {
                Log.e(TAG, "Could not read the shared file", e);
            }
        }).start();
    }

    private Uri extractUri(Intent intent) {
        if (intent == null || intent.getAction() == null) return null;
        String action = intent.getAction();
        // ACTION_VIEW carries the URI as the intent data, while ACTION_SEND carries it as the
        // EXTRA_STREAM extra.
        if (Intent.ACTION_VIEW.equals(action)) {
            return intent.getData();
        } else if (Intent.ACTION_SEND.equals(action)) {
            return intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        return null;
    }

    /** Best-effort original filename; falls back to the URI's last path segment. */
    private String displayName(Uri uri) {
        if ("content".equals(uri.getScheme())) {
            // Only content URIs are queried for DISPLAY_NAME. A failed query, or a missing or null
            // column, falls through to the path segment.
            try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (idx >= 0 && !c.isNull(idx)) return c.getString(idx);
                }
            } catch (Exception ignored) { /* fall through */ }
        }
        String seg = uri.getLastPathSegment();
        // For example, a URI ending in /tracks/route.kml yields "route.kml"; a URI with no path
        // segment gets the fixed fallback.
        return seg == null ? "shared-file" : seg;
    }

    /** Stream the file off the provider into memory, capped at MAX_BYTES. */
    private byte[] readAll(Uri uri) throws Exception {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[64 * 1024];
            int total = 0, n;
            while ((n = in.read(buf)) != -1) {
                total += n;
                // The check runs before the write, so the buffer never grows past MAX_BYTES even
                // though the whole file is held in memory.
                if (total > MAX_BYTES) throw new Exception("File larger than 60 MB");
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Push the bytes to window.__mapingaFileStart/Chunk/End, waiting (up to ~30 s)
     * for the page to finish loading on a real URL before evaluating. Main-thread handler
     * re-posts itself so we never block the UI.
     */
    private void deliverToWebView(String name, String mime, byte[] bytes) {
        // base64-encode in chunks so each evaluateJavascript call stays small
        List<String> b64Chunks = new ArrayList<>();
        // All encoding happens on the background thread, so the main-thread runnable only has to
        // evaluate scripts.
        for (int i = 0; i < bytes.length; i += CHUNK_BYTES) {
            int len = Math.min(CHUNK_BYTES, bytes.length - i);
            b64Chunks.add(Base64.encodeToString(bytes, i, len, Base64.NO_WRAP));
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            int waitedMs = 0;

            @Override
            public void run() {
                // getBridge can be null before Capacitor has set up its bridge. Readiness needs
                // full progress and a non-null URL.
                WebView webView = getBridge() == null ? null : getBridge().getWebView();
                boolean ready = webView != null && webView.getProgress() >= 100 && webView.getUrl() != null;
                if (!ready) {
                    // The counter is checked before it is raised, so the checks see 0, 300, …,
                    // 30000 and the run at 30300 gives up, about 30.3 s after the first attempt.
                    if (waitedMs > 30_000) {
                        Log.w(TAG, "Page never finished loading; dropping the shared file");
                        return;
                    }
                    waitedMs += 300;
                    handler.postDelayed(this, 300);
                    return;
                }

                // Define the global receivers.
                webView.evaluateJavascript(bootstrapScript(), null);

                // Start, feed every chunk, end.
                webView.evaluateJavascript(
                        "window.__mapingaFileStart(" + jsString(name) + "," + jsString(mime) + ")", null);
                // Each chunk is its own call, and the page decodes each one separately with atob,
                // which works because each was encoded separately.
                for (String c : b64Chunks) {
                    webView.evaluateJavascript("window.__mapingaFileChunk(" + jsString(c) + ")", null);
                }
                webView.evaluateJavascript("window.__mapingaFileEnd()", null);
            }
        });
    }

    /** Minimal JS string literal escaping; non-printable and non-ASCII chars become \\u escapes. */
    private static String jsString(String s) {
        // Returns the JS literal null. name never hits this case because displayName always
        // returns a string.
        if (s == null) return "null";
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '\\': b.append("\\\\"); break;
                case '"':  b.append("\\\""); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                default:
                    if (ch < 0x20 || ch > 0x7E) b.append(String.format("\\u%04x", (int) ch));
                    else b.append(ch);
            }
        }
        return b.append('"').toString();
    }

    /**
     * Injected before each delivery (it does nothing if already defined). Defines the
     * chunk receivers and shows an "Opening…" overlay while the file is handed over.
     * Once all chunks arrive it rebuilds a File and passes it to
     * window.mapingaOpenSharedFile(file) if defined; otherwise it posts the file to
     * /files/import and follows the returned redirect or shows the error message.
     */
    private static String bootstrapScript() {
        // Start resets buf and meta, so a second delivery starts from scratch. The overlay spins
        // and ignores taps until a result, and an error overlay closes on tap. The upload field is
        // pdf_file when the name ends in .pdf or the MIME is application/pdf, else kml_file. The
        // name field drops only the last extension, e.g. "route.v2.kml" becomes "route.v2". The
        // CSRF header is added only if the meta tag exists, and a non-JSON reply becomes {}, which
        // shows the generic message.
        return "(function(){"
            + "if (window.__mapingaFileStart) { return; }"
            + "var buf = [], meta = {};"
            + "function esc(s) { var d = document.createElement('div'); d.textContent = String(s); return d.innerHTML; }"
            + "function overlay(text, spin) {"
            + "  var el = document.getElementById('mapinga-import-overlay');"
            + "  if (!el) {"
            + "    el = document.createElement('div');"
            + "    el.id = 'mapinga-import-overlay';"
            + "    el.style.cssText = 'position:fixed;inset:0;z-index:99999;background:rgba(12,10,6,.92);display:flex;flex-direction:column;align-items:center;justify-content:center;gap:14px;color:#fff;font:600 15px system-ui,sans-serif;text-align:center;padding:24px';"
            + "    document.body.appendChild(el);"
            + "  }"
            + "  el.innerHTML = (spin ? '<div style=\"width:38px;height:38px;border:3px solid rgba(245,166,35,.25);border-top-color:#f5a623;border-radius:50%;animation:mapingaSpin .8s linear infinite\"></div><style>@keyframes mapingaSpin{to{transform:rotate(360deg)}}</style>' : '')"
            + "    + '<div>' + esc(text) + '</div>'"
            + "    + (spin ? '' : '<div style=\"color:#9ba3b0;font-weight:400;font-size:13px\">Tap to close</div>');"
            + "  el.onclick = spin ? null : function(){ el.remove(); };"
            + "  return el;"
            + "}"
            + "window.__mapingaFileStart = function(name, mime){"
            + "  buf = []; meta = { name: name || 'shared-file', mime: mime };"
            + "  overlay('Opening ' + meta.name + '\u2026', true);"
            + "};"
            + "window.__mapingaFileChunk = function(b64){ buf.push(b64); };"
            + "window.__mapingaFileEnd = function(){"
            + "  var parts = buf.map(function(b64){"
            + "    var bin = atob(b64), arr = new Uint8Array(bin.length);"
            + "    for (var i = 0; i < bin.length; i++) { arr[i] = bin.charCodeAt(i); }"
            + "    return arr;"
            + "  });"
            + "  buf = [];"
            + "  var file = new File(parts, meta.name, { type: meta.mime });"
            + "  if (typeof window.mapingaOpenSharedFile === 'function') {"
            + "    window.mapingaOpenSharedFile(file); return;"
            + "  }"
            + "  var isPdf = /\\.pdf$/i.test(meta.name) || meta.mime === 'application/pdf';"
            + "  var fd = new FormData();"
            + "  fd.append(isPdf ? 'pdf_file' : 'kml_file', file);"
            + "  fd.append('name', meta.name.replace(/\\.[^.]+$/, ''));"
            + "  var token = document.querySelector('meta[name=\"csrf-token\"]');"
            + "  var headers = { 'X-Requested-With': 'XMLHttpRequest', 'Accept': 'application/json' };"
            + "  if (token) { headers['X-CSRF-TOKEN'] = token.content; }"
            + "  fetch('/files/import', { method: 'POST', body: fd, headers: headers, credentials: 'same-origin' })"
            + "    .then(function(r){ return r.json().catch(function(){ return {}; }); })"
            + "    .then(function(d){"
            + "      if (d && d.redirect) { window.location = d.redirect; return; }"
            + "      overlay((d && (d.message || d.error)) || 'Could not open this file.', false);"
            + "    })"
            + "    .catch(function(){ overlay('Could not open this file. Check your connection.', false); });"
            + "};"
            + "})();";
    }
}
