/*
 * Opens the browser settings from the browser menu, moves into the client-certificate screen, and
 * checks its list, download field and per-certificate dialogs. Certificates are stored through the
 * certificate manager before the screen opens, and the tests then read the manager back to see
 * what the dialogs changed. The certificate screen replaces the root settings in the same
 * container. Each dialog is found by its fragment tag after the main looper has been idled.
 */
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
import android.webkit.ClientCertRequest;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceCategory;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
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
    /**
     * Only the common store is cleared here. The certificate manager's singleton is reset at the
     * start of the tests that use it.
     */
    @After
    public void clear() {
        SettingsStore.commonStore.clear();
    }

    /** Opens the browser settings and, from them, the certificates screen. */
    private CertPreferenceFragment openCertificates(BrowserPreferencesActivity[] host) {
        BrowserPreferencesActivity activity = (BrowserPreferencesActivity) openFromBrowserMenu(R.id.browser_preferences_menu_id);
        BrowserSettingsFragment root = (BrowserSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        // Tapping the item swaps in the certificate fragment; idling commits the swap before the
        // title and container are read.
        root.findPreference("cert_settings").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Client certificates", activity.getTitle().toString());
        host[0] = activity;
        // The certificate fragment now occupies the same R.id.settings container the root fragment
        // used.
        return (CertPreferenceFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    @Test
    public void storedCertificateIsListedAndDeleted() throws Exception {
        ReflectionHelpers.setStaticField(CertManager.class, "instance", null); // this test's context
        // The same value is stored as HDID and passed to loadPkcs12 as its second argument.
        SettingsStore.commonStore.putString("HDID", "hdid-1");
        // saveCert is expected to return 0 when the certificate is stored.
        assertEquals(0, CertManager.saveCert(CertManager.loadPkcs12(Base64.getDecoder().decode(app.cert.CertManagerTest.P12), "hdid-1")));
        BrowserPreferencesActivity[] host = new BrowserPreferencesActivity[1];
        CertPreferenceFragment certs = openCertificates(host);
        PreferenceCategory list = certs.findPreference("cert_list");
        // The list's first entry is titled with the stored certificate's name, "Test Client".
        assertEquals("Test Client", list.getPreference(0).getTitle().toString());

        list.getPreference(0).performClick(); // the certificate's dialog: Delete
        shadowOf(Looper.getMainLooper()).idle();
        // The certificate's dialog is tagged with its list position, so the first certificate's
        // dialog is "cert_0". Confirming it opens a second dialog asking for confirmation.
        ok((androidx.appcompat.app.AlertDialog) ((DialogFragment) certs.getParentFragmentManager().findFragmentByTag("cert_0")).getDialog());
        // The confirmation is a platform AlertDialog, while the certificate's own dialog is an
        // appcompat one.
        AlertDialog confirm = (AlertDialog) ((DialogFragment) certs.getParentFragmentManager().findFragmentByTag("cert_delete")).getDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // With no certificates left, listCerts is expected to return null rather than an empty
        // array.
        assertNull(CertManager.listCerts());
        // The empty list still shows one entry, titled with the empty-list text.
        assertEquals(host[0].getString(R.string.cert_list_empty), list.getPreference(0).getTitle().toString());

        // Popping the back stack brings the root settings back and must also restore their title.
        host[0].getSupportFragmentManager().popBackStackImmediate();
        assertEquals(host[0].getString(R.string.menu_browser_preferences), host[0].getTitle().toString());
    }

    @Test
    public void certificateUrlOpensTheBrowserDownload() {
        // The download field needs both a valid licence and download enabled; the no-licence test
        // below shows it locked when the licence keys are missing.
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
        // No licence keys are written, since the common store is cleared after each test, so the
        // field is expected to be locked.
        CertPreferenceFragment certs = openCertificates(new BrowserPreferencesActivity[1]);
        assertTrue(certs.findPreference("cert_download").getTitle().toString().startsWith("lock"));
        assertFalse(certs.findPreference("cert_download").isEnabled());
    }

    /** Reset in a certificate's dialog, once confirmed, forgets the site the certificate was given to; the certificate stays. */
    @Test
    public void certificateResetForgetsItsSite() throws Exception {
        ReflectionHelpers.setStaticField(CertManager.class, "instance", null); // this test's context
        SettingsStore.commonStore.putString("HDID", "hdid-1");
        CertManager.saveCert(CertManager.loadPkcs12(Base64.getDecoder().decode(app.cert.CertManagerTest.P12), "hdid-1"));
        // Records that the site client.example received the first stored certificate. The stub
        // request's methods return nothing and do nothing.
        CertManager.handleClientCertRequest(new ClientCertRequest() { // a site asked for it and got it
            public String[] getKeyTypes() { return null; }
            public Principal[] getPrincipals() { return null; }
            public String getHost() { return "client.example"; }
            public int getPort() { return 443; }
            public void proceed(PrivateKey key, X509Certificate[] chain) { }
            public void ignore() { }
            public void cancel() { }
        }, CertManager.listCerts()[0].id, "client.example");
        BrowserPreferencesActivity[] host = new BrowserPreferencesActivity[1];
        PreferenceCategory list = openCertificates(host).findPreference("cert_list");
        // The entry's summary names the site the certificate was given to.
        assertTrue(list.getPreference(0).getSummary().toString().contains("client.example"));

        list.getPreference(0).performClick(); // the certificate's dialog: Reset
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fm = host[0].getSupportFragmentManager();
        ((androidx.appcompat.app.AlertDialog) ((DialogFragment) fm.findFragmentByTag("cert_0")).getDialog())
                .getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ((DialogFragment) fm.findFragmentByTag("cert_reset")).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The certificate stays stored but has no site linked to it.
        assertEquals(1, CertManager.listCerts().length);
        assertNull(CertManager.listCerts()[0].host);
        assertFalse(list.getPreference(0).getSummary().toString().contains("client.example"));
    }
}
