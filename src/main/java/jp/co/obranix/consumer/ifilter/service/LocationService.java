/*
 * Gets one location fix on request and broadcasts it back inside a copy of the caller's intent.
 * startLocationRequest takes a share of a reference-counted partial wake lock and starts the
 * service. onStartCommand lists the enabled providers other than passive and either runs a
 * RequestThread or, when there are none, replies at once with a null location. The RequestThread
 * registers listeners from its own looper, keeps the best fix, and replies when GPS answers, when
 * every provider has answered, or after 90 seconds. Ending its looper runs cleanUp, which removes
 * the listeners, releases one wake lock share and stops the service once no share is held.
 */
package jp.co.obranix.consumer.ifilter.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

import location.LocationHelper;
import app.device.DeviceSettings;
import app.device.AppState;

public class LocationService extends Service {

    private class RequestThread extends HandlerThread implements LocationHelper.Callback {
        private Intent requestIntent; // 処理要求意図
        private List<String> providers; // プロバイダ
        private Location bestLocation; // 最適な位置情報
        /**
         * Built during construction, so it posts to the looper of the thread that creates the
         * RequestThread, not to this thread's looper; the timeout task runs there.
         */
        private Handler handler = new Handler(); // タイムアウト設定用
        private Runnable timeoutTask; // タイムアウト時処理
        private LocationListener gpsListener = new UpdateListener();
        private LocationListener networkListener = new UpdateListener();
        private LocationHelper helper = null; // 位置情報取得補助

        RequestThread(List<String> providers, Intent requestIntent) {
            super("LocationService-RequestThread");

            this.providers = providers;
            this.requestIntent = requestIntent;

            // Only on devices isNpDevice reports is a LocationHelper used; it reports through
            // onLocation like the listeners, and cleanUp marks it finished.
            if (DeviceSettings.isNpDevice()) {
                helper = new LocationHelper(this);
                helper.setFinished(Boolean.FALSE);
            }
        }

        private void cleanUp() {
            if (AppState.offlineMode) {
                Log.d("LocationService", "Remove to update.");
            }
            locationManager.removeUpdates(gpsListener);
            locationManager.removeUpdates(networkListener);
            if (DeviceSettings.isNpDevice()) {
                helper.setFinished(Boolean.TRUE);
            }
            // Releases the one share taken for this request. stopSelf runs only when the count
            // reaches zero, so with several requests in flight the service keeps running until the
            // last one ends.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            if (!wakeLock.isHeld()) LocationService.this.stopSelf();
        }

