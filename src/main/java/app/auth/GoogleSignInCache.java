/*
 * Reads a saved Google sign-in account from a private SharedPreferences file through one lazily
 * created instance per process. getSavedAccount first reads the default account name, then reads
 * the JSON stored under "googleSignInAccount:" plus that name, and parses it. A missing name, a
 * missing entry or a JSON parse failure each yields null. Every preference read goes through a
 * lock held by the instance.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

import kotlin.jvm.internal.Intrinsics;

public class GoogleSignInCache {
    private static GoogleSignInCache instance;
    private static final Lock instanceLock = new ReentrantLock();
    private final Lock lock = new ReentrantLock();
    private final SharedPreferences prefs;

    /**
     * Builds the instance from the application context on first call; later calls return that
     * instance and ignore their context. The lock is released on both the normal and the throwing
     * path.
     */
    public static GoogleSignInCache getInstance(Context context) {
        Intrinsics.checkNotNull(context);
        instanceLock.lock();
        try {
            if (instance == null) {
                instance = new GoogleSignInCache(context.getApplicationContext());
            }
            GoogleSignInCache cache = instance;
            instanceLock.unlock();
            return cache;
        } catch (Throwable e) {
            instanceLock.unlock();
            throw e;
        }
    }

    /**
     * For example, ("googleSignInAccount", "x") gives "googleSignInAccount:x".
     */
    private static final String makeKey(String prefix, String name) {
        return prefix + ":" + name;
    }

    public GoogleSignInAccount getSavedAccount() {
        String savedAccountName = getString("defaultGoogleSignInAccount");
        if (!TextUtils.isEmpty(savedAccountName)) {
            String accountJson = getString(makeKey("googleSignInAccount", savedAccountName));
            if (accountJson != null) {
                try {
                    // A JSONException falls through to the null return below.
                    return GoogleSignInAccount.zab(accountJson);
                } catch (JSONException unused) {
                }
            }
        }
        return null;
    }

    GoogleSignInCache(Context context) {
        this.prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    /**
     * Returns null when the key is absent.
     */
    protected final String getString(String key) {
        this.lock.lock();
        try {
            return this.prefs.getString(key, null);
        } finally {
            this.lock.unlock();
        }
    }
}
