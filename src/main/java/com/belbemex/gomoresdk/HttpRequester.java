/*
 * Posts a form-encoded client_id, user_id and device_id body and maps the JSON reply onto a
 * StaminaCallback. With a remote URL, it posts there first and falls back to the local URL only
 * when the remote post yields no body; otherwise it posts to the local URL alone. Status 0 means
 * onSuccess, any other status means onError with that code, and a missing status, unparsable JSON
 * or empty response means onFailure. PostTask does the HTTP call on an AsyncTask background thread
 * and hands the body to its ResponseCallback in onPostExecute.
 */
package com.belbemex.gomoresdk;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

class HttpRequester {

    protected void send(final String urlLocal, final String urlRemote, String clientID, String userID, String tokenID, String appKey,
                        final StaminaCallback callback) {
        // Built once and shared by both posts, for example client_id=a&user_id=b&device_id=c. An
        // encoding exception leaves it only partly built.
        final StringBuilder body = new StringBuilder();

        try {
            body.append(URLEncoder.encode("client_id", "UTF-8"));
            body.append("=");
            body.append(URLEncoder.encode(clientID, "UTF-8"));
            body.append("&");
            body.append(URLEncoder.encode("user_id", "UTF-8"));
            body.append("=");
            body.append(URLEncoder.encode(userID, "UTF-8"));
            body.append("&");
            body.append(URLEncoder.encode("device_id", "UTF-8"));
            body.append("=");
            body.append(URLEncoder.encode(tokenID, "UTF-8"));
        }
        catch(Exception e) {
        }

        // An empty string, not null, marks that there is no remote URL.
        if(!urlRemote.equals("")) {
            PostTask postTaskRemote = new PostTask(urlRemote, body.toString(), new ResponseCallback() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A present, non-zero status becomes an error code; for example,
                        // {"status":10006} yields onError(10006).
                        if (!jsonObject.isNull("status")) {
                            int status = jsonObject.getInt("status");
                            if (status == 0) {
                                callback.onSuccess();
                            } else {
                                callback.onError(status);
                            }
                        } else {
                            callback.onFailure();
                        }
                    } catch (JSONException e) {
                        // getInt on a non-numeric status also throws JSONException and ends up
                        // here.
                        callback.onFailure();
                    }
                }

                @Override
                public void onFailure() {
                    PostTask postTaskLocal = new PostTask(urlLocal, body.toString(), new ResponseCallback() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                if (!jsonObject.isNull("status")) {
                                    int status = jsonObject.getInt("status");
                                    if (status == 0) {
                                        callback.onSuccess();
                                    } else {
                                        callback.onError(status);
                                    }
                                } else {
                                    callback.onFailure();
                                }
                            } catch (JSONException e) {
                                callback.onFailure();
                            }
                        }

                        @Override
                        public void onFailure() {
                            callback.onFailure();
                        }
                    });
                    // This runs inside the remote task's onPostExecute, so the fallback post
                    // starts on the main thread after the first post has ended.
                    postTaskLocal.execute();
                }
            });

            postTaskRemote.execute();
        }
        else {
            // Same status mapping as above, with no fallback after a local failure.
            PostTask postTaskLocal = new PostTask(urlLocal, body.toString(), new ResponseCallback() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (!jsonObject.isNull("status")) {
                            int status = jsonObject.getInt("status");
                            if (status == 0) {
                                callback.onSuccess();
                            } else {
                                callback.onError(status);
                            }
                        } else {
                            callback.onFailure();
                        }
                    } catch (JSONException e) {
                        callback.onFailure();
                    }
                }

                @Override
                public void onFailure() {
                    callback.onFailure();
                }
            });
            postTaskLocal.execute();
        }
    }

    class PostTask extends AsyncTask<String, Integer, Integer>
    {
        ResponseCallback listener;
        String url;
        String body;
        /**
         * Collects the reply text. It stays empty on any non-200 code or exception, and
         * deliverResult treats that as failure.
         */
        String response = "";

        PostTask(String url, String body, ResponseCallback listener)
        {
            super();
            this.url = url;
            this.body = body;
            this.listener = listener;
        }

        /**
         * 네트워크 호출 전에 초기화를 해야하는 경우, 여기에 적어주세요.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * 네트워크 호출이 처리될 부분입니다.
         */
        protected Integer post(String... arg0) {
            try {
                // A malformed or empty url, such as an unmatched platform name, throws here. The
                // exception is caught and response stays empty.
                URL urlLink = new URL(url);
                HttpURLConnection conn = (HttpURLConnection)urlLink.openConnection();
                // 15-second connect and read timeouts bound each post.
                conn.setReadTimeout(15 * 1000);
                conn.setConnectTimeout(15 * 1000);
                conn.setRequestMethod("POST");

                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(body);
                writer.flush();
                writer.close();
                os.close();

                // Only a 200 reply is read, and its lines are joined without separators.
                int responseCode = conn.getResponseCode();
                if (responseCode == 200)
                {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line = null;
                    while((line = br.readLine()) != null)
                    {
                        response+=line;
                    }

                }
                else
                {
                    response="";
                }
            }
            catch (Exception e) {
            }
            // The result carries nothing; deliverResult decides by response alone.
            return null;
        }

        /**
         * 작업 진행 상황 표시
         */
        protected void reportProgress(Integer... progress) {
            // Calls the base onProgressUpdate directly, so this method and the override below
            // don't call each other in a loop.
            super.onProgressUpdate(progress);
        }

        /**
         * 네트워크 호출 작업 완료후 마무리를 지어야하는 부분
         *
         * ex) 응답 없음 -> 실패 알림, 응답 있음 -> 응답 전달
         */
        protected void deliverResult(Integer result)
        {
            super.onPostExecute(result);

            // An empty 200 reply also counts as failure.
            if(!response.equals(""))
            {
                listener.onResponse(response);
            }
            else
            {
                listener.onFailure();
            }
        }
        @Override
        protected Integer doInBackground(String... arg0) {
            // post runs here off the main thread; onPostExecute then runs deliverResult on the
            // main thread.
            return(post(arg0));
        }
        @Override
        protected void onPostExecute(Integer result) {
            deliverResult(result);
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            reportProgress(progress);
        }
    }
}
