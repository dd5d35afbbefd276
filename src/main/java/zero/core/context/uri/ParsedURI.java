package zero.core.context.uri;

/**
 * A context path split at its '#': the zone path and the value path, with the offset up to which
 * the value path has been consumed.
 */
public class ParsedURI {

    private final String path;
    private final String valuePath;
    private int valuePathOffset;

    public ParsedURI(String uri) {
        int hash = uri.indexOf('#');
        this.path = hash < 0 ? uri : uri.substring(0, hash);
        this.valuePath = hash < 0 ? null : uri.substring(hash + 1);
    }

    public String getPath() {
        return path;
    }

    public String getValuePath() {
        return valuePath;
    }

    public int getValuePathOffset() {
        return valuePathOffset;
    }

    public void setValuePathOffset(int offset) {
        this.valuePathOffset = offset;
    }

    public boolean hasRemainingValuePath() {
        return valuePath != null && valuePathOffset < valuePath.length();
    }

    @Override
    public String toString() {
        return valuePath == null ? path : path + "#" + valuePath;
    }
}
