package zero.openservices;

import java.sql.Timestamp;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.etags.PreconditionValidator;
import zero.core.logging.LogHelper;
import zero.resource.Member;

/**
 * Handle requests to access "simple" resources. A simple resource essentially
 * consists entirely of content. Any PUTs to the resource simply change its
 * content, and DELETEs mark the current version as deleted.
 *
 */
public class SimpleResourceStorageHandler extends BaseResourceHandler {

	/**
	 * 
	 * Create a SimpleResourceStorageHandler object.
	 * 
	 */
	public SimpleResourceStorageHandler () {
		if (logger.isLoggable(Level.FINEST)) {
			logger.log (Level.FINEST, "inited " + CLASS_NAME);
		}
	}

	/**
	 * Handle GET request.
	 *
	 */
	public void onGET() {
		final String METHOD_NAME = "onGET";

		if (logger.isLoggable(Level.FINER)) {
			logger.entering (CLASS_NAME, METHOD_NAME);
		}

		// Set before the lookup so every response, including 404, 410 and 400, carries the header.
		setHandledByHeader();

		// Set up status code
		int successStatus = -1;

		try {
			// Parse URI and find the resource.
			String resourceURI = ZeroUtils.getResourceURI();
			Member theResource = ZeroUtils.findMemberByURI (resourceURI);

			// If no such resource exists, return a 404
			if (null == theResource) {
				if (logger.isLoggable(Level.FINE))
					LogHelper.log (logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Resource " + resourceURI + " does not exist");

				ZeroUtils.setResponseBody (EMPTY_RESPONSE, 404);
			}

			else {
				if (logger.isLoggable(Level.FINE))
					LogHelper.log (logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Resource " + resourceURI + " exists");

				// If resource has been deleted, return a 410 with no body
				boolean isResourceDeleted = (Boolean) theResource.getProperty("tombstone");

				// If resource is marked as deleted, return a 410
				if (isResourceDeleted) {
					if (logger.isLoggable(Level.FINE)) {
						LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Resource is marked as deleted");
					}

					// The ETag and Last-Modified of the deleted version are still sent with the
					// 410.
					ZeroUtils.setSomeResponseHeaders (theResource); // Extra, but let's keep it consistent
					ZeroUtils.setResponseBody (EMPTY_RESPONSE, 410);
				}

				else {
					boolean isCacheConditionMet = processCacheConditionals (theResource);
					// The status left by processCacheConditionals is used only when the
					// conditionals fail. Success overrides it with 200.
					successStatus = (Integer) GlobalContext.zget ("/request/status");

					if (isCacheConditionMet) {
						successStatus = 200;

						// Get resource bytes from resource event object
						byte[] resourceBytes = (byte[])theResource.getProperty("content");

						// Set ETag and Last-Modified response headers for the resource
						ZeroUtils.setSomeResponseHeaders (theResource);

						// Set resource's bytes into the response & set status code
						ZeroUtils.setResponseBody (resourceBytes, successStatus);
					}

					else {
						// Headers are sent with the status the conditional check chose, and no
						// body.
						ZeroUtils.setSomeResponseHeaders (theResource);
						ZeroUtils.setResponseBody (EMPTY_RESPONSE, successStatus);
					}
				}
			}
		}

		// Unhandlable error in query.
		catch (Exception e) {
			if (logger.isLoggable(Level.FINE))
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Unhandlable exception", e);

			// Any exception, including a failed lookup, becomes 400 with an empty body.
			ZeroUtils.setResponseBody (EMPTY_RESPONSE, 400);
		}

		if (logger.isLoggable(Level.FINER))
			logger.exiting (CLASS_NAME, METHOD_NAME);

	}

	/**
	 * Handle POST request. Simple resources don't support POST.<br><br>
	 *
	 * POST on a simple-resource URI always fails with error code
	 * "405 Method Not Allowed", with an "Allow" header describing the
	 * supported methods.
	 */
	public void onPOST () {
		setHandledByHeader();

		ZeroUtils.setHeader ("Allow", "GET, HEAD, PUT, DELETE");
		ZeroUtils.setResponseBody (EMPTY_RESPONSE, 405);
	}

	/**
	 * Handle PUT request
	 *
	 */
	public void onPUT () {
		final String METHOD_NAME = "onPUT";

		if (logger.isLoggable(Level.FINER)) {
			logger.entering (CLASS_NAME, METHOD_NAME);
		}

		setHandledByHeader();

		// Set up status code
		int successStatus = -1;

		try {
			// Parse URI and find the resource.
			String resourceURI = ZeroUtils.getResourceURI();

			// Get the content type from the HTTP request headers.
			String contentType = (String) GlobalContext.zget ("/request/headers/in/Content-Type");
			if (logger.isLoggable(Level.FINE))
				LogHelper.log (logger, Level.FINE, CLASS_NAME, METHOD_NAME, "contentType is " + contentType);

			// A PUT request without a content type header is a bad request.
			if (null == contentType) {
				// No resource lookup or conditional check is done, and the empty 400 is sent
				// below.
				successStatus = 400;

				if (logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Bad PUT request: no \'Content-Type\' header");
				}
			}

			else {
				Member srs = ZeroUtils.findMemberByURI (resourceURI);
				// srs may be null, and processCacheConditionals treats that as a missing resource.
				// For example, a PUT with If-None-Match to a new URI yields 201, a PUT with a
				// failing If-Match to an existing one yields 409, and a PUT with neither header
				// yields 400.
				boolean isCacheConditionMet = processCacheConditionals (srs);

				// Set up successStatus
				successStatus = (Integer) GlobalContext.zget ("/request/status");

				if (isCacheConditionMet){
					// The body is read only after the conditionals pass, so a failed precondition
					// leaves it unread.
					byte[] resourceContent = ZeroUtils.getBytesFromRequestBody();

					if (logger.isLoggable(Level.FINE)) {
						LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "contains " + resourceContent.length + " bytes");
					}

					// If the resource already exists, just update it with the
					// provided contents.
					if (null != srs) {
						if (logger.isLoggable(Level.FINE)) {
							LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Resource " + resourceURI + " already exists");
						}

						srs = ZeroUtils.updateResource (srs, resourceContent);
						successStatus = 200;
					}

					// If the resource doesn't already exist, create it with
					// the provided contents.
					else {
						if (logger.isLoggable(Level.FINE)) {
							LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Resource " + resourceURI + " does not yet exist");
						}

						boolean isDeleted = false;
						srs = ZeroUtils.createCurrentVersion (isDeleted, resourceContent, resourceURI);
						successStatus = 201;

						String scheme = (String) GlobalContext.zget ("/request/scheme");
						String serverName = (String) GlobalContext.zget ("/request/serverName");
						Integer serverPort = (Integer) GlobalContext.zget ("/request/serverPort");
						String resourceFullURI = scheme + "://" + serverName + ":" + serverPort + resourceURI;

						if (logger.isLoggable(Level.FINE)) {
							LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "resourceURI = " + resourceURI + ", resourceFullURI = " + resourceFullURI);
						}

						ZeroUtils.setHeader ("Location", resourceFullURI);
					}

					// This runs for both update and create. srs holds the new current version.
					ZeroUtils.setSomeResponseHeaders (srs);
				}
			}

			// Every path above assigns a real status, so the initial -1 is never sent. A failed
			// conditional sends the status that processCacheConditionals left in the context.
			ZeroUtils.setResponseBody (EMPTY_RESPONSE, successStatus);

		}

		// Unhandlable error in query.
		catch (Exception e) {
			if (logger.isLoggable(Level.FINE))
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Unhandlable exception", e);

			ZeroUtils.setResponseBody (EMPTY_RESPONSE, 400);
		}

		if (logger.isLoggable(Level.FINER))
			logger.exiting (CLASS_NAME, METHOD_NAME);

	}

