/*
 * Handles an ACTIVATE broadcast by trying to activate an unauthenticated install through a sign-up
 * request, retrying on a schedule. After device, retry-count, permission and network checks, a
 * background thread posts the sign-up form and reads the outcome from response cookies. On success
 * it applies the returned common settings and records the registration type and activation state.
 * Failed attempts are counted in default SharedPreferences and retried every 24 hours until three
 * are recorded, while a missing permission or a disallowed network retries hourly, all through
 * NWJobService job 0.
 */
package jp.co.obranix.consumer.ifilter.http_client;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.co.obranix.consumer.ifilter.ars3client.ArsInitTask;
import jp.co.obranix.consumer.ifilter.service.NWJobService;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.PermissionHelper;

import variant.BuildVariant;

import app.device.AppState;
import app.device.DeviceSettings;
import app.device.SettingsStore;
import app.device.UrlConfig;
import app.sync.HttpClient;

public class AutoActivate extends BroadcastReceiver {
	private static final List<String> unsupportedModels =
			Collections.unmodifiableList(Arrays.asList("603SH", "601SO", "509SH", "602KC", "601HT", "701SO"));
	/**
	 * 24 hours in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000, which fits in an int before
	 * widening.
	 */
	private final long retryIntervalMillis  = 1000 * 60 * 60 * 24;
	private final int maxRetryCount = 3;
    private final String operatorCode = "44020";
    private final String fallbackOperatorCode = "44000";
    private static final String LOG_TAG = "AutoActivate";

	private static class SignUpResult {
		/**
		 * Stays -1 when no parsable result cookie arrives; only 0 counts as success and causes
		 * commonSettings to be copied.
		 */
		int result = -1;
		String commonSettings = null;
		boolean regMgrEnabled = false;
	}

	static SignUpResult getSignUpResult() {
		return requestSignUp();
	}

    static void stopActivation() {
		cancelActivationJob();
	}

	private static void cancelActivationJob() {
		NWJobService.cancelJob(AppState.appContext, 0);
	}

	/**
	 * Returns -1 until setActivateState has run; onReceive writes 2 when regMgr was enabled and 1
	 * otherwise.
	 */
	public static int getActivateState() {
		return PreferenceManager
			.getDefaultSharedPreferences(AppState.appContext)
			.getInt("auto_activate_state", -1);
    }