        private void requestUpdates() {
            // On timeout the reply carries whatever bestLocation holds, possibly null, and
            // quitting the looper leads to cleanUp.
            timeoutTask = new Runnable() {
                public void run() {
                    Intent intent = new Intent(requestIntent);
                    intent.putExtra("jp.co.obranix.consumer.ifilter.service.LocationService.EXTRA_LOCATION", bestLocation);
                    LocationService.this.sendBroadcast(intent);
                    quit();
                }
            };
            handler.postDelayed(timeoutTask, 90 * 1000); // 必ずイベントがcallbackされるとは限らないため、タイマーをset。
            Iterator<String> iterator = providers.iterator();
            while (iterator.hasNext()) {
                String provider = iterator.next();
                if (AppState.offlineMode) {
                    Log.d("LocationService", "Request to update... " + provider);
                }
                // GPS and all other providers use separate listeners, so cleanUp can remove both
                // whether or not each was registered.
                if (provider.equals(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(provider, 0, 0, gpsListener);
                }
                else {
                    locationManager.requestLocationUpdates(provider, 0, 0, networkListener);
                }
            }
            if (DeviceSettings.isNpDevice()) {
                helper.start(getApplicationContext(), providers);
            }
        }

        /**
         * Synchronized so listener and helper calls do not interleave while updating bestLocation
         * and providers.
         */
        public synchronized void onLocation(String provider, Location location) {
            boolean done = provider.equals(LocationManager.GPS_PROVIDER);
            // 初回は取得した位置情報で更新
            if (bestLocation == null) {
                bestLocation =  location;
            }
            else if (location != null) {
                // accuracy : 読み取り精度
                float accuracy = location.getAccuracy();
                // A GPS fix always replaces the best one. Any other fix replaces it only if its
                // accuracy is positive and smaller: with a best of 50 m, a 20 m network fix
                // replaces it, but 0 (no accuracy) does not.
                if (done || 0.0f < accuracy && accuracy < bestLocation.getAccuracy()) {
                    bestLocation =  location;
                }
            }
            // A disabled provider arrives here with a null location and is removed like one that
            // answered, so it no longer holds back the reply.
            providers.remove(provider);

            // GPSからの応答か、全providerの応答が揃えばdone
            if (done || providers.size() == 0) {
                // The timeout is cancelled so it cannot broadcast a second reply after this one.
                handler.removeCallbacks(timeoutTask);
                Intent intent = new Intent(requestIntent);
                intent.putExtra("jp.co.obranix.consumer.ifilter.service.LocationService.EXTRA_LOCATION", bestLocation);
                LocationService.this.sendBroadcast(intent);
                quit();
            }
        }

        @Override
        protected void onLooperPrepared() {
            try {
                requestUpdates();
            } catch (RuntimeException e) {
                Log.e("RequestThread", "onLooperPrepared", e);
                // Ending the looper lets run's finally block clean up; the timeout still sends the
                // reply, with no location.
                quit();
            }
        }

        @Override
        public void run() {
            try {
                // super.run prepares the looper, calls onLooperPrepared and loops until quit; the
                // finally block makes sure cleanUp runs even if the loop throws.
                super.run();
            } finally {
                cleanUp();
            }
        }

        private class UpdateListener implements LocationListener {
            @Override
            public void onLocationChanged(Location location) {
                if (AppState.offlineMode) {
                    Log.d("LocationService", "Location is changed... " + location.getProvider());
                }
                onLocation(location.getProvider(), location);
            }
            @Override
            public void onProviderDisabled(String provider) {
                if (AppState.offlineMode) {
                    Log.d("LocationService", "Provider is disabled... " + provider);
                }
                // Counts the disabled provider as answered, with no location.
                onLocation(provider, null);
            }
            @Override
            public void onProviderEnabled(String provider) {
                if (AppState.offlineMode) {
                    Log.d("LocationService", "Provider is enabled... " + provider);
                }
            }
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                if (AppState.offlineMode) {
                    Log.d("LocationService", "Status is changed... " + provider + ", status : " + status);
                }
            }
        }
    }

    /**
     * Shared across requests and service instances and reference counted. Each acquire in
     * startLocationRequest pairs with a release in cleanUp or in the no-provider path of
     * onStartCommand.
     */
    static volatile WakeLock wakeLock;

    /**
     * Created lazily under the class lock, so concurrent first callers share one instance.
     */
    private static synchronized WakeLock getWakeLock() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) AppState.appContext.getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LocationService.class.getName());
            wakeLock.setReferenceCounted(true);
        }
        return wakeLock;
    }

    public static void startLocationRequest(Context context, Intent intent) {
        // Acquired before startService so the device cannot sleep between this call and the
        // service starting the request.
        getWakeLock().acquire(); // 一連の処理が終了するまでwakelockしておく。
        intent.setClass(context, LocationService.class);
        context.startService(intent);
    }

    LocationManager locationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
        wakeLock = getWakeLock();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The reply intent comes as an extra and is copied for each broadcast, with the location
        // added.
        Intent requestIntent = intent.getParcelableExtra("jp.co.obranix.consumer.ifilter.service.LocationService.EXTRA_INTENT");
        List<String> providers = locationManager.getProviders(true); // 利用可能なプロバイダーを取得
        // The passive provider only relays fixes requested by others, so it is dropped.
        // RequestThread then shrinks this same list as providers answer.
        if (providers != null) providers.remove(LocationManager.PASSIVE_PROVIDER);
        if (providers != null && providers.size() != 0) {
            new RequestThread(providers, requestIntent).start(); // providerが利用可能→update依頼
        } else { // 無ければ、期待する位置情報無しで返す。
            // With no provider enabled but passive, a null location is broadcast at once and the
            // wake lock share acquired by startLocationRequest is released; the service stops only
            // when no other request still holds a share.
            intent = new Intent(requestIntent);
            intent.putExtra("jp.co.obranix.consumer.ifilter.service.LocationService.EXTRA_LOCATION", (Parcelable)null);
            LocationService.this.sendBroadcast(intent);
            if (wakeLock.isHeld()) wakeLock.release();
            if (!wakeLock.isHeld()) LocationService.this.stopSelf();
        }
        // Not sticky: if the process is killed, the request is not redelivered.
        return START_NOT_STICKY;
    }
}
