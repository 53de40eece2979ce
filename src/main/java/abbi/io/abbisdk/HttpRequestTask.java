/*
 * Runs one HTTP request off the main thread and reports a parsed JSON result to a
 * ResponseCallback. doInBackground picks doMfaRequest or doRequest by the mfaRequest flag. The
 * chosen method sets shared headers through addHeaders, writes a {"data": ...} body for POST and
 * PUT, and reads the response as text. It returns that text, or returns null after setting error
 * and sometimes responseJson. handleResult then turns that outcome into exactly one onSuccess or
 * onFailure call. The fields url, originUrl, responseHeaders, responseJson and error are written
 * during the request and read afterwards, so one instance carries one request.
 */
package abbi.io.abbisdk;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * The task's AsyncTask result is always null; the outcome reaches the caller only through
 * callback, which is invoked from doInBackground and so runs on the background thread.
 */
public class HttpRequestTask extends AsyncTask<Void, Void, Void> {

    /**
     * The enum value is the verb passed to setRequestMethod and written in logs; in doRequest, GET
     * also decides that requestData becomes a query string instead of a body.
     */
    public enum HttpMethod {
        GET("GET"),
        POST("POST"),
        PUT("PUT");

        public final String value;

        HttpMethod(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * For POST and PUT this is wrapped as {"data": requestData}; doRequest sends a GET only when
     * it is null or a JSONObject, and doMfaRequest never sends it on a GET.
     */
    public Object requestData;
    /**
     * Replaced by the redirect target in doMfaRequest and in non-GET doRequest, so after a run it
     * can hold redirectUrl rather than the requested URL.
     */
    public URL url;
    public HttpMethod method;
    public ResponseCallback callback;
    /**
     * Starts as an empty map and is replaced by the connection's header fields only on a
     * successful response; onSuccess receives whichever map is current.
     */
    public Map<String, List<String>> responseHeaders = new HashMap<>();
    public boolean mfaRequest;
    public String redirectUrl;
    public String authToken;
    /**
     * Static, so it is shared by every task and overwritten from ApiKeyProvider on each addHeaders
     * call.
     */
    public static String apiKey;

    // When a redirect URL is used, the originally requested URL is sent in the WM-Origin-Url header.
    public String originUrl;

    /**
     * Only stores the arguments; nothing is sent until the task runs, and originUrl, responseJson
     * and error start null.
     */
    public HttpRequestTask(URL url, String redirectUrl, Object requestData, HttpMethod method, boolean mfaRequest, String authToken, ResponseCallback callback) {
        this.requestData = requestData;
        this.method = method;
        this.callback = callback;
        this.mfaRequest = mfaRequest;
        this.url = url;
        this.redirectUrl = redirectUrl;
        this.authToken = authToken;
    }

    /**
     * Passed to onFailure together with error; it holds the body of a rejected response where the
     * request methods set it, and otherwise stays null.
     */
    public JSONObject responseJson = null;
    public Error error = null;

    /**
     * An exception escaping the request method is logged and leaves result null, which
     * handleResult turns into onFailure.
     */
    @Override
    public Void doInBackground(Void... voids) {
        String result = null;
        try {
            if (mfaRequest) {
                result = doMfaRequest();
            } else {
                result = doRequest();
            }
        } catch (Exception ex) {
            Logger.error(Logger.Category.NETWORK, "error when trying to inspect dt/rt apis: : %s", ex.getMessage());
        }

        handleResult(result);

        return null;
    }

    /**
     * A null result means the request method already failed, so onFailure receives whatever
     * responseJson and error it left behind.
     */
    public final void handleResult(String result) {

        if (result == null) {
            callback.onFailure(responseJson, error);
            return;
        }

        boolean delivered = false;
        try {
            JSONObject resultJson;
            if (mfaRequest) {
                // A body containing "MFA" is split on "="; for "MFA=abc" the callback gets
                // {"mfa":"MFA","b64":"abc"}. For a bare "MFA" the split yields one part, parts[1]
                // throws, the error is logged and onSuccess still gets {"mfa":"MFA"}.
                if (result.contains("MFA")) {
                    resultJson = new JSONObject();
                    String[] parts = result.split("=");
                    try {
                        resultJson.put("mfa", parts[0]);
                        resultJson.put("b64", parts[1]);
                    } catch (Exception ex) {
                        Logger.info(Logger.Category.NETWORK, "parsing error. message: %s", ex.getMessage());
                    }
                } else {
                    resultJson = new JSONObject(result);
                }
                delivered = true;
                callback.onSuccess(resultJson, this.responseHeaders);
            } else {
                resultJson = new JSONObject(result);
                Logger.info(Logger.Category.NETWORK, "Finished Request(" + method.getValue() + ") to " + url + " with JSON: " + resultJson.toString());
                delivered = true;
                callback.onSuccess(resultJson, this.responseHeaders);
            }
        } catch (Exception ex) {
            // An exception thrown inside callback.onSuccess ends here, so one request never
            // reaches both callbacks. Otherwise the body is Base64-decoded as UTF-8 and parsed
            // once more.
            if (delivered) {
                return;
            }
            try {
                Logger.info(Logger.Category.NETWORK, "Failed to parse json. Trying again while treating json as Base64 decoded.\nerror: %s.\noriginal result: %s", ex.getMessage(), result);
                // The fallback decodes the body as Base64 and parses the UTF-8 text, so a
                // Base64-wrapped JSON document still reaches onSuccess; if this also fails the
                // callback gets onFailure with both arguments null.
                byte[] decoded = Base64.decode(result.getBytes(Charset.defaultCharset()), Base64.DEFAULT);
                String value = new String(decoded, "UTF-8");
                JSONObject resultJson = new JSONObject(value);
                callback.onSuccess(resultJson, this.responseHeaders);
            } catch (Exception exx) {
                callback.onFailure(null, null);
            }
        }
    }

    /**
     * Must run before connect, because request properties and the method cannot be changed on a
     * connected HttpURLConnection; any exception here is only logged and the request goes on with
     * the headers already set.
     */
    public final void addHeaders(HttpURLConnection urlConnection) {
        try {
            if (!TextUtils.isEmpty(originUrl)) {
                urlConnection.setRequestProperty("WM-Origin-Url", originUrl);
            }

            apiKey = ApiKeyProvider.getApiKey();
            urlConnection.setRequestProperty("X-ABBI-KEY", apiKey);
            urlConnection.setRequestProperty("OS", "Android");
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setRequestMethod(method.getValue());
            // Both limits are 30000 ms, i.e. 30 seconds to connect and 30 seconds between reads.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
        } catch (Exception ex) {
            Logger.error(Logger.Category.NETWORK, "failed to add header " + ex.getMessage());
        }
    }

    /**
     * Unlike doRequest, this path sends no auth or Accept-Encoding header and builds no query
     * string, treats both 200 and 201 as success, and keeps the body of any other status in
     * responseJson.
     */
    public final String doMfaRequest() {
        HttpURLConnection connection = null;
        OutputStreamWriter writer = null;
        InputStream is = null;
        BufferedReader reader = null;

        try {
            // originUrl must be set before addHeaders runs, since that is where it becomes the
            // WM-Origin-Url header.
            if (this.redirectUrl != null) {
                originUrl = url.toString();
                url = new URL(this.redirectUrl);
            }

            if (this.method == HttpMethod.GET) {
                connection = (HttpURLConnection) url.openConnection();
            } else {
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
            }

            addHeaders(connection);
            // Redirects are not followed, so a 3xx status takes the failure branch below with its
            // own body.
            connection.setInstanceFollowRedirects(false);
            connection.setDoInput(true);
            connection.connect();

            // The body goes out after connect through getOutputStream; a null requestData is
            // dropped by JSONObject.put, so the body is then just "{}".
            if (this.method == HttpMethod.POST || this.method == HttpMethod.PUT) {
                writer = new OutputStreamWriter(connection.getOutputStream(), Charset.defaultCharset());

                JSONObject jsonRequestObject = new JSONObject();
                jsonRequestObject.put("data", requestData);

                writer.write(jsonRequestObject.toString());
                writer.flush();
                writer.close();

                // The request body is not logged when it carries a password.
                String logField = "HTTP " + method.getValue() + " URL: " + url;
                if (requestData instanceof JSONObject && !TextUtils.isEmpty(((JSONObject) requestData).optString("password"))) {
                    Logger.info(Logger.Category.NETWORK, logField);
                } else {
                    logField += " JSON: " + jsonRequestObject;
                    Logger.info(Logger.Category.NETWORK, logField);
                }
            }
            int responseCode = connection.getResponseCode();

            // Any status other than 200 or 201 is read from the error stream, which is null when
            // the server sent no error body.
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED) {
                is = connection.getErrorStream();
            } else {
                is = connection.getInputStream();
            }

            if (is == null) {
                Logger.error(Logger.Category.NETWORK, "run() input stream became null. request stopped."
                );
                // error carries the status code as text, e.g. "500", so callers can tell the
                // status without a body.
                error = new Error(String.valueOf(connection.getResponseCode()));
                return null;
            }

            reader = new BufferedReader(new InputStreamReader(is, Charset.defaultCharset()));
            StringBuilder inputStringBuilder = new StringBuilder();
            String line;
            // readLine drops line breaks, so a multi-line body is joined into one string before
            // parsing.
            while ((line = reader.readLine()) != null) {
                inputStringBuilder.append(line);
            }
            String inputString = inputStringBuilder.toString();

            is.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK && connection.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
                Logger.error(Logger.Category.NETWORK, "run() http result didn't went well. result: %s. request stopped.", connection.getResponseCode()
                );
                // A non-JSON error body becomes an empty object, so onFailure always gets a
                // non-null responseJson on this branch.
                JSONObject badResponseJsonObject = null;
                try {
                    badResponseJsonObject = new JSONObject(inputString);
                } catch (Exception ex) {
                    badResponseJsonObject = new JSONObject();
                }
                this.responseJson = badResponseJsonObject;
                error = new Error(String.valueOf(connection.getResponseCode()));
                is.close();
                return null;
            }
            // Headers are captured only on success.
            this.responseHeaders = connection.getHeaderFields();
            return inputString;
        } catch (Exception ex) {
            // The request data is masked in the error log when it has a non-empty password field,
            // matching the success log above.
            Object loggedData = requestData;
            if (requestData instanceof JSONObject && !TextUtils.isEmpty(((JSONObject) requestData).optString("password"))) {
                loggedData = "***";
            }
            Logger.error(Logger.Category.NETWORK,
                    "Failed to fetch request url '%s'.\njson: %s.\nerror: %s."
                    , url, loggedData,
                    ex.getMessage()
            );

            // After an exception the method falls through to return null, with error holding the
            // exception message and responseJson an empty object.
            error = new Error(ex.getMessage());
            try {
                this.responseJson = new JSONObject();
            } catch (Exception e) {
                Logger.error(Logger.Category.NETWORK, e.getMessage());
            }

        } finally {
            // Cleanup runs on every path; close failures are ignored because the outcome is
            // already decided.
            if (connection != null) {
                connection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ex) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
        }

