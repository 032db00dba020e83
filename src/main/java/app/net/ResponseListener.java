/*
 * Callbacks that a request's owner implements to receive a parsed map, a raw HTTP response, text,
 * a file download or a failure for a ServerRequest.
 */
package app.net;

import java.util.HashMap;

import org.apache.http.HttpResponse;

public interface ResponseListener {

    public boolean onResponse(ServerRequest request, HashMap<String, Object> response);
    boolean onSimpleResponse(ServerRequest request, HttpResponse response);

    void onResponse(ServerRequest request, String response);

    void onNetworkFailed(ServerRequest request, Object response);


    void onFileDownloadResponse(ServerRequest request, Object s);
}
