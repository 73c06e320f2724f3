/*
 * Runs one daily re-authentication pass on its own thread: it compares the Japan-calendar date of
 * AUTH_LAST_UPDATE with the server-clock date and, only when they differ and the stored ARID is
 * exactly 32 characters, calls Auth.authenticate. This class never writes AUTH_LAST_UPDATE itself.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import android.content.Context;

import java.util.Calendar;

import jp.co.obranix.consumer.ifilter.util.AppUtil;
import app.device.SettingsStore;

/**
 * 認証処理の定期実行スレッド
 * 前回の認証日から日付が変わっていたら認証を実行する。
 * 認証ARIDが存在するときだけ認証を行う。
 */
public class AuthDailyThread extends Thread {

    private Context context;

    public AuthDailyThread(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        final long now = ServerClock.getCurrentTime();

        Calendar prevDate = AppUtil.getJapanCalendar(SettingsStore.commonStore.getLong("AUTH_LAST_UPDATE"));
        Calendar currDate = AppUtil.getJapanCalendar(now);

        // 前回認証実行日と当日が異なる場合
        if (currDate.get(Calendar.YEAR) != prevDate.get(Calendar.YEAR)
                || currDate.get(Calendar.MONTH) != prevDate.get(Calendar.MONTH)
                || currDate.get(Calendar.DAY_OF_MONTH) != prevDate.get(Calendar.DAY_OF_MONTH)
                ) {
            // 32文字のARIDがあれば認証する。
            final String arid = SettingsStore.commonStore.getString("ARID");
            if (arid.length() == 32) {
                Auth auth = new Auth(context);
                // Stops at the first success; each failure, the third included, is followed by a
                // 10-second sleep, so three failures take about 30 seconds.
                for (int i = 0; i < 3; i++) {
                    // 認証に成功したら終了
                    if (auth.authenticate(null) == true) {
                        break;
                    }
                    // 10sec.間隔で3回まで試行
                    AppUtil.sleepQuietly(1000 * 10);
                }
            }
        }
    }
}
