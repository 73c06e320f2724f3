/*
 * Runs one rating request for a URL on a background thread and exposes the outcome through fields
 * that callers poll with isDone and the getters. run fills RatingParams with the URL and referer
 * and builds extra version header lines, which differ between the standard variant and the others,
 * then sends them through Rating. In the standard variant, a successful result is then checked
 * against a block-off timestamp in the blockOff preferences. That check can turn the result into a
 * failure with result type 10. Every path that returns normally sets done only after writing the
 * other fields.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import android.content.Context;
import android.content.SharedPreferences;

import variant.BuildVariant;
import app.device.AppState;
import app.device.BookmarkSettings;
import app.device.CommonSettings;
import app.device.FilterSettings;
import app.device.SettingsStore;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

public class RatingCheckThread extends Thread {

	String referer;
	String url;
	boolean success;
	boolean done;

	int resultType;
	String resultMessage;

	/**
	 * Only the standard variant sets this to -1; other variants keep 0, and run never updates it
	 * for them.
	 */
	int syncVersion;

	public RatingCheckThread(String referer, String url) {
		this.referer = referer;
		this.url = url;
		success = false;
		done = false;
		resultType = 0;
		// Returned by getResultMessage when the request fails or has not run yet.
		resultMessage = "-1";

		if (BuildVariant.isStandard())
		{
			this.syncVersion = -1;
		}

	}

	public int getSyncVersion()
	{
		return this.syncVersion;
	}

	public int getResultType() {
		return resultType;
	}

	public String getResultMessage() {
		return resultMessage;
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isDone() {
		return done;
	}

	public void run() {

		Rating rating = new Rating();
		RatingParams item = new RatingParams();

		// パラメータ設定
		item.url = url;
		// Manage and cache variants always send a referer, substituting NOREF when none was given;
		// the standard variant sends one only if present.
		if (BuildVariant.isManage() || BuildVariant.isCache()) {

			if (referer != null) {
				item.referer = referer;
			} else {
				item.referer = "NOREF";
			}
		}
		else if (BuildVariant.isStandard()) {
			if (referer != null) {
				item.referer = referer;
			}
		}

		String otherParams = null;

		if (BuildVariant.isStandard()) {
			// Each line has the form key:value followed by CRLF, for example
			// filter_version_m:12\r\n. Missing bookmark and except-authority versions are sent as
			// 0.
			otherParams = String.format("filter_version_m:%d\r\n", SettingsStore.filterStore.getInt(FilterSettings.filterVersion)) +
					String.format("common_version_m:%d\r\n", SettingsStore.commonStore.getInt(CommonSettings.commonVersionKey)) +
					String.format("bookmark_version_m:%d\r\n", SettingsStore.bookmark.getIntOrDefault(BookmarkSettings.bookmarkVersionKey, 0)) +
					String.format("except_authority_version:%d\r\n", SettingsStore.exceptStore.getIntOrDefault("soho_except_authority_version", 0));
		}
		else
		{
			otherParams = String.format("app_category_filter_version_m:%d\r\n", SettingsStore.filterStore.getInt(FilterSettings.filterVersion)) +
					String.format("common_version_m:%d\r\n", SettingsStore.commonStore.getInt(CommonSettings.commonVersionKey));
		}

		// A false return only marks the thread done, leaving success false and the initial result
		// values.
		if (rating.requestRating(item, otherParams)) {

			if (BuildVariant.isStandard()) {
				//サーバーから取得した更新バージョン
				syncVersion = rating.getValidity();
			}
			resultType = rating.getRating();
			resultMessage = rating.getCategories();

			// success comes from isPending, not from the request result. When it is false,
			// updateRating(false) is called on a new Rating.
			success = rating.isPending();

			if (!success) {
				new Rating().updateRating(false);
			}

			// Manage and cache variants stop here and never consult block-off records.
			if (BuildVariant.isManage() || BuildVariant.isCache()) {
				done = true;
				return;
			}

			if (!success) {
				done = true;
				return;
			}

			// ブロックオフタイム中であればブロックOFF状態に移行する
			int blockOffResultType = resultType;
			// Type 6 for a private address is looked up under type 7's key, while resultType
			// itself keeps 6.
			if (resultType == 6 && AppUtil.isPrivateAddress(url)) {
				blockOffResultType = 7;
			}

			// The type is zero-padded to four digits; for example, type 7 gives
			// block_off_time_0007.
			String key = String.format("%s_%04d", "block_off_time", blockOffResultType);

			// 更新バージョンが-1の場合はブロックオフの記録を削除
			if (syncVersion == -1) {
				// A sync version of -1 removes the stored block-off time for this type instead of
				// checking it.
				final SharedPreferences.Editor editor = AppState.appContext
						.getSharedPreferences("blockOff", Context.MODE_PRIVATE)
						.edit();
				editor.remove(key);
				editor.apply();
			} else {

				final SharedPreferences preferences = AppState.appContext
						.getSharedPreferences("blockOff",
			    		Context.MODE_PRIVATE);

				// -1 means no record. A record within 180000 ms of the server clock turns the
				// result into failure type 10. For example, a record at 1,000,000 applies until
				// the clock passes 1,180,000.
				long time = preferences.getLong(key, -1);

				if (time >= 0
			    		&& time + 180000L
			    		>= ServerClock.getCurrentTime()) {
					success = false;
					resultType = 10;
				}
			}

			done = true;
		} else {
			done = true;
		}
	}

}
