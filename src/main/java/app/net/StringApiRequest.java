package app.net;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * A request for retrieving a {@link String} response body at a given URL, delivered to a
 * {@link Response.Listener}.
 */
public class StringApiRequest extends BaseApiRequest {


    /**
     * Creates a new request with the given method.
     *
     * @param method        the request {@link Method} to use
     * @param url           URL to fetch the string at
     * @param params        request body parameters
     * @param listener      Listener to receive the String response
     * @param errorListener Error listener
     */
    public StringApiRequest(int method, String url, Map params, Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // The charset comes from the Content-Type header when present.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // An unknown charset falls back to the platform default, so this request never yields
            // a parse error.
            parsed = new String(response.data);
        }
        // Cache headers are parsed even though the base class turns caching off.
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}
