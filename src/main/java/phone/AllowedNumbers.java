package phone;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.device.FilterSettings;
import app.device.SettingsStore;
import jp.co.obranix.consumer.ifilter.blocker.CallReceiver;

/**
 * Phone numbers that stay callable while calls are restricted: the server's filter setting
 * "filterset_allowed_numbers", a comma-separated list, each number in domestic form (+81 becomes 0).
 */
public class AllowedNumbers {
    public AllowedNumbers(Context context) {
    }

    public List<String> list() {
        List<String> numbers = new ArrayList<>();
        for (String number : SettingsStore.filterStore.getString(FilterSettings.filterSetPrefix + "allowed_numbers").split(",")) {
            if (!number.trim().isEmpty()) numbers.add(CallReceiver.normalizeNumber(number.trim()));
        }
        return numbers;
    }
}
