package jp.co.obranix.consumer.ifilter.preference;

import static jp.co.obranix.consumer.ifilter.preference.ApplicationPreferencesActivityTest.editDialog;
import static jp.co.obranix.consumer.ifilter.preference.ApplicationPreferencesActivityTest.licence;
import static jp.co.obranix.consumer.ifilter.preference.ApplicationPreferencesActivityTest.ok;
import static jp.co.obranix.consumer.ifilter.preference.ApplicationPreferencesActivityTest.openFromBrowserMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceCategory;

import java.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.cert.CertManager;
import app.device.CommonSettings;
import app.device.SettingsStore;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.browser.BrowserActivity;

/** The browser settings, opened from the browser's menu, lead to the client certificates. */
@RunWith(RobolectricTestRunner.class)
public class BrowserPreferencesActivityTest {
    /** PKCS#12 (openssl, EC P-256): CN=Test Client with its key, password hdid-1. */
    private static final String P12 =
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

    @After
    public void clear() {
        SettingsStore.commonStore.clear();
    }

    /** Opens the browser settings and, from them, the certificates screen. */
    private CertPreferenceFragment openCertificates(BrowserPreferencesActivity[] host) {
        BrowserPreferencesActivity activity = (BrowserPreferencesActivity) openFromBrowserMenu(R.id.browser_preferences_menu_id);
        BrowserSettingsFragment root = (BrowserSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        root.findPreference("cert_settings").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Client certificates", activity.getTitle().toString());
        host[0] = activity;
        return (CertPreferenceFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    @Test
    public void storedCertificateIsListedAndDeleted() throws Exception {
        ReflectionHelpers.setStaticField(CertManager.class, "instance", null); // this test's context
        SettingsStore.commonStore.putString("HDID", "hdid-1");
        assertEquals(0, CertManager.saveCert(CertManager.loadPkcs12(Base64.getDecoder().decode(P12), "hdid-1")));
        BrowserPreferencesActivity[] host = new BrowserPreferencesActivity[1];
        CertPreferenceFragment certs = openCertificates(host);
        PreferenceCategory list = certs.findPreference("cert_list");
        assertEquals("Test Client", list.getPreference(0).getTitle().toString());

        list.getPreference(0).performClick(); // the certificate's dialog: Delete
        shadowOf(Looper.getMainLooper()).idle();
        ok((androidx.appcompat.app.AlertDialog) ((DialogFragment) certs.getParentFragmentManager().findFragmentByTag("cert_0")).getDialog());
        AlertDialog confirm = (AlertDialog) ((DialogFragment) certs.getParentFragmentManager().findFragmentByTag("cert_delete")).getDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(CertManager.listCerts());
        assertEquals(host[0].getString(R.string.cert_list_empty), list.getPreference(0).getTitle().toString());

        host[0].getSupportFragmentManager().popBackStackImmediate();
        assertEquals(host[0].getString(R.string.menu_browser_preferences), host[0].getTitle().toString());
    }

    @Test
    public void certificateUrlOpensTheBrowserDownload() {
        licence("AR0001", 2, "20301231");
        SettingsStore.commonStore.putInt(CommonSettings.downloadEnableKey, 1);
        BrowserPreferencesActivity[] host = new BrowserPreferencesActivity[1];
        CertPreferenceFragment certs = openCertificates(host);
        androidx.appcompat.app.AlertDialog dialog = editDialog(certs, "cert_download");
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("certs.example/client.p12");
        ok(dialog);

        Intent download = shadowOf(host[0]).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), download.getComponent().getClassName());
        assertEquals("ACTION.CERT_DOWNLOAD", download.getAction());
        assertEquals("http://certs.example/client.p12", download.getDataString());
    }

    @Test
    public void certificateDownloadIsLockedWithoutLicence() {
        CertPreferenceFragment certs = openCertificates(new BrowserPreferencesActivity[1]);
        assertTrue(certs.findPreference("cert_download").getTitle().toString().startsWith("lock"));
        assertFalse(certs.findPreference("cert_download").isEnabled());
    }
}