	private boolean isNetworkAllowed() {
		ConnectivityManager cm = (ConnectivityManager) AppState.appContext
			.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			// ネットワーク接続なし
			Log.d(LOG_TAG, "networkinfo error");
			return false;
		}
		int type = ni.getType();
		// Mobile data counts only when the network operator string equals one of the two codes.
		// Wi-Fi is always allowed, and any other connection type is refused.
		if (type == ConnectivityManager.TYPE_MOBILE) {
			// 3G or 4G
			TelephonyManager tm = (TelephonyManager) AppState.appContext
				.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm == null) {
				Log.d(LOG_TAG, "telephony error");
				return false;
            }
            String networkOperator = tm.getNetworkOperator();
			if (operatorCode.equals(networkOperator) || fallbackOperatorCode.equals(networkOperator)) {
				return true;
            }
			if (BuildVariant.isDebug()) {
				Log.d(LOG_TAG, "other mobile network:" + networkOperator);
            }
			return false;
	        } else if (type == ConnectivityManager.TYPE_WIFI) {
			return true;
			} else {
			Log.d(LOG_TAG, "unknown connection:" + ni.getTypeName());
			return false;
		}
    }

	/**
	 * Rejected when DeviceSettings reports an NP device or when Build.MODEL is in the fixed model
	 * list.
	 */
	public static boolean isSupportedDevice() {
		return !DeviceSettings.isNpDevice()
			&& !unsupportedModels.contains(Build.MODEL);
	}

	/**
	 * Returns null when the body or the cookie list is null, or when common_settings fails to
	 * decode. Otherwise it returns a result whose commonSettings is set only when result is 0.
	 */
	private static SignUpResult requestSignUp() {
		URI signupUrl = null;
		try {
            signupUrl = new URI(UrlConfig.signupUrl);
		} catch (Exception e) {
			e.printStackTrace();
        }

		String vars = String.format(
			"RELEASE_TYPE=3&ACTREQ=1&APK_TYPE=sbm-anshin" +
				"&ICCID=%s&HDID=%s&PCNAME=%s&MAIL_FLG=0&VERSION=%s",
			DeviceSettings.getSimSerial(AppState.appContext),
			SettingsStore.commonStore.getValue("HDID"),
			Uri.encode(DeviceSettings.getDeviceName(AppState.appContext)),
			"4.93R12");
		String arid = SettingsStore.commonStore.getValue("ARID");
		// ARID is appended only when the stored value is non-empty.
		vars += arid.isEmpty() ? "" : "&ARID=" + arid;
		// A fresh CookieManager becomes the process-wide default before the post. The outcome is
		// read afterwards from the cookies it stores for signupUrl; the body bytes are only
		// checked for null.
		CookieManager cookieManager = new CookieManager();
		CookieHandler.setDefault(cookieManager);
        HttpClient client = new HttpClient(UrlConfig.signupUrl);
		client.setUserAgent("AutoActivate" + UrlConfig.userAgentSuffix);
        client.post(vars.getBytes());
		byte[] bytes = client.getResponse();
		List<HttpCookie> list = cookieManager.getCookieStore().get(signupUrl);

		if (bytes == null || list == null) {
			// 通信エラー
			Log.d(LOG_TAG, "sign up error");
			return null;
		}
		SignUpResult signUpResult = new SignUpResult();
		String commonSettings = "";

		for (HttpCookie cookie : list) {
			if (cookie.getName().equals("result")) {
				try {
					signUpResult.result = Integer.parseInt(cookie.getValue());
				} catch (NumberFormatException e) {
					Log.e(LOG_TAG, "result error:" + cookie.getValue());
                }
			} else if (cookie.getName().equals("common_settings")) {
				try {
					// For example, a common_settings value of a%3Db decodes to a=b.
					commonSettings = URLDecoder.decode(
						cookie.getValue(), "utf-8");
				} catch (UnsupportedEncodingException e) {
					// ここのみ返り値nullで返す
					Log.e(LOG_TAG, "decode error");
					return null;
                }
			} else if (cookie.getName().equals("regMgr")) {
				try {
					signUpResult.regMgrEnabled = Integer.parseInt(cookie.getValue()) == 1;
				} catch (NumberFormatException e) {
					Log.e(LOG_TAG, "result error:" + cookie.getValue());
				}
			}
		}
		if (BuildVariant.isDebug()) {
			Log.d(LOG_TAG, "sign up result:" + signUpResult.result);
			Log.d(LOG_TAG, "sign up reg mgr:" + signUpResult.regMgrEnabled);
        }

		if (signUpResult.result == 0) {
			signUpResult.commonSettings = commonSettings;
		}
		return signUpResult;
        }

	public static void setActivateState(int state) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.appContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("auto_activate_state", state);
		editor.apply();
    }

	public static void setNextActivateTime(long time) {
		// The pending job is cancelled before a new one is scheduled. A time of -1 becomes 0, so
		// the delay passed is 0 minus the current time, a negative number; any other time gives
		// the delay until that moment.
		cancelActivationJob();
		if (time == -1) {
			time = 0;
		}
		NWJobService.scheduleJob(AppState.appContext, 0, time - System.currentTimeMillis());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.appContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("activate_next_time2", time);
		editor.apply();
		if (BuildVariant.isDebug()) {
			Log.d(LOG_TAG, String.format("set timer: %s", new Date(time)));
        }
    }

	public static void saveActivateTry(int count, long time) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.appContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("activate_count2", count);
		editor.putLong("activate_last_try_time2", time);
		editor.apply();
		if (BuildVariant.isDebug()) {
			Log.d(LOG_TAG, String.format("set try: %d %s", count, new Date(time)));
        }
    }

	/**
	 * Only sets the registration type to 1 when regMgr was enabled; unlike onReceive, it neither
	 * applies the settings nor changes the activation state.
	 */
	public static void activateIfSignedUp() {
		SignUpResult signUpResult = requestSignUp();
		if (signUpResult == null) return;
		// commonSettings is non-null here because result 0 always copies it; an absent cookie
		// leaves it empty.
		if (signUpResult.result == 0 && signUpResult.commonSettings.isEmpty() == false) {
			if (signUpResult.regMgrEnabled) {
				AppUtil.saveRegistrationType(1);
			}
		}
	}

	@Override
	public synchronized void onReceive(final Context context, Intent intent) {
		// Only intents with the action ACTIVATE are handled. The method is synchronized, but the
		// sign-up itself runs on a new thread outside that lock.
		if (intent == null || !"ACTIVATE".equals(intent.getAction())) {
			return;
		}
		if (!isSupportedDevice()) {
			if (BuildVariant.isDebug()) {
				Log.d(LOG_TAG, "unsupported device");
            }
			return;
		}
		if (!AppUtil.isAuthenticated()) {
			// Counts failed attempts recorded by saveActivateTry; once three are stored, each
			// broadcast only cancels the job.
			final int activateCount = PreferenceManager
				.getDefaultSharedPreferences(AppState.appContext)
				.getInt("activate_count2", 0);
			if (activateCount >= maxRetryCount) {
				if (BuildVariant.isDebug()) {
					Log.d(LOG_TAG, String.format("over retry: %d >= %d", activateCount, maxRetryCount));
				}
				cancelActivationJob();
				return;
			}
			if (!PermissionHelper.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
				// 再試行
				if (BuildVariant.isDebug()) {
					Log.d(LOG_TAG, "permission error");
				}
				// A missing READ_PHONE_STATE permission retries in one hour (3,600,000 ms) without
				// counting an attempt.
				setNextActivateTime(System.currentTimeMillis() + 3600000L);
				return;
			}

			if (!AppUtil.isNetworkConnected(AppState.appContext)) {
				// With no connection at all, the next time passed is -1, which setNextActivateTime
				// turns into 0.
				setNextActivateTime(-1);
				return;
			}

			if (!isNetworkAllowed()) {
				// ネットワークエラーの場合、1時間ごとに再試行
				setNextActivateTime(System.currentTimeMillis() + 3600000L);
				return;
			}

            (new Thread(new Runnable() {
                @Override
                public void run() {
					// commonSettings is checked for length only after result 0, which guarantees
					// it was copied and is non-null.
					SignUpResult signUpResult = getSignUpResult();
					if (signUpResult != null
						&& signUpResult.result == 0
						&& signUpResult.commonSettings.length() > 0) {
						// サインアップ成功
						if (ArsInitTask
							.applyCommonSettings(signUpResult.commonSettings)) {
							// On success the job is cancelled and the attempt counter is left
							// unchanged; the registration type and state are saved before
							// ArsInitTask.clearLocalState() runs.
							stopActivation();
							if (signUpResult.regMgrEnabled) {
								AppUtil.saveRegistrationType(1);
								setActivateState(2);
							} else {
								AppUtil.saveRegistrationType(0);
								setActivateState(1);
							}
							// 設定を更新
							ArsInitTask.clearLocalState();
							Log.d(LOG_TAG, "activate.");
							return;
						} else {
							Log.e(LOG_TAG, "common settings error");
						}
					}

					// アクティベーションエラーの場合、24時間ごとに再試行
                    long now = System.currentTimeMillis();
					long last_try_time = PreferenceManager
						.getDefaultSharedPreferences(AppState.appContext)
						.getLong("activate_last_try_time2", 0);
					// Trace with activateCount 0 and no stored try time: next_try_time is
					// 86,400,000 and now is past it, so count 1 is saved and a retry is set for
					// now plus 24 hours. When the saved count reaches 3, no timer is set, and the
					// next broadcast stops at the retry limit.
					long next_try_time = last_try_time + retryIntervalMillis;
                    if (now >= next_try_time) {
						saveActivateTry(activateCount + 1, now);
						if (activateCount + 1 < maxRetryCount) {
							// 最大試行回数を超えたらタイマーを設定しない
							setNextActivateTime(now + retryIntervalMillis);
						}
                    } else {
						// A failure within the last 24 hours reschedules to that earlier deadline
						// without counting this attempt.
						setNextActivateTime(next_try_time);
                    }
				}
			})).start();
		} else {
			if (BuildVariant.isDebug()) {
				Log.d(LOG_TAG, "available license");
            }
			// An authenticated install needs no activation, so any pending job is cancelled.
			cancelActivationJob();
		}
    }
}
