/*
 * Builds a request from a URL, an operation, multi-valued headers, a body and settings per
 * protocol, then getResponse picks the route from the URL's scheme. The HTTP route writes the
 * headers and body to an HttpURLConnection, then reads the status, the headers and the full body
 * bytes. Any other route creates the named Transport by reflection and swaps a fresh store into
 * the "connection" zone. It writes the request there, calls connect, reads the reply back and then
 * restores the earlier store. Response keeps the result and turns the body into text or a stream
 * on demand.
 */
package zero.core.connection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import zero.core.connection.transports.Transport;
import zero.core.connection.utils.CollectionUtilities;
import zero.core.connection.utils.DataUtilities;
import zero.core.connection.utils.MIMEUtilities;
import zero.core.context.GlobalContext;
import zero.core.context.zones.ZoneHandler;

/**
 * An outbound request: HTTP(S) over HttpURLConnection; any other protocol (the URL's scheme) goes to
 * the Transport class that /config/connection/transports names for it, through the /connection zone.
 */
public class Connection {

    /**
     * The name is sent as the HTTP method as it stands, via name().
     */
    public enum Operation {
        GET, POST, PUT, DELETE
    }

    private final String url;
    private final Operation operation;
    /**
     * Names keep insertion order and are matched exactly here, unlike the case-insensitive map in
     * Response.
     */
    private final Map<String, List<Object>> headers = new LinkedHashMap<String, List<Object>>();
    /**
     * A HashMap, so the null key can hold the settings for the URL's own protocol.
     */
    private final Map<String, Map<String, Object>> protocolConfigurations = new HashMap<String, Map<String, Object>>();
    /**
     * A byte[], an InputStream, or any other object that is turned into text before sending.
     */
    private Object body;

    public Connection(String url, Operation operation) {
        this.url = url;
        this.operation = operation;
    }

    public static Response doGET(String url) throws ConnectionException, IOException {
        return doGET(url, null);
    }

    /**
     * A null map leaves the request with no headers.
     */
    public static Response doGET(String url, Map<String, List<Object>> headers) throws ConnectionException, IOException {
        Connection connection = new Connection(url, Operation.GET);
        connection.setHeaders(headers);
        return connection.getResponse();
    }

    public static Response doPOST(String url, Map<String, List<Object>> headers, String body) throws ConnectionException, IOException {
        Connection connection = new Connection(url, Operation.POST);
        connection.setHeaders(headers);
        connection.setRequestBody(body);
        return connection.getResponse();
    }

