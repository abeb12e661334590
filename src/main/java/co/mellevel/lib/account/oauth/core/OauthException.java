package co.mellevel.lib.account.oauth.core;

/**
 * An error of an oauth call: the server's code (0 network, 1 invalid data, 2 and 3 status query)
 * and a message that the screens may replace before showing it.
 */
public class OauthException extends Exception {

    private final int code;
    private String errorMsg;

    public OauthException(int code) {
        this(code, null);
    }

    public OauthException(int code, String msg) {
        super(msg);
        this.code = code;
        this.errorMsg = msg;
    }

    public int getCode() {
        return code;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    @Override
    public String getMessage() {
        return errorMsg;
    }
}
