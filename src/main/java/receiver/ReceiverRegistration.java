package receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import jp.co.obranix.consumer.ifilter.service.AutoStarter;

/**
 * Registers AutoStarter at runtime, on the application context, for the broadcasts Android 8+
 * no longer delivers to manifest receivers: network changes, user present and package added or
 * removed. One registration per process; false unregisters it.
 */
public final class ReceiverRegistration {
    private static AutoStarter receiver;

    private ReceiverRegistration() {}

    public static synchronized void register(Context context, boolean enable) {
        Context app = context.getApplicationContext();
        if (enable && receiver == null) {
            receiver = new AutoStarter();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            app.registerReceiver(receiver, filter);
            IntentFilter packages = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
            packages.addDataScheme("package");
            app.registerReceiver(receiver, packages);
        } else if (!enable && receiver != null) {
            app.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
