/*
 * Uploads one image straight to a configurable endpoint, outside the network service queue. upload
 * builds a JSON request body describing the category, owner and two square crops, and signs it
 * with a timestamp in seconds. It then wraps the fields and the image bytes in a multipart form
 * and posts it from a new background thread. The server's status_code decides whether the
 * request's listener gets onResponse or onNetworkFailed. serverUrl is shared static state that
 * setServerUrl can replace before later uploads.
 */
package app.net;

import app.model2.MemberProfile;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.json.JsonUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import android.text.TextUtils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.NonRepeatableRequestException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ImageUploader {

    private static String TAG = "ImageUploader";
    private static String serverUrl = "http://203.0.113.10:8091/api/direct";

    /**
     * Serialises a map by hand, recursing into lists, which must hold only maps. Keys and string
     * values are wrapped in backslash-escaped quotes, and other values use toString. So
     * {type=pictures, width=150} becomes {\"type\":\"pictures\",\"width\":150}, in HashMap
     * iteration order.
     */
    private static String toJson(Map m){
        StringBuilder jsonb = null;

        if (m != null) {
            jsonb = new StringBuilder();
            jsonb.append("{");
            Set ks = m.keySet();
            int c = 0;
            for (Object k: ks) {
                if (c > 0){
                    jsonb.append(",");
                }
                jsonb.append("\\\"" + (String)k + "\\\":");

                String valStr = null;
                Object v = m.get(k);
                if (v != null){
                    if (v instanceof List){
                        jsonb.append("[");
                        List a = (List)v;
                        int idx = 0;
                        for (Object o: a){
                            Map mm = (Map)o;
                            if (idx > 0){
                                jsonb.append(",");
                            }
                            jsonb.append(app.net.ImageUploader.toJson(mm));
                            idx++;
                        }
                        valStr = "]";
                    } else if (v instanceof String){
                        valStr = "\\\"" + v.toString() + "\\\"";
                    } else {
                        valStr = v.toString();
                    }

                    jsonb.append(valStr);
                }
                c++;
            }
            jsonb.append("}");
        }

        return jsonb.toString();
    }

    /**
     * Describes the upload: the category as mapped by DisplayUtils.getUploadCategory, fixed type
     * and client values, and the stored user id as a number when a profile exists. It also adds
     * two centersquare crops, 150×150 and 250×250, under crop.
     */
    private static Map buildUploadParams(int category, String fileName){
        Map params = new HashMap();

        params.put("category", DisplayUtils.getUploadCategory(category));
        params.put("type", "pictures");
        params.put("client", "user");

        MemberProfile usp = DeviceState.getInstance().getSharedHelper();
        if (usp != null){
            params.put("userid", usp.status);
        }

        List<Map> crops = new ArrayList<Map>();
        Map ccmarda = new HashMap();
        ccmarda.put("type", "centersquare");
        ccmarda.put("width", 150);
        ccmarda.put("height", 150);
        crops.add(ccmarda);

        ccmarda = new HashMap();
        ccmarda.put("type", "centersquare");
        ccmarda.put("width", 250);
        ccmarda.put("height", 250);
        crops.add(ccmarda);

        params.put("crop", crops);

        return params;
    }

    /**
     * Proceeds only when a user is stored; otherwise it returns with no callback. The HTTP
     * exchange runs on its own thread, so this call returns before any reply arrives.
     */
    public static void upload(int category, byte[] binaryData, String apiKey, String apiVersion, ServerRequest request) throws NonRepeatableRequestException {
        final ResponseListener callback = request != null ? request.listener: null;
        LogUtil.enableTag(TAG);

        try{
            MemberProfile subinfo = DeviceState.getInstance().getSharedHelper();
            if (subinfo.status > 0) {
                // The file name is the user id plus the current time in GMT+8, formatted as
                // MM_dd_HH_mm_ss. User 42 at 5 March 14:07:09 gives 42_03_05_14_07_09, with .png
                // and type png for category 0 and .jpg otherwise.
                String timeStamp = DateUtils.formatDate(new Date(System.currentTimeMillis()), new SimpleDateFormat("MM_dd_HH_mm_ss", Locale.US), TimeZone.getTimeZone("GMT+8"));
                String uid = String.format(Locale.US, "%d_%s", subinfo.status, timeStamp);
                final String fileName = category == 0 ? uid+".png" : uid+".jpg";
                final String contentType = category == 0 ? "png" : "jpg";

                final String timeStampLongStr = String.valueOf(DateUtils.getNowSeconds());
                final String requestBody = toJson(buildUploadParams(category, uid));
                // The signature covers the exact request_body string and the same timestamp that
                // goes into the form. Both fields must therefore be sent exactly as they were
                // signed.
                final String verifyContent = ClingNetWorkService.createSignatureWithParamStringOld(requestBody, timeStampLongStr);

                // The fields are added in this order, the image bytes are written right after the
                // file part is added, and finish is called last.
                FormDataEntity multipart = new FormDataEntity("----WebKitFormBoundaryHK8cnWpYILsvr3LC");
                multipart.addField("udid", apiKey);
                multipart.addField("version", apiVersion);
                multipart.addField("timestamp", timeStampLongStr);
                multipart.addField("signature", verifyContent);
                multipart.addField("request_body", requestBody);
                multipart.addFilePart("ufile", null, fileName, contentType);
                multipart.writeData(binaryData);
                multipart.finish();

                LogUtil.logInfo(TAG, "entity:\n"+multipart.toString());

                HttpParams httpParams = new BasicHttpParams();
                httpParams.setParameter("charset", "UTF-8");

                // Allows one minute for connecting and one minute for each socket read.
                int timeOutMs = 60 * 1000;
                httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeOutMs);
                httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, timeOutMs);
                // The endpoint is written back onto the request, so the listener receives it with
                // the callback.
                request.url = serverUrl;

                LogUtil.logInfo(TAG, "ClingFileUpload request.mRequestUrl is "+request.url);
                final HttpPost post = new HttpPost(serverUrl);
                post.setEntity(multipart);
                final HttpClient client = new DefaultHttpClient(httpParams);

                // The post runs on a new thread, so every callback below runs off the caller's
                // thread.
                new Thread(new Runnable() {
                    public void run() {
                        try{
                            for (Header eh: post.getAllHeaders()){
                                LogUtil.logInfo(TAG, "header: " + eh.getName() + ": " + eh.getValue());
                            }

                            HttpResponse response = client.execute(post);
                            HttpEntity entity = response.getEntity();
                            String result = EntityUtils.toString(entity);
                            LogUtil.logInfo(TAG, "Multipart: response: %s", result);

                            if (callback != null){
                                // The reply is parsed twice: into a map for onResponse and as JSON
                                // for the status check. Only a status_code string of 200 counts as
                                // success; any other value passes the raw JSONObject to
                                // onNetworkFailed. A missing status_code throws JSONException,
                                // which is also reported as a failure.
                                JSONObject json = new JSONObject(result);
                                HashMap responseMap = new HashMap();
                                JsonUtil.jsonToMap(json, responseMap, null);

                                String status_code = json.getString("status_code");
                                if (status_code.equals("200")){
                                    callback.onResponse(request, responseMap);
                                } else {
                                    callback.onNetworkFailed(request, json);
                                }

                            }
                        } catch (ClientProtocolException e){
                            e.printStackTrace();
                            if (callback != null){
                                callback.onNetworkFailed(request, e);
                            }
                        } catch (IOException e){
                            e.printStackTrace();
                            if (callback != null){
                                callback.onNetworkFailed(request, e);
                            }
                        } catch (JSONException e){
                            e.printStackTrace();
                            if (callback != null){
                                callback.onNetworkFailed(request, e);
                            }
                        }
                    }
                }).start();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (callback != null){
                callback.onNetworkFailed(request, e);
            }
        }
    }

    public static String getServerUrl(){
        return serverUrl;
    }

    /**
     * Null or empty URLs are ignored, and the current one is kept.
     */
    public static void setServerUrl(String url){
        if (!TextUtils.isEmpty(url)){
            serverUrl = url;
        }
    }
}
