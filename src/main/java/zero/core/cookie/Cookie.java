package zero.core.cookie;

/**
 * An HTTP cookie. /request/cookies/in holds the request's cookies by name (Map of name to List of
 * Cookie); the cookies in the List at /request/cookies/out are sent as Set-Cookie headers.
 */
public class Cookie {

    private final String name;
    private String value;
    private String domain;
    private String path;
    private Integer maxAge;
    private Boolean secure;
    private Boolean httpOnly;

    public Cookie(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setMaxAge(Integer maxAge) {
        this.maxAge = maxAge;
    }

    public void setSecure(Boolean secure) {
        this.secure = secure;
    }

    public void setHttpOnly(Boolean httpOnly) {
        this.httpOnly = httpOnly;
    }

    /** The value of a Set-Cookie header for this cookie. */
    public String toSetCookieHeader() {
        StringBuilder sb = new StringBuilder(name).append('=').append(value == null ? "" : value);
        if (domain != null) {
            sb.append("; Domain=").append(domain);
        }
        if (path != null) {
            sb.append("; Path=").append(path);
        }
        if (maxAge != null && maxAge >= 0) {
            sb.append("; Max-Age=").append(maxAge);
        }
        if (Boolean.TRUE.equals(secure)) {
            sb.append("; Secure");
        }
        if (Boolean.TRUE.equals(httpOnly)) {
            sb.append("; HttpOnly");
        }
        return sb.toString();
    }
}
