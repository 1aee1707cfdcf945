/*
 * Volley request that reads the whole response body as a gzip stream, inflates it in memory and
 * hands the UTF-8 text to the listener. If inflating fails, the error listener gets a ParseError
 * instead. Parsing runs on Volley's worker thread, and delivery comes afterwards through
 * deliverResponse.
 */
package com.devbrackets.android;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * A Volley request of String whose response body is gzip-compressed.
 */
public class GZipRequest extends Request<String> {
    private final Response.Listener<String> listener;

    public GZipRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // A body that is not gzip, an empty one included, makes the stream throw an IOException,
        // which becomes the ParseError below.
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(response.data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            // Cache headers come from the original response, so Volley's caching applies to the
            // decoded text.
            return Response.success(out.toString("UTF-8"), HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
