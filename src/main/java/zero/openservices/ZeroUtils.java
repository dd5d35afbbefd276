package zero.openservices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.etags.Etag;
import zero.core.logging.LogHelper;
import zero.resource.Member;
import zero.resource.Type;
import zero.resource.TypeCollection;
import zero.resource.exceptions.DataStreamException;
import zero.resource.exceptions.TypeDoesNotExistException;

/**
 * Supporting utilities for the RESTful service.
 *
 */
public class ZeroUtils {
    /*
     * Get the request InputStream from the global context.
     */
    public static InputStream getInputStream() {
        return (InputStream) GlobalContext.zget("/request/input");
    }
    /**
     * Sets the response status in the global context. This method is for use when sending
     * positive response status (e.g., 201, 204).
     * 
     * @param sc
     */
    public static void setStatus(int sc) {
        GlobalContext.zput("/request/status", sc);
    }

    /*
     * Sets an outgoing response header in the global context.
     */
    public static void setHeader(String name, String value) {
        GlobalContext.zput("/request/headers/out/"+name, value);
    }
    /*
     * Get the response OutputStream from the global context.
     */
    public static OutputStream getOutputStream() {
        return (OutputStream) GlobalContext.zget("/request/outputStream");
        
    }
    /*
     * Get an incoming request header from the global context.
     */
    public static String getHeader(String headerName) {
        return (String) GlobalContext.zget("/request/headers/in/"+headerName);
    }

    public static byte[] getBytesFromRequestBody() {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            InputStream inputStream = getInputStream();

            int length;
            // Reads in 1024-byte chunks until read no longer returns a positive count, which is -1
            // at end of stream. An empty body yields a zero-length array. An IOException is
            // rethrown unchecked as DataStreamException.
            while ((length = inputStream.read(buffer)) > 0) {
                baos.write(buffer, 0, length);
            }
        } catch (IOException e) {
            throw new DataStreamException(Localizer.getString("ZeroUtils.BYTE_PROBLEM"), e);
        }

