// Stands in for a fresh app process per test: after each Robolectric test it closes the WebView
// engine stand-in's HtmlUnit clients (their JavaScript threads), resets the forum stand-in to its
// seed, and clears the page the app's browser last delivered.
package standin;

import com.quamelio.hfmobile.HFBrowser;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.htmlunit.WebClient;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public class StandInReset implements ShadowProvider {
    @Override
    public void reset(ClassTracker tracker) {
        for (WebClient c : ShadowHtmlUnitWebView.CLIENTS) {
            c.close();
        }
        ShadowHtmlUnitWebView.CLIENTS.clear();
        Forum.reset();
        HFBrowser.html = null;
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
