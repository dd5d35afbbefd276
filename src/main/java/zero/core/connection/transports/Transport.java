package zero.core.connection.transports;

/**
 * The transport of a protocol other than HTTP. Connection registers none itself: the class named
 * for the protocol under /config/connection/transports is made for each exchange, and connect()
 * reads the request from /connection/request/* (url, operation, headers, body, protocol/<setting>)
 * and writes the reply to /connection/response/* (status, headers, body).
 */
public interface Transport {

    void connect();
}
