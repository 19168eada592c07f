package com.quamelio.hfmobile;

import android.app.Application;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.gson.Gson;

/**
 * The one browser every screen shares. Screens load forum pages and javascript: URLs in it, clear
 * html, and wait until the next page's HTML arrives there.
 */
public class HFBrowser extends Application {
    public static String html;

    private static boolean activityVisible;

    public boolean loggedIn = false;

    private WebView webView;

    private String url;

    @Override
    public void onCreate() {
        super.onCreate();
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The finished page's HTML comes back as a JSON string.
                view.evaluateJavascript("document.documentElement.outerHTML", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        html = new Gson().fromJson(value, String.class);
                    }
                });
            }
        });
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    public void loadUrl(String url) {
        // javascript: URLs act on the page already there, so they leave the recorded URL alone.
        if (!url.startsWith("javascript:")) {
            this.url = url;
        }
        webView.loadUrl(url);
    }

    public String getWebViewUrl() {
        return webView.getUrl();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void goBack() {
        webView.goBack();
    }

    public void setWebChromeClient(final ProgressBar progressBar) {
        progressBar.setVisibility(View.VISIBLE);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }
        });
    }

    public void removeWebChromeClient(ProgressBar progressBar) {
        webView.setWebChromeClient(null);
        progressBar.setVisibility(View.GONE);
    }
}
