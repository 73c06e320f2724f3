/*
 * Maps numeric block-reason and app-category codes to display text read from two asset files. Each
 * loader is synchronized and returns at once if its map already holds any entry, so the first
 * completed call fixes the contents, including a partial read cut short by an IOException. Lookups
 * are not synchronized and fall back to the undefined-reason string for any absent code, which
 * covers every code before loading.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import android.content.res.AssetManager;
import android.util.Log;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import variant.BuildVariant;
import app.device.AppState;
import app.device.FilterSettings;
import app.device.SettingsStore;
import jp.co.obranix.business.ifilter.gpr.R;

/**
 * ブロック理由のリスト
 * ブロック理由定義とかブロック理由番号のリストとか。
 */
public abstract class BlockReasonTable {

    /** ブロック理由一覧 */
    private static SparseArray blockReasons = new SparseArray(100);

    /** アプリ分類表 */
    private static SparseArray appCategories = new SparseArray(40);

    public static String getCategoryName(int cat) {
        String name = (String) appCategories.get(cat);
        if (name != null) {
            return name;
        } else {
            // 未定義解除理由を返す
            return AppState.appContext.getString(R.string.undefined_block_reasson);
        }
    }

    /**
     * ブロック理由コードを文字列へ変換する
     */
    public static String getBlockReason(int reason) {
        // 端末ロック中
        if ((BuildVariant.isGpr() || BuildVariant.isPartnerBuild()) && isDeviceLock(reason)) {
            // In Gpr and partner builds, a reason isDeviceLock accepts shows the device-lock text
            // instead of its table entry.
            return AppState.appContext.getString(R.string.device_lock);
        }

        String text = (String) blockReasons.get(reason);
        if (text != null) {
            return text;
        } else {
            // 未定義解除理由を返す
            return AppState.appContext.getString(R.string.undefined_block_reasson);
        }
    }

    public static boolean isDeviceLock(int reason) {
        // Only reason 18 can count, and then only in partner builds or when setTime is 2.
        if (reason == 18 && (BuildVariant.isPartnerBuild() || SettingsStore.filterStore.getInt(FilterSettings.setTime) == 2)) {
            return true;
        }
        return false;
    }

    /**
     * アプリ分類をアセットから読み込む
     */
    public static synchronized void loadAppCategories() {
        if (!BuildVariant.hasAppCategories()) {
            return;
        }
        if (appCategories.size() >= 1) {
            return; // 1個でもあったら終了
        }
        AssetManager mgr = AppState.appContext.getAssets();
        InputStream istrm = null;
        BufferedReader reader = null;
        // マップにカテゴリ名を登録する
        try {
            istrm = mgr.open("app_category.dat");

            reader = new BufferedReader(new InputStreamReader(istrm));
            String line = null;
            // Each line is "number,text": the text after the first comma becomes the value, so
            // "12,Games" maps 12 to "Games" and later commas stay in the text. A line without a
            // comma or with a non-numeric number throws an unchecked exception that this
            // IOException catch does not handle.
            while ((line = reader.readLine()) != null) {
                // 1文字目からコンマまでがカテゴリ番号
                int number = Integer.parseInt(line.substring(0, line.indexOf(",")));
                // コンマ文字分後ろにずらして文字列末尾までがカテゴリ名
                String name = line.substring(line.indexOf(",") + 1, line.length());
                // マップへ登録
                appCategories.put(number, name);
            }
        } catch (IOException e) {
            Log.e("BlockReason", "読込に失敗");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Returning here also skips the category-32 entry below.
                    e.printStackTrace();
                    // 閉じられなければここで終了する
                    return;
                }
            }
        }

        // 番号32に「該当なし」を追加する
        if (BuildVariant.hasNoneCategory()) {
            // This runs even when the asset could not be read, and a map holding only this entry
            // makes later calls return early.
            appCategories.put(32, "該当なし");
        }
    }

    /**
     * ブロック理由をアセットから読み込む
     */
    public static synchronized void loadBlockReasons() {
        if (blockReasons.size() >= 1) {
            return; // 1個でもあったら終了
        }
        AssetManager mgr = AppState.appContext.getAssets();
        InputStream istrm = null;
        BufferedReader reader = null;
        // マップにブロック理由を登録する
        try {
            istrm = mgr.open("block_reason.dat");

            reader = new BufferedReader(new InputStreamReader(istrm));
            String line = null;
            // Same "number,text" parsing as loadAppCategories.
            while ((line = reader.readLine()) != null) {
                // 1文字目からコンマまでが理由番号
                int number = Integer.parseInt(line.substring(0, line.indexOf(",")));
                // コンマ文字分後ろにずらして文字列末尾までが理由名
                String text = line.substring(line.indexOf(",") + 1, line.length());
                // マップへ登録
                blockReasons.put(number, text);
            }
        } catch (IOException e) {
            Log.e("BlockReason", "read failed");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // 閉じられなければここで終了する
                    return;
                }
            }
        }
    }
}
