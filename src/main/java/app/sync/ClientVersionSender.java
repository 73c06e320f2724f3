/*
 * Posts device registration details to a register or auth endpoint, with request and response
 * handling chosen by build variant. sendInBackground checks network, authentication and the
 * devicename_updated flag, then runs sendClientVersion on a new thread. sendClientVersion can also
 * be called directly and reports whether the server answered with an entry.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.co.obranix.consumer.ifilter.util.AppUtil;

import variant.BuildVariant;

import app.device.DeviceSettings;
import app.device.SettingsStore;
import app.device.UrlConfig;

public abstract class ClientVersionSender
{
    /**
     * Unlike ClientInfoSync.sync, a missing devicename_updated key reads as false here, so nothing
     * is sent until the flag has been set; the thread's result is discarded.
     */
    public static void sendInBackground(final Context context) {
        if (!AppUtil.isNetworkConnected(context) || !AppUtil.isAuthenticated())
            return;
        SharedPreferences defaultPreference = PreferenceManager.getDefaultSharedPreferences(context);

        boolean needSend = defaultPreference.getBoolean("devicename_updated", false);
        if (!needSend) {
            return;
        }

        Thread t = new Thread(new Runnable() {
            public void run() {
                sendClientVersion(context);
            }
        });
        t.start();
    }


    /**
     * Blocks on the network, so call it off the main thread. Variants other than A and L send
     * nothing and return false.
     */
    public static boolean sendClientVersion(Context context)
    {
        if (BuildVariant.isVariantA()) {
            String pcName = DeviceSettings.getDeviceName(context);
            String model = Build.MODEL;
            try {
                // If encoding fails, the raw name is kept and the request still goes out.
                pcName = URLEncoder.encode(pcName, "utf-8");
            } catch(UnsupportedEncodingException e) {
                Log.e("SendClientVersion", "encode pcname");
            }
            try {
                model = URLEncoder.encode(model, "utf-8");
            } catch(UnsupportedEncodingException e) {
                Log.e("SendClientVersion", "encode model");
            }
            String arid = SettingsStore.commonStore.getString("ARID");
            String deviceNameHint = DeviceSettings.getDeviceNameHint(context);
            String idKey = AppUtil.replaceSubstring(SettingsStore.commonStore.getString("SERIALID"), "-", "", true);
            // pcname joins the encoded device name, a slash, the encoded model and the name hint
            // with no separator, e.g. name Tab, model X1, hint _2 gives pcname=Tab/X1_2; idkey is
            // the serial after AppUtil.replaceSubstring swaps "-" for "".
            String body = String.format("guid=%s&system_version=%s&ver=%s&pcname=%s/%s%s&idkey=%s", arid, Build.VERSION.RELEASE, "4.93R12", pcName, model, deviceNameHint, idKey);
            HttpClient httpClient = new HttpClient(String.format("http://%sregister/ifilterp/biz_auth/check.php", UrlConfig.registerHost));
            httpClient.post(body.getBytes());
            byte[] ret = httpClient.getResponse();
            // Success is any response text starting with [entry]; only then is devicename_updated
            // cleared.
            if(ret != null && AppUtil.bytesToUtf8String(ret).startsWith("[entry]"))
            {
                SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                preferencesEditor.putBoolean("devicename_updated", false);
                preferencesEditor.apply();
                return true;
            }
        } else if (BuildVariant.isVariantL()) {
            String serial = SettingsStore.commonStore.getString("SERIALID");
            // The limit field needs the first four serial characters, so shorter serials fail
            // before any request.
            if (serial.length() < 4) {
                Log.e("SendClientVersion", "serial error");
                return false;
            } else {
                // E.g. serial ABCD-1234 gives idkey=ABCD1234 and limit=ABCD.
                String body = String.format("guid=%s&idkey=%s&limit=%s", SettingsStore.commonStore.getString("ARID"), AppUtil.replaceSubstring(serial, "-", "", true), serial.substring(0, 4));
                String url;
                if (AppUtil.isJcomLinkageType()) {
                    url = String.format("https://%sauth/ifp6auth/check.php", UrlConfig.secHostPrefix);
                } else {
                    url = String.format("http://%sregister/ifilterp/ifp6auth/check.php", UrlConfig.registerHost);
                }
                HttpClient httpClient = new HttpClient(url);
                httpClient.post(body.getBytes());
                byte[] ret = httpClient.getResponse();
                if (ret != null) {
                    String response = AppUtil.bytesToUtf8String(ret);
                    if (response.startsWith("[entry]")) {
                        // Stores 1 when the entry response contains continue=auto and 0 otherwise;
                        // INDEFINITE_LICENSE is left as it was when the request or entry check
                        // fails.
                        if (response.contains("continue=auto")) {
                            SettingsStore.commonStore.putInt("INDEFINITE_LICENSE", 1);
                        } else {
                            SettingsStore.commonStore.putInt("INDEFINITE_LICENSE", 0);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
