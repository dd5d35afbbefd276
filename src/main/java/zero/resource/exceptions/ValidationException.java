package zero.resource.exceptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Carries the validation errors of a member: for each field name, its messages. Unchecked.
 */
public class ValidationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private Map<String, List<String>> messages = new LinkedHashMap<String, List<String>>();

	public ValidationException() {
		super();
	}

	public void setMessages(Map<String, List<String>> messages) {
		this.messages = messages;
	}

	/** Adds a message to a field's list. */
	public void setMessage(String field, String message) {
		List<String> list = messages.get(field);
		if (list == null) {
			list = new ArrayList<String>();
			messages.put(field, list);
		}
		list.add(message);
	}

	public Map<String, List<String>> getMessages() {
		return messages;
	}

	/** A field's messages, or null when it has none. */
	public List<String> getMessages(String field) {
		return messages.get(field);
	}

	@Override
	public String getMessage() {
		return String.valueOf(messages);
	}
}
