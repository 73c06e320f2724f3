package jp.co.obranix.consumer.ifilter.vending;

/**
 * STAND-IN for the app's Google Play Billing client (the Play Store's billing service, which
 * can't be had here). It answers as a device that has paid nothing: the client starts, there are
 * no purchases, and nothing is sent to the licence server, so no purchase ever grants a licence.
 */
public final class BillingController {
    /** Callbacks of the billing client, called on the caller's thread. */
    public interface Listener {
        void onBillingClientInitFinished(boolean success);

        void onSendPurchasedFinished(boolean success);
    }

    private static Listener listener;

    public static void init(Listener l) {
        listener = l;
        l.onBillingClientInitFinished(true);
    }

    public static void setListener(Listener l) {
        listener = l;
    }

    public static void billingClientDispose() {
    }

    public static boolean hasPurchasedInfo() {
        return false;
    }

    /** There is no purchase to send: reports failure. */
    public static void sendPurchasedInfoWithAuth(Object unused) {
        if (listener != null) {
            listener.onSendPurchasedFinished(false);
        }
    }
}