        return null;
    }

    /**
     * Only status 200 counts as success here. A 403 also raises a re-login event, 204 fails with
     * no body, and responses may come back gzip-compressed.
     */
    public final String doRequest() {

        HttpURLConnection connection = null;
        OutputStreamWriter writer = null;
        InputStream is = null;
        BufferedReader reader = null;

        try {
            StringBuilder newUrlStringBuilder = new StringBuilder();
            if (method == HttpMethod.GET) {
                // A null requestData sends no parameters. A GET whose requestData is another type
                // opens no connection. It returns null at the check below, so the callback gets
                // onFailure with a null error.
                if (requestData == null || requestData instanceof JSONObject) {
                    JSONObject jsonRequestObject = requestData == null ? new JSONObject() : (JSONObject) requestData;

                    Iterator<String> keys = jsonRequestObject.keys();
                    while (keys.hasNext()) {
                        // The first parameter gets "?" unless the URL already has one, so "/p?a=1"
                        // with {"b":"x y"} becomes "/p?a=1&b=x%20y".
                        newUrlStringBuilder.append(newUrlStringBuilder.length() == 0 && !url.toString().contains("?") ? "?" : "&");
                        String key = keys.next();
                        try {
                            // URLEncoder writes a space as "+", which the rewrite below would send as
                            // a literal plus; "%20" keeps it a space.
                            String value = URLEncoder.encode(jsonRequestObject.get(key).toString(), "utf-8").replace("+", "%20");
                            newUrlStringBuilder.append(key).append("=").append(value);
                            // A session_id parameter is followed by a crc parameter computed from
                            // the encoded value, ";" and the current time in milliseconds, e.g.
                            // "abc;" plus the millisecond count for session_id=abc.
                            if (key != null && key.equals("session_id")) {
                                newUrlStringBuilder.append("&").append("crc").append("=").append(CrcUtils.compute(value + ";" + System.currentTimeMillis()));
                            }
                        } catch (Exception ex) {
                            Logger.error(Logger.Category.NETWORK, "error when trying to decode: %s\nkey: %s", ex.getMessage(), key);
                        }
                    }

                    // The URL is logged before the rewrite below, so the log can show raw spaces
                    // and pluses.
                    String newUrlString = url.toString() + newUrlStringBuilder.toString();
                    Logger.info(Logger.Category.NETWORK, "HTTP " + method.getValue() + " : " + newUrlString);
                    // Encoded values no longer contain spaces or pluses, so this rewrite affects
                    // only the base URL and the keys, which are not encoded.
                    newUrlString = newUrlString.replaceAll(" ", "%20");
                    newUrlString = newUrlString.replaceAll("\\+", "%2B");

                    // With a redirect, originUrl keeps the full URL including the query string,
                    // while the connection goes to redirectUrl without those parameters.
                    if (this.redirectUrl != null) {
                        originUrl = newUrlString;
                        newUrlString = this.redirectUrl;
                    }

                    connection = (HttpURLConnection) new URL(newUrlString).openConnection();
                }

            } else {
                if (this.redirectUrl != null) {
                    originUrl = url.toString();
                    url = new URL(this.redirectUrl);
                }
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
            }

            // connection is null only for a GET whose requestData is neither null nor a
            // JSONObject.
            if (connection == null) {
                return null;
            }

            connection.setInstanceFollowRedirects(false);
            connection.setDoInput(true);

            addHeaders(connection);

            if (!TextUtils.isEmpty(authToken)) {
                connection.setRequestProperty("auth", authToken);
            }

            // Setting Accept-Encoding explicitly stops HttpURLConnection from decompressing on its
            // own, which is why the stream is wrapped in GZIPInputStream below when the server
            // answers with gzip.
            connection.setRequestProperty("Accept-Encoding", "gzip");

            connection.connect();

            if (this.method == HttpMethod.POST || this.method == HttpMethod.PUT) {
                writer = new OutputStreamWriter(connection.getOutputStream(), Charset.defaultCharset());

                JSONObject jsonRequestObject = new JSONObject();
                jsonRequestObject.put("data", requestData);
                String jsonDataString = jsonRequestObject.toString();
                writer.write(jsonDataString);
                writer.flush();
                writer.close();

                Logger.info(Logger.Category.NETWORK, "HTTP " + method.getValue() + " URL: " + url + " JSON: " + jsonDataString);

            }
            // A 403 from any URL not containing "whoAmI" posts the token-expired event and fails
            // with error "403" without reading the body.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN && !url.toString().contains("whoAmI")) {
                EventBus.getInstance().post("BUS_KEY_TOKEN_EXPIRED_WITH_RE_LOGIN", null);
                error = new Error(String.valueOf(connection.getResponseCode()));
                return null;
            }

            // getInputStream throws for statuses of 400 and above, so those other than the 403
            // above end in the catch with the exception message as error, not the status code.
            String contentEncoding = connection.getContentEncoding();
            is = connection.getInputStream();
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                is = new GZIPInputStream(is);
            }

