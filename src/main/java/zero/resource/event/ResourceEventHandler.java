/*
 * Turns one resource-oriented HTTP request, held in the GlobalContext zone tree, into a list,
 * retrieve, create, update or delete on a zero.resource Collection, and writes the reply back into
 * that tree. dispatch first runs setupRequestZone to derive the type name, member prefix and
 * collection URI. It then picks a handler from /event/_name. Handlers set the status and headers
 * and, where a body is sent, store it under a request path and call ViewEngine.render to produce
 * JSON, Atom or an error view. Request values are read lazily and cached in instance fields for
 * the life of the object, and exceptions from the resource layer are caught in dispatch and turned
 * into 404, 400 or 500 replies.
 */
package zero.resource.event;

import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.atom.Atom;
import zero.core.context.GlobalContext;
import zero.core.etags.Etag;
import zero.core.logging.LogHelper;
import zero.core.views.ViewEngine;
import zero.resource.Collection;
import zero.resource.Member;
import zero.resource.Type;
import zero.resource.conditions.Condition;
import zero.resource.conditions.SqlProvider;
import zero.resource.exceptions.DataFormatException;
import zero.resource.exceptions.DataParseException;
import zero.resource.exceptions.DataStreamException;
import zero.resource.exceptions.MalformedConditionException;
import zero.resource.exceptions.MemberDoesNotExistException;
import zero.resource.exceptions.TypeDoesNotExistException;
import zero.resource.exceptions.ValidationException;
import zero.resource.format.Json;
import zero.resource.utils.Messages;
import zero.resource.utils.Truth;

/**
 * This bridges the gap between a resource-oriented HTTP request and
 * manipulation of the resources.
 */
public class ResourceEventHandler {
    /**
     * Passed as the source class to every entering, exiting and LogHelper call in this class.
     */
    private static final String CLASS_NAME = ResourceEventHandler.class
                .getCanonicalName();
    /**
     * The logger is bound to the zero.resource.messages resource bundle.
     */
    private static final Logger logger = 
        Logger.getLogger(CLASS_NAME, "zero.resource.messages");
    /**
     * Property name asked of the collection through propertyMissing to get the title of an Atom
     * feed.
     */
    private static final String ATOM_FEED_TITLE = "atom_feed_title";
    /**
     * Static, so it is shared by every instance; setOutgoingTag reads it on each call.
     */
    private static Boolean tagCaching = Boolean.TRUE;

    /**
     * Per-instance caches, each filled on first use by its matching getter. A getter re-reads the
     * context whenever Truth.check rejects the cached value.
     */
    private String format = null;
    private String eventName = null;
    private String memberId = null;
    private String idName = null;
    private String resourceId = null;
    private String acceptsHeader = null;
    private String contentTypeHeader = null;
    /**
     * Tested by getParameters before it builds a map from /request/params.
     */
    private Map<String, String> parameters;
    /**
     * Format configuration keyed by format name, such as "json" or "atom". Each value is a map
     * whose "mime-types" entry is a list of MIME type strings.
     */
    private Map<String, Map<String, Object>> formats;
    private Writer writer;
    private InputStream inputStream;

