/*
 * Makes an HTTPS connection trust only one bundled CA certificate. pinCertificate reads an X.509
 * certificate from a raw resource and places it in an empty in-memory KeyStore. It then builds a
 * TrustManagerFactory over that store and installs a TLSSocketFactory with those trust managers on
 * the connection. Each stage runs only if the one before produced its object, and failures are
 * logged rather than thrown, leaving the connection's existing socket factory in place. It must
 * run before the connection connects.
 */
package com.miroro.platform.mobile.push.sumosdk.service.base;

import android.content.Context;

import com.miroro.platform.mobile.push.android.sumosdk.R;
import com.miroro.platform.mobile.push.sumosdk.utils.SumoLog;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManagerFactory;

public class CertificatePinner
{
    private static final int certResource = R.raw.wm_intermediate_ca;

    public static void pinCertificate(Context context, HttpsURLConnection connection)
    {
        Certificate ca = null;

        InputStream caInput = null;
        try
        {
            SumoLog.d("MARLO: CertPinner: PackageName: " + context.getPackageName());
            // The resource is looked up by name in the app's package at run time. A missing name
            // yields 0, which openRawResource rejects and the outer catch logs.
            int certRsrc = context.getResources().getIdentifier("wm_intermediate_ca", "raw", context.getPackageName());
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            caInput = new BufferedInputStream(context.getResources().openRawResource(certRsrc));
            try
            {
                // Reads the first certificate in the stream; on failure ca stays null and every
                // later stage is skipped.
                ca = cf.generateCertificate(caInput);
                SumoLog.d("ca=" + ((X509Certificate) ca).getSubjectDN());
            }
            catch (CertificateException e)
            {
                SumoLog.e("CertificateException while creating ca", e);
            }
            catch (Exception e)
            {
                SumoLog.e("Unknown error while creating ca", e);
            }
            finally
            {
                if (caInput != null)
                {
                    try
                    {
                        caInput.close();
                    }
                    catch (Exception e)
                    {
                        SumoLog.e("Error closing certificate file");
                    }
                }
            }


        }
        catch (CertificateException e)
        {
            SumoLog.e("CertificateException while creating ca", e);
        }
        catch (Exception e)
        {
            SumoLog.e("Unknown error while creating ca", e);
        }
        finally
        {
            if (caInput != null)
            {
                try
                {
                    caInput.close();
                }
                catch (Exception e)
                {
                    SumoLog.e("Error closing certificate file");
                }
            }
        }


        KeyStore keyStore = null;
        if (ca != null)
        {
            SumoLog.d("CA is set, creating keystore");
            try
            {
                String keyStoreType = KeyStore.getDefaultType();
                keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with null initialises an empty store, which setCertificateEntry
                // requires. The store then holds only this certificate, under the alias ca.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);
            }
            catch (Exception e)
            {
                SumoLog.e("error while creating key store for ca", e);
            }

        }

        TrustManagerFactory tmf = null;
        if (keyStore != null)
        {
            SumoLog.d("Keystore is set, creating TrustManagerFactory");
            try
            {
                // With the default algorithm, a factory initialised from this keystore trusts only
                // its entries, not the system store.
                String tmfType = TrustManagerFactory.getDefaultAlgorithm();
                tmf = TrustManagerFactory.getInstance(tmfType);
                tmf.init(keyStore);
            }
            catch (Exception e)
            {
                SumoLog.e("error while creating trust manager factory for keystore", e);
            }

        }


        if (tmf != null)
        {
            SumoLog.d("TrustManagerFactory is set, setting SSLSocketFactory");
            try
            {
                // Replaces the socket factory on this connection only.
                connection.setSSLSocketFactory(new TLSSocketFactory(null, tmf.getTrustManagers(), new SecureRandom()));
                SumoLog.d("SSLSocketFactory set");
            }
            catch (Exception e)
            {
                SumoLog.e("error while setting up ssl context for trust manager factory", e);
            }

        }


    }
}
