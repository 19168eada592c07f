/*
 * Stands in for the network between the app's WebView and the forum web server: an HtmlUnit
 * WebConnection that answers every request (any host) in-process from Forum, by path, method and
 * parameters. Anything that is not a forum page (images, scripts) gets an empty 404.
 */
package standin;

import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.htmlunit.HttpMethod;
import org.htmlunit.WebConnection;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.WebResponseData;
import org.htmlunit.util.NameValuePair;

/**
 * Merges the URL query, the request parameters (which override it) and, for a POST without
 * parameters, the form-decoded body into one map for Forum. Every reply has the reason phrase OK
 * whatever its status, unlike a real HTTP server.
 */
public class ForumConnection implements WebConnection {

    @Override
    public WebResponse getResponse(WebRequest r) {
        URL u = r.getUrl();
        String base = u.getProtocol() + "://" + u.getAuthority();
        Map<String, String> q = new LinkedHashMap<>();
        parse(u.getQuery(), q);
        for (NameValuePair p : r.getParameters()) {
            if (p.getValue() != null) q.put(p.getName(), p.getValue());
        }
        if (r.getHttpMethod() == HttpMethod.POST && r.getParameters().isEmpty()) parse(r.getRequestBody(), q);
        String path = u.getPath().isEmpty() ? "/" : u.getPath();
        Forum.Page page = Forum.get().handle(base, r.getHttpMethod().name(), path, q);
        List<NameValuePair> headers = new ArrayList<>();
        byte[] body = new byte[0];
        int status = 404;
        if (page != null) {
            status = page.status;
            headers.add(new NameValuePair("Content-Type", "text/html; charset=UTF-8"));
            if (page.location != null) headers.add(new NameValuePair("Location", base + "/" + page.location));
            body = page.body.getBytes(StandardCharsets.UTF_8);
        }
        return new WebResponse(new WebResponseData(body, status, "OK", headers), r, 0L);
    }

    private static void parse(String s, Map<String, String> q) {
        if (s == null) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    @Override
    public void close() {
    }
}
