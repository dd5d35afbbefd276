package zero.openservices;

import java.sql.Timestamp;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.abdera.model.Link;

import zero.core.logging.LogHelper;
import zero.resource.Member;

/**
 * Handle revisions to a resource.
 *
 */
public class ResourceRevisionsHandler extends BaseResourceHandler {

	/**
	 * Create a ResourceRevisionsHandler object.
	 *
	 */
	public ResourceRevisionsHandler () {
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "inited " + CLASS_NAME);
		}
        
	}

	/**
	 * Handles POST requests. This operation is not supported on individual
	 * revisions.
	 */
	public void onPOST() {
		setHandledByHeader();
        
		ZeroUtils.setHeader ("Allow", "GET, HEAD");
		ZeroUtils.setResponseBody (EMPTY_RESPONSE, 405);
	}

	/**
	 * Handles PUT requests. This operation is not supported on individual
	 * revisions.
	 */
	public void onPUT() {
		setHandledByHeader();
        
		ZeroUtils.setHeader ("Allow", "GET, HEAD");
		ZeroUtils.setResponseBody (EMPTY_RESPONSE, 405);
	}

	/**
	 * Handles DELETE requests. This operation is not supported on individual
	 * revisions.
	 */
	public void onDELETE() {
		setHandledByHeader();
        
		ZeroUtils.setHeader ("Allow", "GET, HEAD");
		ZeroUtils.setResponseBody (EMPTY_RESPONSE, 405);
	}

	/**
	 * Handle GET request.
	 *
	 */
	public void onGET() {
		final String METHOD_NAME = "onGET";

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}

		setHandledByHeader();
        	
		try {
			// Parse URI and find the resource.
			String resourceURI = ZeroUtils.getResourceURI();
			// Only the existence of the current member is checked. Its tombstone flag is not
			// consulted, so a deleted resource still gets its history feed.
			Member theResource = ZeroUtils.findMemberByURI (resourceURI);

			// If no such resource exists, return a 404
			if (null == theResource) {
				if (logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, 
								  "Resource " + resourceURI + " does not exist"
								  );
				}
				ZeroUtils.setResponseBody (EMPTY_RESPONSE, 404);
			}

			else {
				if (logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME,
								  "Resource " + resourceURI + " exists"
								  );
				}

				// The status is set only after the whole feed is written. An exception while
				// writing goes to the 400 path below.
				Feed feed = createAtomFeed (resourceURI);
				ZeroUtils.setHeader ("Content-Type", "application/atom+xml");
				feed.writeTo (ZeroUtils.getOutputStream());
				ZeroUtils.setStatus (200);
			}

		}

		// Unhandlable error in query
		catch (Exception e) {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, 
							  "onGet query generated an exception: " 
							  + String.valueOf(e.getCause()) + " ... " + e.getMessage()
							  );
			}
			// This also covers the RuntimeException that createAtomFeed throws when no version
			// list is found.
			ZeroUtils.setResponseBody (EMPTY_RESPONSE, 400);
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME);
		}

	}

	/**
	 * Builds an Atom feed with one entry per version of resourceURI, kept in the order
	 * findAllVersions returns, and links each entry to its neighbours. A null version list throws
	 * RuntimeException, which onGET turns into 400. An empty list gives a feed with no entries and
	 * no updated time.
	 */
	protected Feed createAtomFeed (String resourceURI) {
		final String METHOD_NAME = "createAtomFeed";

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, resourceURI);
		}

		List<Member> orderedVersions = ZeroUtils.findAllVersions (resourceURI);

		// No versions found for the resource
		if (null == orderedVersions) {
			throw new RuntimeException (Localizer.getString("ResourceRevisionsHandler.NO_VERSIONS", resourceURI));
		}

		Feed feed = _abdera.newFeed();
		feed.setTitle (Localizer.getString("ResourceRevisionsHandler.DOCUMENT_TITLE"));
		feed.setSubtitle (Localizer.getString("ResourceRevisionsHandler.HISTORY_FOR", resourceURI));
		feed.setGenerator (GENERATOR_IRI, GENERATOR_VERSION, FEED_GENERATOR);
		// The feed id and self link use the request-relative URI, not a full URI with scheme and
		// host.
		feed.setId (resourceURI);
		feed.addLink (resourceURI, "self");
		
		boolean isUpdatedSetInFeed = false;
		int index = 0;
		int numberOfVersions = orderedVersions.size();
		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log (logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Feed will contain " + numberOfVersions + " entries");
		}

		for (; index < numberOfVersions; index++) {
			Member member = orderedVersions.get (index);

			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log (logger, Level.FINE, CLASS_NAME, METHOD_NAME, "member number " + index + " = " + member);
			}

			String etagValue = (String)member.getProperty ("etag");
			java.sql.Timestamp lastModifiedTS = (java.sql.Timestamp) member.getProperty ("updated");
			String contentType = (String) member.getProperty ("content_type");

			// Only the first member in the list sets the feed's updated time, so the list order
			// decides which version's timestamp the feed carries.
			if (!isUpdatedSetInFeed) {
				feed.setUpdated (lastModifiedTS);
				isUpdatedSetInFeed = true;
			}

			// Feed entry is the revision of the resource associated with this
			// member.
			Entry entry = feed.addEntry();
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log (logger, Level.FINE, CLASS_NAME, METHOD_NAME, "creating a feed entry");
			}
			// For example "/docs/a" with etag "abc" gives "/docs/a?revision=abc". Predecessor and
			// successor links use the same form.
			String revisionURI = resourceURI + REVISION_PREFIX + etagValue;
			entry.setTitle (revisionURI);
			entry.setId (revisionURI);

			Link link = entry.addLink (revisionURI, "alternate");
			link.setMimeType (contentType);

			entry.setUpdated (lastModifiedTS);

			// Every revision has a predecessor and a successor, except for the
			// first revision, which has no predecessor, and the last revision,
			// which has no successor. The one exception is that if there is
			// just one version, that version will have neither predecessor nor
			// successor. The list holds the newest version first.
			if (0 != index) {
				// Get the successor, that is, the member corresponding to the
				// next (newer) version. Use the successor's etag value to set a
				// 'successor' link, in the revisioned resource.
				Member predecessor = orderedVersions.get (index-1);
				String predecessorETag = (String) predecessor.getProperty ("etag");
				entry.addLink (resourceURI + REVISION_PREFIX + predecessorETag, "successor");
			}

			// The last index is numberOfVersions-1. With three versions, index 0 gets only a
			// predecessor, index 1 gets both links and index 2 gets only a successor.
			if (numberOfVersions-1 != index) {
				// Get the predecessor, that is, the member corresponding to the
				// previous (older) version. Use the predecessor's etag value to set a
				// 'predecessor' link, in the revisioned resource.
				Member successor = orderedVersions.get (index+1);
				String successorETag = (String) successor.getProperty ("etag");
				entry.addLink (resourceURI + REVISION_PREFIX + successorETag, "predecessor");
			}

			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log (logger, Level.FINE, CLASS_NAME, METHOD_NAME, "finished creating the feed entry");
			}
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting (CLASS_NAME, METHOD_NAME, feed);
		}

		return feed;
	}

	/**
	 * One Abdera instance is shared by every request to this class.
	 */
	private static final Abdera _abdera = new Abdera();

	private static final String FEED_GENERATOR = "zero.openservices";

	private static final String GENERATOR_IRI = null;
	private static final String GENERATOR_VERSION = null;

	private static final String REVISION_PREFIX = "?revision=";
	
	// Add class name to logger to enable it to appear correctly in logging output.
	private static final String CLASS_NAME = ResourceRevisionsHandler.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger (ResourceRevisionsHandler.CLASS_NAME, 
														   "zero.openservices.messages");
}