        return baos.toByteArray();
    }
    
    /**
     * Write supplied bytes to response stream and close the stream.
     * @param bytes
     */
    public static void writeToAndCloseStream(byte[] bytes) {
        try {
            getOutputStream().write(bytes);
            getOutputStream().flush();
            // Flushes before closing. After this call the response stream is closed and takes no
            // further writes.
            getOutputStream().close();
        } catch (IOException e) {
            throw new DataStreamException(Localizer.getString("ZeroUtils.STREAM_ERROR"), e);
        }
    }

    /**
     * Create new "current version" resource member assuming no version currently exists.
     * This method does not archive previous version (if such exists). This method should
     * be called after an update or delete has occurred and the original current version 
     * has been copied prior to the update.
     * 
     * @param isDeleted denotes whether we're creating a tombstone
     * @param resourceContent
     * @param resourceURI
     * @return current version member
     */
    public static Member createCurrentVersion(boolean isDeleted, byte[] resourceContent, String resourceURI) {
        // The content type is copied from the incoming request header, so it is stored as null
        // when the client sent none.
        String contentType = (String)GlobalContext.zget("/request/headers/in/Content-Type");

        Map<String, Object> member = new HashMap<String, Object>();
        member.put("uri_id", resourceURI);
        member.put("content_type", contentType);
        member.put("content", resourceContent);
        member.put("tombstone", isDeleted);
        member.put("is_current", "true");
        // The ETag is computed from the stored content, so a version's length is recoverable from
        // the part after the underscore.
        member.put("etag", calculateETag(resourceContent));
        return getSRSType().create(member);
    }


    /**
     * Archive current version of resource and create a new version. Old version gets
     * is_current property set to false. (Application can query to get all old versions of the
     * resource because all of them have the same URI.) 
     * 
     * @param srs the current version to archive
     * @param resourceContent
     * @return the new current version member
     */
    public static Member updateResource(Member srs, byte[] resourceContent) {
        // Archiving comes before creating so that at most one member per URI has is_current set;
        // findMemberByURI throws when it finds more than one. If the create fails after this step,
        // the URI is left with no current version.
        archiveVersion(srs); 

        String resourceURI = (String) srs.getProperty("uri_id");
        boolean isDeleted = false;
        return createCurrentVersion(isDeleted, resourceContent, resourceURI);
    }

    /**
     * Simply set the specified Member's is_current property to boolean false.
     * @param srs
     */
    public static void archiveVersion(Member srs) {
        srs.setProperty("is_current", Boolean.FALSE);
        getSRSType().update(srs);
    }
    
    /**
     * Archive current version, create new version w/ trivial content & 
     * tombstone property set to true. This marks the resource indicated
     * by the srs param as deleted.
     * @param srs
     */
    public static void deleteCurrentVersion(Member srs) {
        archiveVersion(srs);
        boolean isDeleted = true;
        // A tombstone carries empty content, so its ETag always ends in "_0".
        createCurrentVersion(isDeleted, new byte[0], (String) srs.getProperty("uri_id"));
    }

    /*
     * The ETag is the current time in milliseconds and the content length, joined by an underscore.
     */
    public static String calculateETag(byte[] resourceContent) {
        String numberOfBytes = String.valueOf(resourceContent.length);
        String tstamp = String.valueOf(System.currentTimeMillis());
        // The ETag is the time, an underscore, then the length. At 1000 ms with 12 bytes it is
        // "1000_12". Two versions of one URI written in the same millisecond with equal length get
        // the same ETag, and findResourceByRevisionID then throws for that revision.
        return tstamp + UNDERSCORE + numberOfBytes;
    }
    
    /**
     * Find the one and only "current" version of the resource represented by the param.
     * @param resourceURI
     * @return Member with the requested uri
     */
    public static Member findMemberByURI(String resourceURI) {
        Map<String, Object> query = new HashMap<String, Object>();
        query.put("uri_id", resourceURI);
        query.put("is_current", Boolean.TRUE);
        List<Member> members = getSRSType().list(query);
        // More than one current member for a URI breaks the one-current rule. It is reported as an
        // unchecked exception rather than picking one. No match returns null.
        if(members.size() > 1) {
            String msg = Localizer.getString("ZeroUtils.TOO_MANY_INSTANCES",
                    resourceURI, members.size(), SRS_TYPE);
            throw new RuntimeException(msg);
        }
        if (members.size() == 0) {
            return null;
        }
        return members.get(0);
    }
    
    /*
     * Find the one and only version of the resource represented by the URI and revision ID.
     */
    public static Member findResourceByRevisionID(String resourceURI, String revisionID) {
        Map<String, Object> query = new HashMap<String, Object>();
        query.put("uri_id", resourceURI);
        query.put("etag", revisionID);
        List<Member> members = getSRSType().list(query);
        // The same single-match rule applies to a URI and revision pair, and null is returned when
        // nothing matches.
        if(members.size() > 1) {
            String msg = Localizer.getString("ZeroUtils.TOO_MANY_REVSION_INSTANCES",
                    resourceURI, revisionID, members.size(), SRS_TYPE);
            throw new RuntimeException(msg);
        }
        if (members.size() == 0) {
            return null;
        }
        return members.get(0);
    }

    /**
     * Get all versions of a resource, even those that have been archived. The most
     * recent version is first in the list.
     * @param resourceURI
     * @return List of members
     */
    public static List<Member> findAllVersions(String resourceURI) {
        // ETags begin with the creation time in milliseconds, so a descending sort on etag lists
        // later versions before earlier ones.
        Map<String, Object> query = new HashMap<String, Object>();
        query.put("uri_id", resourceURI);
        // use '-etag' to get newest first
        return getSRSType().orderBy(Arrays.asList("-etag")).list(query);
    }

    /**
     * Return the request URI with any query parameters removed.
     * 
     * @return the request URI path without query parameters
     */
    public static String getResourceURI() {
        final String METHOD_NAME = "getResourceURI";

        String requestPath = (String) GlobalContext.zget("/request/uri");
        String pathWithoutQueryParams;

        // Cuts at the first "?", so "/res/a?revision=1000_12" becomes "/res/a". A path with no "?"
        // is returned unchanged.
        int paramsIndex = requestPath.indexOf("?");
        if (paramsIndex == -1) {
            pathWithoutQueryParams = requestPath;
        } else {
            pathWithoutQueryParams = requestPath.substring(0, paramsIndex);
        }

        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "/request/uri = " + requestPath
                    + ", last URI component = " + pathWithoutQueryParams);
        }
        return pathWithoutQueryParams;
    }

    /*
     * Return a Date object for a valid value of an If-Modified-Since header. If
     * no header is provided, return null. Throw an exception if the header value
     * isn't valid.
     */
    public static Date getModifiedSinceHeader() {
        Date modifiedSinceDate = null;

        String modifiedSince = (String) GlobalContext.zget("/request/headers/in/If-Modified-Since");
        if (null != modifiedSince) {
            try {
                // Parsed with a copy of the GMT formatter. An absent header gives null, while a
                // malformed one raises an unchecked exception instead of being ignored.
                modifiedSinceDate = clone(HTTPDATE_FORMATTER).parse(modifiedSince);
            } catch (ParseException e) {
                String msg = Localizer.getString("ZeroUtils.IMS_HEADER_PROBLEM");
                throw new RuntimeException(msg, e);
            }
        }

        return modifiedSinceDate;
    }
    /**
     * Return the simplestoredresources type or throw an unchecked exception.
     * @return the simplestoredresources type
     */
    public static Type getSRSType() {
        Type srsType = TypeCollection.retrieve(SRS_TYPE);
        if (null == srsType) {
            // A missing type is reported as an unchecked TypeDoesNotExistException, so callers
            // never receive a null type.
            throw new TypeDoesNotExistException(
                    Localizer.getString("ZeroUtils.TYPE_DOES_NOT_EXIST", SRS_TYPE));
        }
        return srsType;
    }

    public static Date sqlTimestampToDate(Timestamp timestamp) {

        try {
            // The string is parsed in the JVM default time zone, since TS_FORMATTER has none set.
            // A string that fails to parse gives null rather than an exception.
            final Date asDate = clone(TS_FORMATTER).parse(clone(TS_FORMATTER).format(timestamp));
            
            return asDate;
        }
        catch (ParseException e) {
            return null;
        }
    }

    /**
     * Thread-safe way to convert timestamp (from SRS DB) to Http date format.
     */
    public static String sqlTimestampToHTTPDate(Timestamp timestamp) {
        return clone(HTTPDATE_FORMATTER).format(timestamp);
    }

    /**
     * Generic handler for setting response headers, status and writing the data.
     */
    public static void setResponseBody(byte[] response, int status) {
        // add the response body; this sets the Content-Length header too.
        ZeroUtils.setHeader("Content-Length", String.valueOf(response.length));
        ZeroUtils.setStatus(status);

        // Headers and status are stored before this call because it writes the body and closes the
        // response stream.
        ZeroUtils.writeToAndCloseStream(response);
        
    }

    /**
     * Call after a success operation on the SRS to set some standard headers
     * that are appropriate for 2xx success response statuses.
     * @param theResource
     */
    public static void setSomeResponseHeaders(Member theResource) {
        final String METHOD_NAME = "setSomeResponseHeaders";
        
        // The Content-Location header is set on GET and HEAD responses.
        String method = (String)GlobalContext.zget("/request/method");
        
        // is this a GET or HEAD?
        boolean isGETorHEAD = (   "GET".equals(method) 
                               || "HEAD".equals(method)
                               );
        
        String etagValue = (String)theResource.getProperty("etag");
        String resourceURI = (String) theResource.getProperty("uri_id");
        // Only GET and HEAD responses get Content-Location, which names this exact revision, e.g.
        // "/res/a?revision=1000_12".
        if (isGETorHEAD)
            setHeader("Content-Location", resourceURI + "?revision=" + etagValue);
        
        String contentType = (String) theResource.getProperty("content_type");
        setHeader("Content-Type", contentType);

        // The "updated" property must hold a java.sql.Timestamp; any other type fails this cast
        // with a ClassCastException.
        Timestamp resourceLastModifiedTS = (Timestamp) theResource.getProperty("updated");
        String resourceLastModified = sqlTimestampToHTTPDate(resourceLastModifiedTS);

        if(logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "setting Last-Modified to " + resourceLastModified);
        }
        ZeroUtils.setHeader("Last-Modified", resourceLastModified);
        
        if(logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME,
                    "setting ETag header to " + etagValue);
        }
        Etag.setEtagHeader(etagValue);

    }

    /*
     * java.text.SimpleDateFormat not thread-safe. Clone for thread-safety.
     */
    private static SimpleDateFormat clone(SimpleDateFormat formatter) {
        // Each parse or format works on a private copy, so the shared static formatters are never
        // mutated by concurrent requests. The copy keeps the original's time zone, so HTTP dates
        // stay in GMT.
        return (SimpleDateFormat) formatter.clone();
    }
    
    
    private static final String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String HTTPDATE_PATTERN = "EEE, dd MMM yyyy HH:mm:ss zzz";
    private static final SimpleDateFormat TS_FORMATTER = new SimpleDateFormat(TIMESTAMP_PATTERN);
    /**
     * The GMT time zone is set on this formatter in the static block below, and every clone made
     * from it inherits that zone.
     */
    private static final SimpleDateFormat HTTPDATE_FORMATTER = new SimpleDateFormat(HTTPDATE_PATTERN, Locale.US);
    static {
        /* HTTP dates are expressed in GMT. */
        HTTPDATE_FORMATTER.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    private static final String SRS_TYPE = "simplestoredresources";
    private static final String UNDERSCORE = "_";

    private static final String CLASS_NAME = ZeroUtils.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.openservices.messages");

}
