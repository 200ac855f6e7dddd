/*
 * Runs a prepared request and turns the outcome into a ResponseWrapper holding body, status,
 * latency and error message. execute does this synchronously and executeAsync does it on a new
 * thread. execute asks the request for its configured connection, sends it, reads the whole
 * response stream into a string and disconnects; transport failures are caught and reported with
 * status 0. executeAsync builds the request from SumoOptions, calls execute and hands the result
 * to a ResponseListener according to the status range.
 */
package com.miroro.platform.mobile.push.sumosdk.service.base;

import com.miroro.platform.mobile.push.sumosdk.SumoErrors;
import com.miroro.platform.mobile.push.sumosdk.SumoOptions;
import com.miroro.platform.mobile.push.sumosdk.utils.SumoLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

public class BaseWebService
{

    /**
     * Reads in 64 KiB chunks until end of stream and decodes with the platform default charset.
     * The stream is not closed here.
     */
    private static String readInputStream(InputStream is) throws IOException
    {

        int bufferSize = 64 * 1024;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte buffer[] = new byte[bufferSize];
        int length = 0;
        while ((length = is.read(buffer, 0, bufferSize)) != -1)
        {
            byteArrayOutputStream.write(buffer, 0, length);
        }

        return byteArrayOutputStream.toString();
    }

    public static ResponseWrapper execute(BaseWebRequest request)
    {
        InputStream is = null;
        HttpsURLConnection urlConnection = null;

        int code[] = new int[1];
        long latency = -1;
        String response = "Error occurred while making service request";
        String errorMessage = null;
        try
        {
            urlConnection = request.getConnection();
            // Asks the server to close the connection after this exchange instead of keeping it
            // for reuse.
            urlConnection.setRequestProperty("connection", "close");
            // Limits only the connect phase, to 15 seconds.
            urlConnection.setConnectTimeout(15000);

            // Latency covers sending the request and receiving the status, not reading the body.
            long startRequest = System.currentTimeMillis();

            is = request.request(urlConnection, code);
            latency = System.currentTimeMillis() - startRequest;
            // Cleared so that a response without a readable stream yields an empty body instead of
            // the default error text.
            response = "";

        }
        catch (SSLHandshakeException e)
        {
            // SSLHandshakeException and UnknownHostException extend IOException, so their handlers
            // must stay before the IOException one. The cause chain is logged up to three levels
            // deep.
            SumoLog.e("SSL Handshake exception", e);
            if (e.getCause() != null)
            {
                SumoLog.e("further info", e.getCause());
                if (e.getCause().getCause() != null)
                {
                    SumoLog.e("even further info", e.getCause().getCause());
                    if (e.getCause().getCause().getCause() != null)
                    {
                        SumoLog.e("yet more info", e.getCause().getCause().getCause());
                    }
                }
            }

            // After any caught exception code[0] stays 0 and latency stays -1, which the read
            // below and the listener treat as failure.
            errorMessage = e.getMessage();
        }
        catch (UnknownHostException e)
        {
            SumoLog.e("Unknown host " + urlConnection.getURL().toString(), e);
            errorMessage = e.getMessage();
        }
        catch (IOException e)
        {
            SumoLog.e("IOException", e);
            errorMessage = e.getMessage();
        }


        SumoLog.d("Status Code: " + code[0]);
        SumoLog.d("SVC-ErrMsg: " + urlConnection.getHeaderField("WMT-SVC-ErrMsg"));
        // At 300 and above the message comes from the WMT-SVC-ErrMsg header, which may be null.
        // The placeholder body is replaced below whenever a stream exists, so a 404 with an error
        // body keeps that body.
        if (code[0] >= 300)
        {
            errorMessage = urlConnection.getHeaderField("WMT-SVC-ErrMsg");
            response = "Network Error";
        }

        try
        {
            if (is != null)
            {
                // Code 0 means no response arrived, so nothing is read.
                if (code[0] != 0)
                {
                    response = readInputStream(is);
                }
            }
        }
        catch (IOException e)
        {
            SumoLog.e("Error parsing service response", e);
            // A read failure replaces the body but keeps the status code.
            response = "Error reading data";
        }
        finally
        {
            // Disconnect runs on every path, after the stream has been read.
            if (urlConnection != null)
                urlConnection.disconnect();
        }


        return new ResponseWrapper(response, code[0], latency, errorMessage);
    }

    /**
     * Receives the outcome of {@link #executeAsync}: the body of a 2xx response, or the status code
     * with the server's error message (the body when there is none).
     */
    public interface ResponseListener
    {
        void onSuccess(String response) throws Exception;

        void onError(int code, String message);
    }

    /**
     * Runs a request to options.getBaseUrl() + path, signed with the app's credentials, on a
     * background thread. A body is sent as its string form. A 2xx body that onSuccess can't
     * parse goes to onError as GENERAL_ERROR.
     */
    public static void executeAsync(SumoOptions options, String method, String path, Object body, final ResponseListener listener)
    {
        // sumoOptions supplies only credentials. The base URL and path are concatenated as given,
        // so the caller controls the separating slash.
        BaseWebRequest.Builder builder = new BaseWebRequest.Builder()
                .url(options.getBaseUrl() + path)
                .method(method)
                .sumoOptions(options);
        if (body != null)
            builder.data(body.toString().getBytes());
        final BaseWebRequest request = builder.build();

        // Each call starts its own thread, and both listener methods run on it, not on the
        // caller's thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ResponseWrapper result = execute(request);
                SumoLog.d("Response {" + result.getCode() + "} after " + result.getLatency() + " ms");
                // Only 200 to 299 counts as success; a transport failure arrives as code 0 and
                // goes to onError.
                if (result.getCode() >= 200 && result.getCode() < 300)
                {
                    try
                    {
                        listener.onSuccess(result.getResponse());
                    }
                    catch (Exception e)
                    {
                        SumoLog.e("Error parsing service response", e);
                        listener.onError(SumoErrors.GENERAL_ERROR, "Invalid response {" + result.getResponse() + "}");
                    }
                }
                else
                {
                    // Prefers the header or exception message. A 500 without WMT-SVC-ErrMsg passes
                    // its body, while a failed connection passes the exception text with code 0.
                    String message = result.getErrorMessage() != null ? result.getErrorMessage() : result.getResponse();
                    SumoLog.e("Service error {" + result.getCode() + "} {" + message + "}");
                    listener.onError(result.getCode(), message);
                }
            }
        }).start();
    }
}
