/*
 * Builds a Volley POST whose body is multipart/form-data. getBody writes one text part per entry
 * of params, then the file's bytes as a part named "file" if the file exists, then the closing
 * boundary, all in memory. getBodyContentType advertises the same boundary, which is made once per
 * request, so both agree. The reply is decoded as UTF-8 and passed to the listener.
 */
package polka.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.UUID;

/**
 * POST of multipart/form-data: one text part per param, then the file as part "file".
 */
public class MultipartRequest extends Request<String>
{
    private static final String LINE_END = "\r\n";

    private final Response.Listener<String> listener;
    private final File file;
    private final Map params;
    /**
     * The random UUID without hyphens gives "----PLK" plus 32 hex characters, unlikely to occur
     * inside any field value or file.
     */
    private final String boundary = "----PLK" + UUID.randomUUID().toString().replace("-", "");

    public MultipartRequest(String url, Response.ErrorListener errorListener, Response.Listener<String> listener, File file, Map params)
    {
        super(Method.POST, url, errorListener);

        this.listener = listener;
        this.file = file;
        this.params = params;
    }

    @Override
    public String getBodyContentType()
    {
        // This must match the boundary written in getBody, or the server cannot split the parts.
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody()
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();

        try
        {
            // Each part is the delimiter line, a Content-Disposition header, a blank line, and
            // then the value followed by CRLF.
            for (Object key : params.keySet())
            {
                write(body, "--" + boundary + LINE_END);
                write(body, "Content-Disposition: form-data; name=\"" + key + "\"" + LINE_END + LINE_END);
                // String concatenation turns a null value into the text "null".
                write(body, params.get(key) + LINE_END);
            }

            // A missing recording sends the fields alone.
            if (file.isFile())
            {
                write(body, "--" + boundary + LINE_END);
                write(body, "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + LINE_END);
                write(body, "Content-Type: application/octet-stream" + LINE_END + LINE_END);

                InputStream input = new FileInputStream(file);
                try
                {
                    byte[] buffer = new byte[8192];
                    // Copies the file in 8 KB chunks until read() returns -1 at end of file.
                    for (int read; (read = input.read(buffer)) != -1; )
                    {
                        body.write(buffer, 0, read);
                    }
                }
                finally
                {
                    input.close();
                }

                // The CRLF ends the file's bytes, so the closing delimiter starts on its own line.
                write(body, LINE_END);
            }

            // The closing delimiter carries the extra trailing "--" that marks the end of the
            // body.
            write(body, "--" + boundary + "--" + LINE_END);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return body.toByteArray();
    }

    private static void write(ByteArrayOutputStream body, String text) throws IOException
    {
        body.write(text.getBytes(Charset.forName("UTF-8")));
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response)
    {
        // The body is decoded as UTF-8 whatever charset the response declares. Cache headers are
        // parsed so Volley can apply them.
        return Response.success(new String(response.data, Charset.forName("UTF-8")), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response)
    {
        // Volley calls this on the main thread by default, so the listener may update views.
        listener.onResponse(response);
    }
}
