package zero.core.context.types;

import zero.core.context.uri.ParsedURI;

/**
 * Navigates a '#' value path inside a stored value of type T. A result of Context.NO_VALUE means the
 * value path does not resolve.
 */
public interface TypeHandler<T> {

    <V> V get(ParsedURI parsedUri, T value);

    <V, X> V put(ParsedURI parsedUri, X newValue, T value);

    <V, X> V post(ParsedURI parsedUri, X newValue, T value);

    <V> V delete(ParsedURI parsedUri, T value);

    <V> V dump(ParsedURI parsedUri, T value);
}
