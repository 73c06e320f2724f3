/*
 * Determines whether the device is in the office by posting an encrypted request to the configured
 * cancel server and accepting only a well-formed "success" reply. check runs the preconditions,
 * network tests and pingOfficeServer in order and stores 0, 1 or 2 through setState; getState only
 * reads the stored value. The value is a static field shared by all instances, and setState also
 * clears AppState.firstRun, which ends the first-run allowance in AccessPolicy.isOfficeAccessible.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import variant.BuildVariant;
import app.device.AppState;
import app.device.FilterSettings;
import app.device.SettingsStore;
import app.sync.HttpClient;
import crypto.ArsCryption;
import jp.co.obranix.consumer.ifilter.browser.Browser;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

/**
 * オフィス状態確認クラス
 */
public class OfficeCheckState {

	/**
	 * Static, so every instance reads and writes the same value, and creating an instance resets
	 * it.
	 */
	private static int state = 0; // 0は無効を示す

	/** 状態名 */
	private static final String[] STATE_NAMES = {
		"disable",
		"out",
		"in"
	};

	/**
	 * コンストラクタ
	 */
	public OfficeCheckState() {
		// Writes the field directly, so unlike setState it neither clears AppState.firstRun nor
		// logs.
		state = 0;
	}

	private boolean pingOfficeServer() {
		final String url = String.format(
			"http://%s:%d/check_office",
			SettingsStore.filterStore.getString(FilterSettings.cancelServerHost),
			SettingsStore.filterStore.getInt(FilterSettings.cancelServerPort)
		);

		byte[] bytes;

		// リクエストヘッダー生成
		final String req_header = System.currentTimeMillis() + "CANCELLER/1.0\r\n";

		// body部生成
		// 暗号器の初期化。鍵が設定されていれば、その鍵で暗号器を作る
		ArsCryption cryption = Browser.arsCryption;
		// A configured BuildVariant.cryptionKey gives a fresh cipher; otherwise the shared
		// Browser.arsCryption supplies key, IV, salt and mode for the body.
		if (BuildVariant.cryptionKey != null) {
			cryption = new ArsCryption();
			cryption.init(BuildVariant.cryptionKey);
		}

		final byte[] body = Auth.makeBodyJNI(
			SettingsStore.commonStore.getString("ARID"), // 32bytes
			req_header,
			"",
			"CANCELLER/1.0",
			SettingsStore.commonStore.getString("SERIALID"),
			SettingsStore.commonStore.getInt("ENCODE_TYPE"),
			cryption.getKey(),
			cryption.getIv(),
			cryption.getSalt(),
			cryption.getMode()
		);

		// 生成したヘッダー+ボディ部をサーバへ送信し、その応答を受理する
		final HttpClient httpClient = new HttpClient(url);
		httpClient.setTimeout(10 * 1000);
		// ボディ部をPOSTで送る
		httpClient.post(body);
		// 応答がない場合はnullになるのでNULLチェックを行う
		bytes = httpClient.getResponse();
		if (bytes == null) {
			return false;
		}
		// ヘッダー部確認（15は"CANCELLER/1.0\r\n"の長さ）
		if (!AppUtil.bytesToIso88591String(bytes, 0, 15).equals("CANCELLER/1.0\r\n")) {
			return false;
		}
		// 暗号器の初期化
		cryption = new ArsCryption();
		// The reply is decrypted with a cipher initialised from req_header, the same timestamped
		// string that was sent.
		cryption.init(req_header);
		// body部取り出し
		final int seq = AppUtil.bytesToIntLittleEndian(bytes, 15, 4);
		bytes = AppUtil.copyBytes(bytes, 15 + 4, bytes.length - (15 + 4));
		// body部復号
		bytes = cryption.decrypt(SettingsStore.commonStore.getInt("ENCODE_TYPE"), bytes, bytes.length, seq);
		if (bytes == null || bytes.length == 0) {
			return false;
		}
		// 応答文字列の確認
		return "success".equals(AppUtil.bytesToUtf8String(bytes));
	}

	/**
	 * センターフィルターと通信して、自分の状態をオフィス内外のいずれかに設定する
	 * @return 設定した状態(無効なら意味なし)
	 */
	public synchronized int check() {
		Log.i("checkoffice", "check");

		// Not authenticated or useCancelServer below 1 gives 0; each network or reply failure
		// after this gives 1, and only a verified reply gives 2.
		if (AppUtil.isAuthenticated() == false || SettingsStore.filterStore.getInt(FilterSettings.useCancelServer) < 1) {
			setState(0);
			return 0;
		}

		// センターフィルターとのコネクション状態確認
		final ConnectivityManager manager = (ConnectivityManager)AppState.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			setState(1);
			return 1;
		}

		final NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			// コネクション無しOUT
			setState(1);
			return 1;
		}
		// cannot use cellular network OUT
		if (info.getType() != ConnectivityManager.TYPE_WIFI && AppUtil.hasCellularNetwork(AppState.appContext) == false) {
			// コネクション無しOUT
			setState(1);
			// A non-Wi-Fi connection is accepted only when AppUtil.hasCellularNetwork reports
			// true.
			return 1;
		}
		if (pingOfficeServer() == false) {
			// response anomaly OUT
			setState(1);
			return 1;
		}
		// 正常応答IN
		setState(2);
		return 2;
	}

	/**
	 * 保存しているオフィス状態を取得する
	 * @return 状態
	 */
	public int getState() {
		return state;
	}

	/**
	 * オフィス状態を設定する
	 * @param s 設定
	 */
	public void setState(int s) {
		// s must be 0 to 2; another value is stored and firstRun cleared before the STATE_NAMES
		// lookup throws.
		state = s;
		// The first answer ends the first run: from now on the office state alone decides.
		AppState.firstRun = false;
		Log.i("checkoffice", "set state:" + STATE_NAMES[s]);
	}
}
