/*
 * Wraps one HttpURLConnection request. Callers set options (user agent, headers, timeout, size
 * limit, output file), then call get, head, post or postGzip, each of which runs execute with the
 * fields as set. execute opens the connection and writes any body, either plain or as a multipart
 * form carrying gzip data. It then reads the response into memory or a file and records the status
 * code and headers. The call returns true only when every step succeeded and the status was 200,
 * and only then is the in-memory body kept.
 */
package app.sync;

import android.util.Log;

import variant.BuildVariant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

public class HttpClient {

    // Input data
    private String url;
    private String method;
    private String userAgent;
    /**
     * -1 means no limit; the limit is checked only in variant A builds.
     */
    private long maxLength;
    /**
     * Raw map whose keys and values are cast to String when the request is built.
     */
    private Map headers;
    private byte[] body;
    /**
     * Milliseconds, applied to both the connect and read timeouts; -1 keeps the connection's
     * defaults.
     */
    private int timeout;
    /**
     * Set by postGzip to switch the body into a two-part multipart form.
     */
    private boolean multipart;
    private File outputFile;

    // Output data
    private int responseCode;
    /**
     * Stays null unless the last execute succeeded with no outputFile set.
     */
    private byte[] response;
    private Map responseHeaders;


    public HttpClient(String url)
    {
        this.url = url;
        this.timeout = -1;
        this.maxLength = -1L;
    }


    /**
     * No method is set, so HttpURLConnection's default GET applies.
     */
    public boolean get()
    {
        return this.execute();
    }


    public boolean head()
    {
        this.method = "HEAD";
        return this.execute();
    }


    /**
     * A non-null body turns on output, which makes HttpURLConnection send a POST; a null body
     * sends no output.
     */
    public boolean post(byte[] body)
    {
        this.body = body;
        return this.execute();
    }


    public boolean postGzip(String body)
    {
        this.body = this.gzip(body);
        // The compressed bytes go into the attach_file part of the multipart form built in
        // execute.
        this.multipart = true;
        return this.execute();
    }


    public byte[] getResponse()
    {
        return this.response;
    }


    public int getResponseCode()
    {
        return this.responseCode;
    }


    public String getHeader(String name)
    {
        // Headers come from the last request that reached the header step, so call this only after
        // a request; lookup is by exact key and returns the first value.
        List values = (List) this.responseHeaders.get(name);
        if (values == null) {
            return null;
        } else {
            return (String) values.get(0);
        }
    }


    public void setMaxLength(long maxLength)
    {
        this.maxLength = maxLength;
    }


    public void setOutputFile(File outputFile)
    {
        this.outputFile = outputFile;
    }


    public void setHeaders(Map headers)
    {
        this.headers = headers;
    }


    public void setTimeout(int msec)
    {
        this.timeout = msec;
    }


    public void setUserAgent(String userAgent)
    {
        this.userAgent = userAgent;
    }


