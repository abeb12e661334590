/*
 * Sends HTTP GET and POST requests through one shared instance and returns the response body as a
 * UTF-8 string. Each post overload ends in request, which opens a connection through
 * getUrlConnection, writes any body, then reads the reply with readStream and unwraps gzip when
 * the server reports it. A rejected status, a reply from a different URL or a non-JSON reply on
 * selected endpoints becomes an exception, and VpnData.isInvalidNet is set for the last two. The
 * first request installs a process-wide default SSL socket factory. Retry count, timeout and debug
 * logging are instance settings shared by every caller of getInstance.
 */
package co.mellevel.lib.net;

import android.util.Log;

import co.mellevel.lib.helper.AppHelper;
import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.helper.HelperFactory;
import co.mellevel.lib.model.AuthException;
import co.mellevel.lib.model.RedirectedException;
import co.mellevel.lib.model.RespNotJsonException;
import co.mellevel.lib.utils.VpnData;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpsClient {
    public static final String TAG = HttpsClient.class.getName();

    private static final String httpAgent = "All-Connected";
    private static final String httpCharset = "UTF-8";
    private static final String httpJson = "application/json; charset=utf-8";

    /**
     * Timeout in milliseconds, used for both the connect and the read phase.
     */
    private int httpTimeout = 12000;
    /**
     * Total attempts request makes when an IOException occurs; because the loop is a do-while, one
     * attempt still runs if this is zero or negative.
     */
    private int httpRetry = 2;
    private boolean httpDebug = false;
    private SSLSocketFactory sslSocketFactory;

    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile HttpsClient instance = null;

    public static HttpsClient getInstance() {
        if (instance == null) {
            synchronized (HttpsClient.class) {
                if (instance == null) {
                    instance = new HttpsClient();
                }
            }
        }
        return instance;
    }

    private HttpsClient() {
        // These calls store the field defaults again; later enableRetry or setTimeout calls on the
        // singleton change the settings for every caller.
        enableRetry(httpRetry);
        setTimeout(httpTimeout);
    }

    /**
     * Asks for gzip explicitly; with the header set by hand the body can arrive compressed, which
     * request handles by wrapping the stream in GZIPInputStream.
     */
    public String post(String url, JSONObject json) throws URISyntaxException, JSONException, IOException {
        Map<String, String> header = new HashMap<>();
        String accept = "Accept-Encoding";
        String encode = "gzip";
        header.put(accept, encode);
        return post(url, header, json);
    }

    public String post(String url, Map<String, String> header, JSONObject json) throws URISyntaxException, JSONException, IOException {
        // A null body is sent as the empty object {} instead of no body, so the call still goes
        // out as a POST.
        if (json == null) {
            json = new JSONObject();
        }
        return post(url, header, json.toString().getBytes(httpCharset), httpJson);
    }

    public String post(String url, Map<String, String> header, byte[] body, String type) throws URISyntaxException, IOException {
        return request(url, header, body, type);
    }

    /**
     * A null body makes request skip the output setup, so the connection keeps its default GET
     * method.
     */
    public String get(String url, Map<String, String> header) throws URISyntaxException, IOException {
        return request(url, header, null, null);
    }

    /**
     * Returns the body of a 200, 201, 204 or 206 reply. An IOException while connecting or reading
     * is retried until httpRetry attempts are used, e.g. with the default 2 a timeout on the first
     * try leads to exactly one more. AuthException, RedirectedException and other status codes end
     * the loop at once and are rethrown after it. Any other Throwable, including the JSONException
     * for a non-JSON reply, leaves immediately as an IOException.
     */
    private String request(String url, Map<String, String> header, byte[] body, String type) throws URISyntaxException, IOException {
        HttpURLConnection urlConn = null;
        DataOutputStream wr = null;
        InputStream ins = null;
        byte[] streams;
        int count = 0;
        IOException err = null;

        // Cleared at the start so that the flag reflects only this call's outcome.
        VpnData.isInvalidNet = false;
        do {
            try {
                urlConn = getUrlConnection(url, header);
                if (body != null) {
                    urlConn.setDoOutput(true);
                    urlConn.setDoInput(true);
                    urlConn.setUseCaches(false);
                    urlConn.setInstanceFollowRedirects(true);
                    urlConn.setRequestMethod("POST");
                    // This runs after getUrlConnection has copied the caller's headers, so it
                    // replaces any Content-Type given in the map.
                    urlConn.setRequestProperty("Content-Type", type != null ? type : "application/x-www-form-urlencoded");
                    wr = new DataOutputStream(urlConn.getOutputStream());
                    wr.write(body);
                    wr.flush();
                }

                int respCode = urlConn.getResponseCode();
                // The URL after any followed redirects, compared with the requested one below.
                String infact = urlConn.getURL().toString();
                if (respCode == 401) {
                    throw new AuthException("unauthorized");
                } else if (respCode == 200 || respCode == 201 || respCode == 204 || respCode == 206) {
                    // A success served from a URL other than the one requested is reported as a
                    // redirect that carries the final URL.
                    if ((!infact.equals(url))) {
                        VpnData.isInvalidNet = true;
                        RedirectedException redirectedException = new RedirectedException(infact);
                        throw redirectedException;
                    }

                    ins = new BufferedInputStream(urlConn.getInputStream());
                    String contentEncoding = urlConn.getContentEncoding();
                    if ("gzip".equalsIgnoreCase(contentEncoding)) {
                        ins = new GZIPInputStream(ins);
                    }

                    streams = readStream(ins);
                    String result = new String(streams, httpCharset);

                    // Only the activation and server-list endpoints must return a JSON object;
                    // other replies pass through unchecked.
                    boolean isVerifyResult = checkResponseJsonFormat(url);
                    if (isVerifyResult && !result.startsWith("{")) {
                        VpnData.isInvalidNet = true;
                        // JSONException is not an IOException, so it reaches the Throwable handler
                        // below and is rethrown as an IOException without a retry.
                        JSONException exception = new JSONException(infact);
                        throw exception;
                    }

                    return result;
                } else {
                    // an unexpected response code is not retried
                    err = new IOException("Request response code:" + respCode);
                    break;
                }
            } catch (AuthException | RedirectedException | RespNotJsonException e) {
                err = e;
                break;
            } catch (IOException e) {
                err = e;
                count++;
            } catch (Throwable e) {
                if (httpDebug) {
                    Log.w(TAG, "Request " + url + " exception:\r\n" + e.getMessage());
                }
                throw new IOException(e.getMessage());
            } finally {
                if (ins != null) {
                    close(ins);
                }
                if (wr != null) {
                    close(wr);
                }
                if (urlConn != null) {
                    urlConn.disconnect();
                }
            }
        } while (count < httpRetry);

        if (err != null) {
            throw err;
        }
        return null;
    }

    /**
     * Matches by substring, so a URL with parameters appended still counts; if no helper can be
     * resolved, the check is skipped and false is returned.
     */
    private boolean checkResponseJsonFormat(String url) {
        try {
            AppHelper helper = HelperFactory.getAppHelper();
            String activateUrl = helper.getActivateUrl();
            String loadServerApi = helper.getRequestServersMethod();
            if (url.contains(activateUrl) || url.contains(loadServerApi)) {
                return true;
            }
        } catch (AppTypeNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The setters return this so calls can be chained on getInstance().
     */
    public HttpsClient enableRetry(int retry) {
        httpRetry = retry;
        return this;
    }

    public HttpsClient enableDebug(boolean debug) {
        httpDebug = debug;
        return this;
    }

    public HttpsClient setTimeout(int timeout) {
        httpTimeout = timeout;
        return this;
    }

    private HttpURLConnection getUrlConnection(String url, Map<String, String> header) throws KeyManagementException, NoSuchAlgorithmException, IOException {
        // Built lazily on the first request and set as the default for every HttpsURLConnection in
        // the process, not only for those opened here.
        if (sslSocketFactory == null) {
            sslSocketFactory = getSslFactory();

            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
        }

        HttpURLConnection connection = null;
        connection = (HttpURLConnection)(new URL(url).openConnection());
        connection.setReadTimeout(httpTimeout);
        connection.setConnectTimeout(httpTimeout);
        connection.setRequestProperty("User-Agent", httpAgent);

        // Caller headers are applied after User-Agent, so a User-Agent key in the map overrides
        // the default agent.
        if (header != null) {
            for (String key: header.keySet()) {
                connection.setRequestProperty(key, header.get(key));
            }
        }
        return connection;
    }

    /**
     * Reads to end of stream into a growing array, then trims it to the bytes read. A full buffer
     * grows by its own size plus 1024: the first read asks for 1024 bytes, and once those are
     * filled the array becomes 3072 long with a 2048-byte read window. Reading stops at
     * Integer.MAX_VALUE bytes.
     */
    public static byte[] readStream(InputStream stream) throws IOException {
        int i = 0;
        byte[] result = new byte[0];
        while (true) {
            if (i == Integer.MAX_VALUE) {
                break;
            }
            int length;
            if (i >= result.length) {
                // Capped so that i + length never exceeds Integer.MAX_VALUE.
                length = Math.min(Integer.MAX_VALUE - i, 1024 + result.length);
                if (result.length < i + length) {
                    result = Arrays.copyOf(result, i + length);
                }
            } else {
                length = result.length - i;
            }
            int n = stream.read(result, i, length);
            if (n < 0) {
                // Drops unused capacity; an empty stream yields a zero-length array.
                if (result.length != i) {
                    result = Arrays.copyOf(result, i);
                }
                break;
            }
            i += n;
        }

        return result;
    }

    /**
     * Prints and swallows any failure, so cleanup in a finally block cannot replace an exception
     * that is already propagating.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private SSLSocketFactory getSslFactory() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sc = SSLContext.getInstance ("SSL");
        // null trust managers use the platform's default certificate checks
        sc.init (null, null, new SecureRandom ());
        SSLSocketFactory factory =  sc.getSocketFactory();
        return factory;
    }
}
