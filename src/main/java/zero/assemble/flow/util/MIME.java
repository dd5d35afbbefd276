package zero.assemble.flow.util;

/**
 * A Content-Type value: its media type and charset.
 */
public class MIME {

	private String type = "";
	private String charset;

	/**
	 * @param contentType a Content-Type header value, or null
	 */
	public MIME(String contentType) {
		if (contentType != null) {
			String[] parts = contentType.split(";");
			type = parts[0].trim().toLowerCase();
			for (int i = 1; i < parts.length; i++) {
				String[] param = parts[i].split("=", 2);
				if (param.length == 2 && param[0].trim().equalsIgnoreCase("charset")) {
					charset = param[1].trim().replace("\"", "");
				}
			}
		}
	}

	/** application/json, or a type ending in +json */
	public boolean isJSON() {
		return type.endsWith("/json") || type.endsWith("+json");
	}

	/** text/xml, application/xml, or a type ending in +xml (Atom, RSS...) */
	public boolean isXML() {
		return type.endsWith("/xml") || type.endsWith("+xml");
	}

	/** the charset parameter, or null */
	public String getCharset() {
		return charset;
	}
}
