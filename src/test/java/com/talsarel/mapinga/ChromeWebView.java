/*
 * The WebView's engine, the host's part only: Robolectric's WebView runs no JavaScript, so this
 * shadow keeps ShadowWebView's records and forwards loadUrl, evaluateJavascript and getProgress to
 * one headless Chromium (Debian's) for the whole run, through ChromeDriver.
 */
package com.talsarel.mapinga;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ChromeWebView extends ShadowWebView {

    private static ChromeDriver driver;

    static synchronized ChromeDriver driver() {
        if (driver == null) {
            System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver");
            driver = new ChromeDriver(new ChromeOptions().setBinary("/usr/bin/chromium").addArguments(
                    "--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
                    "--disable-component-update", "--disable-sync", "--no-first-run"));
            Runtime.getRuntime().addShutdownHook(new Thread(driver::quit));
        }
        return driver;
    }

    @Override
    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        driver().get(url);
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        driver().executeScript(script);
    }

    @Implementation
    protected int getProgress() {
        return "complete".equals(driver().executeScript("return document.readyState")) ? 100 : 0;
    }
}
