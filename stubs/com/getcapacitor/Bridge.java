/*
 * Stand-in for Capacitor's Bridge, which is not served here: it creates the WebView with
 * JavaScript on, shows it, and loads server.url from assets/capacitor.config.json, the file
 * Capacitor itself reads.
 */
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Bridge {

    private final WebView webView;

    Bridge(Activity activity) {
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        activity.setContentView(webView);
        try (InputStream in = activity.getAssets().open("capacitor.config.json")) {
            JSONObject config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            webView.loadUrl(config.getJSONObject("server").getString("url"));
        } catch (Exception e) {
            throw new IllegalStateException("Could not read capacitor.config.json", e);
        }
    }

    public WebView getWebView() {
        return webView;
    }
}
