/*
 * Builds an OkHttpClient that trusts exactly one certificate. It reads the X.509 certificate from
 * res/raw, puts it alone in a fresh in-memory KeyStore, builds a trust manager from that store and
 * installs it in a TLS context. Because the store holds nothing else, this client does not accept
 * servers signed only by the system's usual authorities. No hostname verifier is set, so OkHttp's
 * default check still applies.
 */
package gov.pp.fio.utils;

import android.content.Context;

import gov.pp.fio.R;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * Builds the OkHttpClient for every request: it trusts the backend's self-signed certificate,
 * whose public part ships in res/raw, and keeps OkHttp's hostname check.
 */
public class SelfSigningClientBuilder {

    public static OkHttpClient createClient(Context context) {
        try (InputStream certificate = context.getResources().openRawResource(R.raw.fio_backend)) {
            Certificate backend = CertificateFactory.getInstance("X.509").generateCertificate(certificate);
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty store instead of reading one from a stream.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("fio_backend", backend);

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new X509TrustManager[]{trustManager}, null);

            return new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                    .build();
        } catch (Exception e) {
            // Any failure while reading the certificate or setting up TLS becomes an unchecked
            // exception, so a missing or unreadable certificate stops the client from being built
            // and there is no fallback.
            throw new IllegalStateException("The backend certificate in res/raw can't be read", e);
        }
    }
}