    /** An Operation, or its name; null for null. */
    public static Operation toOperation(Object value) {
        // " post " gives POST; a name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        if (value == null || value instanceof Operation) {
            return (Operation) value;
        }
        return Operation.valueOf(value.toString().trim().toUpperCase());
    }

    private void setHeaders(Map<String, List<Object>> given) {
        // Each given name replaces any values already set for it.
        if (given != null) {
            for (Map.Entry<String, List<Object>> header : given.entrySet()) {
                setRequestHeader(header.getKey(), header.getValue());
            }
        }
    }

    public void addRequestHeader(String name, Object value) {
        CollectionUtilities.addToHeaders(headers, name, value);
    }

    public void setRequestHeader(String name, List<Object> values) {
        // The list is copied, so later changes by the caller do not reach the request; a null list
        // makes the ArrayList constructor throw NullPointerException.
        headers.put(name, new ArrayList<Object>(values));
    }

    /** The values of a request header, or null when it is not set. */
    public List<Object> getRequestHeader(String name) {
        return headers.get(name);
    }

    public void setRequestBody(Object body) {
        this.body = body;
    }

    /** Settings for a protocol; a null protocol means the one the URL names. */
    public void setProtocolConfiguration(String protocol, Map<String, Object> configuration) {
        protocolConfigurations.put(protocol, configuration);
    }

    /** Sends the request and returns the response. */
    public Response getResponse() throws ConnectionException, IOException {
        if (url == null || url.indexOf(':') < 0) {
            throw new ConnectionException("Not a URL: " + url);
        }
        String protocol = url.substring(0, url.indexOf(':')).toLowerCase();
        if (protocol.equals("http") || protocol.equals("https")) {
            return http();
        }
        return transport(protocol);
    }

    private Response http() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(operation.name());
        for (Map.Entry<String, List<Object>> header : headers.entrySet()) {
            for (Object value : header.getValue()) {
                // Each value becomes its own header line; String.valueOf turns a null value into
                // "null".
                connection.addRequestProperty(header.getKey(), String.valueOf(value));
            }
        }
        if (body != null) {
            // Output must be enabled before getOutputStream, and it is enabled only when there is
            // a body.
            connection.setDoOutput(true);
            // A byte[] is sent as it is and an InputStream is read to its end. Anything else is
            // made into text and encoded in the charset of the Content-Type header, with UTF-8
            // when the header names none.
            byte[] bytes = body instanceof byte[] ? (byte[]) body
                    : body instanceof InputStream ? ((InputStream) body).readAllBytes()
                    : DataUtilities.convertToString(body, "UTF-8").getBytes(MIMEUtilities.getCharacterEncoding(headers, "UTF-8"));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
        }
        // Sends the request if it has not been sent yet, and waits for the status.
        int status = connection.getResponseCode();
        Map<String, List<Object>> responseHeaders = new LinkedHashMap<String, List<Object>>();
        // Field 0 is the status line, which has a null key and is skipped. The loop ends at the
        // first missing field, and repeated names collect their values in order.
        for (int i = 0; connection.getHeaderField(i) != null; i++) {
            String key = connection.getHeaderFieldKey(i);
            if (key != null) {
                responseHeaders.computeIfAbsent(key, k -> new ArrayList<Object>()).add(connection.getHeaderField(i));
            }
        }
        // From 400 upward getInputStream throws, so the error stream is read instead; when it is
        // null the body is empty.
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        byte[] content = new byte[0];
        if (in != null) {
            try (InputStream stream = in) {
                content = stream.readAllBytes();
            }
        }
        return new Response(String.valueOf(status), responseHeaders, content);
    }

    private Response transport(String protocol) throws ConnectionException {
        // Maps a protocol to a class name, for example "jms" to a Transport class. A missing map
        // or entry fails here, before anything is created.
        Map<String, Object> transports = GlobalContext.zget("/config/connection/transports", null);
        Object className = transports == null ? null : transports.get(protocol);
        if (className == null) {
            throw new ConnectionException("No transport for the protocol " + protocol + " (/config/connection/transports)");
        }
        Transport transport;
        try {
            // A new instance is made on each call through a no-argument constructor; a class that
            // is not a Transport fails the cast.
            transport = (Transport) Class.forName(className.toString()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new ConnectionException("Cannot create the transport " + className + ": " + e, e);
        }
        ZoneHandler zone = GlobalContext.getContext().getZoneRegistry().getZoneHandler("connection");
        // The store active before this call, or null, restored in the finally block so that a
        // nested exchange does not lose its caller's data.
        Map<String, Object> outer = zone.getStore(false);
        zone.activate(ZoneHandler.newStore());
        try {
            GlobalContext.zput("/connection/request/url", url);
            GlobalContext.zput("/connection/request/operation", operation);
            // With overwrite set, each name gets its own list in place of any values already
            // there.
            CollectionUtilities.mergeIntoContext("/connection/request/headers", headers, true);
            GlobalContext.zput("/connection/request/body", body);
            // An entry for the exact protocol wins even when its value is null. Only when there is
            // no such entry are the settings under the null key used.
            Map<String, Object> settings = protocolConfigurations.containsKey(protocol)
                    ? protocolConfigurations.get(protocol) : protocolConfigurations.get(null);
            if (settings != null) {
                for (Map.Entry<String, Object> setting : settings.entrySet()) {
                    GlobalContext.zput("/connection/request/protocol/" + setting.getKey(), setting.getValue());
                }
            }
            transport.connect();
            // Stays null when the transport wrote no status, and the Response then has a null
            // status.
            Object status = GlobalContext.zget("/connection/response/status", null);
            // A transport may name the body's value path (JMS: "contents" of the message).
            Object valuePath = GlobalContext.zget("/connection/response/valuePath", null);
            return new Response(status == null ? null : status.toString(),
                    CollectionUtilities.getHeadersFromContext("/connection/response/headers"),
                    GlobalContext.zget("/connection/response/body" + (valuePath == null ? "" : "#" + valuePath), null));
        } finally {
            // Runs even when connect throws, so the zone never keeps this exchange's store.
            if (outer != null) {
                zone.activate(outer);
            } else {
                zone.deactivate();
            }
        }
    }

    /** A response: its status (as text), multi-valued headers (names in any case) and body. */
    public static class Response {

        private final String status;
        /**
         * Lookups ignore case, so "content-type" finds "Content-Type". If two names differ only in
         * case, the list put in later replaces the earlier one.
         */
        private final Map<String, List<Object>> headers = new TreeMap<String, List<Object>>(String.CASE_INSENSITIVE_ORDER);
        private final Object body;

        Response(String status, Map<String, List<Object>> headers, Object body) {
            this.status = status;
            this.headers.putAll(headers);
            this.body = body;
        }

        public String getResponseStatus() {
            return status;
        }

        public List<Object> getResponseHeader(String name) {
            return headers.get(name);
        }

        public Set<String> getResponseHeaderKeys() {
            return headers.keySet();
        }

        public String getResponseBodyAsString() throws IOException {
            // An InputStream body is read to its end and closed by this call.
            return DataUtilities.convertToString(body, MIMEUtilities.getCharacterEncoding(headers, "UTF-8"));
        }

        public InputStream getResponseBodyInputStream() throws IOException {
            // A stream body is returned as it is, and a null body gives null.
            if (body == null || body instanceof InputStream) {
                return (InputStream) body;
            }
            // Bytes are wrapped directly; any other body is made into text and then encoded again
            // in the Content-Type charset.
            byte[] bytes = body instanceof byte[] ? (byte[]) body
                    : getResponseBodyAsString().getBytes(MIMEUtilities.getCharacterEncoding(headers, "UTF-8"));
            return new ByteArrayInputStream(bytes);
        }
    }
}
