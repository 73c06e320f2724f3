/*
 * Keeps an application-wide clock, baseTime, that is synced from a server and advanced locally,
 * and runs a loop that counts usage time and enforces time-limit blocking. Creating the single
 * static instance when the class loads starts a thread. On each pass, roughly every ten seconds,
 * the thread resyncs through getStrictTime when an hour has passed, or when a retry is pending and
 * a minute has passed. It then advances baseTime by the elapsed-realtime delta. While AUTH_STATUS
 * is 2 and AppState.stoppedFlag is set, each pass also checks the time limit and adds 10 to the
 * daily use counter. In the manage variant, AppState.status must additionally be 0. getCurrentTime
 * exposes baseTime to callers such as RatingCheckThread.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.util.Calendar;

import variant.BuildVariant;
import debug.DebugConfig;
import app.device.AppState;
import app.device.SettingsStore;
import jp.co.obranix.consumer.ifilter.logs.SendLogManager;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.NotificationHelper;

public class ServerClock {
	private static long baseTime;
	private static long lastSyncTime;
	/**
	 * 0 means the last server sync succeeded. A positive value makes the loop resync once more
	 * than a minute has passed since the last sync.
	 */
	private static int  retryCount;  // 繰り返し回数
	/**
	 * elapsedRealtime as of the previous getElapsedTime call. It counts through deep sleep and
	 * ignores wall-clock changes, so the step added to baseTime reflects time actually spent.
	 */
	private static long lastElapsedTime;
	/**
	 * Created during class initialization, so the first access to any static member of this class
	 * starts the loop thread.
	 */
	private static ServerClock me  = new  ServerClock();

	private ServerClock() {
		baseTime = System.currentTimeMillis();
		lastSyncTime = 0;
		retryCount = 3;
		lastElapsedTime = SystemClock.elapsedRealtime();

		// スレッドで Time の syncTimeを判定して必要なら更新する。
		(new Thread(new Runnable() {
			public void run() {
				while (true) {
					// 以下２つの条件で syncTimeを更新
					// ・前回から 3600秒以上経過（一定間隔アップデート）
					// ・初回または異常時はリトライ動作のため60秒経過
					if (ServerClock.getBaseTime()-ServerClock.getLastSyncTime() > 1000 * 60 * 60 ||
							(ServerClock.getRetryCount() >0 && (ServerClock.getBaseTime()-ServerClock.getLastSyncTime() > 1000 * 60))) {
						ServerClock.setLastSyncTime( ServerClock.getStrictTime() );
						ServerClock.setBaseTime( ServerClock.getLastSyncTime() + 5000);
					}

					if (DebugConfig.enabled) {
						// 簡単にみれるように時刻をカレンダー形式でログに出す
						Calendar cal = AppUtil.getJapanCalendar(ServerClock.getBaseTime());
						Log.d("TIME_COUNT", "cur_time:" +  cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH)
								+ " " +  cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND));
					}

					if (SettingsStore.commonStore.getInt("AUTH_STATUS") == 2 && AppState.stoppedFlag)
					{
						if (!BuildVariant.isManage() || AppState.status == 0 )
						{
                            // 該当時限がオーバー時限かどうか判定
                            ServerClock.checkTimeExpired();

                            ServerClock.refreshUseTime();
                        }
					}

					// Sleep時間が前後することによる時刻ズレは基準時刻を定期的に更新することにより回避。
					AppUtil.sleepQuietly( 10000 );
					// Adds the realtime elapsed since the previous call, covering both the sleep
					// and the work above, so an overrunning sleep does not make baseTime lag.
					ServerClock.setBaseTime(ServerClock.getBaseTime() + ServerClock.getElapsedTime());
				}
			}
		})).start();
	}
	/**
	 * The loop reaches the static state through these accessors, which go through the singleton
	 * reference.
	 */
	static long getBaseTime() { return ServerClock.me.baseTime; }
	static int  getRetryCount() { return ServerClock.me.retryCount; }
	static long getLastSyncTime() { return ServerClock.me.lastSyncTime; }
	static void setBaseTime(long t) { ServerClock.me.baseTime = t; }
	static void setLastSyncTime(long t) { ServerClock.me.lastSyncTime = t; }
	static void checkTimeExpired() { ServerClock.me.checkTimeExpired_body(); }
	static long getElapsedTime() { return ServerClock.me.getElapsedTime_body(); }
	static long getStrictTime() { return ServerClock.me.getStrictTime_body(); }
	static void refreshUseTime() { ServerClock.me.refreshUseTime_body(); }

	/**
	 * アクセス制御の該当時限が過ぎていないかを判定する。
	 */
	private void checkTimeExpired_body() {

		// Does nothing while a block cancel is active or checkUsageLimit(true) returns true.
		if (AccessPolicy.isBlockCancelActive() || AccessPolicy.checkUsageLimit(true))
			return;

		// readyFlag is cleared before the block page opens, so later passes do not reopen the page
		// until readyFlag is set again.
		if (AppState.readyFlag && AppState.appContext != null) {
			// 該当時限を過ぎている
			AppState.readyFlag = false;

			// 時限ブロックページへ
			NotificationHelper.startAutoBlockPage(18);
		}
	}

	/**
	 *  現在時刻を返す（サーバー＆ローカル時計）
	 *  - 基準時刻は ServerClock が管理している同期時刻から取得
	 */
	public static long getCurrentTime() {
		// Returns the last synced-and-advanced value, so it moves in steps of about ten seconds
		// rather than continuously.
		return me.baseTime;
	}

	/**
	 *  経過時間取得メソッド
	 *  前回呼び出しからの経過を伝える
	 */
	private long getElapsedTime_body() {

		// Each call consumes the interval, so any caller besides the loop would shrink the next
		// step added to baseTime.
		long now = SystemClock.elapsedRealtime();
		long onMachine = now - lastElapsedTime;

		lastElapsedTime = now;

		return onMachine;
	}

	/**
	 * 時刻の厳密な取得を行う。（通常はサーバ時刻、異常時はデバイス時刻を返す）
	 *
	 * @return
	 *   取得した時刻情報
	 */
	private long getStrictTime_body() {

		long now = System.currentTimeMillis();

		// 同期済みで自動時刻設定が有効、かつ基準時刻との差が3分未満ならデバイス時刻を使う
		if (retryCount == 0 && isAutoTimeEnabled()
				&& Math.abs(now - me.baseTime) < 1000*60*3) {
			if (DebugConfig.enabled)
				Log.d("TIME_COUNT", "getStrictTime use local time");
			return now;
		}

		long strictTime = 0;

		{
			// A server query made after a successful sync starts a fresh budget of 3 attempts.
			if (retryCount == 0) {
				retryCount = 3;
			}

			ServerTime serverTime = new ServerTime();
			strictTime = serverTime.requestServerTime();

			// A return value of 0 from requestServerTime marks a failed request.
			if (strictTime != 0) {

				if (BuildVariant.isManage() || BuildVariant.isCache()) {
					SendLogManager.clearOldLocations(strictTime);
				}

				if (DebugConfig.enabled)
					Log.d("TIME_COUNT", "getStrictTime use server time");

				retryCount = 0;
			} else {

				if (DebugConfig.enabled)
					Log.d("TIME_COUNT", "getStrictTime server time error");

				// 取得失敗時はデバイス時刻を返す
				strictTime = now;
				// Each failure uses up one retry. After three failures retryCount reaches 0, and
				// the loop falls back to the hourly resync.
				retryCount--;
			}
		}

		return strictTime;
	}

	/*
	 * 補助メソッド
	 *   自身に持っている lastSyncTime をリセットする
	 */
	public static void resetSyncTime() {
		// With lastSyncTime at 0, baseTime exceeds it by more than an hour, so the loop resyncs on
		// its next pass.
		me.lastSyncTime = 0;
	}

	private static boolean isAutoTimeEnabled() {
		ContentResolver resolver = AppState.appContext.getContentResolver();
		try {
			// A missing setting is logged and treated as off.
			if (Settings.Global.getInt(resolver, Settings.Global.AUTO_TIME) > 0) {
				return true;
			}
		} catch (Settings.SettingNotFoundException e) {
			Log.d("TIME_COUNT", "isAutoTime", e);
		}
		return false;
	}

	private void refreshUseTime_body() {

		// On the same Japan-calendar day as the previous update, USE_TIME grows by 10 per pass,
		// matching the 10-second sleep. On a new day it restarts at 0, and outside the standard
		// variant use_time_send_time is also zeroed.
		long prevTime = SettingsStore.commonStore.getLong("USE_TIME_LAST_UPDATE");
		long curTime = ServerClock.me.getCurrentTime();

		Calendar current = AppUtil.getJapanCalendar(curTime);
		Calendar previous = AppUtil.getJapanCalendar(prevTime);

		int useTime = 0;

		if (current.get(Calendar.YEAR) == previous.get(Calendar.YEAR) && current.get(Calendar.DAY_OF_YEAR) == previous
				.get(Calendar.DAY_OF_YEAR)) {
			useTime = SettingsStore.commonStore.getInt("USE_TIME") + 10;
		} else {

			if (!BuildVariant.isStandard())
			{
				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(
								AppState.appContext)
						.edit();

				editor.putLong("use_time_send_time",
						0);
				editor.apply();

			}

			useTime = 0;
		}

		if (DebugConfig.enabled)
			Log.d("TIME_COUNT", "usetime:" + useTime);

		// Saved on every pass so the day comparison always refers to the previous pass; for
		// example, a pass at 23:59:55 followed by one at 00:00:05 resets the count.
		SettingsStore.commonStore.putLong("USE_TIME_LAST_UPDATE", curTime);

		SettingsStore.commonStore.putInt("USE_TIME", useTime);
	}

}
