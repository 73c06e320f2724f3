package jp.co.obranix.consumer.ifilter.blocker;

import jp.co.obranix.consumer.ifilter.ars3client.AppRating;

import app.device.AppState;
import app.device.CommonSettings;
import app.device.SettingsStore;
import variant.BuildVariant;

/**
 * Limits how often rating requests run. Each block event reduces a countdown. A request starts
 * when it is forced, or when the countdown has reached zero and the package differs from the one
 * that triggered the last request. At most one background request runs at a time.
 */
class RatingScheduler {

    private long remainingTime;

    private volatile boolean running;
    
    private boolean safeMode;
    
    private String lastPackage;

    private AppDatabase appDb;

    /**
     *
     * @param db AppDatabase
     */
    public RatingScheduler(AppDatabase db) {
        safeMode = false;
        computeInterval(false);
        lastPackage = "";
        appDb = db;
        running = false;
        if (BuildVariant.isModernBuild()) {
            // Safe mode is detected only on modern builds. While it is on, rating results are not
            // written to the database.
            safeMode = AppState.appContext.getPackageManager().isSafeMode();
        }
    }

    /**
     *
     * @param elapsed time elapsed since the last event, in milliseconds
     * @param pkg package name
     * @param force is force
     */
    synchronized void onBlockEvent(int elapsed, String pkg, final boolean force) {
        // The countdown is clamped at 0, so a large elapsed value cannot make it negative.
        remainingTime -= elapsed;
        if (remainingTime < 0) {
            remainingTime = 0;
        }

        // Remove last package record if the package changed
        if (lastPackage != null && !lastPackage.equals(pkg)) {
            // A null lastPackage means the package changed since the last request, which is what
            // allows a non-forced request.
            lastPackage = null;
        }

        /**
         *  Request a rating when forced, or when the interval has elapsed
         *  and the blocked package changed.
         */
        if (force || (remainingTime == 0 && lastPackage == null)) {
            lastPackage = pkg;
            computeInterval(false);

            // running keeps a second request from starting while one is in the background.
            if (!running) {
                running = true;

                /**
                 *  Request rating information in the background
                 */
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AppRating appRating = new AppRating(AppState.appContext);
                        if (appRating.requestRating(force, safeMode)) {
                            if (appRating.isStatusOk()) {
                                String ratingStr = appRating.getMessage();
                                // Update local application database
                                if (ratingStr != null
                                        && ratingStr.length() > 0
                                        && !safeMode) {
                                    appDb
                                      .updateFromJson(ratingStr);
                                }
                                // Settings and counters are saved after any successful status,
                                // even in safe mode.
                                SettingsStore.commonStore.commit();
                                SettingsStore.filterStore.commit();
                            } else { // The status check failed

                                /**
                                 *  Extend time to next check to at least
                                 *  10 minutes to avoid repetitive checking
                                 */
                                computeInterval(true);
                            }
                        }
                        running = false;
                    }
                }).start();
            }
        }
    }

    /**
     *
     * @param extend extend tag
     */
    private synchronized void computeInterval(boolean extend) {
        int interval = SettingsStore.commonStore.getInt(
            CommonSettings.checkIntervalKey) * 1000;

        // Minimum 60 second to check between two check rating 
        remainingTime = interval > 60000 ? interval : 60000;

        // Extend the interval to at least 10 minutes if requested
        if (extend && remainingTime < 10 * 60000) { // 10 min
            remainingTime = 10 * 60000;
        }
    }

}
