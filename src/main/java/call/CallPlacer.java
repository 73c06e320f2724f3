package call;

import jp.co.obranix.consumer.ifilter.service.CallService;

/**
 * Places the call through the service without modification.
 */
public abstract class CallPlacer {
    /**
     * Static helper. The given service must not be null.
     */
    public static void placeCall(CallService service) {
        service.placeCallUnmodified();
    }
}
