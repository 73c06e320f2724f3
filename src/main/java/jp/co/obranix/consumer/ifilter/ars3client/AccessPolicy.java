/*
 * Decides whether the filtering browser may show a page and whether the time rules allow use right
 * now. checkBlocked runs three checks in order: the three-minute block-cancel window,
 * checkUsageLimit with warnings off, then the reason-code table in isReasonBlocking.
 * checkUsageLimit reads prohibited-time bands and daily minute limits per weekday from
 * SettingsStore, sets AppState.readyFlag or activeFlag, and may post a warning about five minutes
 * ahead. isUrlAllowed is a separate whitelist that tests a URL against fixed prefixes and host
 * lists chosen by build variant, using two static fields filled once when the class is
 * initialised.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import android.net.Uri;

import java.util.Calendar;

import variant.BuildVariant;
import app.device.AppState;
import app.device.DeviceSettings;
import app.device.FilterSettings;
import app.device.SettingsStore;
import app.device.UrlConfig;
import filter.HostList;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.browser.Browser;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.NotificationHelper;

public class AccessPolicy {
    /**
     * Both keys are a prefix plus a weekday index from DAY_OF_WEEK - 1, so Sunday is 0 and
     * Saturday is 6; this one holds the prohibited-time band string.
     */
    private static final String weekdayLimitKeyFormat = FilterSettings.strTimePrefix + "%d";
    /**
     * This key holds that weekday's daily minute limit.
     */
    private static final String weekdayUseTimeKeyFormat = FilterSettings.timeLimitMinPrefix + "%d";

    /** 端末ロック時の理由コード */
    private static final int DEVICE_LOCK_CATEGORY = 18;

    /**
     * Returns a two-element array: a Boolean that is TRUE when the page must be blocked, and the
     * final reason code as a string. An active block-cancel window gives FALSE with code 10, a
     * refused time check gives TRUE with DEVICE_LOCK_CATEGORY (18), and otherwise the caller's
     * code is judged by isReasonBlocking. Passing false to checkUsageLimit keeps it from posting a
     * warning on this path; do/while(false) lets each break skip the later checks.
     */
    public static Object[] checkBlocked(int cat) {
        Boolean blocked = Boolean.FALSE;

        do {
            // ブロック解除タイマーの期間中か？
            final boolean isBlockCancel = isBlockCancelActive();
            // 制限状態はこの変数に現われる。外からはこれをみる
            // 解除中であれば、無条件に許可になる。
            if (isBlockCancel) {
                cat = 10;
                break;
            }

            // 利用制限をチェック
            if (checkUsageLimit(false) == false) {
                // 端末ロック
                blocked = Boolean.TRUE;
                // checkUsageLimit leaves readyFlag alone when it refuses, so the locked state is
                // recorded here.
                AppState.readyFlag = Boolean.FALSE;
                cat = DEVICE_LOCK_CATEGORY;
                break;
            }

            // 理由コードで判定する
            blocked = isReasonBlocking(cat);
        } while (false);

        return new Object[] { blocked, AppUtil.intToString(cat) };
    }

    /**
     * オフィス条件が成立しているか、初回起動時か？
     * @return 条件を満たしていれば真
     */
    public static boolean isOfficeAccessible() {
        // オフィス内にいるか、例外ホストに含まれていて
        boolean inOffice = (BuildVariant.isSoho() && (Browser.checkOffice.getState() == 2 || isSohoExcepted("http://www.youtube.com/")));

        // 初回起動時のフラグ
        boolean firstRun = AppState.firstRun;

        // オフィス条件を満たしている、とする
        return (inOffice || firstRun);
    }

    // 生成時に許可ホスト一覧を設定する
    private static AccessPolicy instance = new AccessPolicy();
    /**
     * Filled by the constructor when the static initializer above creates instance. The
     * declaration has no initializer of its own; one added here would run after the constructor,
     * because static initializers run in textual order, and would overwrite the list.
     */
    private static String[] allowedDomains;

    /**
     * Set only for the SOHO variant and null otherwise; holds the base URL without scheme and
     * "://", to match the stripped url in isUrlAllowed.
     */
    private static String baseHost;

    /**
     * 許可ホスト一覧を設定する
     */
    AccessPolicy() {
        if (BuildVariant.isSoho()) {
            allowedDomains = new String[] {
                    "download.vendor-corp.example",
                    "sec2.vendor-corp.example",
                    "mgmt-console.example",
            };
        } else {
            allowedDomains = new String[] {
                    "www.vendor.example",
                    "www.vendor-corp.example",
                    "vendor.example",
                    "vendor-corp.example",
                    "download.vendor-corp.example",
                    "sec2.vendor-corp.example",
                    "mgmt-console.example",
            };
        }
        if (BuildVariant.isSoho()) {
            String base = "https://www.vendor.example/policy/app/bs/if/";
            baseHost = Uri.parse(base).getScheme();
            baseHost = base.substring(baseHost.length() + 3); // skip "://"
        }
    }

    /**
     * Returns true when the time rules allow use now. isInBlock asks for the advance warning,
     * which is also suppressed when notifyTimeLimit is 0 or access is refused. setTime 0 skips
     * every check, SOHO skips them while the office state is 2, and partner builds always run as
     * setTime 2, which tests prohibited bands but never the daily minute limit. Nothing is
     * enforced until the invincible time, stored in seconds and scaled to milliseconds here, has
     * passed.
     */
    public static boolean checkUsageLimit(boolean isInBlock) {
        // 利用時間の設定がない場合は時刻チェックしない
        int setTimeVal = SettingsStore.filterStore.getInt(FilterSettings.setTime);
        if (setTimeVal == 0) {
            return true;
        }
        if (BuildVariant.isSoho()) {
            // オフィス内であれば制限しない
            if (Browser.checkOffice.getState() == 2) {
                AppState.readyFlag = Boolean.TRUE;
                return true;
            }
        } else if (BuildVariant.isPartnerBuild()) {
            setTimeVal = 2; // 端末ロック
        }
        // 呼び出し元が通知を求めていない場合は通知は行わない。
        boolean isNotifyCheck = isInBlock;

        // 「端末ロックまでの時間通知」が無効の場合は通知は行わない。
        if (SettingsStore.filterStore.getInt(FilterSettings.notifyTimeLimit) == 0) {
            isNotifyCheck = false;
        }

        final long now = ServerClock.getCurrentTime();

        Calendar c = AppUtil.getJapanCalendar(now);
        boolean canAccessInThisMoment = true;
        final long invincibleTime = SettingsStore.filterStore.getLong(FilterSettings.invincibleTime) * 1000L;
        // USE_TIME is divided by 60 before it is compared with the minute limit, e.g. 7260 gives
        // 121.
        final int useTime = SettingsStore.commonStore.getInt("USE_TIME") / 60;
        // 無敵時間を過ぎていれば制限をチェックする
        if (invincibleTime < now) {
            // 禁止時間チェック
            String key = String.format(weekdayLimitKeyFormat, c.get(Calendar.DAY_OF_WEEK) - 1);
            String bands = SettingsStore.filterStore.getString(key);
            canAccessInThisMoment = true;
            // The band string has one character per 15-minute slot, indexed by minutes since
            // midnight / 15: 13:40 gives 820 / 15 = 54, and a '1' there makes this moment
            // prohibited. An empty string means no bands for that weekday.
            if (bands.length() > 0 && bands.charAt((c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) / 15) == '1') {
                // 利用禁止時間帯なのでアクセス不可
                canAccessInThisMoment = false;
            }
            if (canAccessInThisMoment && setTimeVal == 1) {
                // 利用時間チェック
                key = String.format(weekdayUseTimeKeyFormat, c.get(Calendar.DAY_OF_WEEK) - 1);
                int weekdayUseMin = SettingsStore.filterStore.getInt(key);
                // Once used minutes reach the limit (e.g. 121 >= 120), access is refused only if
                // USE_TIME_LAST_UPDATE falls on today's calendar day; a count last updated on an
                // earlier day is not held against today.
                if (useTime >= weekdayUseMin) {
                    // 利用時間をこえた場合
                    // ただし前回更新日と今日が違えば、一旦通しておく。
                    long lastUseTimeUpdated = SettingsStore.commonStore.getLong("USE_TIME_LAST_UPDATE");
                    Calendar lastUpdate = AppUtil.getJapanCalendar(lastUseTimeUpdated);
                    if (c.get(Calendar.YEAR) == lastUpdate.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == lastUpdate.get(Calendar.DAY_OF_YEAR)) {
                        canAccessInThisMoment = false;
                    }
                }
            }
            if (canAccessInThisMoment == false) {
                isNotifyCheck = false;
            }
        }
        // The warning below needs activeFlag TRUE, and a refused call cannot warn, so within this
        // file the flag is raised by one call and consumed by a later allowed one.
        if (canAccessInThisMoment) {
            AppState.readyFlag = Boolean.TRUE;
        } else {
            AppState.activeFlag = Boolean.TRUE;
        }

        // 通知が有効で、通知フラグが立っている場合
        if (isNotifyCheck && AppState.activeFlag) {
            // 判定の５分後の時刻を調べる
            final long afterTime = now + 5 * 60 * 1000;
            // The band and limit rules are applied again at now + 5 minutes, and only if the
            // invincible time ends before that point.
            final Calendar later = AppUtil.getJapanCalendar(afterTime);
            if (invincibleTime < afterTime) {
                // 1440 means no limit ahead; the warning needs a value under 6, so an untouched
                // 1440 never triggers it.
                int prohibitMin = 24 * 60; // 無制限
                int limitMin = 24 * 60;
                // 判定の５分後の禁止時間チェック
                String key = String.format(weekdayLimitKeyFormat, later.get(Calendar.DAY_OF_WEEK) - 1);
                String bands = SettingsStore.filterStore.getString(key);
                if (bands.length() > 0 && bands.charAt((later.get(Calendar.HOUR_OF_DAY) * 60 + later.get(Calendar.MINUTE)) / 15) == '1') {
                    // Counts minutes to the next half-hour mark from now, not from the later time:
                    // minute 52 gives 8, minute 27 gives 3.
                    int min = c.get(Calendar.MINUTE);
                    if (min < 30) {
                        prohibitMin = 30 - min;
                    } else {
                        prohibitMin = 60 - min;
                    }
                }
                // 判定の５分後の利用時間チェック
                if (setTimeVal == 1) {
                    key = String.format(weekdayUseTimeKeyFormat,
                                        later.get(Calendar.DAY_OF_WEEK) - 1);
                    int weekdayUseMin = SettingsStore.filterStore.getInt(key);
                    // 当日の通知の場合
                    if (later.get(Calendar.DAY_OF_MONTH) == c.get(Calendar.DAY_OF_MONTH)) {
                        // Same day: limit minus used minutes, e.g. 120 - 117 = 3. Otherwise the
                        // later time falls on the next day, and that day's limit plus the minutes
                        // left in this hour is used, e.g. 60 + (60 - 57) = 63 at 23:57.
                        limitMin = weekdayUseMin - useTime;
                    } else {
                        // 利用制限時間と、当日の残り時間の和が利用可能時間になる
                        limitMin = weekdayUseMin + (60 - c.get(Calendar.MINUTE));
                    }
                    // A negative remainder becomes 1440, or, while the invincible time is still
                    // running and ends within 24 hours, its remaining minutes rounded up: 150000
                    // ms gives ceil(2.5) = 3.
                    if (limitMin < 0) {
                        limitMin = 24 * 60;
                        // 利用制限時間が０未満の場合で、無敵時間の残りが２４時間以内なら無敵時間の残り分が利用可能時間
                        if (invincibleTime >= now) {
                            long invincibleTimeRemaining = invincibleTime - now;
                            if (invincibleTimeRemaining <= 24 * 60 * 60 * 1000) {
                                limitMin = (int) Math.ceil(invincibleTimeRemaining / (1000.0 * 60));
                            }
                        }
                    }
                }
                // One notice at most: the smaller remainder wins and a tie goes to the limit
                // notice. The prohibited-time title uses device-lock wording only in Gpr or
                // partner builds with setTime 2.
                boolean blockedInAfterOneMin = false;
                // どちらかの残りが6分未満の時だけ通知する
                if (prohibitMin < 6 || limitMin < 6) {
                    // 残りの少ない方を通知する
                    if (prohibitMin < limitMin) {
                        // 利用禁止時間のガイダンス
                        NotificationHelper.showNotificationWithFallback(
                            BuildVariant.isGpr() || BuildVariant.isPartnerBuild() ?
                                    ((setTimeVal == 2) ?
                                    // 端末ロック型
                                    AppUtil.getFormattedStringWithAppName(R.string.notification_message_title_prohibit_time_device_lock, prohibitMin) :
                                    // 端末ロックなし
                                    AppUtil.getFormattedStringWithAppName(R.string.notification_message_title_prohibit_time, prohibitMin)) :
                                AppUtil.getFormattedStringWithAppName(R.string.notification_message_title_prohibit_time, prohibitMin),
                            AppUtil.getFormattedString(R.string.msg_popup_prohibit_time, prohibitMin), true);
                        blockedInAfterOneMin = true;
                    } else {
                        // 利用制限時間のガイダンス
                        NotificationHelper.showNotificationWithFallback(
                            AppUtil.getFormattedStringWithAppName(R.string.notification_message_title_limit_time, limitMin),
                            AppUtil.getFormattedString(R.string.msg_popup_limit_time, limitMin), true);
                        blockedInAfterOneMin = true;
                    }
                }
                // 通知したらフラグを下ろす
                if (blockedInAfterOneMin) {
                    // Within this file only a refused check raises activeFlag again, so later
                    // allowed calls stay silent until then.
                    AppState.activeFlag = Boolean.FALSE;
                }
            }
        }
        // 判定でOKが出た
        return canAccessInThisMoment;
    }

    /**
     * ブロック解除タイマーの期間中か？
     * @return 期間中なら真
     */
    public static boolean isBlockCancelActive() {
        // The window lasts 180,000 ms after the time stored under BLOCK_CANECL_TIMER: a stored T
        // keeps it active while now < T + 180000. While active it also sets readyFlag.
        final long now = ServerClock.getCurrentTime();
        boolean isBlockCancel = SettingsStore.commonStore.getLong("BLOCK_CANECL_TIMER") + 3 * 60 * 1000 > now;
        if (isBlockCancel) {
            AppState.readyFlag = Boolean.TRUE;
        }
        return isBlockCancel;
    }

    /**
     * Returns FALSE for the listed codes and TRUE for any other, unknown codes included; both case
     * groups give the same result.
     */
    private static Boolean isReasonBlocking(int cat) {
        Boolean blocked = Boolean.TRUE;
        // 以下の理由コードはブロックしない
        switch (cat) {
        case -4:
        case -2:
        case -3:
        case -1:
        case -5:
        case -6:
        case -8:
        case -9:
        case -98:
            blocked = Boolean.FALSE;
            break;
        case 10:
        case 9:
        case 2:
        case 4:
        case 12:
        case 32:
        case -50:
            blocked = Boolean.FALSE;
            break;
        }
        return blocked;
    }

    /**
     * ホストが例外ホスト一覧に含まれるか
     * @return 例外URLであれば真
     */
    public static boolean isSohoExcepted(String url) {
        if (url == null) {
        	return false;
        }
        if (SettingsStore.filterStore.getInt(FilterSettings.useExceptAuthority) != 1) {
            return false;
        }
        // Keys run from the stored count minus one down to 0, zero-padded, so a count of 3 checks
        // _002, _001 and _000, and 0 skips the loop. Matching is exact String.equals on the host,
        // so subdomains and case variants do not match.
        int count = SettingsStore.exceptStore.getIntOrDefault("soho_except_authority_count", 0) - 1;
        Uri urlref = Uri.parse(url);
        String host = urlref.getHost();
        String key;
        while (count >= 0) {
            key = String.format("soho_except_authority_data_%03d", count);
            if (SettingsStore.exceptStore.getString(key).equals(host)) {
                return true;
            }
            count--;
        }
        return false;
    }

    /**
     * 特定プロバイダ環境で許可するホスト一覧
     */
    private static final String[] cableProviderHosts = {
            "www.cable-portal.example", "www2.cable-portal.example", "vod.cable-portal.example", "www.cable-corp.example", "faq.cable-portal.example",
            "faq.cable-isp.example", "cable-isp.example", "wm-f.cable-isp.example", "wm.cable-isp.example", "support.cable-isp.example",
            "contents2.ms.isp-network.example", "home.mcafee.com",  "mobile.cable-corp.example", "wm-m.cable-isp.example",
            "cs.cable-portal.example", "cs.cable-isp.example", "c.cable-portal.example", "id.cable-isp.example",
            "news.cable-portal.example", "support.cable-portal.example", "information.cable-portal.example", "information.cable-isp.example",
            "cable.secure-forms.example", "remote-care.example",
    };

    /**
     * 特定のURLだけ認めます
     * @param url 判定するURL
     * @return true to allow
     */
    public static boolean isUrlAllowed(String url) {
        // Checks run in order and the first decisive one returns: empty input, the Gpr status
        // shortcut, URL shape, scheme, user info, UrlConfig prefixes, then variant lists. The Gpr
        // branch always returns, so the SOHO and partner lists are reached only by other variants.
        if (url == null || url.length() < 1) {
            return false;
        }
        // 状態が0以外なら常に許可
        if (BuildVariant.isGpr() && AppState.status != 0) {
            return true;
        }

        { // 1回だけ使う変数はスコープ圧縮
            final Uri urlref = Uri.parse(url);
            final String host = urlref.getHost();
            final String scheme = urlref.getScheme();
            // 1.フォーマット不正
            if (scheme == null || scheme.length() < 1 || host == null || host.length() < 1) {
                // A required host also means the text has an authority, so the "://" skipped below
                // is present. The scheme test that follows is case-sensitive, so "HTTP" is
                // refused.
                return false;
            }
            // 2.未知のプロトコル
            if (scheme.equals("http") == false && scheme.equals("https") == false) {
                // http/https 以外は許可しない
                return false;
            }
            // userinfo付きURLは全部ブロック
            if (urlref.getUserInfo() != null) {
                // With user info, the stripped text would begin with it rather than the host, and
                // the prefix tests below would not see the real host.
                return false;
            }
            // urlからスキームを取り除く
            url = url.substring(scheme.length() + 3); // "://"
            // 3.定型URLで常時許可
            if (url.startsWith(UrlConfig.secHost) || url.startsWith(UrlConfig.host)) {
                return true;
            }

            if (BuildVariant.isGpr() && BuildVariant.allowsSecHostPrefix()
                    && url.startsWith(UrlConfig.secHostPrefix)) {
                return true;
            }
            if (BuildVariant.isPartnerBuild() == false)
            {
                // ホストの事前チェックをします。
                for (final String s : allowedDomains) {
                    if (host.equals(s)) {
                        return true;
                    }
                }
            }
            if (BuildVariant.isGpr())
            {
                if (AppUtil.isJcomLinkageType())
                {
                    for (final String s : cableProviderHosts) {
                        if (host.equals(s)) {
                            return true;
                        }
                    }
                }
                // ストア・サポート関連のURL
                if (url.startsWith("market.android.com/details?id=jp.co.obranix.consumer.ifilter")
                        || url.startsWith("play.google.com/store/apps/details?id=jp.co.obranix.consumer.ifilter")
                        || url.startsWith("checkout.google.com/files/privacy.html")
                        || url.startsWith("market.android.com/support/bin/answer.py?answer=")
                        || url.startsWith("support.google.com/googleplay/")
                        || url.startsWith("www.analytics-one.example/vendor/")
                        || url.startsWith("www.analytics-two.example/vendor/")) {
                    // These are prefix matches on the stripped url, so any path or query after
                    // them is accepted.
                    return true;
                }
                // キャリア版の特例
                if (BuildVariant.isCarrierBuild()) {
                    // Carrier exceptions depend on the name DeviceSettings.getCarrierName()
                    // returns; any other name gets none of them.
                    final String carrierName = DeviceSettings.getCarrierName();
                    if (carrierName.equals("docomo")) {
                        if (url.startsWith("payment1.carrier-one-net.example/smph/payment/") || host.equals("payment1.smt.carrier-one.example")
                                || host.equals("i.carrier-one-account.example")
                                || host.equals("cfg.smt.carrier-one.example") || host.equals("carrier-one-net.example") || host.equals("id.smt.carrier-one.example")) {
                            return true;
                        }
                    } else if (carrierName.equals("au")) {
                        // ドメイン(ワイルドカード指定)
                        if (host.equals("carrier-two.example") || host.endsWith(".carrier-two.example")
                                || host.equals("carrier-two-portal.example") || host.endsWith(".carrier-two-portal.example")
                                || host.equals("carrier-two-corp.example") || host.endsWith(".carrier-two-corp.example")
                                || host.equals("carrier-two-shop.example") || host.endsWith(".carrier-two-shop.example")
                                ) {
                            // Each domain matches exactly or as a suffix after a dot, so
                            // subdomains of any depth pass but "xcarrier-two.example" does not.
                            return true;
                        }
                    } else if (carrierName.equals("softbank")) {
                        if (url.startsWith("id.my.carrier-three.example/")
                                || url.startsWith("attribute.id.my.carrier-three.example/")
                                || url.startsWith("purchase.id.my.carrier-three.example/")
                                || url.startsWith("po.id.my.carrier-three.example/")
                                || url.startsWith("entitlement.l.carrier-three-net.example/")
                                || url.startsWith("my.carrier-three.example/")
                                || url.startsWith("www.carrier-three.example/")
                                || url.startsWith("mb.carrier-three.example/")
                                || url.startsWith("faq.mb.carrier-three.example/")
                                || url.startsWith("www.customerservice1.mb.carrier-three.example/")
                                || url.startsWith("www.carrier-three-mobile.example/")
                                || url.startsWith("www.email.carrier-three-net.example/")
                        ) {
                            return true;
                        }
                    }
                }
                return false;
            }
            if (BuildVariant.isSoho()) {
                // baseHostはスキームを除いてある
                if (baseHost != null && url.startsWith(baseHost)) {
                    return true;
                }
            } else if (BuildVariant.isPartnerBuild()) {
                // 所定リストのものは常に開く
                for (final String s : HostList.hosts) {
                    if (host.equals(s)) {
                        return true;
                    }
                }
                // The equals entries must match the whole stripped url, so a query string or
                // fragment makes them fail, unlike the prefix entries.
                if (url.startsWith("setup-guide.example/")
                        || url.startsWith("www.carrier-three.example/mobile/service/filtering/")
                        || url.startsWith("c.mb.carrier-three.example/")
                        || url.startsWith("www.carrier-three.example/mobile/info/personal/news/")
                        || url.equals("www.carrier-three.example/corp/group/sbm/privacy/policy/")
                        || url.equals("www.carrier-three.example/mobile/support/contact/general/")
                        || url.equals("mb.carrier-three.example/mb/shared/pdf/service/smartphone_safety/term_of_smartphone_safety.pdf")
                        || url.equals("cdn.carrier-three.example/mobile/set/data/service/sp_safety/price/pdf/smartphone_safety_legal.pdf")
                        || url.equals("cdn.carrier-three.example/mobile/set/common/pdf/service/filtering/anshin-filter/apply/sp_anshin-filter.pdf")
                        || url.equals("www.carrier-three.example/mobile/set/common/pdf/service/filtering/anshin-filter/apply/sp_anshin-filter.pdf")
                        || url.equals("mb.carrier-three.example/mb/r/sp_safety/") || url.equals("www.carrier-three.example/mb/r/sp_safety/")
                        || url.equals("www.carrier-three.example/mobile/service/sp_safety/")
                        || url.startsWith("www.carrier-three-sub.example/service/sp_safety/")
                        || url.startsWith("www.carrier-three-online.example/service/filter/sp_safety/")
                        || url.startsWith("www.carrier-three.example/privacy/contact/sb-policy/")

                ) {
                    return true;
                }
            }
            return false;
        }
    }
}
