/*
 * Enforces safe search on known search sites, either by rewriting the query string or by setting a
 * preference cookie through the WebView CookieManager. applySafeSearch clears lastUrl and checks
 * the block mode and safe-filter level from SettingsStore. It then dispatches by host: Google and
 * Yahoo go through setQueryParameter, while Bing and YouTube go through the cookie helpers. A
 * helper returns true only when it changed something. lastUrl then holds the URL to load, which is
 * the rewritten URL for query changes or the original URL after a cookie was set.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.List;

import app.device.FilterSettings;
import app.device.SettingsStore;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

public abstract class SafeSearchCookies {

	/**
	 * Reset to empty at the start of each applySafeSearch call and read back through getLastUrl.
	 */
	private static String lastUrl;

	/**
	 * Level 2 forces ADLT=STRICT. Level 1 forces at least ADLT=DEMOTE and leaves an existing
	 * STRICT alone. Any other level does nothing and returns false.
	 */
	private static boolean applyBingSafeSearch(String url, int level) {
		if (level == 2) {
			// bing : Strict
			CookieSyncManager.getInstance().sync();
			String bingCookie = CookieManager.getInstance().getCookie(url);
			if (bingCookie == null || bingCookie.indexOf("SRCHHPGUSR=") == -1) {

				CookieManager
						.getInstance()
						.setCookie(
								url,
								"SRCHHPGUSR=ADLT=STRICT; domain=bing.com; path=/; expires=Fri, 31-Dec-9999 23:59:59 GMT;");

				lastUrl = url;
				return true;
			} else {

				// Isolates the SRCHHPGUSR entry up to the next "; "; for example, "A=1;
				// SRCHHPGUSR=ADLT=OFF; B=2" yields "SRCHHPGUSR=ADLT=OFF".
				int startIndex = bingCookie.indexOf("SRCHHPGUSR=");
				int endIndex = bingCookie.indexOf("; ", startIndex);

				String setCookie = "";
				if (endIndex > -1)
					setCookie = bingCookie.substring(startIndex, endIndex);
				else
					setCookie = bingCookie.substring(startIndex);

				if (setCookie.indexOf("ADLT=STRICT") == -1) {

					// An existing OFF or DEMOTE value is replaced; when the entry has no ADLT at
					// all, one is appended after an "&".
					if (setCookie.indexOf("ADLT=") > -1) {
						setCookie = AppUtil.replaceSubstring(setCookie,"ADLT=OFF", "ADLT=STRICT", false);
						setCookie = AppUtil.replaceSubstring(setCookie,"ADLT=DEMOTE", "ADLT=STRICT", false);
					} else
						setCookie += "&ADLT=STRICT";

					CookieManager
							.getInstance()
							.setCookie(
									url,
									setCookie
											+ "; domain=bing.com; path=/; expires=Fri, 31-Dec-9999 23:59:59 GMT;");
					lastUrl = url;
					return true;
				}
			}
		} else if (level == 1) {
			// bing : Moderate
			CookieSyncManager.getInstance().sync();
			String bingCookie = CookieManager.getInstance().getCookie(url);
			if (bingCookie == null || bingCookie.indexOf("SRCHHPGUSR=") == -1) {

				CookieManager
						.getInstance()
						.setCookie(
								url,
								"SRCHHPGUSR=ADLT=DEMOTE; domain=bing.com; path=/; expires=Fri, 31-Dec-9999 23:59:59 GMT;");
				lastUrl = url;
				return true;
			} else {

				int startIndex = bingCookie.indexOf("SRCHHPGUSR=");
				int endIndex = bingCookie.indexOf("; ", startIndex);

				String setCookie = "";
				if (endIndex > -1)
					setCookie = bingCookie.substring(startIndex, endIndex);
				else
					setCookie = bingCookie.substring(startIndex);

				// A cookie already at DEMOTE or STRICT is left unchanged, so the moderate level
				// never lowers a stricter setting.
				if (setCookie.indexOf("ADLT=DEMOTE") == -1
						&& setCookie.indexOf("ADLT=STRICT") == -1) {

					if (setCookie.indexOf("ADLT=") > -1) {
						setCookie = AppUtil.replaceSubstring(setCookie,"ADLT=OFF", "ADLT=DEMOTE", false);
					} else
						setCookie += "&ADLT=DEMOTE";

					CookieManager
							.getInstance()
							.setCookie(
									url,
									setCookie
											+ "; domain=bing.com; path=/; expires=Fri, 31-Dec-9999 23:59:59 GMT;");
					lastUrl = url;
					return true;
				}
			}
		}
		return false;
	}

	public static String getLastUrl() {
		return lastUrl;
	}

	/**
	 * Returns true and sets lastUrl only when the URL had to change. With no occurrence of the
	 * name, name=value is appended. Exactly one occurrence with the wanted value means no change.
	 * Otherwise every occurrence is dropped, the other parameters are kept in their original
	 * order, and name=value is appended at the end. For example, ?q=a&safe=off becomes
	 * ?q=a&safe=strict.
	 */
	private static boolean setQueryParameter(String url, String name,
			String value, boolean setFragment) {

		boolean result = false;

		Uri parsedUri = Uri.parse(url);
		List<String> qs = parsedUri.getQueryParameters(name);

		if (qs == null || qs.size() == 0) {
			Uri.Builder ub = parsedUri.buildUpon();
			ub.appendQueryParameter(name, value);
			lastUrl = ub.toString();
			result = true;
		} else if (qs.size() == 1 && qs.get(0).equals(value)) {
			// 既に指定の値のみが設定されている
			result = false;
		} else {
			Uri.Builder ub = parsedUri.buildUpon();
			ub.clearQuery();

			for (String key : parsedUri.getQueryParameterNames()) {
				if (name.equals(key)) {
					continue;
				}
				for (String v : parsedUri.getQueryParameters(key)) {
					ub.appendQueryParameter(key, v);
				}
			}

			ub.appendQueryParameter(name, value);
			lastUrl = ub.toString();
			result = true;
		}

		if (setFragment) {

			Uri targetUri = result ? Uri.parse(lastUrl) : parsedUri;

			String fragment = targetUri.getFragment();
			String keyValueFragment = String.format("%s=%s", name, value);
			// An empty fragment receives name=value as its whole fragment; a fragment already
			// equal to it or ending in &name=value is left alone.
			if (fragment == null || fragment.length() == 0) {
				// フラグメントが無い場合はフラグメントとして追加
				Uri.Builder ub = targetUri.buildUpon();
				ub.encodedFragment(keyValueFragment);
				lastUrl = ub.toString();
				result = true;
			} else if (!fragment.equals(keyValueFragment) && (!fragment.endsWith("&" + keyValueFragment))) {
				// 既存フラグメントの後ろに追加
				String newUrl = lastUrl + targetUri.toString();
				newUrl += ("&" + keyValueFragment);
				lastUrl = newUrl;
				result = true;
			}

		}

		return result;
	}

	/**
	 * 検索エンジンにセーフサーチを適用する
	 */
	public static boolean applySafeSearch(String url) {

		int searchMode = 0;
		Uri parsedUri = null;

		// Cleared first so that any false return leaves lastUrl empty rather than holding an
		// earlier call's result.
		lastUrl = "";

		if (url == null || url.length() < 1)
			return false;

		// Block mode 2 skips safe search entirely. A safe-filter mode below 1 does too, and
		// otherwise the mode is the level the Bing helper receives.
		if (SettingsStore.filterStore.getInt(FilterSettings.blockMode) == 2) {
			return false;
		}

		searchMode = SettingsStore.filterStore.getInt(FilterSettings.safeFilterMode);
		if (searchMode < 1)
			return false;

		parsedUri = Uri.parse(url);

		String scheme = parsedUri.getScheme();
		// Only http and https URLs qualify, and the comparison is case-sensitive.
		if (scheme == null || (!scheme.equals("http") && !scheme.equals("https"))) {
			return false;
		}

		String host = parsedUri.getHost();

		if (host == null) {
			return false;
		}

		if (host.startsWith("www.google.co.")
		 || host.equals("www.google.com")
		 || host.equals("encrypted.google.com")) {

			// パスが空または先頭が search の場合のみセーフサーチを適用
			List<String> pathSegments = parsedUri.getPathSegments();
			// Only the home page or a path starting with search gets safe=strict; for example, a
			// path starting with maps is left untouched.
			if (pathSegments == null || pathSegments.size() == 0
					|| "search".equals(pathSegments.get(0))) {
				return setQueryParameter(url, "safe", "strict", false);
			} else {
				return false;
			}

		}

		// The leading dot means a bare bing.com host does not match; the same holds for
		// youtube.com below.
		if (host.endsWith(".bing.com")) { // bingの場合
			return applyBingSafeSearch(url, searchMode);
		}

		if (host.endsWith("search.yahoo.co.jp")) { // yahooの場合
			// Yahoo gets vm=r whatever the safe-filter level is.
			return setQueryParameter(url, "vm", "r", false);
		}
		if (host.endsWith(".youtube.com")) { //youtubeの場合
			return applyYoutubeSafeSearch(url);
		}

		return false;
	}

	/**
	 * Creates PREF with f2=8000000 if it is absent; otherwise appends &f2=8000000 to the existing
	 * PREF value unless that text is already there. The safe-filter level is not consulted.
	 */
	private static boolean applyYoutubeSafeSearch(String url) {
		String youtubeCookie;
		CookieSyncManager.getInstance().sync();
		youtubeCookie = CookieManager.getInstance().getCookie(url);
		if ((youtubeCookie == null || youtubeCookie.indexOf("PREF=") == -1)) {

			CookieManager
					.getInstance()
					.setCookie(url, "PREF=f2=8000000; domain=.youtube.com; path=/;");

			lastUrl = url;
			return true;
		} else {
			int startIndex = youtubeCookie.indexOf("PREF=");
			int endIndex = youtubeCookie.indexOf("; ", startIndex);

			String setCookie = "";
			if (endIndex > -1)
				setCookie = youtubeCookie.substring(startIndex, endIndex);
			else
				setCookie = youtubeCookie.substring(startIndex);

			if (setCookie.indexOf("f2=8000000") == -1) {

				setCookie += "&f2=8000000";

				CookieManager
						.getInstance()
						.setCookie(url, setCookie + "; domain=.youtube.com; path=/;");

				lastUrl = url;
				return true;
			}
		}
		return false;
	}

}
