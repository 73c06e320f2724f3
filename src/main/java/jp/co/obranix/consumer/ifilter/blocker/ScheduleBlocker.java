package jp.co.obranix.consumer.ifilter.blocker;

import java.util.Calendar;

import variant.BuildVariant;
import app.device.AppState;
import app.device.FilterSettings;
import app.device.SettingsStore;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.ars3client.ServerClock;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.NotificationHelper;

/**
 * Checks the weekday time schedule, caching the result for one minute of reported intervals.
 */
class ScheduleBlocker {
	private long remainingMillis = 0L;
	private boolean cachedResult = false;
	private String lastPackage = null;

	private boolean isScheduledNow(boolean notify) {
		int timeMode = SettingsStore.filterStore.getInt(FilterSettings.setTime);
		// Scheduling is on for mode 2 on variant A and mode 1 on variant B.
		if (!(
			(BuildVariant.isVariantA() && timeMode == 2) ||
			(BuildVariant.isVariantB() && timeMode == 1)
		)) {
			return false;
		}
		long currentMillis = ServerClock.getCurrentTime();
		Calendar now = AppUtil.getJapanCalendar(currentMillis);
		// Stored in seconds; before this moment no slot blocks.
		long invincibleMillis = SettingsStore.filterStore.getLong(FilterSettings.invincibleTime) * 1000L;
		boolean blocked = false;
		if (currentMillis >= invincibleMillis) {
			// each weekday schedule holds one '0'/'1' flag per 15-minute slot
			int weekday = now.get(Calendar.DAY_OF_WEEK) - 1;
			// 14:37 gives (14*60+37)/15 = 58, the 59th slot.
			int slot = (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) / 15;
			String schedule = SettingsStore.filterStore.getString(FilterSettings.strTimePrefix + weekday);
			char[] bits = schedule.toCharArray();
			// A schedule shorter than the slot index counts as not blocked.
			blocked = bits.length > slot && bits[slot] == '1';
		}
		if (notify && !blocked && AppState.activeFlag && SettingsStore.filterStore.getInt(FilterSettings.notifyTimeLimit) == 1) {
			// Looks five minutes ahead to warn once before a blocked slot begins.
			long futureMillis = currentMillis + 300000L;
			if (futureMillis >= invincibleMillis) {
				Calendar future = AppUtil.getJapanCalendar(futureMillis);
				int futureWeekday = future.get(Calendar.DAY_OF_WEEK) - 1;
				int futureSlot = (future.get(Calendar.HOUR_OF_DAY) * 60 + future.get(Calendar.MINUTE)) / 15;
				String futureSchedule = SettingsStore.filterStore.getString(FilterSettings.strTimePrefix + futureWeekday);
				char[] futureBits = futureSchedule.toCharArray();
				if (futureBits.length > futureSlot && futureBits[futureSlot] == '1') {
					// Minutes to the next slot boundary: at 14:37 this is 15 - 7 = 8.
					int remainMin = 15 - now.get(Calendar.MINUTE) % 15;
					NotificationHelper.showNotificationWithFallback(
						AppUtil.getFormattedString(R.string.msg_popup_prohibit_time, remainMin),
						AppUtil.getFormattedStringWithAppName(R.string.notification_message_title_prohibit_time_device_lock, remainMin),
						true);
					// Clearing the flag keeps the warning from repeating until it is set again
					// elsewhere.
					AppState.activeFlag = Boolean.FALSE;
				}
			}
		}
		return blocked;
	}

	boolean isBlocked(int interval, String packageName) {
		remainingMillis -= interval;
		// Recomputes when the countdown runs out or when focus leaves this app for another.
		if (remainingMillis < 1L
			|| !packageName.equals(lastPackage)
			&& "jp.co.obranix.business.ifilter.gpr".equals(lastPackage)) {
			remainingMillis = 60000L;
			cachedResult = this.isScheduledNow(true);
		}
		lastPackage = packageName;
		return cachedResult;
	}

	/**
	 * Recomputes immediately without the advance warning and without touching the countdown.
	 */
	boolean refreshBlocked() {
		cachedResult = this.isScheduledNow(false);
		return cachedResult;
	}
}