    private boolean execute()
    {
        // Create connection
        HttpURLConnection con = null;
        // Cleared by any failing step; later steps check it instead of returning, so the streams
        // and the connection are still closed.
        boolean result = true;
        {
            URL u;
            try {
                u = new URL(this.url);
            } catch(MalformedURLException e) {
                Log.e("HttpClientController", "url error");
                return false;
            }
            try {
                con = (HttpURLConnection) u.openConnection();
            } catch(IOException e) {
                Log.e("HttpClientController", "io error");
                return false;
            }
        }


        // Set HTTP options
        {
            if (this.userAgent != null) {
                con.setRequestProperty("User-Agent", this.userAgent);
            }
            if (this.headers != null) {
                for (Object header : this.headers.entrySet()) {
                    Map.Entry entry = (Map.Entry) header;
                    con.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
                }
            }
            if (this.timeout != -1) {
                con.setReadTimeout(this.timeout);
                con.setConnectTimeout(this.timeout);
            }
            // Writing to getOutputStream connects implicitly, so the explicit connect below
            // matters mainly for requests without a body.
            if (this.body != null) {
                con.setDoOutput(true);

                // POST
                if(this.multipart) {
                    final String CRLF = "\r\n";
                    // Random boundary: dashes plus a UUID with its hyphens removed, so it is
                    // unlikely to appear inside the gzip data.
                    final String BOUNDARY = String.format("-------------------%s", UUID.randomUUID().toString().replaceAll("-", ""));

                    con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                    try {
                        OutputStream os = con.getOutputStream();
                        // Form layout: a compressed part with value 1, then an attach_file part
                        // named _ holding the raw body, closed by the terminating boundary.
                        os.write(String.format("--%s%s", BOUNDARY, CRLF).getBytes());
                        os.write("Content-Disposition: form-data; name=\"compressed\"".getBytes());
                        os.write(CRLF.getBytes());

                        os.write(CRLF.getBytes());
                        os.write("1".getBytes()); // compressed=1

                        os.write(CRLF.getBytes());
                        os.write(String.format("--%s%s", BOUNDARY, CRLF).getBytes());
                        os.write("Content-Disposition: form-data; name=\"attach_file\"; filename=\"_\"".getBytes());
                        os.write(CRLF.getBytes());
                        os.write(CRLF.getBytes());
                        os.write(this.body);
                        os.write(String.format("%s--%s--%s%s", CRLF, BOUNDARY, CRLF, CRLF).getBytes());
                        os.close();
                    } catch (IOException e) {
                        Log.e("HttpClientController", "multipart post io error");
                        result = false;
                    }
                }
                else {
                    try {
                        OutputStream os = con.getOutputStream();
                        os.write(this.body);
                        os.close();
                    } catch (IOException e) {
                        Log.e("HttpClientController", "post io error");
                        result = false;
                    }
                }
            } else {
                // Without a body, only an explicitly set method (HEAD from head) is applied;
                // otherwise the default GET stays.
                if (this.method != null) {
                    // GET, HEAD
                    try {
                        con.setRequestMethod(this.method);
                    } catch (ProtocolException e) {
                        Log.e("HttpClientController", "method error");
                        result = false;
                    }
                }
            }
        }


        // Connect
        if (result) {
            try {
                con.connect();
            } catch(IOException e) {
                Log.e("HttpClientController", "connect error");
                result = false;
            }
        }
        // Any failure before reading releases the connection and returns false without touching
        // the response, code or headers.
        if (!result)
        {
            if (con != null) {
                con.disconnect();
            }
            return false;
        }


        // Receive Response body
        OutputStream os = null;
        InputStream is = null;
        {
            // The body goes to memory by default, or streams straight to outputFile when one is
            // set, in which case response stays null.
            if(this.outputFile == null) {
                os = new ByteArrayOutputStream();
            } else {
                try {
                    os = new FileOutputStream(this.outputFile);
                } catch(FileNotFoundException e) {
                    Log.e("HttpClientController", "file error");
                    result = false;
                }
            }

            // getInputStream throws for error statuses such as 404, so those fail here; the status
            // and headers are still read below.
            try {
                is = con.getInputStream();
            } catch(IOException e) {
                Log.e("HttpClientController", "response io error");
                result = false;
            }
            if (result) {
                // Read
                byte[] buf = new byte[1024];
                // Check length
                long length = 0;
                int len;
                while(true) {
                    try {
                        len = is.read(buf);
                    } catch(IOException e) {
                        Log.e("HttpClientController", "read response io error");
                        result = false;
                        break;
                    }
                    if (len < 0) {
                        break;
                    }
                    if (BuildVariant.isVariantA()) {
                        length += len;
                        // E.g. with maxLength 1500, two full 1024-byte reads bring length to 2048
                        // and stop the loop with failure, and no in-memory response is kept.
                        if (this.maxLength >= 0L && length > this.maxLength) {
                            Log.e("HttpClientController", "response length error");
                            result = false;
                            break;
                        }
                    }
                    try {
                        os.write(buf, 0, len);
                    } catch(IOException e) {
                        Log.e("HttpClientController", "write response io error");
                        result = false;
                        break;
                    }
                }

            }
        }
        // The streams are closed even after a failure; a close error also fails the call.
        if (is != null) {
            try {
                is.close();
            } catch(IOException e) {
                Log.e("HttpClientController", "input stream close error");
                result = false;
            }
        }
        if (os != null) {
            try {
                os.close();
            } catch(IOException e) {
                Log.e("HttpClientController", "output stream close error");
                result = false;
            }
        }

        // Receive Response Header
        if (con != null) {
            try {
                this.responseCode = con.getResponseCode();
                // Any status other than 200 fails the call even when the body was read, e.g. 201
                // or 204.
                if (result && this.responseCode != HttpURLConnection.HTTP_OK) {
                    result = false;
                }
            } catch(IOException e) {
                Log.e("HttpClientController", "get code io error");
                result = false;
            }
            // Headers are captured even for failed requests, so getHeader works after a false
            // return once this point is reached.
            this.responseHeaders = con.getHeaderFields();

            con.disconnect();
        }

        // The cast holds because os is a ByteArrayOutputStream whenever outputFile is null.
        if (result && this.outputFile == null)
            this.response = ((ByteArrayOutputStream) os).toByteArray();

        return result;
    }


    /**
     * Encodes the text with the platform default charset; on a write error it returns the bytes
     * produced so far.
     */
    private byte[] gzip(String text)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        GZIPOutputStream gz = null;
        try {
            gz = new GZIPOutputStream(baos);
            gz.write(text.getBytes());
        } catch(IOException e) {
            Log.e("HttpClientController", "gzip error");
        } finally {
            if (gz != null) {
                try {
                    // Closing finishes the gzip stream and writes its trailer, which must happen
                    // before baos is read.
                    gz.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return baos.toByteArray();
    }
}
