/*
 * Builds Atom URIs from the current request data held in GlobalContext, and takes them apart
 * again. getCollectionUri rebuilds the request URL, or returns a fixed placeholder when the
 * context has no request URI. getMemberUri and getMemberPrefix both start from that collection
 * URI. getDataId goes the other way, taking the last path segment of a member URI. Every method is
 * static and reads the context afresh on each call.
 */
package zero.atom.bind;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;

public class AtomBind {
    private static final String CLASS_NAME = AtomBind.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.atom.messages");

	/**
	 * This constant is returned by reference when there is no request; getMemberPrefix relies on
	 * that identity to recognise the fallback.
	 */
	public static final String COLLECTION_URI_NO_REQUEST = "http://defaulturi";
	public static final String MEMBER_ID_NO_ID = "defaultid";
	
	public static String getCollectionUri() {
		final String METHOD_NAME = "getCollecttionUri";
        boolean finer = logger.isLoggable(Level.FINER);
        if (finer) {
            logger.entering(CLASS_NAME, METHOD_NAME);
            
        }
        String collectionUri = null;
        
        // Only the URI key is checked; scheme, serverName and serverPort are then assumed present.
        // A missing port would make the equals call below throw.
        if (GlobalContext.zcontains("/request/uri")) {
	        collectionUri = GlobalContext.zget("/request/scheme") + "://" + GlobalContext.zget("/request/serverName");
	        Integer port = (Integer) GlobalContext.zget("/request/serverPort");
	        if (!port.equals(80)) {
	        	collectionUri += ":" + port;
	        } 
	        collectionUri += GlobalContext.zget("/request/uri");
        } else {
        	collectionUri = COLLECTION_URI_NO_REQUEST;
        }

        if (logger.isLoggable(Level.FINER)) {
	        logger.exiting(CLASS_NAME, METHOD_NAME, collectionUri);
	        	
        }
		
		return collectionUri;
    }
    
    public static String getMemberUri(Object dataId) {
    	final String METHOD_NAME = "getMemberUri";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, new Object[] {dataId});
        }
        String id = getCollectionUri();
        String docType = (String) GlobalContext.zget("/request/atom/docType");
        // For an entry document the collection URI is returned unchanged. Otherwise the id is
        // appended, e.g. ".../people" with dataId 7 gives ".../people/7", and a null id gives
        // ".../people/defaultid".
        if ("entry".equals(docType)) {
        	// no adjustment
        } else if (dataId != null) {
        	id = id + "/" + dataId.toString();
        } else {
        	id = id + "/" +  MEMBER_ID_NO_ID;
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, id);
        }
    	return id;
    }
    
    
    public static String getMemberPrefix() {
    	final String METHOD_NAME = "getMemberPrefix";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }
        String memberPrefix = getCollectionUri();
        // The comparison is by reference. It holds only for the constant returned in the
        // no-request case, because built URIs are always new concatenated strings.
        if (memberPrefix != COLLECTION_URI_NO_REQUEST) {
        	memberPrefix = memberPrefix.substring(0, memberPrefix.lastIndexOf('/'));
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, memberPrefix);
        }
    	return memberPrefix;
    }

    public static Object getDataId(String memberUri) {
    	final String METHOD_NAME = "getDataId";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, new Object[] {memberUri});
        }

        // Takes everything after the last '/'. A URI with no slash is returned whole (-1 + 1 = 0),
        // and a trailing slash yields "". A null memberUri throws.
        Object dataId = memberUri.substring(memberUri.lastIndexOf('/') + 1);
        
        if (logger.isLoggable(Level.FINER)) {
        	logger.exiting(CLASS_NAME, METHOD_NAME, dataId);
        } 
    	return dataId;
    }
}
