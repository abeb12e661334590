package co.mellevel.lib.net;

/**
 * The backend rejected the request as unprocessable (HTTP 422); the message is the decoded
 * response body.
 */
public class Http422Exception extends RuntimeException {

    public Http422Exception(String body) {
        super(body);
    }
}
