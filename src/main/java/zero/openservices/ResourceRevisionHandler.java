package zero.openservices;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.resource.Member;

/**
 * Handle individual revisions of a resource.
 *
 */
public class ResourceRevisionHandler extends BaseResourceHandler {

	/**
	 * Create a ResourceRevisionHandler object.
	 * 
	 */
	public ResourceRevisionHandler () {
		// The level check skips building the message string when FINEST is off.
		if (logger.isLoggable(Level.FINEST))
			logger.log (Level.FINEST, "inited " + CLASS_NAME);
	}

	/**
	 * Handles POST requests. This operation is not supported on individual
	 * revisions.
	 */
	public void onPOST () {
		setHandledByHeader();

		// Individual revisions are read-only, and the Allow header lists the methods a client may
		// retry with.
		ZeroUtils.setHeader ("Allow", "GET, HEAD");
		ZeroUtils.setResponseBody (EMPTY_RESPONSE, 405);
	}

	/**
	 * Handles PUT requests. This operation is not supported on individual
	 * revisions.
	 */
	public void onPUT () {
		setHandledByHeader();

		ZeroUtils.setHeader ("Allow", "GET, HEAD");
		ZeroUtils.setResponseBody (EMPTY_RESPONSE, 405);
	}

	/**
	 * Handles DELETE requests. This operation is not supported on individual
	 * revisions.
	 */
	public void onDELETE () {
		setHandledByHeader();

		ZeroUtils.setHeader ("Allow", "GET, HEAD");
		ZeroUtils.setResponseBody (EMPTY_RESPONSE, 405);
	}

	/**
	 * Handle GET request.
	 * 
	 */
	public void onGET () {
		final String METHOD_NAME = "onGET";

		if (logger.isLoggable(Level.FINER))
			logger.entering (CLASS_NAME, METHOD_NAME);

		// Set before the lookup so the X-HandledBy header is present on the 404 and 400 responses
		// too.
		setHandledByHeader();

		// Get the revision id from the event
		String revisionID = (String) GlobalContext.zget ("/event/revision");
		if (logger.isLoggable(Level.FINE))
			LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "revision id = " + revisionID);

		try {
			// Parse URI and find the resource.
			String resourceURI = ZeroUtils.getResourceURI();
			Member theResource = ZeroUtils.findResourceByRevisionID (resourceURI, revisionID);

			// If no such resource exists, return a 404
			if (null == theResource) {
				if (logger.isLoggable(Level.FINE))
					LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Resource " + resourceURI + ", " + revisionID + " does not exist");

				ZeroUtils.setResponseBody (EMPTY_RESPONSE, 404);
			}

			else {
				// The tombstone flag is only logged here. A revision marked deleted is still
				// returned with 200 and its content.
				if (logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Resource " + resourceURI + ", " + revisionID + " exists");
					LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Is resource marked as deleted? " + theResource.getProperty ("tombstone"));
				}

				// Get resource bytes from resource event object
				byte[] resourceBytes = (byte[])theResource.getProperty("content");

				// Set ETag and Last-Modified response headers for the resource
				ZeroUtils.setSomeResponseHeaders (theResource);

				// Add bytes resource response body and 200 status code.
				ZeroUtils.setResponseBody (resourceBytes, 200);
			}

		}

		// Unhandlable error in query
		catch (Exception e) {
			if (logger.isLoggable(Level.FINE))
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "query generated an exception: " + String.valueOf(e.getCause()) + " ... " + e.getMessage());
			// Any exception from the lookup or from building the response becomes 400 with an
			// empty body. The cause is only logged at FINE.
			ZeroUtils.setResponseBody (EMPTY_RESPONSE, 400);
		}

		if (logger.isLoggable(Level.FINER))
			logger.exiting (CLASS_NAME, METHOD_NAME);
	}

	// Add class name to logger to enable it to appear correctly in logging output.
	private static final String CLASS_NAME = ResourceRevisionHandler.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger (ResourceRevisionHandler.CLASS_NAME, "zero.openservices.messages");

}
