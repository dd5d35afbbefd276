package zero.php;

import com.ibm.phpj.xapi.ExtensionBaseImpl;
import com.ibm.phpj.xapi.RuntimeContext;
import com.ibm.phpj.xapi.XAPIErrorType;
import com.ibm.phpj.xapi.XAPIException;
import com.ibm.phpj.xapi.annotations.XAPIArguments;
import com.ibm.phpj.xapi.annotations.XAPIExtension;
import com.ibm.phpj.xapi.annotations.XAPIFunction;
import com.ibm.phpj.xapi.array.XAPIArray;
import com.ibm.phpj.xapi.types.XAPIValueType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;

/**
 * HTTP Connection Extension
 */
@XAPIExtension(value = "ConnectionExtension")
public class ConnectionExtension extends ExtensionBaseImpl
{
    // Logger name
    private final static String CLASSNAME = ConnectionExtension.class.getCanonicalName();

    /**
     * Logger
     */
    private final static Logger _LOGGER = Logger.getLogger(CLASSNAME, "zero.php.connection.messages");

    /**
     * Called to perform an HTTP POST operation.
     */
    @XAPIFunction(value = "connection_post")
    @XAPIArguments(MandatoryArguments = 3,
                   DefaultValueTypes = {XAPIValueType.String, XAPIValueType.Array, XAPIValueType.String},
                   DefaultValues = {"", "", ""})
    public void post(RuntimeContext ctx) throws XAPIException
    {
        // If no header array is passed, an empty map is sent rather than null.
        Map<String, List<Object>> headers = new HashMap<String, List<Object>>();
        String body = null;

        // First argument is URL
        String url = ctx.getStringArgument(0).getString();

        // Second argument is an array containing headers
        if (ctx.countArguments() > 1)
        {
            headers = preProcessHeader(ctx.getArrayArgument(1));
        }

        // Third argument is a String representing the request body.
        if (ctx.countArguments() > 2)
        {
            // http post body.
            body = ctx.getStringArgument(2).getString();
        }

        // Errors thrown while building the result, such as reading the body, are also caught here
        // and become warnings.
        try
        {
            Connection.Response result = Connection.doPOST(url, headers, body);

            XAPIArray retval = postProcessMessage(ctx, result);

            //  If everything ok, return the result.
            ctx.setReturnValue(retval);
        }
        catch (Exception ex)
        {
            // If we get an exception, we will not cause PHP to throw an exception but will raise a
            // warning instead.
            getRuntimeServices().raiseError(XAPIErrorType.Warning, _LOGGER.getResourceBundle(),
                                            "CONNECTION_FAILED_POST",
                                            new Object[] {url, ex});
            // After the warning the script gets null instead of an exception, so callers must
            // check for null.
            ctx.setReturnValue(null);
        }
    }

    /**
     * Called to perform an HTTP GET operation on the Connection class
     */
    @XAPIFunction(value = "connection_get")
    @XAPIArguments(MandatoryArguments = 1,
                   DefaultValueTypes = {XAPIValueType.String, XAPIValueType.Array},
                   DefaultValues = {"", ""})
    public void get(RuntimeContext ctx) throws XAPIException
    {
        XAPIArray retval = null;

        // Pull out URL
        String url = ctx.getStringArgument(0).getString();

        // Pull out headers
        Map<String, List<Object>> headers = new LinkedHashMap<String, List<Object>>();
        // The header argument is optional, so it is read only when present.
        if (ctx.countArguments() > 1)
        {
            headers = preProcessHeader(ctx.getArrayArgument(1));
        }

        try
        {
            Connection.Response result = Connection.doGET(url, headers);
            // If there is no response, the call returns null without raising a warning.
            if (result != null)
            {
                retval = postProcessMessage(ctx, result);
            }

            //  If everything ok, return the result.
            ctx.setReturnValue(retval);
        }
        catch (Exception ex)
        {
            // If we get an exception, we will not cause PHP to throw an exception but will raise a
            // warning instead.
            getRuntimeServices().raiseError(XAPIErrorType.Warning, _LOGGER.getResourceBundle(),
                                            "CONNECTION_FAILED_GET",
                                            new Object[] {url, ex});
            ctx.setReturnValue(null);
        }
    }

    private XAPIArray postProcessMessage(RuntimeContext ctx, Connection.Response msg)
    throws ConnectionException, IOException
    {
        //  Create return array.
        XAPIArray retval = ctx.createArray();

        // Set response headers.
        XAPIArray headerArray = ctx.createArray();
        // There can be duplicate headers so we may need to create an array instead of a String.
        Set<String> headers = msg.getResponseHeaderKeys();
        for (String header : headers)
        {
            // Null header names are skipped because they cannot serve as keys in the PHP array.
            if (header != null)
            {
                Object value = msg.getResponseHeader(header);
                // A header with several values is copied into an Object[] so PHP receives an array
                // of values. A single value is unwrapped to a scalar. An empty list becomes an
                // empty array.
                if (value instanceof List)
                {
                    List valueList = (List)value;
                    if (valueList.size() == 1)
                    {
                        value = valueList.get(0);
                    }
                    else
                    {
                        int index = 0;
                        Object[] valueArr = new Object[valueList.size()];
                        for (Object subValue : valueList)
                        {
                            valueArr[index++] = subValue;
                        }
                        value = valueArr;
                    }
                }
                headerArray.put(header, value);
            }
        }
        // The PHP result always has three keys: "status", "headers" and "body".
        retval.put("status", msg.getResponseStatus());
        retval.put("headers", headerArray);
        retval.put("body", msg.getResponseBodyAsString());
        return retval;
    }

    /**
     * Convert an XAPIArray of headers to a Map of header name to value list
     */
    private Map<String, List<Object>> preProcessHeader(XAPIArray arr)
    {
        // XAPI encodes arrays as Map<Object, Object>
        Map<String, List<Object>> retMap = new HashMap<String, List<Object>>();
        Map headerMap = arr.getMap();
        for(Object key : headerMap.keySet())
        {
            ArrayList<Object> headerList = new ArrayList<Object>();
            Object value = headerMap.get(key);

            // A value that is neither a String nor an array still registers the header name, but
            // with an empty value list.
            if (value instanceof String)
            {
                headerList.add(value);
            }
            else if (value instanceof XAPIArray)
            {
                XAPIArray headerVals = (XAPIArray)value;
                for (Object key2 : headerVals.getMap().keySet())
                {
                    // Only the values of a nested array are kept, each read as a String in the
                    // array's own order. Its keys are dropped.
                    Object val = headerVals.get(key2, false, XAPIValueType.String);
                    headerList.add(val);
                }
            }

            // Each header name maps to a fresh list, so one name never shares values with another.
            retMap.put((String)key, headerList);
        }
        return retMap;
    }
}
