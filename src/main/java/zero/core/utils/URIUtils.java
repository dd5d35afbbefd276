package zero.core.utils;

import zero.core.context.GlobalContext;

/** URIs of the current request: the absolute URI of an application path, and the requested URI. */
public class URIUtils {

    /** scheme://serverName:serverPort of the request followed by the path; https when secure. */
    public static String getAbsoluteUri(String path, boolean secure) {
        String scheme = secure ? "https" : (String) GlobalContext.zget("/request/scheme", "http");
        String p = path == null ? "/" : path.startsWith("/") ? path : "/" + path;
        return scheme + "://" + GlobalContext.zget("/request/serverName") + ":" + GlobalContext.zget("/request/serverPort") + p;
    }

    /** The absolute URI of the current request, with its query string. */
    public static String getRequestedUri() {
        String query = GlobalContext.zget("/request/queryString", null);
        return getAbsoluteUri((String) GlobalContext.zget("/request/uri"), false) + (query == null ? "" : "?" + query);
    }
}
