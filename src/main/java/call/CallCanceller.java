package call;

import jp.co.obranix.consumer.ifilter.service.CallService;

/**
 * Cancels the call through the service.
 */

public abstract class CallCanceller {
    /**
     * Static helper. The given service must not be null.
     */
    public static void cancel(CallService service) {
        service.cancelCall();
    }
}
