/*
 * Checks a password on a worker thread and reports the outcome on the main thread. run() hashes
 * the password with MD5 and, by build variant, either authenticates it with the server through
 * Auth or compares it with the stored group password. mResult starts as PASSWORD_NG and is raised
 * only by a match. The code is then posted to onResult, which subclasses may override; the base
 * version shows a toast for NG and need-network.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import variant.BuildVariant;
import app.device.FilterSettings;
import app.device.SettingsStore;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.Md5Hasher;
import jp.co.obranix.consumer.ifilter.util.NotificationHelper;

public abstract class PasswordCheckThread extends Thread {

	final static String TAG = "PasswordThread";

	protected final static int PASSWORD_NG = 0;

	protected final static int PASSWORD_OK = 1;

	/**
	 * Produced only when the connection check fails and no earlier accepted hash is cached for
	 * this variant.
	 */
	protected final static int PASSWORD_NEED_NETWORK = -1;

	protected Context mContext;

	protected String mPassword;

	protected int mResult = PASSWORD_NG;

	public PasswordCheckThread(Context context, String password) {
		mContext = context;
		mPassword = password;
	}

	/**
	 * Runs on the main thread because run() posts it there. PASSWORD_OK shows nothing; the other
	 * two codes show a toast, directly in the manage variant and through the async helper
	 * otherwise.
	 */
	protected void onResult(int result) {

		switch (result) {
		case PASSWORD_OK:
			// 何もしない
			break;
		case PASSWORD_NG:
			if (BuildVariant.isManage())
				NotificationHelper
						.showToastRes(R.string.password_toast_ng);
			else
				NotificationHelper
						.showToastResAsync(R.string.password_toast_ng);
			break;
		case PASSWORD_NEED_NETWORK:
			if (BuildVariant.isManage())
				NotificationHelper
						.showToastRes(R.string.password_toast_need_network);
			else
				NotificationHelper
						.showToastResAsync(R.string.password_toast_need_network);
			break;
		}

	}

	public void run() {

		// A null or empty password skips every check, so mResult stays PASSWORD_NG and the NG
		// toast still appears.
		if (mPassword != null && mPassword.length() > 0) {

			// ハッシュ生成
			String pass = null;

			pass = Md5Hasher.md5Hex(mPassword);

			// Manage and cache check with the server, and standard checks against local settings.
			// Any other variant leaves the result as NG.
			if (BuildVariant.isManage() || BuildVariant.isCache()) {

				Auth auth = new Auth(mContext);

				ArrayList<String> params = new ArrayList<String>();
				params.add(String.format("%s:%s", "password", pass));
				params.add(String.format("%s:%s", "password_enckey",
						SettingsStore.commonStore.getString("ENCODE_KEY")));

				// Separate keys keep the cached hash of the manage variant apart from that of the
				// cache variant.
				String key = "";
				if (BuildVariant.isManage()) {
					key = "MANAGE_PASSWORD";
				} else if (BuildVariant.isCache()) {
					key = "MANAGE_PASSWORD_CACHE";
				}

				// The network test comes first, so with no connection authenticate is skipped and
				// the else branch decides from auth.getStatus().
				if (AppUtil.isNetworkConnected(mContext) && auth.authenticate(params)) {
					// 成功時はキャッシュに保存
					if (auth.isAuthorized()) {
						SettingsStore.commonStore.putString(key, pass);
						mResult = PASSWORD_OK;
					}
				} else {
					// 認証に失敗しても、接続状態によっては別の理由でエラーの可能性があるので「認証NG」ではなく
					// .status == -1 の場合のみ接続エラー
					if (auth.getStatus() == -1) {
						// 接続エラー時は前回と同じPWの場合は認証OK、else認証NG
						String prev = SettingsStore.commonStore.getString(key);
						// Offline fallback: a cached hash equal to the new hash gives OK, a
						// different cached hash leaves NG, and no cached hash gives
						// PASSWORD_NEED_NETWORK.
						if (prev != null && prev.length() > 0) {
							if (prev.equals(pass)) {
								mResult = PASSWORD_OK;
							}
						} else {
							mResult = PASSWORD_NEED_NETWORK;
						}
					}
				}
			}

			else if (BuildVariant.isStandard()) {

				String groupPassword = SettingsStore.filterStore.getString(FilterSettings.groupPassword);

				// The stored value is compared with the MD5 hex, not the plain text. A null stored
				// value gives NG.
				if (pass.equals(groupPassword)) {
					mResult = PASSWORD_OK;
				}

			}

		}

		// The main looper lets onResult show toasts and touch the UI, although the result was
		// computed on this worker thread.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				PasswordCheckThread.this.onResult(mResult);
			}
		});
	}

}
