/*
 * Holds one server call as a set of public mutable fields. These are an API name with its
 * parameter map, a direct URL, or a bitmap with a request type, plus the listener for the outcome
 * and an optional tag. ClingApi fills in requestName and params, and ImageUploader writes url back
 * before posting.
 */
package app.net;

import android.graphics.Bitmap;

import java.util.Map;

public class ServerRequest {
    public String url;
    public int stage = 0;
    public String requestName;
    public Map params;
    public Bitmap bitmap;
    public ResponseListener listener;
    public int requestType = 0;
    public Map extras = null;
    public Object tag = null;

    public ServerRequest(String apiName, Map params, ResponseListener listener)
    {
        this.requestName = apiName;
        this.params = params;
        this.stage = 0;

        // With a null listener, setListener is skipped and the field stays null.
        if (listener != null)
        {
            setListener(listener);
        }
    }

    public ServerRequest(String url, ResponseListener listener)
    {
        this.url = url;
        this.stage = 0;

        if (listener != null)
        {
            setListener(listener);
        }
    }

    public ServerRequest(Bitmap uploadBitmap, int reqType, ResponseListener listener)
    {
        if (uploadBitmap != null){
            bitmap = uploadBitmap;
        }

        requestType = reqType;
        // stage is 1 for both bitmap constructors and 0 for the named and URL forms.
        stage = 1;

        if (listener != null)
        {
            setListener(listener);
        }

    }

    public void setListener(ResponseListener listener){
        this.listener = listener;
    }

    public ServerRequest(String name, Bitmap uploadBitmap, int reqType, ResponseListener listener){
        if (uploadBitmap != null){
            bitmap = uploadBitmap;
        }

        requestName = name;
        requestType = reqType;
        stage = 1;

        if (listener != null)
        {
            setListener(listener);
        }
    }
};
