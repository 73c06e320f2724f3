/*
 * Tests the certificate installer activity against a freshly generated PKCS#12 file opened by a
 * view intent. Setup resets the certificate manager singleton, stores an HDID and writes a
 * self-signed key entry under a known password, and teardown empties the HDID. The helpers type a
 * password into the latest dialog and then advance the main looper until a background import
 * finishes. The tests cover a wrong password, a save, a duplicate, a missing HDID and a full
 * store.
 */
package jp.co.obranix.consumer.ifilter.clientauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.cert.CertManager;
import app.device.SettingsStore;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

/** A downloaded PKCS#12 file: password dialog, wrong password, saved, duplicate; refused without HDID or at 100. */
@RunWith(RobolectricTestRunner.class)
public class CertInstallerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Intent view;

    @Before
    public void setUp() throws Exception {
        // With the instance cleared, the next listCerts creates it afresh instead of reusing state
        // from an earlier test in the same process.
        ReflectionHelpers.setStaticField(CertManager.class, "instance", null); // this test's context
        // An import needs a non-empty HDID, and the refusal test shows that an empty one makes the
        // activity finish at once.
        SettingsStore.commonStore.putString("HDID", "hdid-1");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        X509V1CertificateGenerator cert = new X509V1CertificateGenerator();
        cert.setSerialNumber(BigInteger.TEN);
        cert.setIssuerDN(new X500Principal("CN=Test Client"));
        cert.setSubjectDN(new X500Principal("CN=Test Client"));
        cert.setNotBefore(new Date(0));
        // Validity runs from the epoch to a far-future instant, so the certificate is valid
        // whenever the test runs.
        cert.setNotAfter(new Date(4_000_000_000_000L));
        cert.setPublicKey(pair.getPublic());
        cert.setSignatureAlgorithm("SHA256withRSA");
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(null);
        // The key and the store share one password, so typing that one password must open both.
        p12.setKeyEntry("client", pair.getPrivate(), "secret".toCharArray(), new Certificate[] {cert.generate(pair.getPrivate())});
        File file = new File(app.getCacheDir(), "client.p12");
        try (FileOutputStream out = new FileOutputStream(file)) {
            p12.store(out, "secret".toCharArray());
        }
        view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/x-pkcs12")
                .putExtra("from_download", true);
    }

    @After
    public void tearDown() {
        SettingsStore.commonStore.putString("HDID", "");
    }

    private CertInstaller start() {
        return Robolectric.buildActivity(CertInstaller.class, view).setup().get();
    }

    /** Types the password into the showing dialog and presses OK. */
    private TextView enter(String password) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.credential_password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The error view is returned so a caller can wait until the import reports a wrong
        // password.
        return dialog.findViewById(R.id.error);
    }

    /** The import starts 500 ms after OK and runs on a background thread. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 100 ms looper time and 20 ms real time, so a condition that never
        // holds gives up after about 2 s and the next assertion fails.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            // Advancing the looper fires the delayed start, and the sleep lets the background
            // thread finish and post its result.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void aWrongPasswordAsksAgainThenTheCertificateIsSavedOnceOnly() throws Exception {
        CertInstaller installer = start();
        TextView error = enter("wrong");
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.password_error), error.getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The retry goes into the same dialog, still showing, because enter always takes the
        // latest one.
        enter("secret");
        waitFor(installer::isFinishing);
        assertEquals(app.getString(R.string.cert_saved), ShadowToast.getTextOfLatestToast());
        // The listed name equals the CN set in setUp.
        assertEquals("Test Client", CertManager.listCerts()[0].name);

        // A second activity imports the same file, which must be reported as a duplicate and leave
        // exactly one stored.
        CertInstaller again = start();
        enter("secret");
        waitFor(again::isFinishing);
        assertEquals(app.getString(R.string.cert_duplicate), ShadowToast.getTextOfLatestToast());
        assertEquals(1, CertManager.listCerts().length);
    }

    @Test
    public void refusedWithoutHdidAndWhenOneHundredAreStored() {
        SettingsStore.commonStore.putString("HDID", "");
        assertTrue(start().isFinishing());
        assertEquals(AppUtil.getStringWithAppName(R.string.app_not_initialized), ShadowToast.getTextOfLatestToast());

        SettingsStore.commonStore.putString("HDID", "hdid-1");
        // Listing first makes the manager create certs.db and its list_t table, so the raw inserts
        // below have a place to go.
        CertManager.listCerts(); // creates the store
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("certs.db").getPath(), null, 0)) {
            // Rows 1 to 100 fill the store to its limit, so the next start finishes at once with
            // the over-maximum toast.
            for (int i = 1; i <= 100; i++) {
                ContentValues row = new ContentValues();
                row.put("file", "cert-" + i);
                db.insert("list_t", null, row);
            }
        }
        assertTrue(start().isFinishing());
        assertEquals(app.getString(R.string.cert_over_max), ShadowToast.getTextOfLatestToast());
    }
}