	/**
	 * Handle DELETE request.
	 */
	public void onDELETE () {
		final String METHOD_NAME = "onDELETE";

		if (logger.isLoggable(Level.FINER)) {
			logger.entering (CLASS_NAME, METHOD_NAME);
		}

		setHandledByHeader();

		// Set up response status code
		int successStatus = -1;

		try {
			// Parse URI and find the resource.
			String resourceURI = ZeroUtils.getResourceURI();
			Member theResource = ZeroUtils.findMemberByURI (resourceURI);

			// If no such resource exists, return a 404
			if (null == theResource) {
				if (logger.isLoggable(Level.FINE))
					LogHelper.log (logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Resource " + resourceURI + " does not exist");

				successStatus = 404;
			}

			else {
				if (logger.isLoggable(Level.FINE))
					LogHelper.log (logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Resource " + resourceURI + " exists");

				// If resource has been deleted, return a 410 with no body
				boolean isResourceDeleted = (Boolean) theResource.getProperty("tombstone");

				// If resource is marked as deleted, return a 410
				if (isResourceDeleted) {
					// A tombstoned resource is answered before the conditionals run, so a repeated
					// DELETE gives 410 whatever headers it carries.
					successStatus = 410;
				}

				else {
					boolean isCacheConditionMet = processCacheConditionals (theResource);
					successStatus = (Integer) GlobalContext.zget ("/request/status");

					// A failed conditional skips the delete and keeps the status from
					// processCacheConditionals.
					if (isCacheConditionMet) {
						ZeroUtils.deleteCurrentVersion (theResource);
						successStatus = 200;
					}
				}
			}

			ZeroUtils.setResponseBody (EMPTY_RESPONSE, successStatus);
		}

		// Unhandlable error in query.
		catch (Exception e) {
			if (logger.isLoggable(Level.FINE))
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Unhandlable exception", e);

			ZeroUtils.setResponseBody (EMPTY_RESPONSE, 400);
		}

		if (logger.isLoggable(Level.FINER))
			logger.exiting (CLASS_NAME, METHOD_NAME);

	}

	/**
	 * This method handles cache conditionals for a resource, such as If-Match,
	 * If-None-Match, If-Modified-Since, and If-Unmodified-Since.
	 * 
	 * <p>Statuses are set in the Zero Context, either by the
	 * PreconditionValidator or explicitly here: 400 when no cache conditional
	 * is supplied for a request other than GET or HEAD, 409 when an If-Match or
	 * If-None-Match fails on an existing resource for a request other than GET
	 * or HEAD, and 412 when If-Match is supplied for a missing resource.
	 * 
	 * @throws IllegalStateException if the resource is missing and no usable
	 *         cache conditional was supplied
	 * 
	 * @param theResource The resource whose cache conditionals should be processed
	 * 
	 * @return Whether the cache conditionals have been satisfied (ready to
	 *         process the body of the request) or not
	 */
	protected boolean processCacheConditionals (Member theResource) {
		final String METHOD_NAME = "processCacheConditionals";

		// See whether there's already a resource corresponding to the resourceURI.
		boolean resourceExists = (null != theResource);

		// If so, then get its ETag and last-modified date (needed for making
		// evaluations of cache-conditional headers).
		String resourceETag = null;
		java.util.Date resourceLastModified = null;

		if (resourceExists) {
			java.sql.Timestamp resourceLastModifiedTS = (java.sql.Timestamp)theResource.getProperty ("updated");
			resourceLastModified = ZeroUtils.sqlTimestampToDate (resourceLastModifiedTS);

			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "resourceLastModified = " + resourceLastModified);
			}

			resourceETag = (String)theResource.getProperty ("etag");
 
		    if (null != resourceLastModified && logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Current date = " + (new java.util.Date()));
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Resource's ETag = " + resourceETag);
			}
		}

		// Find out which cache conditional headers are contained in
		// the incoming request.
		boolean isIfMatchETag = null != ZeroUtils.getHeader ("If-Match");
		boolean isIfNoneMatchETag = null != ZeroUtils.getHeader ("If-None-Match");
		boolean isIfModifiedSince = null != ZeroUtils.getHeader ("If-Modified-Since");
		boolean isIfUnmodifiedSince = null != ZeroUtils.getHeader ("If-Unmodified-Since");
		String method = (String) GlobalContext.zget ("/request/method");
		// This is an exact, case-sensitive match against the method name in the context.
		boolean isGETorHEAD = "GET".equals (method) || "HEAD".equals (method);

		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "isIfMatchETag=" + isIfMatchETag + ", " +
                                      "isIfNoneMatchETag=" + isIfNoneMatchETag + ", " +
                                      "isIfModifiedSince=" + isIfModifiedSince + ", " +
                                      "isIfUnmodifiedSince=" + isIfUnmodifiedSince
                                  );
		}

		boolean isCacheConditionMet = false;

		// PreconditionValidator.validate will also need to be called if
		// there's no existing resource and If-Modified-Since and/or
		// If-Unmodified-Since has been supplied in a request.
		boolean canUsePreconditionValidator = resourceExists ||
											  isIfModifiedSince ||
											  isIfUnmodifiedSince
											  ;

		// If no cache-conditional header was supplied, it's an error, unless
		// the HTTP verb is GET or HEAD.
		boolean noCacheConditionalSupplied = !isIfMatchETag && !isIfNoneMatchETag && !isIfModifiedSince && !isIfUnmodifiedSince;

		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "canUsePreconditionValidator=" + canUsePreconditionValidator + ", " +
                                      "noCacheConditionalSupplied=" + noCacheConditionalSupplied
			);
		}
	
		// This check runs first, so a PUT or DELETE with no conditional header gets 400 before the
		// validator is consulted. GET and HEAD without headers fall through and reach the
		// validator only when the resource exists.
		if (noCacheConditionalSupplied && !isGETorHEAD) {
			isCacheConditionMet = false;
			ZeroUtils.setStatus (400);
		}

		// If there is a resource, or If-Modified-Since or If-Unmodified-Since
		// was supplied, test the current resource's ETag (or last-modified
		// time) against the cache-conditional headers of the request. The
		// validator sets the status code in the Zero Context.
		else if (canUsePreconditionValidator) {
			// When the resource is missing, both arguments are null.
			isCacheConditionMet = PreconditionValidator.validate (resourceETag, resourceLastModified);
			int cacheConditionalStatus = (Integer) GlobalContext.zget ("/request/status");

			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "isCacheConditionMet=" + isCacheConditionMet + ", " +
                                      "cacheConditionalStatus=" + cacheConditionalStatus
				);
			}

			// A failing If-Match on an existing resource gives a 409, unless
			// the request is a GET or HEAD.
			if (isIfMatchETag && resourceExists && !isGETorHEAD && !isCacheConditionMet) {
				ZeroUtils.setStatus (409);
			}

			// A failing If-None-Match on an existing resource gives a 409,
			// unless the request is a GET or HEAD, in which case the status
			// set by the PreconditionValidator is kept.
			else if (isIfNoneMatchETag && resourceExists && !isGETorHEAD && !isCacheConditionMet) {
				ZeroUtils.setStatus (409);
			}
		}

		// Just supplied an If-Match header, but no actual resource by that name?
        else if (isIfMatchETag) {
		    ZeroUtils.setStatus (412);
		    isCacheConditionMet = false;
		}

		// Just supplied an If-None-Match header, but no actual resource by that
		// name?
		else if (isIfNoneMatchETag) {
			isCacheConditionMet = true;
		}

		else {
			throw new IllegalStateException (Localizer.getString("SimpleResourceStorageHandler.BAD_CACHE_CONDITIONAL_STATE"));
		}

		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "isCacheConditionMet=" + isCacheConditionMet + ", " +
                                  "current status=" + GlobalContext.zget ("/request/status")
                              );
		}

		return isCacheConditionMet;
	}

	// Add class name to logger to enable it to appear correctly in logging output.
	private static final String CLASS_NAME = SimpleResourceStorageHandler.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger (SimpleResourceStorageHandler.CLASS_NAME, 
														   "zero.openservices.messages");


	private static final String WILD_CARD = "*";
}
