/*
 * Builds and sends HTTPS requests, choosing one of two authentication schemes by URL prefix. A
 * request comes either from Builder, which can take credentials from SumoOptions, or from the
 * static buildPost, buildGet and buildDelete factories, which set none. getConnection opens the
 * connection and adds every header. Internal URLs get a Basic credential and certificate pinning,
 * and the rest get the HMAC signature headers. request then sends the connection, taking the
 * GET-style or POST path by method, and returns the response or error stream with the status
 * written into code[0]. The POST signature in getConnection reads the body, and postRequest
 * discards the body once written, so getConnection must come before request.
 */
package com.miroro.platform.mobile.push.sumosdk.service.base;

import android.util.Base64;

import com.miroro.platform.mobile.push.sumosdk.Sumo;
import com.miroro.platform.mobile.push.sumosdk.SumoLogLevel;
import com.miroro.platform.mobile.push.sumosdk.SumoOptions;
import com.miroro.platform.mobile.push.sumosdk.utils.SumoLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class BaseWebRequest
{
    /**
     * Request body, null for requests from buildGet and buildDelete and reset to null once
     * postRequest has written it.
     */
    private byte[] mData = null;
    private String mMethod = "";
    private final String mURL;
    /**
     * key, token, hash and secret are set only through Builder, so requests from the static
     * factories leave all four null. key goes into the consumer-id header and the user part of the
     * Basic credential.
     */
    private String key = null;
    private String token = null;
    /**
     * Key for the HMAC-SHA256 signature of non-internal requests.
     */
    private String hash = null;
    /**
     * Password part of the Basic credential, used only for internal URLs.
     */
    private String secret = null;
    /**
     * Sent as Content-Type by postRequest and also part of the signed text, so the two must agree.
     */
    private String contentType = "application/json";
    /**
     * Extra headers from addHeader, copied onto the connection in insertion order before the
     * generated ones. addRequestProperty adds a duplicate name rather than replacing it.
     */
    private List<BasicHeaderElement> mHeaders = new ArrayList<BasicHeaderElement>();

    private class BasicHeaderElement
    {
        private String name;
        private String value;

        public BasicHeaderElement(String name, String value)
        {
            this.name = name;
            this.value = value;
        }

        public String getName()
        {
            return this.name;
        }

        public String getValue()
        {
            return this.value;
        }
    }

    /**
     * Fields start null (method empty) and build copies them into the request unchanged. A later
     * setter call overwrites an earlier one for the same field.
     */
    public static class Builder
    {
        private byte[] mData = null;
        private String mMethod = "";
        private String mURL;
        private String mKey = null;
        private String mToken = null;
        private String hash = null;
        private String mSecret = null;

        public Builder()
        {

        }

        public Builder url(String url)
        {
            this.mURL = url;
            return this;
        }

        public Builder data(byte[] data)
        {
            this.mData = data;
            return this;
        }

        public Builder method(String method)
        {
            this.mMethod = method;
            return this;
        }

        public Builder appKey(String key)
        {
            this.mKey = key;
            return this;
        }

        public Builder appToken(String token)
        {
            this.mToken = token;
            return this;
        }

        public Builder hash(String hash)
        {
            this.hash = hash;
            return this;
        }

        public Builder secret(String secret)
        {
            this.mSecret = secret;
            return this;
        }

        /**
         * Copies only the option values that are non-null, so values set earlier survive where the
         * options are null. Calling appKey or a similar setter after this call overrides the
         * options.
         */
        public Builder sumoOptions(SumoOptions options)
        {
            if (options.getAppKey() != null)
                this.mKey = options.getAppKey();
            if (options.getAppToken() != null)
                this.mToken = options.getAppToken();

            if (options.getHash() != null)
                this.hash = options.getHash();

            if (options.getAppSecret() != null)
                this.mSecret = options.getAppSecret();

            return this;
        }

        public BaseWebRequest build()
        {
            return new BaseWebRequest(this);
        }


    }

    /**
     * Local time with second precision. The same string is sent in WMT-SVC-Date and included in
     * the signed text, so the two always match. Requests format with their own copy, as
     * SimpleDateFormat isn't thread-safe.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    private BaseWebRequest(String url, byte[] data, String method)
    {
        mURL = url;
        mData = data;
        mMethod = method;
    }

    /**
     * Delegates URL, body and method to the plain constructor, then copies the four credentials.
     */
    private BaseWebRequest(Builder builder)
    {
        this(builder.mURL, builder.mData, builder.mMethod);
        this.key = builder.mKey;
        this.token = builder.mToken;
        this.hash = builder.hash;
        this.secret = builder.mSecret;
    }

    /**
     * The JSON is sent as the text returned by toString.
     */
    public static BaseWebRequest buildPost(String url, JSONObject data)
    {
        return BaseWebRequest.buildPost(url, data.toString());
    }

    public static BaseWebRequest buildPost(String url, String data)
    {
        // The string is encoded with the platform default charset.
        return new BaseWebRequest(url, data.getBytes(), "POST");
    }

    public static BaseWebRequest buildPost(String url, byte[] data)
    {
        return new BaseWebRequest(url, data, "POST");
    }

    public static BaseWebRequest buildGet(String url)
    {
        return new BaseWebRequest(url, null, "GET");
    }

    public static BaseWebRequest buildDelete(String url)
    {
        return new BaseWebRequest(url, null, "DELETE");
    }

    /**
     * Changes both the signing branch in getConnection and the path taken by request, so call it
     * before getConnection. A method other than GET, DELETE or POST makes request return null.
     */
    public void overrideMethod(String method)
    {
        this.mMethod = method;
    }

    /**
     * Takes effect only if called before getConnection, which copies the list once.
     */
    public void addHeader(String name, String value)
    {
        this.mHeaders.add(new BasicHeaderElement(name, value));
    }

    public HttpsURLConnection getConnection() throws IOException
    {
        URL url = new URL(mURL);
        // The cast requires an https URL; any other scheme fails here with a ClassCastException.
        // Nothing is connected yet, so headers and the socket factory can still be set.
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod(mMethod);

        for (BasicHeaderElement header : mHeaders)
        {
            conn.addRequestProperty(header.getName(), header.getValue());
        }

        SumoLog.d("URL {" + mURL + "}");

        SumoLog.d("Is internal? " + isInternal(mURL));
        if (isInternal(mURL))
        {
            conn.addRequestProperty("Authorization", buildAuthString(key, secret));
            // Pinning needs a Context to load the certificate resource; without one the connection
            // keeps its default trust settings.
            if (Sumo.shared().getContext() != null)
            {
                SumoLog.d("Pinning certificate to call internal service");
                CertificatePinner.pinCertificate(Sumo.shared().getContext(), conn);
            }
            else
                SumoLog.e("Can't pin certificate, this call probably won't work");
        }
        else
        {
            try
            {
                conn.setSSLSocketFactory(new TLSSocketFactory(null, null, new SecureRandom()));
            }
            catch (Exception e)
            {
                // The failure is only logged, leaving the connection's existing socket factory in
                // place.
                SumoLog.e("Error setting socket factory", e);
            }


            Date now = new Date();
            String date = ((DateFormat) dateFormat.clone()).format(now);
            String toHash;
            conn.addRequestProperty("WMT-SVC-Token", token);
            conn.addRequestProperty("WMT-SVC-ConsumerId", key);


            // GET and DELETE sign the method, the date and url.getFile(), which includes the
            // query. Every other method signs the method, the Base64 SHA-256 of the body, the
            // content type, the date and url.getPath(), which excludes the query. For
            // /v1/items?id=3 a GET text ends in /v1/items?id=3, while a POST text ends in
            // /v1/items.
            if (mMethod.equals("GET") || mMethod.equals("DELETE"))
            {
                toHash = mMethod + date + url.getFile();
            }
            else
            {
                // This branch needs a non-null body, also for PUT or any other method set through
                // overrideMethod.
                SumoLog.d("Payload: " + new String(mData));
                toHash = mMethod + CalculateSHA256(new String(mData)) + contentType + date + url.getPath();
            }
            SumoLog.d("HMAC String {" + toHash + "}");
            // The hash field is the HMAC key. CalculateHMAC returns null if the crypto setup
            // fails.
            String calculatedHash = CalculateHMAC(toHash, hash);
            SumoLog.d("HMAC {" + calculatedHash + "}");
            conn.addRequestProperty("WMT-SVC-Hash", calculatedHash);
            conn.addRequestProperty("WMT-SVC-Date", date);
        }
        // Added for both kinds of URL, after the scheme-specific headers.
        conn.addRequestProperty("Accept", "application/vnd.walmart+json; version=1;");

        if (SumoLog.logLevel == SumoLogLevel.debug)
        {
            for (String key : conn.getRequestProperties().keySet())
            {
                String value = conn.getRequestProperty(key);
                // Credentials are not written to the log
                if ("Authorization".equalsIgnoreCase(key) || "WMT-SVC-Token".equalsIgnoreCase(key))
                    value = "***";
                SumoLog.d("Header {" + key + "} Value {" + value + "}");
            }
        }


        return conn;
    }

    public InputStream postRequest(HttpURLConnection conn, int[] code) throws IOException
    {
        // setDoOutput must precede getOutputStream. Fixed-length mode turns off buffering and
        // chunking, so exactly mData.length bytes must be written.
        conn.setDoOutput(true);
        conn.addRequestProperty("Content-Type", contentType);
        conn.addRequestProperty("Content-Length", "" + mData.length);
        conn.setFixedLengthStreamingMode(mData.length);

        OutputStream os = conn.getOutputStream();
        os.write(mData);
        os.flush();
        os.close();
        // The body is dropped after sending, so this object can post its body only once.
        mData = null;
        // getResponseCode blocks until the status line arrives. code is an out-parameter and needs
        // at least one slot.
        code[0] = conn.getResponseCode();
        // For 400 and above getInputStream throws, so the body comes from the error stream, which
        // is null when the server sent none.
        if (code[0] >= 400)
        {
            return conn.getErrorStream();
        }
        else
        {
            return conn.getInputStream();
        }
    }

    public InputStream getRequest(HttpURLConnection conn, int[] code) throws IOException
    {
        // Set for GET and DELETE too, before getResponseCode sends the request.
        conn.addRequestProperty("Content-Type", "application/json");
        code[0] = conn.getResponseCode();
        if (code[0] >= 400)
        {
            return conn.getErrorStream();
        }
        else
        {
            return conn.getInputStream();
        }
    }

    /**
     * Only GET, DELETE and POST are handled; any other method returns null and leaves code[0]
     * unchanged.
     */
    public InputStream request(HttpURLConnection conn, int[] code) throws IOException
    {
        InputStream result = null;
        switch (mMethod)
        {
            case "DELETE":
            case "GET":
                result = getRequest(conn, code);
                break;
            case "POST":
                result = postRequest(conn, code);
                break;
        }
        return result;
    }

    /**
     * Keys HMAC-SHA256 with the default-charset bytes of key over the UTF-8 bytes of data. The
     * 32-byte digest encodes to 44 Base64 characters, and trim strips the newline that
     * Base64.DEFAULT appends. Returns null if the algorithm, encoding or key is rejected.
     */
    private static String CalculateHMAC(String data, String key)
    {
        String result = null;

        try
        {
            Mac mac = Mac.getInstance("hmacSHA256");
            byte[] secretByte = key.getBytes();
            SecretKeySpec secret = new SecretKeySpec(secretByte, "HmacSHA256");
            mac.init(secret);
            byte[] digest = mac.doFinal(data.getBytes("UTF-8"));

            result = Base64.encodeToString(digest, Base64.DEFAULT).trim();

        }
        catch (NoSuchAlgorithmException e)
        {
            SumoLog.e("Error calculating hmac", e);
        }
        catch (UnsupportedEncodingException e)
        {
            SumoLog.e("Error calculating hmac", e);
        }
        catch (InvalidKeyException e)
        {
            SumoLog.e("Error calculating hmac", e);
        }
        return result;
    }

    /**
     * Returns the Base64 of the SHA-256 of the UTF-8 text, 44 characters after trim, or null on
     * failure. Only POST-style bodies are hashed.
     */
    private static String CalculateSHA256(String data)
    {
        String result = null;

        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();

            result = Base64.encodeToString(digest.digest(data.getBytes("UTF-8")), Base64.DEFAULT).trim();

        }
        catch (NoSuchAlgorithmException e)
        {
            SumoLog.e("SHA-256 Error", e);
        }
        catch (UnsupportedEncodingException e)
        {
            SumoLog.e("SHA-256 Error", e);
        }

        return result;
    }

    private static boolean isInternal(String url)
    {
        // A plain, case-sensitive prefix test on the URL string.
        return url.startsWith("https://api.sumo");
    }

    /**
     * Returns an empty string, not null, when either part is missing. NO_WRAP keeps the header on
     * one line; for key k and secret s the text k:s becomes Basic azpz.
     */
    private static String buildAuthString(String key, String secret)
    {

        String result = "";

        if (key == null || secret == null)
        {
            SumoLog.e("Key and/or secret is null.  This API call probably won't work");
        }
        else
        {
            String authString = key + ":" + secret;
            result = "Basic " + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
        }
        return result;
    }

}
