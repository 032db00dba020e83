/*
 * Builds a multipart body in one in-memory buffer, so parts appear in the order of the calls:
 * addField for each text field, addFilePart, writeData for the file bytes, then finish for the
 * closing boundary. The length, content and writeTo methods all read that buffer, so the entity
 * can be sent more than once.
 */
package app.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * A multipart/form-data body built in memory: text fields, then one file part whose bytes follow
 * with writeData, closed by finish.
 */
public class FormDataEntity extends AbstractHttpEntity {
    private static final String CRLF = "\r\n";
    private final String boundary;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    /**
     * Keeps a second finish from writing a second closing boundary.
     */
    private boolean finished = false;

    public FormDataEntity(String boundary) {
        this.boundary = boundary;
        setContentType("multipart/form-data; boundary=" + boundary);
    }

    public void addField(String name, String value) {
        // Each part starts with --boundary, then its headers and a blank line. A null value is
        // sent as an empty field.
        write("--" + boundary + CRLF
                + "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF + CRLF
                + (value == null ? "" : value) + CRLF);
    }

    /** Starts the file part; contentType is the image kind, e.g. "png" or "jpg". */
    public void addFilePart(String name, String charset, String fileName, String contentType) {
        // Writes only the part headers. The CRLF that ends the file bytes comes from the start of
        // finish, so the file part must be the last part.
        write("--" + boundary + CRLF
                + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + CRLF
                + "Content-Type: image/" + contentType + (charset == null ? "" : "; charset=" + charset) + CRLF + CRLF);
    }

    public void writeData(byte[] data) {
        if (data != null) {
            // Appends raw bytes unchanged; it may be called several times to add the file in
            // chunks. Null is ignored.
            body.write(data, 0, data.length);
        }
    }

    public void finish() {
        // Anything written after finish lands after the closing boundary, so finish must be the
        // last call.
        if (!finished) {
            write(CRLF + "--" + boundary + "--" + CRLF);
            finished = true;
        }
    }

    private void write(String text) {
        // Headers and field text are always UTF-8, whatever charset the file part names.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        body.write(bytes, 0, bytes.length);
    }

    @Override
    public boolean isRepeatable() {
        // Repeatable because every read comes from the buffer and nothing is consumed.
        return true;
    }

    @Override
    public long getContentLength() {
        // The bytes written so far. Read it after finish, or the closing boundary is not counted.
        return body.size();
    }

    @Override
    public InputStream getContent() {
        // Each call copies the buffer into a new stream, so every reader starts at the beginning.
        return new java.io.ByteArrayInputStream(body.toByteArray());
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        body.writeTo(out);
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public String toString() {
        return "FormDataEntity[" + boundary + ", " + body.size() + " bytes]";
    }
}