    /**
     * Used by getOrderByList when the request has no order_by. Atom lists are sorted by "-updated"
     * (newest first, by the leading minus), and every other format gets an empty list, which
     * onList then skips because Truth.check rejects it.
     */
    private List<String> getDefaultOrderBy() {
        final String METHOD_NAME = "getDefaultOrderBy";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "getDefaultOrderBy");
        }
        List<String> result;

        if ("atom".equals(getFormat())) {
            result = Arrays.asList("-updated");
        } else {
            result = Collections.emptyList();
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "getDefaultOrderBy", result);
        }
        return result;
    }

    /**
     * Reads /config/resource/http/formats once and keeps it in the formats field.
     * resolveSupportedFormat depends on it to map both format names and MIME types.
     */
    private Map<String, Map<String, Object>> getFormats() {
        final String METHOD_NAME = "getFormat";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "getFormat");
        }
        Map<String, Map<String, Object>> result;

        if (Truth.check(formats)) {
            result = formats;
        } else {
            result = (Map<String, Map<String, Object>>) GlobalContext
                    .zget("/config/resource/http/formats");

            formats = result;
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "getFormat", result);
        }
        return result;
    }

    /**
     * Negotiates the response format once and caches it. The candidate sources are tried in
     * priority order: the format_as query parameter first, then the Accept header, then the
     * Content-Type header.
     */
    private String getFormat() {
        final String METHOD_NAME = "getFormat";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "getFormat");
        }
        String result;

        if (Truth.check(format)) {
            result = format;
        } else {
            List<String> uris = Arrays. <String> asList(
                    "/request/params/format_as", "/request/headers/in/Accept",
                    "/request/headers/in/Content-Type");

            result = resolveSupportedFormat(uris);
            format = result;
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "getFormat", result);
        }
        return result;
    }

    /**
     * Walks the given context paths in order. For each one, it first accepts the value if it is
     * itself a configured format name. Otherwise it searches every format's mime-types list for an
     * exact match of the value. The first path that yields a format wins, and "json" is the
     * fallback.
     */
    private String resolveSupportedFormat(List<String> gcUris) {
        final String METHOD_NAME = "resolveSupportedFormat";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "resolveSupportedFormat", gcUris);
        }
        Map<String, Map<String, Object>> formats = getFormats();
        String format = null;
        String key;
        Map<String, Object> f;
        List<String> mimeTypes;
        Object value;
        String formatKey;

        for (String uri : gcUris) {
            key = (String) GlobalContext.zget(uri);
            // A direct hit, for example format_as=atom when "atom" is a configured key, ends the
            // search without looking at later paths.
            value = formats.get(key);

            if (Truth.check(value)) {
                format = key;

                break;
            }

            // Header values are compared whole with List.contains. An Accept header carrying
            // several comma-separated types, or a q-value, only matches if that exact string is
            // listed.
            for (Map.Entry<String, Map<String, Object>> entry : formats
                     .entrySet()) {
                formatKey = entry.getKey();
                f = entry.getValue();
                mimeTypes = (List<String>) f.get("mime-types");

                if (mimeTypes.contains(key)) {
                    format = formatKey;

                    break;
                }
            }

            // Stops at the first path that produced a format, so an Accept match overrides
            // anything that Content-Type would have matched.
            if (Truth.check(format)) {
                break;
            }
        }

        // When no path matched, for example no format_as and unknown headers, the request is
        // treated as JSON.
        if (!Truth.check(format)) {
            format = "json";
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "resolveSupportedFormat", format);
        }
        return format;
    }

    /**
     * The event name chosen by the router selects the handler in dispatch. Expected values are
     * list, retrieve, create, update and delete.
     */
    private String getEventName() {
        final String METHOD_NAME = "getEventName";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "getEventName");
        }
        String result;

        if (Truth.check(eventName)) {
            result = eventName;
        } else {
            result = (String) GlobalContext.zget("/event/_name");
            eventName = result;
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "getEventName", result);
        }
        return result;
    }

    /**
     * The member id comes from the first collectionInfo entry of the event. Retrieve, update and
     * delete use it to address a single member.
     */
    private String getMemberId() {
        final String METHOD_NAME = "getMemberId";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "getMemberId");
        }
        String result;

        if (Truth.check(memberId)) {
            result = memberId;
        } else {
            result = (String) GlobalContext
                    .zget("/event/collectionInfo#0/memberId");
            memberId = result;
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "getMemberId", result);
        }
        return result;
    }

    private String getResourceUri() {
        final String METHOD_NAME = "getResourceUri";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "getResourceUri");
        }
        String result;

        if (Truth.check(resourceId)) {
            result = resourceId;
        } else {
            result = GlobalContext.zget("/request/scheme") + "://"
                    + GlobalContext.zget("/request/serverName");

            Integer port = (Integer) GlobalContext.zget("/request/serverPort");

            // Only port 80 is left out of the URI; any other port, including 443, is appended
            // after a colon.
            if (!(port.equals(80))) {
                result += ":" + port;
            }
            result += GlobalContext.zget("/request/uri");
            resourceId = result;
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "getResourceUri", result);
        }
        return result;
    }

    /**
     * Reads the raw Accept header and caches it.
     */
    private String getAcceptsHeader() {
        final String METHOD_NAME = "getAcceptsHeader";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "getAcceptsHeader");
        }
        String result;

        if (Truth.check(acceptsHeader)) {
            result = acceptsHeader;
        } else {
            result = (String) GlobalContext.zget("/request/headers/in/Accept");
            acceptsHeader = result;
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "getAcceptsHeader", result);
        }
        return result;
    }

    /**
     * Reads the raw Content-Type header and caches it.
     */
    private String getContentTypeHeader() {
        final String METHOD_NAME = "getContentTypeHeader";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "getContentTypeHeader");
        }
        String result;

        if (Truth.check(contentTypeHeader)) {
            result = contentTypeHeader;
        } else {
            result = (String) GlobalContext
                    .zget("/request/headers/in/Content-Type");

            contentTypeHeader = result;
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "getContentTypeHeader", result);
        }
        return result;
    }

    /**
     * Copies every request parameter into an insertion-ordered map, from parameter name to its
     * string value. The built map is not assigned to the parameters field, so each call rebuilds
     * it from the context. Its size drives hasFilteringInQuery, and its entries feed paging,
     * ordering and filter conditions.
     */
    private Map<String, String> getParameters() {
        final String METHOD_NAME = "getParameters";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "getParameters");
        }
        Map<String, String> params;

        if (Truth.check(parameters)) {
            params = parameters;
        } else {
            params = new LinkedHashMap<String, String>();

            List<String> paths = GlobalContext.zlist("/request/params", false);

            for (String path : paths) {
                String value = (String) GlobalContext.zget(
                        "/request/params/" + path);

                params.put(path, value);
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "getParameters", params);
        }
        return params;
    }

    /**
     * Sets the outgoing Location header. onCreateOk uses it to point at the newly created member.
     */
    private void setLocationHeader(String uri) {
        final String METHOD_NAME = "setLocationHeader";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "setLocationHeader", uri);
        }
        GlobalContext.zput("/request/headers/out/Location", uri);

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "setLocationHeader");
        }
    }

    /**
     * Sets the outgoing Content-Type to the first MIME type listed for the negotiated format. It
     * reads the format config straight from the context rather than through the cached formats
     * field.
     */
    private void setContentTypeHeaderOut() {
        final String METHOD_NAME = "setContentTypeHeaderOut";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "setContentTypeHeaderOut");
        }

        String format = getFormat();
        Map<String, Map<String, ?>> formats = (Map<String, Map<String, ?>>) GlobalContext
                .zget("/config/resource/http/formats");

        Map<String, ?> formatSpec = formats.get(format);
        List<String> mimeTypes = (List<String>) formatSpec.get("mime-types");

        try {
            // A format with no mime-types list raises DataFormatException, which dispatch turns
            // into a 500 reply. The finally block still writes the exit log on that path.
            if (!Truth.check(mimeTypes)) {
                throw new DataFormatException(Messages.___2("NO_MIMETYPE",
                        format));
            }

            String mimeType = mimeTypes.get(0);
            GlobalContext.zput("/request/headers/out/Content-Type", mimeType);
        } finally {
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASS_NAME, "setContentTypeHeaderOut");
            }
        }
    }

    /**
     * Stores the numeric HTTP status at /request/status.
     */
    private void setStatus(Integer code) {
        final String METHOD_NAME = "setStatus";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "setStatus", code);
        }
        GlobalContext.zput("/request/status", code);

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "setStatus");
        }
    }

    /**
     * Sets the status and, when a message passes Truth.check, switches to the "error" view and
     * renders it with that message. With an empty message, only the status is set and nothing is
     * rendered.
     */
    private void setStatus(Integer code, String errorMessage) {
        final String METHOD_NAME = "setStatus";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "setStatus", new Object[] { code,
                    errorMessage });
        }
        setStatus(code);

        if (Truth.check(errorMessage)) {
            GlobalContext.zput("/request/view", "error");
            GlobalContext.zput("/request/error/message", errorMessage);
            ViewEngine.render();
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "setStatus");
        }
    }

    /**
     * This overload carries a structured error such as the value of
     * ValidationException.getMessages. It is stored as the error message unchanged and rendered
     * through the same "error" view.
     */
    private void setStatus(Integer code, Object errorObject) {
        final String METHOD_NAME = "setStatus";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "setStatus", new Object[] { code,
                    errorObject });
        }
        setStatus(code);

        if (Truth.check(errorObject)) {
            GlobalContext.zput("/request/view", "error");
            GlobalContext.zput("/request/error/message", errorObject);
            ViewEngine.render();
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "setStatus");
        }
    }

    /**
     * Looks up the response writer at /request/writer, with null as the default when the path is
     * absent, and caches it in the writer field.
     */
    private Writer getWriter() {
        final String METHOD_NAME = "getWriter";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "getWriter");
        }
        Writer result;

        if (Truth.ensureNotNull(writer)) {
            result = writer;
        } else {
            result = (Writer) GlobalContext.zget("/request/writer", null);
            writer = result;
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "getWriter", result);
        }
        return result;
    }

    /**
     * Supplies the request body stream from /request/input, with null as the default.
     * getMemberFromInput parses the incoming member from this stream.
     */
    private InputStream getInputStream() {
        final String METHOD_NAME = "getWriter";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "getWriter");
        }
        InputStream result;

        if (Truth.ensureNotNull(writer)) {
            result = inputStream;
        } else {
            result = (InputStream) GlobalContext.zget("/request/input", null);
            inputStream = result;
        }
        InputStream stream = result;

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "getWriter", result);
        }
        return stream;
    }

    /**
     * Publishes a single member at /request/json/output and renders the JSON view.
     */
    private void setOutput(Member data) {
        final String METHOD_NAME = "setOutput";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "setOutput", data);
        }
        GlobalContext.zput("/request/json/output", data);
        GlobalContext.zput("/request/view", "JSON");
        ViewEngine.render();

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "setOutput");
        }
    }

    /**
     * Same as the single-member overload, but the JSON view receives a list of members.
     */
    private void setOutput(List<Member> data) {
        final String METHOD_NAME = "setOutput";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "setOutput", data);
        }
        GlobalContext.zput("/request/json/output", data);
        GlobalContext.zput("/request/view", "JSON");
        ViewEngine.render();

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "setOutput");
        }
    }

    /**
     * Prepares the atom view: the resource name is the collection URI, docType is "feed" for lists
     * or "entry" for single members, and the data goes to /request/atom/output. Any feed metadata
     * must already be at /request/atom/feed before this renders.
     */
    private void setAtomOutput(Object data, String docType) {
        final String METHOD_NAME = "setOutput";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "setOutput", data);
        }
        GlobalContext.zput("/request/atom/resourceName",
                GlobalContext.zget("/request/zrm/collectionUri"));
        GlobalContext.zput("/request/atom/docType", docType);
        GlobalContext.zput("/request/atom/output", data);
        GlobalContext.zput("/request/view", "atom");
        ViewEngine.render();

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "setOutput");
        }
    }

    /**
     * Writes a tag under /tmp/storage/<format>/<key>, the same path layout that getStoredEtag
     * reads. Keeping the format in the path lets the JSON and Atom versions of one URI hold
     * separate tags.
     */
    private void setStoredEtag(String format, Map.Entry<?, ?> m) {
        final String METHOD_NAME = "setStoredEtag";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "setStoredEtag", new Object[] { format,
                    m });
        }
        GlobalContext.zput("/tmp/storage/" + format + "/" + m.getKey(),
                m.getValue());

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "setStoredEtag");
        }
    }

    /**
     * Returns whatever tag is stored for this format and URI, or the context's answer when none
     * exists.
     */
    private Object getStoredEtag(String format, Object k) {
        final String METHOD_NAME = "getStoredEtag";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "getStoredEtag", new Object[] { format,
                    k });
        }

        Object result = GlobalContext.zget(
                "/tmp/storage/" + format + "/" + k);
        Object value = result;

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "getStoredEtag", result);
        }
        return value;
    }

    /**
     * Returns the raw If-Match request header.
     */
    private String getIfMatch() {
        final String METHOD_NAME = "getIfMatch";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "getIfMatch");
        }
        String result = (String) GlobalContext.zget(
                "/request/headers/in/If-Match");
        String value = result;

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "getIfMatch", result);
        }
        return value;
    }

    /**
     * Returns the If-None-Match request header as an object; both isEtagMatch variants compare
     * against it with equals.
     */
    private Object getIfNoneMatch() {
        final String METHOD_NAME = "getIfNoneMatch";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "getIfNoneMatch");
        }
        Object result = GlobalContext.zget("/request/headers/in/If-None-Match");
        Object value = result;

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "getIfNoneMatch", result);
        }
        return value;
    }

    /**
     * Sets the outgoing ETag header to the tag exactly as given.
     */
    private void setEtag(String tag) {
        final String METHOD_NAME = "setEtag";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "setEtag", tag);
        }
        GlobalContext.zput("/request/headers/out/ETag", tag);

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "setEtag");
        }
    }

    /**
     * Fills in /request/zrm/typeName, memberPrefix and collectionUri unless they are already
     * present. Because it is static and public, it can be called outside dispatch. dispatch calls
     * it first, so that typeName exists before the Collection is built.
     */
    public static void setupRequestZone() {
        final String METHOD_NAME = "setupRequestZone";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "setupRequestZone");
        }

        // By default, the type name is the collection name from the first collectionInfo entry.
        if (!GlobalContext.zcontains("/request/zrm/typeName")) {
            GlobalContext.zput("/request/zrm/typeName",
                    GlobalContext.zget("/event/collectionInfo#0/collection"));
        }

        boolean doMemberPrefix = GlobalContext.zcontains(
                "/request/zrm/memberPrefix");

        boolean doCollectionUri = GlobalContext
                .zcontains("/request/zrm/collectionUri");

        // The absolute URI prefix is built only if at least one of the two URIs still needs
        // deriving.
        if (!(doCollectionUri && doMemberPrefix)) {
            String uriPrefix = GlobalContext.zget("/request/scheme") + "://"
                    + GlobalContext.zget("/request/serverName");

            Integer port = (Integer) GlobalContext.zget("/request/serverPort");

            if (!(port.equals(80))) {
                uriPrefix += (":" + port);
            }

            if (!doMemberPrefix) {
                String collection = (String) GlobalContext.zget(
                        "/event/collectionInfo#0/collection");

                String memberPrefix = uriPrefix
                        + GlobalContext.zget("/request/uri");

                // split treats the collection name as a regular expression. For example, with
                // collection "people", the string prefix/api/people/3 splits at "people", and
                // segments[0] + "people" gives prefix/api/people. If the name does not occur,
                // segments[0] is the whole URI and the name is appended to it.
                String[] segments = memberPrefix.split(collection);
                GlobalContext.zput("/request/zrm/memberPrefix",
                        segments[0] + collection);
            }

            if (!doCollectionUri) {
                String uri = uriPrefix + GlobalContext.zget("/request/uri");
                int i;

                /*
                 * remove any format specifier...
                 */
                while (uri.contains("format_as=")) {
                    i = uri.indexOf("format_as=");
                    int end = uri.indexOf('&', i);
                    uri = (end < 0) ? uri.substring(0, i - 1)
                            : uri.substring(0, i) + uri.substring(end + 1);
                }
                GlobalContext.zput("/request/zrm/collectionUri", uri);
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "setupRequestZone");
        }
    }

    /**
     * Entry point for a resource event. Each expected failure is mapped to a status: a missing
     * type or member gives 404, and a parse error, validation error or malformed condition gives
     * 400. Formatting and streaming errors give 500. Any other exception propagates to the caller.
     */
    public void dispatch() {
        final String METHOD_NAME = "dispatch";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "dispatch");
        }
        setupRequestZone();

        try {
            String typeName = (String) GlobalContext.zget(
                    "/request/zrm/typeName");
            // The collection is also published at /event/resource/collection so that views and
            // other code can reach it.
            Collection collection = new zero.resource.Collection(typeName);
            GlobalContext.zput("/event/resource/collection", collection);

            String eventName = getEventName();

            // An event name outside the five handled ones gives 405 Method Not Allowed.
            if ("list".equals(eventName)) {
                onList(collection);
            } else if ("retrieve".equals(eventName)) {
                onRetrieve(collection);
            } else if ("create".equals(eventName)) {
                onCreate(collection);
            } else if ("update".equals(eventName)) {
                onUpdate(collection);
            } else if ("delete".equals(eventName)) {
                onDelete(collection);
            } else {
                onMethodNotSupported();
            }
        } catch (TypeDoesNotExistException e) {
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "dispatch",
                        "TYPE_DOES_NOT_EXIST", e);
            }
            onNotFound(e.getMessage());
        } catch (MemberDoesNotExistException e) {
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "dispatch",
                        "MEMBER_DOES_NOT_EXIST_2", e);
            }
            onNotFound(e.getMessage());
        } catch (DataParseException e) {
            if (logger.isLoggable(Level.WARNING)) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "dispatch",
                        "DATA_PARSE_ERROR", e);
            }
            onBadRequest(e.getMessage());
        } catch (DataFormatException e) {
            if (logger.isLoggable(Level.WARNING)) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "dispatch",
                        "FORMATTING_ERROR", e);
            }
            onServerError(e.getMessage());
        } catch (DataStreamException e) {
            if (logger.isLoggable(Level.WARNING)) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "dispatch",
                        "STREAMING_ERROR", e);
            }
            onServerError(e.getMessage());
        } catch (ValidationException e) {
            if (logger.isLoggable(Level.WARNING)) {
                LogHelper
                        .log(logger, Level.WARNING, CLASS_NAME, "dispatch",
                            "VALIDATION_UNSUCCESSFUL", e);
            }
            // getMessages is passed to the Object overload of onBadRequest, so a structured list
            // of validation messages reaches the error view unchanged.
            onBadRequest(e.getMessages());
        } catch (MalformedConditionException e) {
            if (logger.isLoggable(Level.WARNING)) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "dispatch",
                        "REQUEST_QUERY_BAD", e);
            }
            onBadRequest(e.getMessage());
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "dispatch");
        }
    }

    /**
     * Lists the collection with filters, ordering and paging taken from the query parameters. It
     * answers 304 when either ETag check matches, and otherwise 200 with the list rendered in the
     * negotiated format.
     */
    private void onList(Collection collection) {
        final String METHOD_NAME = "onList";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "onList", collection);
        }
        List<Member> data = null;

        String resourceUri = getResourceUri();

        // There are two ETag checks. This one compares If-None-Match with the tag stored for this URI
        // and format before any query runs. The second compares it with a hash of the rows
        // actually listed, and on a mismatch that call also sets the outgoing ETag header. A match
        // at either point answers 304 without rendering output.
        if (isEtagMatch(resourceUri)) {
            onTagMatch();
        } else {
            Map<String, String> params = getParameters();
            // Every non-reserved query parameter becomes a filter; getQueryConditions returns null
            // when there are none, and then no filter is set.
            SqlProvider q = getQueryConditions(params);

            if (Truth.ensureNotNull(q)) {
                collection.setMemberFilters(q);
            }

            List<String> o = getOrderByList(params);

            if (Truth.check(o)) {
                collection.setOrderBy(o);
            }

            // Paging is applied last, after filters and ordering are set, because limit returns a
            // new Collection that replaces the local variable.
            List<Integer> p = getPagingInfo(params);

            if (Truth.ensureNotNull(p)) {
                collection = collection.limit(p.get(0), p.get(1));
            }
            data = collection.list();

            if (isEtagMatch(resourceUri, data)) {
                onTagMatch();
            } else {
                onListOk();
                setOutputByType(data, collection);
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "onList");
        }
    }

    /**
     * Retrieves one member by the id taken from the event. Any filtering query gives 405.
     * Otherwise the URI-level ETag check runs before the lookup, and the data-level check runs
     * after it.
     */
    private void onRetrieve(Collection collection) {
        final String METHOD_NAME = "onRetrieve";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "onRetrieve", collection);
        }

        String resourceUri = getResourceUri();
        boolean hasFilter = hasFilteringInQuery();

        // More than one request parameter counts as filtering here, so for example a retrieve with
        // format_as plus any other parameter is refused with 405.
        if (hasFilter) {
            onMethodNotSupported();

            if (logger.isLoggable(Level.WARNING)) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "onRetrieve",
                        "CANNOT_REQUEST_WITH_FILTER", new Object[] { "GET",
                                resourceUri });
            }
        } else if (isEtagMatch(resourceUri)) {
            onTagMatch();
        } else {
            String memberId = getMemberId();
            Member data = collection.retrieve(memberId);
            // The retrieved member is published at /event/resource/member before the reply is
            // chosen, so it is set even when the reply is 304.
            GlobalContext.zput("/event/resource/member", data);

            if (isEtagMatch(resourceUri, data.tagData())) {
                onTagMatch();
            } else {
                onRetrieveOk();
                setOutputByType(data);
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "onRetrieve");
        }
    }

    /**
     * Deletes the member named by the event id. When onEtagNotMatch returns true the reply is 412;
     * since it returns false for any URI, the delete goes ahead unless the request carries a
     * filter.
     */
    private void onDelete(Collection collection) {
        final String METHOD_NAME = "onDelete";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "onDelete", collection);
        }
        boolean hasFilter = hasFilteringInQuery();
        String resourceUri = getResourceUri();

        if (hasFilter) {
            onMethodNotSupported();

            if (logger.isLoggable(Level.WARNING)) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "onDelete",
                        "CANNOT_REQUEST_WITH_FILTER", new Object[] { "DELETE",
                                resourceUri });
            }
        } else if (onEtagNotMatch(resourceUri)) {
            onTagMismatch();
        } else {
            // A false result from delete is reported as 404 with the DELETE_UNSUCCESSFUL message,
            // not as a server error.
            if (collection.delete(getMemberId())) {
                onDeleteOk();
            } else {
                onNotFound(Messages.__("DELETE_UNSUCCESSFUL"));
            }
        }
        // These run on every path, including the 405 and 412 branches.
        resetTag(resourceUri);
        resetTag("/request/zrm/memberPrefix");

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "onDelete");
        }
    }

    /**
     * Creates a member from the request body. The reply is 201 with a Location header pointing at
     * the new member, an ETag derived from its updated property, and the stored member rendered as
     * the body.
     */
    private void onCreate(Collection collection) {
        final String METHOD_NAME = "onCreate";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "onCreate", collection);
        }
        boolean hasFilter = hasFilteringInQuery();

        if (hasFilter) {
            onMethodNotSupported();

            String resourceUri = getResourceUri();

            if (logger.isLoggable(Level.WARNING)) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "onCreate",
                        "CANNOT_REQUEST_WITH_FILTER", new Object[] { "POST",
                                resourceUri });
            }
        } else {
            // The body is parsed according to the negotiated format, using the collection's type
            // for JSON.
            Member data = getMemberFromInput(collection.getType());

            // The member returned by create replaces the parsed one, so the reply and the Location
            // URI use the stored id and updated values.
            data = collection.create(data);
            GlobalContext.zput("/event/resource/member", data);
            onCreateOk(data);
            resetTag("/request/zrm/memberPrefix");

            // The member URI is memberPrefix + "/" + id, the same form onCreateOk uses for
            // Location, so the ETag and Location refer to the same URI.
            String genMemberUri = GlobalContext.zget(
                    "/request/zrm/memberPrefix") + "/" + data.getProperty("id");

            setOutgoingTag(genMemberUri, hashData(data));
            setOutputByType(data);
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "onCreate");
        }
    }

    /**
     * Updates the member named by the event id. Filtering gives 405, and the reply for a
     * successful update is 200 with no rendered body.
     */
    private void onUpdate(Collection collection) {
        final String METHOD_NAME = "onUpdate";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "onUpdate", collection);
        }
        boolean hasFilter = hasFilteringInQuery();

        if (hasFilter) {
            String resourceUri = getResourceUri();

            onMethodNotSupported();

            if (logger.isLoggable(Level.WARNING)) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "onUpdate",
                        "CANNOT_REQUEST_WITH_FILTER", new Object[] { "PUT",
                                resourceUri });
            }
        } else if (onEtagNotMatch(getResourceUri())) { 
            onTagMismatch();
        } else {
            Member data = getMemberFromInput(collection.getType());
            // The id from the request URI overrides any id in the body, so a PUT can only change
            // the member it is addressed to.
            data.setProperty("id", getMemberId());
            data = collection.update(data);
            GlobalContext.zput("/event/resource/member", data);
            onUpdateOk();

            String genMemberUri = GlobalContext.zget(
                    "/request/zrm/memberPrefix") + "/" + data.getProperty("id");

            resetTag(genMemberUri);
            resetTag("/request/zrm/memberPrefix");
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "onUpdate");
        }
    }

    /**
     * Any request with two or more parameters counts as filtered. For example, {format_as=atom}
     * gives false, and {format_as=atom, name=x} gives true.
     */
    private boolean hasFilteringInQuery() {
        Map<String, String> params = getParameters();
        boolean hasFilter = (params.size() > 1);

        return hasFilter;
    }

    /**
     * The Content-Type header is set before the status, and it also forces getFormat, which fills
     * the format field that setOutputByType for lists reads next.
     */
    private void onListOk() {
        final String METHOD_NAME = "onListOk";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "onListOk");
        }
        setContentTypeHeaderOut();
        setStatus(200);

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "onListOk");
        }
    }

    private void onRetrieveOk() {
        final String METHOD_NAME = "onRetrieveOk";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "onRetrieveOk");
        }
        setContentTypeHeaderOut();
        setStatus(200);

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "onRetrieveOk");
        }
    }

    /**
     * Sets Location to memberPrefix + "/" + id, sets the content type for the body that follows,
     * and sets status 201.
     */
    private void onCreateOk(Member data) {
        final String METHOD_NAME = "onCreateOk";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "onCreateOk", data);
        }

        String genMemberUri = GlobalContext.zget("/request/zrm/memberPrefix")
                + "/" + data.getProperty("id");

        String memberUri = genMemberUri;
        setLocationHeader(memberUri);
        setContentTypeHeaderOut();
        setStatus(201);

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "onCreateOk");
        }
    }

    /**
     * Only the status is set; a successful delete sends no body and no Content-Type.
     */
    private void onDeleteOk() {
        final String METHOD_NAME = "onDeleteOk";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "onDeleteOk");
        }
        setStatus(200);

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "onDeleteOk");
        }
    }

    private void onUpdateOk() {
        final String METHOD_NAME = "onUpdateOk";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "onUpdateOk");
        }
        setStatus(200);

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "onUpdateOk");
        }
    }

    /**
     * 304 Not Modified, set without rendering any output.
     */
    private void onTagMatch() {
        final String METHOD_NAME = "onTagMatch";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "onTagMatch");
        }
        setStatus(304);

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "onTagMatch");
        }
    }

    /**
     * 400 with a text message, rendered through the error view when the message passes
     * Truth.check.
     */
    private void onBadRequest(String e) {
        final String METHOD_NAME = "onBadRequest";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "onBadRequest", e);
        }
        setStatus(400, e);

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "onBadRequest");
        }
    }

    /**
     * 400 with a structured error object such as the list of validation messages.
     */
    private void onBadRequest(Object e) {
        final String METHOD_NAME = "onBadRequest";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "onBadRequest", e);
        }
        setStatus(400, e);

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "onBadRequest");
        }
    }

    /**
     * 404 with a message, as used for a missing type or member and for a failed delete.
     */
    private void onNotFound(String e) {
        final String METHOD_NAME = "onNotFound";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "onNotFound", e);
        }
        setStatus(404, e);

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "onNotFound");
        }
    }

    /**
     * 405, with no error body.
     */
    private void onMethodNotSupported() {
        final String METHOD_NAME = "onMethodNotSupported";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "onMethodNotSupported");
        }
        setStatus(405);

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "onMethodNotSupported");
        }
    }

    /**
     * 412 Precondition Failed, with no error body.
     */
    private void onTagMismatch() {
        final String METHOD_NAME = "onTagMismatch";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "onTagMismatch");
        }
        setStatus(412);

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "onTagMismatch");
        }
    }

    /**
     * 500 with a message, as used for formatting and streaming errors.
     */
    private void onServerError(String e) {
        final String METHOD_NAME = "onServerError";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "onServerError", e);
        }
        setStatus(500, e);

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "onServerError");
        }
    }

    /**
     * Decodes the request body into a Member according to the negotiated format. JSON is read into
     * a map and handed to the type's fromJson. Atom is decoded as an "entry" relative to the
     * collection URI. Any other format raises DataFormatException.
     */
    private Member getMemberFromInput(Type type) {
        final String METHOD_NAME = "getMemberFromInput";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "getMemberFromInput", type);
        }
        String format = getFormat();
        Member member = null;

        if ("json".equals(format)) {
            member = type.fromJson((Map<String, Object>) Json
                    .from_input_stream(getInputStream()));
        } else if ("atom".equals(format)) {
            try {
                member = (Member) Atom.decode(getInputStream(), "entry",
                        (String) GlobalContext.zget(
                                "/request/zrm/collectionUri"), Member.class);
            } catch (Exception e) {
                throw new DataFormatException(e.getMessage());
            }
        } else {
            throw new DataFormatException(Messages.__("UNSUPPORTED_FORMAT"));
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "getMemberFromInput");
        }
        return member;
    }

    /**
     * Renders a member list as JSON, or as an Atom feed with id, self and edit links, and a title.
     * Any other format raises DataFormatException.
     */
    private void setOutputByType(List<Member> data,
                                 Collection collection) {
        final String METHOD_NAME = "setOutputByType";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "setOutputByType", data);
        }

        // This reads the format field directly, so it relies on getFormat having run earlier in
        // the same request; onList calls onListOk, whose content-type step does that, just before
        // this.
        if ("json".equals(format)) {
            setOutput(data);
        } else if ("atom".equals(format)) {
            // Any feed metadata already stored at /request/atom/feed is kept, and the entries
            // below are added or overwritten.
            Map<String, Object> feedData = (Map<String, Object>) GlobalContext
                    .zget("/request/atom/feed", new HashMap<String, Object>());

            String collectionUri = (String) GlobalContext
                    .zget("/request/zrm/collectionUri");

            // The self link appends format_as=atom with '?' or, if a query already exists, ';'.
            // For example, prefix/people gives prefix/people?format_as=atom, and prefix/people?x=1
            // gives prefix/people?x=1;format_as=atom.
            String ch = (collectionUri.contains("?")) ? ";" : "?";
            feedData.put("id", collectionUri);

            List<Map<String, Object>> links = new ArrayList<Map<String, Object>>();
            Map<String, Object> selfLink = new HashMap<String, Object>();
            selfLink.put("href", collectionUri + ch + "format_as=atom");
            selfLink.put("rel", "self");
            links.add(selfLink);
            Map<String, Object> editLink = new HashMap<String, Object>();
            // The edit link is the bare collection URI, with format_as already removed by
            // setupRequestZone.
            editLink.put("href", collectionUri);
            editLink.put("rel", "edit");
            links.add(editLink);
            feedData.put("links", links);

            // The feed title is whatever the collection answers for the atom_feed_title property,
            // converted with toString.
            String atom_feed_title = collection.propertyMissing(ATOM_FEED_TITLE)
                    .toString();

            Map<String, Object> title = new HashMap<String, Object>();
            title.put("value", atom_feed_title);
            title.put("type", "text");
            feedData.put("title", title);
            GlobalContext.zput("/request/atom/feed", feedData);
            setAtomOutput(data, "feed");
        } else {
            throw new DataFormatException(Messages.__("UNSUPPORTED_FORMAT"));
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "setOutputByType");
        }
    }

    /**
     * Renders a single member as JSON, or as an Atom "entry". This overload calls getFormat
     * itself, so it does not depend on earlier calls.
     */
    private void setOutputByType(Member data) {
        final String METHOD_NAME = "setOutputByType";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "setOutputByType", data);
        }
        String format = getFormat();

        if ("json".equals(format)) {
            setOutput(data);
        } else if ("atom".equals(format)) {
            setAtomOutput(data, "entry");
        } else {
            throw new DataFormatException("format of " + format
                    + " is not supported");
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "setOutputByType");
        }
    }

    /**
     * Checks If-None-Match against the tag stored for this format and URI, before any data is
     * read. The result is false when the header is absent or no stored tag exists; it is true only
     * when both exist and are equal.
     */
    private Boolean isEtagMatch(String uri) {
        final String METHOD_NAME = "isEtagMatch";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "isEtagMatch", uri);
        }
        Boolean match = null;

        if (Truth.check(getIfNoneMatch())) {
            Object storedTag = getStoredEtag(getFormat(), uri);

            match = Truth.check(storedTag) && storedTag.equals(getIfNoneMatch());
        } else {
            match = false;
        }
        Boolean outcome = match;

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "isEtagMatch", match);
        }
        return outcome;
    }

    private Boolean isEtagMatch(String uri, Member data) {
        final String METHOD_NAME = "isEtagMatch";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "isEtagMatch",
                    new Object[] { uri, data });
        }

        // Compares If-None-Match with a fresh hash of the data. When they differ, the new hash is sent
        // as the outgoing ETag for this URI.
        String newTag = hashData(data);
        Boolean match = null;
        Object oldTag = getIfNoneMatch();

        if (Truth.check(oldTag)) {
            match = newTag.equals(oldTag);
        } else {
            match = false;
        }

        if (!match) {
            setOutgoingTag(uri, newTag);
        }
        Boolean outcome = match;

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "isEtagMatch", match);
        }
        return outcome;
    }

    /**
     * Same check as the single-member overload, but the tag is hashed from the whole list, so any
     * change in membership, order or any member's updated value changes the tag.
     */
    private Boolean isEtagMatch(String uri, List<Member> data) {
        final String METHOD_NAME = "isEtagMatch";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "isEtagMatch",
                    new Object[] { uri, data });
        }
        String newTag = hashData(data);
        Boolean match = null;
        Object oldTag = getIfNoneMatch();

        if (Truth.check(oldTag)) {
            match = newTag.equals(oldTag);
        } else {
            match = false;
        }

        if (!match) {
            setOutgoingTag(uri, newTag);
        }
        Boolean outcome = match;

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "isEtagMatch", match);
        }
        return outcome;
    }

    /**
     * Gives false for every URI, so the 412 branches in onDelete and onUpdate are not taken.
     */
    private Boolean onEtagNotMatch(String uri) {
        return false;
    }

    /**
     * Sends the tag as the outgoing ETag header.
     */
    private void setOutgoingTag(String uri, String tag) {
        final String METHOD_NAME = "setOutgoingTag";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "setOutgoingTag",
                    new Object[] { uri, tag });
        }
        setEtag(tag);

        if (tagCaching) {
            Map<String, String> map = new LinkedHashMap<String, String>();
            map.put(uri, tag);
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "setOutgoingTag");
        }
    }

    private void resetTag(String uri) {
    }

    /**
     * The tag depends only on the string form of the member's updated property, so two states of a
     * member with the same updated value give the same tag.
     */
    private String hashData(Member member) {
        final String METHOD_NAME = "hashData";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "hashData", member);
        }
        String hash = Etag.computeHashedValue(member.getProperty("updated")
                .toString());

        String value = hash;

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "hashData", hash);
        }
        return value;
    }

    /**
     * Concatenates the per-member hashes in list order and hashes the result. Reordering the same
     * members therefore yields a different tag.
     */
    private String hashData(List<Member> collection) {
        final String METHOD_NAME = "hashData";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "hashData", collection);
        }
        StringBuilder s = new StringBuilder("");

        for (Member m : collection) {
            s.append(hashData(m));
        }
        String hash = Etag.computeHashedValue(s.toString());

        String value = hash;

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "hashData", hash);
        }
        return value;
    }

    /**
     * Query parameters that control paging, ordering and format; getQueryConditions never turns
     * these into filter conditions.
     */
    private static List<String> reservedQueryParms = Arrays.asList("order_by",
                "format_as", "start", "count");

    /**
     * Returns [start, count] when either parameter is present and null otherwise. A missing start
     * defaults to 0, and a missing count defaults to -1. For example, start=10 alone gives [10,
     * -1].
     */
    private List<Integer> getPagingInfo(Map<String, String> queryMap) {
        final String METHOD_NAME = "getPagingInfo";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "getPagingInfo", queryMap);
        }
        List<Integer> result = null;

        if (Truth.check(queryMap)
                    && (queryMap.containsKey("start") || queryMap
                            .containsKey("count"))) {
            String start = (Truth.check(queryMap.get("start"))) ? queryMap
                        .get("start") : "0";
            String count = (Truth.check(queryMap.get("count"))) ? queryMap
                        .get("count") : "-1";

            try {
                Integer startInt = Integer.parseInt(start);
                Integer countInt = Integer.parseInt(count);

                // A negative start, or a count below -1, is rejected the same way as a non-numeric
                // value: it becomes a DataParseException, which dispatch reports as 400. For
                // example, count=-2 fails, but count=-1 passes.
                if ((startInt < 0) || (countInt < -1)) {
                    throw new NumberFormatException();
                }

                return Arrays.asList(startInt, countInt);
            } catch (NumberFormatException e) {
                throw new DataParseException(Messages
                        .___2("BAD_PAGING_PARAMETERS", start, count));
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "getPagingInfo", result);
        }
        return result;
    }

    /**
     * Returns the format_as parameter when present and accepted by Truth.check, else null.
     */
    private static Object getFormatAs(Map<String, String> queryMap) {
        final String METHOD_NAME = "getFormatAs";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "getFormatAs", queryMap);
        }
        String f = null;

        if (Truth.check(queryMap)
                    && Truth.check(queryMap.get("format_as"))) {
            f = queryMap.get("format_as");
        }
        String value = f;

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "getFormatAs", f);
        }
        return value;
    }

    /**
     * Splits order_by on commas with no trimming. For example, "name,-updated" gives [name,
     * -updated], while "name, x" keeps the leading space in " x". Without order_by, the format's
     * default ordering is used.
     */
    private List<String> getOrderByList(Map<String, String> queryMap) {
        final String METHOD_NAME = "getOrderByList";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "getOrderByList", queryMap);
        }
        List<String> orderByList = null;

        if (Truth.check(queryMap)
                    && Truth.check(queryMap.get("order_by"))) {
            orderByList = Arrays.asList(queryMap.get("order_by").split(","));
        } else {
            orderByList = getDefaultOrderBy();
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "getOrderByList", orderByList);
        }
        return orderByList;
    }

    /**
     * Builds one Condition per non-reserved parameter and joins them with and, in parameter order.
     * For example, name=a,b&age=3 gives Condition{name:[a,b]} and Condition{age:"3"}. The result
     * is null when only reserved parameters are present.
     */
    private SqlProvider getQueryConditions(Map<String, String> queryMap) {
        final String METHOD_NAME = "getOrderByList";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "getOrderByList", queryMap);
        }
        SqlProvider queryCondition = null;

        for (Map.Entry<String, String> entry : queryMap.entrySet()) {
            String key = entry.getKey();

            if (!reservedQueryParms.contains(key)) {
                String value = entry.getValue();
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                // A value containing a comma becomes a list of its parts, while a value without
                // one stays a single string.
                String[] segs = value.split(",");

                if (segs.length == 1) {
                    map.put(key, value);
                } else {
                    map.put(key, Arrays.asList(segs));
                }

                // The first condition starts the chain, and each later one is combined through
                // SqlProvider.and, whose result replaces the running condition.
                if (Truth.ensureNotNull(queryCondition)) {
                    queryCondition = queryCondition.and(new Condition(map));
                } else {
                    queryCondition = new Condition(map);
                }
            }
        }
        SqlProvider provider = queryCondition;

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "getOrderByList", queryCondition);
        }
        return provider;
    }
}
