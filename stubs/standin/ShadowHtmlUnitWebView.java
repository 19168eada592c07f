// Stands in for the Android WebView engine (Chromium) under Robolectric: HtmlUnit loads the pages,
// runs javascript: URLs and submits forms, and every request goes to the forum stand-in
// (ForumConnection). As on a device, nothing completes inside a call: loads, scripts and the page
// events (onPageStarted, onProgressChanged 100, onPageFinished) arrive later on the main looper.
package standin;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.htmlunit.BrowserVersion;
import org.htmlunit.WebClient;
import org.htmlunit.WebRequest;
import org.htmlunit.WebWindow;
import org.htmlunit.WebWindowEvent;
import org.htmlunit.WebWindowListener;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.util.UrlUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowHtmlUnitWebView extends ShadowWebView {
    /** Every client opened; StandInReset closes them after each test. */
    static final List<WebClient> CLIENTS = new ArrayList<>();

    @RealObject
    private WebView view;
    private WebClient client;
    private WebWindow window;
    private String pending;
    private final Handler main = new Handler(Looper.getMainLooper());

    private WebWindow window() {
        if (client == null) {
            client = new WebClient(BrowserVersion.CHROME);
            client.getOptions().setJavaScriptEnabled(true);
            client.getOptions().setCssEnabled(false);
            client.getOptions().setThrowExceptionOnScriptError(false);
            client.getOptions().setThrowExceptionOnFailingStatusCode(false);
            client.getOptions().setDownloadImages(false);
            client.setWebConnection(new ForumConnection());
            window = client.getCurrentWindow();
            client.addWebWindowListener(new WebWindowListener() {
                @Override
                public void webWindowContentChanged(WebWindowEvent e) {
                    if (e.getWebWindow() == window && e.getNewPage() != null) {
                        finished(e.getNewPage().getUrl().toExternalForm());
                    }
                }

                @Override
                public void webWindowOpened(WebWindowEvent e) {
                }

                @Override
                public void webWindowClosed(WebWindowEvent e) {
                }
            });
            CLIENTS.add(client);
        }
        return window;
    }

    private HtmlPage page() {
        return (HtmlPage) window().getEnclosedPage();
    }

    private void finished(final String url) {
        main.post(() -> {
            WebViewClient c = getWebViewClient();
            WebChromeClient chrome = getWebChromeClient();
            if (c != null) c.onPageStarted(view, url, null);
            if (chrome != null) chrome.onProgressChanged(view, 100);
            if (c != null) c.onPageFinished(view, url);
        });
    }

    @Implementation
    protected void loadUrl(final String url) {
        if (url.startsWith("javascript:")) {
            String script;
            try {
                // Chromium percent-decodes javascript: URLs ('+' stays '+').
                script = URLDecoder.decode(url.substring(11).replace("+", "%2B"), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                script = url.substring(11);
            }
            final String js = script;
            main.post(() -> page().executeJavaScript(js));
            return;
        }
        pending = url;
        main.post(() -> {
            try {
                // A relative URL is taken against the page shown, as a link on it would be.
                HtmlPage page = page();
                URL target = page == null ? UrlUtils.toUrlUnsafe(url) : page.getFullyQualifiedUrl(url);
                // Loading the page shown again is a reload: its entry is replaced, the back list doesn't grow.
                if (page != null && target.toExternalForm().equals(page.getUrl().toExternalForm())) window.getHistory().removeCurrent();
                client.getPage(window, new WebRequest(target));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (url.equals(pending)) pending = null;
        });
    }

    @Implementation
    protected void evaluateJavascript(final String script, final ValueCallback<String> callback) {
        main.post(() -> {
            // Android hands back the result as JSON.
            Object r = page().executeJavaScript("JSON.stringify(" + script + ")").getJavaScriptResult();
            if (callback != null) callback.onReceiveValue(r instanceof CharSequence ? r.toString() : "null");
        });
    }

    @Implementation
    protected String getUrl() {
        return pending != null ? pending : page() == null ? null : page().getUrl().toExternalForm();
    }

    @Implementation
    protected void goBack() {
        main.post(() -> {
            // Entry 0 is HtmlUnit's about:blank, which a WebView does not have.
            if (window().getHistory().getIndex() > 1) {
                try {
                    window.getHistory().back();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // HtmlUnit serves the cached page without a window event.
                finished(page().getUrl().toExternalForm());
            }
        });
    }
}
