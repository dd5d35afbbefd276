/*
 * Turns a POST request's JSON body into a map, wraps it under the key "kickData" and fires a
 * "fileUpdate" event with that payload. Read and event-firing failures are rethrown as unchecked
 * exceptions.
 */
package zero.file.receiver;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.logging.LogHelper;
import zero.json.Json;

public class FileReceiver {
    private static final String CLASS_NAME = FileReceiver.class.getName();
    private static Logger logger = Logger.getLogger(CLASS_NAME);

    public void onPOST() {
        // The level check means the argument array is only built when FINER tracing is on.
        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, "onPOST", "ENTRY: this: {0}", new Object[]{this});
        }

        try {
            // Decode the JSON body from the request input stream
            @SuppressWarnings({ "unchecked" })
            Map<String,Object> kickData = (Map<String,Object>)Json.decode((InputStream)GlobalContext.zget("/request/input"));

            // Payload for the fileUpdate event
            Map<String,Object> eventData = new HashMap<>(1);
            // Event handlers must read the decoded body under this exact key.
            eventData.put("kickData", kickData);

            // Fire the fileUpdate event
            EventEngine.fire("fileUpdate", eventData);

        } catch (IOException e) {
            // onPOST declares no checked exceptions, so each checked failure is wrapped with its
            // cause kept.
            throw new RuntimeException("Error reading data on POST event", e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Error firing fileUpdate event", e);
        }
    }

}
