/*
 * Request whose body is decoded with the charset from the response headers and parsed as a JSON
 * array, which BaseApiRequest then delivers to the listener.
 */
package app.net;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

public class JsonArrayRequest extends BaseApiRequest {

    public JsonArrayRequest(int method, String url, Map params, Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            // A body that is not an array fails here, so "{}" becomes a ParseError sent to the
            // error listener.
            final JSONArray jsonArray = new JSONArray(jsonString);
            // Cache headers are attached, but the base constructor turned caching off, so nothing
            // is stored.
            return Response.success(jsonArray, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
