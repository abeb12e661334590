package fetch;

/**
 * Receives the result of a config record fetch (see dns.Do53FetchTask).
 */
public interface FetchCallback {
    void onFetchStart();

    void onFetchSuccessful(String host, String cname, String ini, String cert, int port);

    void onFetchFailed(String host, String error);
}
