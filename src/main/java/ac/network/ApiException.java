/*
 * Unchecked exception that carries an integer status code with its message; the two code-taking
 * constructors set the code after delegating to the message-only constructor.
 */
package ac.network;

public class ApiException extends RuntimeException {

    private int code;

    public ApiException(int code, String detailMessage) {
        this(resolveMessage(code, detailMessage));
        this.code = code;
    }

    public ApiException(int code) {
        this(resolveMessage(code, null));
        this.code = code;
    }

    /**
     * Leaves code at its default of 0.
     */
    public ApiException(String detailMessage) {
        super(detailMessage);
    }

    public int getCode() {
        return code;
    }

    private static String resolveMessage(int code, String msg) {
        return msg;
    }
}
