/*
 * Handles a POST whose JSON body describes feed operations. It checks that the request content
 * type is JSON, decodes the body into a map and hands it to AjaxAPIManager, which writes the
 * response.
 */
package zero.assemble.flow.handler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import zero.assemble.flow.util.MIME;
import zero.core.context.GlobalContext;
import zero.json.Json;

/**
 * zero.assemble.flow.handler.AjaxAPIHandler accepts the JSON POST request and
 * runs the feed operations it describes.
 * 
 */
public class AjaxAPIHandler {

	public void onPOST() {
		String contentType = (String)GlobalContext.zget("/request/headers/in/Content-Type");
		MIME mime = new MIME(contentType);
		// A body that is not JSON is rejected before the input is read.
		if (!mime.isJSON()) {
			throw new RuntimeException("Accept the JSON content only!");
		}
		
		InputStream input = null;
		
		try {

			input = (InputStream) GlobalContext.zget("/request/input");
			
			Object request = Json.decode(input);
			
			AjaxAPIManager.instance.execute((Map)request);
			
		} catch (Exception ex) {
			throw new RuntimeException("Failed to execute the Feed JavaScript API!", ex);
		} finally {
			// The request input is closed whether or not execution succeeded.
			if (input != null) {
				try {
					input.close();
				} catch (IOException ex) {
					throw new RuntimeException("Failed to close the input stream", ex);
				}
			}
		}

		
	}	
}