            if (is == null) {

                if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                    try {
                        InputStream responseStream = connection.getInputStream();
                        if (responseStream != null) {
                            responseStream.close();
                        }
                    } catch (Exception ex) {
                        Logger.error(ex.getMessage());
                    }
                }

                Logger.error(Logger.Category.NETWORK, "run() input stream became null. request stopped.");
                error = new Error(String.valueOf(connection.getResponseCode()));
                return null;
            }
            // A 204 fails with error "204" even though the request succeeded, because there is no
            // JSON to deliver.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                Logger.info(Logger.Category.NETWORK, "run() http result returned without content.");
                error = new Error(String.valueOf(connection.getResponseCode()));
                is.close();
                return null;
            }
            reader = new BufferedReader(new InputStreamReader(is, Charset.defaultCharset()));

            StringBuilder inputStringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                inputStringBuilder.append(line);
            }
            String inputString = inputStringBuilder.toString();

            is.close();
            // Any other status, such as 201 or an unfollowed 3xx, fails with the code as error;
            // only a 301 also exposes its parsed body through responseJson.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                JSONObject badResponseJsonObject = null;
                try {
                    badResponseJsonObject = new JSONObject(inputString);
                } catch (Exception ex) {
                    badResponseJsonObject = new JSONObject();
                }
                Logger.error("run() http result didn't went well. result: %s. request stopped.", connection.getResponseCode()
                );
                error = new Error(String.valueOf(connection.getResponseCode()));
                if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
                    responseJson = badResponseJsonObject;
                }
                is.close();
                return null;
            }
            this.responseHeaders = connection.getHeaderFields();
            return inputString;
        } catch (Exception ex) {
            Logger.logException(ex);
            Logger.error(Logger.Category.NETWORK,
                    "Failed to fetch request url '%s'.\njson: %s.\nerror: %s."
                    , url, requestData,
                    ex.getMessage()
            );
            // SocketTimeoutException is an InterruptedIOException, so a read or connect timeout is
            // also reported as "thread interrupted".
            if (ex instanceof InterruptedIOException)
                this.error = new Error("thread interrupted");
            else
                this.error = new Error(ex.getMessage());

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ex) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
        }

        // Reached only after an exception was caught, so the caller sees null and handleResult
        // calls onFailure with the error set above.
        return null;
    }
}
