/*
 * Renders a value held in the request's global context as an Atom document: it reads the object,
 * document type and resource name from context keys, sets the outgoing Content-Type header, then
 * encodes straight to the request writer.
 */
package zero.atom.views;

import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.atom.Atom;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.xml.codec.exceptions.XMLEncodeException;

public class AtomRenderer {

	private final static String CLASS_NAME = AtomRenderer.class.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME, "zero.atom.messages");

	public final static String ATOM_OUTPUT = "/request/atom/output";
	public final static String ATOM_DOCTYPE = "/request/atom/docType";
	public final static String ATOM_RESOURCE_NAME = "/request/atom/resourceName";

	public final static String ATOM_CONTENT_TYPE = "application/atom+xml";
	public final static String HDR_OUT_CONTENT_TYPE = "/request/headers/out/Content-Type";

	public void onRender() {
		final String METHOD_NAME = "onRender";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}

		Object objectToRender = GlobalContext.zget(ATOM_OUTPUT, null);
		// The document type falls back to "feed" when the context holds nothing at this key.
		final String docType = (String) GlobalContext.zget(ATOM_DOCTYPE, "feed");
		final String resourceName = (String) GlobalContext.zget(ATOM_RESOURCE_NAME, null);

		// The header is set before encoding starts, so it is already in place even when encoding
		// then fails.
		GlobalContext.zput(HDR_OUT_CONTENT_TYPE, ATOM_CONTENT_TYPE);

		try {
			Atom.encode((Writer) GlobalContext.zget("/request/writer"), objectToRender, docType,
			      resourceName, true, true);
		} catch (XMLEncodeException e) {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "onRender", e.getMessage());
			}
			// On an encoding failure the status is set to 500 first, then the exception is
			// rethrown unchecked so the caller still sees it.
			GlobalContext.zput("/request/status", 500);
			throw new RuntimeException(e);
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME);
			}
		}
	}
}
