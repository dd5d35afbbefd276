/*
 * Percent-encodes URI strings and turns relative targets into absolute URIs using request data
 * from the global context. generateAbsolutePath only changes targets that start with "./", "../",
 * "/" or "~/". It encodes them with encodeURI. When the request scheme starts with "http", it then
 * resolves them against the flow path, or against the request path when no flow path is set.
 */
package zero.assemble.flow.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.BitSet;

import zero.core.context.GlobalContext;

public class URIUtils {
	public static final String REQUEST_FLOW_PATH = "/request/flow/path";
    
    /**
     * Returns whatever is stored under the flow path key, which may be null.
     */
    public static String getCurrentPath(){
    	return (String)GlobalContext.zget(REQUEST_FLOW_PATH);
    }
    
    /**
     * Convert the relative path to absolute path
     * @param target Specify the file or website path
     * @return Return the absolute path
     */
    public static String generateAbsolutePath(final String target){
		if(target.startsWith("./") || target.startsWith("../") || target.startsWith("/") || target.startsWith("~/")){
			String newTarget = encodeURI(target);
			String scheme = (String)GlobalContext.zget("/request/scheme");
			if(scheme != null && scheme.startsWith("http")){
				// substring(1) keeps the slash, so "~/a" is passed on as "/a".
				if(newTarget.startsWith("~/")){
					newTarget = zero.core.utils.URIUtils.getAbsoluteUri(newTarget.substring(1), false);
				}		
				
				String currentPath = URIUtils.getCurrentPath();
				if(currentPath == null){
					String requestPath= (String)GlobalContext.zget("/request/path");
					currentPath = zero.core.utils.URIUtils.getAbsoluteUri(requestPath, false);
				}else{
					currentPath = zero.core.utils.URIUtils.getAbsoluteUri(currentPath, false);
				}
				
				return URI.create(currentPath).resolve(newTarget).toString();
			}else{
				// For a non-http scheme, or none, the target comes back encoded but not resolved.
				return newTarget;
			}
		}else
			return target;
    }
    
    /**
     * Characters in this set are copied as they are. '%' is included so sequences that are already
     * escaped are not encoded twice.
     */
    private static final BitSet NO_NEED_ENCODING_BIT_SET = new BitSet(256);
	private static final String UNESCAPED_CHARS = "-_.!~*'();/?:@&=+$,#";
	static {
		NO_NEED_ENCODING_BIT_SET.set('a', 'z');
		NO_NEED_ENCODING_BIT_SET.set('A', 'Z');
		NO_NEED_ENCODING_BIT_SET.set('0', '9');
		int n = UNESCAPED_CHARS.length();
		for (int i = 0; i < n; i++) {
			NO_NEED_ENCODING_BIT_SET.set(UNESCAPED_CHARS.charAt(i));
		}
		NO_NEED_ENCODING_BIT_SET.set('%');
	}

	/**
	 * Runs of characters outside the set are collected and encoded together as UTF-8, so a
	 * multi-byte character stays whole. Spaces become "%20" instead of the '+' that URLEncoder
	 * would write; for example, "a b" becomes "a%20b". Null input returns null.
	 */
	public static String encodeURI(String uri) {
		String result = null;
		if (uri != null) {
			StringBuilder buf = new StringBuilder();
			StringBuilder chBuf = new StringBuilder();
			try {
				for (int i = 0; i < uri.length(); i++) {
					char ch = uri.charAt(i);
					if (NO_NEED_ENCODING_BIT_SET.get(ch) || ch == ' ') {
						if (chBuf.length() > 0) {
							buf.append(URLEncoder.encode(chBuf.toString(),"UTF-8"));
							chBuf = new StringBuilder();
						}
						if (ch == ' ') {
							buf.append("%20");
						} else {
							buf.append(ch);
						}
					} else {
						chBuf.append(ch);
					}
				}
				if (chBuf.length() > 0) {
					buf.append(URLEncoder.encode(chBuf.toString(),"UTF-8"));
				}
				result = buf.toString();
			} catch (UnsupportedEncodingException ex) {
				throw new RuntimeException(ex);
			}
		}
		return result;
	}
}
