package zero.assemble.flow.feed.utils;

/**
 * How the values that order entries are compared.
 */
public enum ValueType {
	STRING, DATETIME
}
