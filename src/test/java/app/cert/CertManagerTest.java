/*
 * Robolectric test of CertManager's certificate store: a PKCS#12 blob is opened with a password,
 * saved twice, listed, used to answer a WebView ClientCertRequest, bound to the request's host and
 * then unbound by URL.
 */
package app.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.webkit.ClientCertRequest;

import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.device.SettingsStore;

/** A stored PKCS#12 certificate answers a WebView client-certificate request and is bound to its host. */
@RunWith(RobolectricTestRunner.class)
public class CertManagerTest {
    /** PKCS#12 (openssl, EC P-256): CN=Test Client with its key, password hdid-1. */
    public static final String P12 =
            "MIIESQIBAzCCA/8GCSqGSIb3DQEHAaCCA/AEggPsMIID6DCCAoIGCSqGSIb3DQEHBqCCAnMwggJvAgEAMIICaAYJKoZIhvcN" +
            "AQcBMFcGCSqGSIb3DQEFDTBKMCkGCSqGSIb3DQEFDDAcBAgjVCD4Kelb6wICCAAwDAYIKoZIhvcNAgkFADAdBglghkgBZQME" +
            "ASoEENTXvsY+ARw6zFPDTKBU4WeAggIA2oQa6EFzRNbj6eHwIeOABuDT4nPNEgrrOzdKPDBhGm5es0F/nT/0EdjMSKxPZYUn" +
            "aF6+Lha9W0alAZGTLAVlBxbpWhYtNl37CPU8bp6HgQfaQ8gv1mbB5v4eK4DxbilrFwVGT61EEOaTmfg0Gp3jdtNhSQjkCFmQ" +
            "f0wjXPRGYcAgtsULpP29OGVfO/wj+/erWZ7WijqKvor/h6+rc9TcbXVlwC4mLCudhYYqp4GYWeHQodbvzCFJQ0+9MaRR22WI" +
            "HJ0+Of+Uvi7JB4IXMQtXTg0h2fDga5xgfcO/mT05iMM7BjUY388iNitoAjvgE3VZnzZYvGV1Itvf8597pL5FsaKy7v+PfwVJ" +
            "0SChyPHfE/5k7PxbVHXj5/g3C1BlMFbYJvi1vJ2wmgolcOUPj1NZdgpTEXQ5aPw+9nItsfM3RGcxYxWc3H0mA5OtcdiPCRCM" +
            "BxfVzmZZXz5S6vVjL13PHmCoNOrbUormhEY6WjlHp3VsnaUoe4zZSMBI/17KZSeVfi+wSwHbc5xuPrsS7VL0bKXbaF0kAsPK" +
            "VWX6ZWkUlM1rCRIqxCmJNz1MKJlY5aa74zyEt2ZPbeRNYvmjceccrHB0BsO6r5fsvE/vcHpXjEUHVjZUBWXwi4DZ5CRDkpq9" +
            "1sgHSwsGC7BJkPBIyIRDhKBvlu3OW6BRKdk85MepgYUwggFeBgkqhkiG9w0BBwGgggFPBIIBSzCCAUcwggFDBgsqhkiG9w0B" +
            "DAoBAqCB7zCB7DBXBgkqhkiG9w0BBQ0wSjApBgkqhkiG9w0BBQwwHAQIqMolhPu7zvoCAggAMAwGCCqGSIb3DQIJBQAwHQYJ" +
            "YIZIAWUDBAEqBBCuxpklWHeSnEujQBS9oFN8BIGQmXGjLbSErXi1bb+yGNJTNXBq6KX07Zfd9Y7h9tMb4wfzyUTgms6aoGQh" +
            "TJqadPYSX9mxdzxXvbBeyQJnPcNptcLjSuxKc5RYTJ9MbX1+04i15NxiqFsUKPmva2mtnYfnBwvpCimZOlzIKb//1KsJaA1P" +
            "Dop6cVb5ixrB6MXqKyDB8sxAJs6kOLZNuYt88hQZMUIwGwYJKoZIhvcNAQkUMQ4eDABjAGwAaQBlAG4AdDAjBgkqhkiG9w0B" +
            "CRUxFgQUzfnv9zBq4QvcdQiuil0AeAzJBjQwQTAxMA0GCWCGSAFlAwQCAQUABCC6X/b6+lcsOO2xoTE/dyYWxDgpDtgSqwgk" +
            "D7X2h3Hs3QQILv5nWfmvlm8CAggA";

    /**
     * Set by the request's proceed callback; it stays null if CertManager never calls proceed.
     */
    private PrivateKey proceededKey;

    @After
    public void clearStore() {
        // Empties the shared common store after the test, so the HDID written here does not carry
        // over into other tests that use it.
        SettingsStore.commonStore.clear();
    }

    @Test
    public void storedCertificateAnswersARequestForItsHost() throws Exception {
        ReflectionHelpers.setStaticField(CertManager.class, "instance", null); // this test's context
        // The HDID is set before anything is saved, and it matches the password passed to
        // loadPkcs12 below.
        SettingsStore.commonStore.putString("HDID", "hdid-1");
        byte[] p12 = Base64.getDecoder().decode(P12);
        KeyStore keyStore = CertManager.loadPkcs12(p12, "hdid-1");
        // Saving the same key store twice: the first call returns 0 and the second returns 3. The
        // listing below still has the certificate at index 0.
        assertEquals(0, CertManager.saveCert(keyStore));
        assertEquals(3, CertManager.saveCert(keyStore));
        // The listed name is the certificate's CN.
        CertManager.CertInfo cert = CertManager.listCerts()[0];
        assertEquals("Test Client", cert.name);

        // An anonymous ClientCertRequest whose getHost reports client.example and whose proceed
        // records the key it receives; its other methods return null or do nothing.
        CertManager.handleClientCertRequest(new ClientCertRequest() {
            public String[] getKeyTypes() { return null; }
            public Principal[] getPrincipals() { return null; }
            public String getHost() { return "client.example"; }
            public int getPort() { return 443; }
            public void proceed(PrivateKey key, X509Certificate[] chain) { proceededKey = key; }
            public void ignore() {}
            public void cancel() {}
        }, cert.id, "client.example");

        // A non-null key shows that CertManager answered with proceed, not ignore or cancel. The
        // request's host is then recorded on the listed certificate.
        assertNotNull(proceededKey);
        assertEquals("client.example", CertManager.listCerts()[0].host);

        // a failing page of that host unbinds it; a wrong password opens nothing
        CertManager.clearHostForUrl("https://client.example/login");
        // clearHostForUrl works from the host inside a full URL, so an https URL with a path
        // clears the binding made for client.example.
        assertNull(CertManager.listCerts()[0].host);
        // With a wrong password, loadPkcs12 returns null instead of throwing.
        assertNull(CertManager.loadPkcs12(p12, "wrong"));
    }
}
