/*
 * Opens an HTTP connection to a URL and drains the returned stream into a byte array, either one
 * byte per read or in 2048-byte chunks. A caller calls open and then passes the stream to one of
 * the two read methods. A listener set beforehand gets the running byte count after each read and
 * the finished array at the end. Both read methods close the stream they are given.
 */
package com.tortavia.clingsdk.network;

import app.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {

    private final String tag = FileDownloader.class.getSimpleName();
    /**
     * Shared by both read methods; while it is null they skip every callback.
     */
    private DownloadListener listener = null;

    public interface DownloadListener {
        public void onComplete(byte[] result);
        public void onProgress(long bytes);
        public void onStart();
    }

    public FileDownloader() {}

    /**
     * Returns the response body stream and leaves the connection open; getInputStream throws an
     * IOException for failed requests, and the logged size is -1 when the response carries no
     * length.
     */
    public InputStream open(String url) throws IOException {
        URL downloadUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) downloadUrl.openConnection();
        InputStream inputStream = conn.getInputStream();
        LogUtil.logInfo(tag, String.format("Got file size: %d", conn.getContentLength()));

        return inputStream;
    }

    /**
     * onProgress runs once per byte with the running total, so a 3-byte body reports 1, 2, 3;
     * onComplete fires only after both streams are closed, and a read that throws skips closing
     * and completion.
     */
    public byte[] readByteByByte(InputStream inputStream) throws IOException {
        ByteArrayOutputStream writer = new ByteArrayOutputStream();
        long readBytes = 0;
        int value;

        while ((value = inputStream.read()) != -1) {
            writer.write(value);
            readBytes += 1;
            if (listener != null) {
                listener.onProgress(readBytes);
            }
        }

        byte[] byteArray = writer.toByteArray();
        writer.close();
        inputStream.close();

        if (listener != null)
            listener.onComplete(byteArray);

        return byteArray;
    }

    public byte[] readBuffered(InputStream inputStream) throws IOException {
        ByteArrayOutputStream writer = new ByteArrayOutputStream();
        long readBytes = 0;

        byte buffer[] = new byte[2048];
        int bytesRead;

        // A read can fill less than the whole buffer, so only bytesRead bytes are copied; a
        // 5000-byte body read in full chunks reports 2048, 4096, 5000.
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            writer.write(buffer, 0, bytesRead);
            readBytes += bytesRead;
            if (listener != null) {
                listener.onProgress(readBytes);
            }
        }

        byte[] byteArray = writer.toByteArray();
        writer.close();
        inputStream.close();

        if (listener != null)
            listener.onComplete(byteArray);

        return byteArray;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }
}
