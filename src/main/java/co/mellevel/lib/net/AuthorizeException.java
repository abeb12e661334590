package co.mellevel.lib.net;

/**
 * The backend refused the user's authorization (HTTP 461): the caller stops retrying and the
 * user has to be activated again.
 */
public class AuthorizeException extends RuntimeException {

    public AuthorizeException(String message) {
        super(message);
    }
}
