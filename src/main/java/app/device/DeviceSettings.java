/*
 * Gathers facts about the device and its user: telephony identifiers, carrier, device category,
 * screen size, group ID and an ID kept in a hidden file on external storage. Some results are
 * cached in static fields for the life of the process. deviceCategory and largeScreenCache are
 * never recomputed once set, while carrierName is looked up again whenever it is "none" or
 * "other". Methods that read AppState.appContext need it set first: getCarrierName, hasTelephony,
 * the ARID file path and the IMEI step of initialize. initialize loads the block pages and
 * reasons, then creates the HDID once and commits commonStore.
 */
package app.device;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.telephony.PhoneNumberUtils;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import jp.co.obranix.consumer.ifilter.ars3client.BlockPageGenerator;
import jp.co.obranix.consumer.ifilter.ars3client.BlockReasonTable;
import jp.co.obranix.consumer.ifilter.blocker.CallReceiver;
import jp.co.obranix.consumer.ifilter.util.Md5Hasher;
import jp.co.obranix.consumer.ifilter.util.PermissionHelper;
import debug.DebugConfig;
import variant.BuildVariant;

public abstract class DeviceSettings
{
    /**
     * Indexed by the numeric category: 0 is "DEVICE_TYPE_UNKNOWN", 3 is "NEW_FEATURE_PHONE", 5 is
     * "SENIOR_FEATURE_PHONE", and so on.
     */
    private static final List deviceTypes = Collections.unmodifiableList(Arrays.asList("DEVICE_TYPE_UNKNOWN", "STANDARD_SMARTPHONE", "ANDROID_TABLET", "NEW_FEATURE_PHONE","SIMPLE_SMARTPHONE","SENIOR_FEATURE_PHONE"));

    /**
     * Null until getDeviceCategory first runs on a variant with categories; isNpDevice can later
     * overwrite it with 3.
     */
    private static Integer deviceCategory = null;
    private static String carrierName = null;
    private static Boolean largeScreenCache = null;

    /**
     * The hint saved under "device_name_hint" already includes the brackets, so once stored it is
     * returned as is. An empty lookup is not stored, so the telephony lookup is tried again on the
     * next call.
     */
    public static String getDeviceNameHint( Context context )
    {
        SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);

        String name_hint = pref.getString("device_name_hint", null);
        if ( name_hint != null )
        {
            return name_hint;
        }

        if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q )
        {
            // Reads the device ID only below API 29, and only when the device has telephony and
            // READ_PHONE_STATE is granted; otherwise name_hint stays null and "" is returned.
            if ( context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) && PermissionHelper.hasPermission(Manifest.permission.READ_PHONE_STATE) )
            {
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                name_hint = manager.getDeviceId();
            }
        }

        if ( name_hint == null || name_hint.isEmpty() )
        {
            return "";
        }

        // For example, an ID of "12345" becomes "[12345]".
        name_hint = String.format("[%s]", name_hint);

        SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("device_name_hint", name_hint);
        editor.apply();

        return name_hint;
    }

    public static String getDeviceName( Context context )
    {
        // Soho variants return the name saved by setDeviceName, or "" if none was saved. Other
        // variants, and a null context, give Build.MODEL.
        if ( BuildVariant.isSoho() && context != null )
        {
            SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
            return pref.getString("devicename", "");
        }
        else
        {
            return android.os.Build.MODEL;
        }
    }

    private static int getDeviceCategory()
    {
        // Variants without categories get 0 every time, and nothing is cached.
        if ( BuildVariant.hasDeviceCategory() == false )
        {
            return 0;
        }
        
        if ( deviceCategory != null )
        {
            return deviceCategory;
        }

        // Caches 0 before the lookup. A failure, such as the class being absent or a property
        // value that is empty or not numeric (NumberFormatException), leaves 0 cached, and later
        // calls do not try again.
        deviceCategory = 0;

        try
        {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getDeclaredMethod("get", new Class[]{String.class});
            String value = (String) get.invoke(get, "ro.device.product.category");
            deviceCategory = Integer.parseInt(value);
        }
        catch ( Exception e )
        {
            Log.d("DeviceSettings", e.getMessage(), e);
        }

        return deviceCategory;
    }

    public static String getDeviceType()
    {
        // For example, category 2 gives "ANDROID_TABLET", while 6 or a negative value gives
        // "DEVICE_TYPE_UNDEFINED".
        int category = getDeviceCategory();
        if ( category >= 0 && category < deviceTypes.size() )
        {
            return (String) deviceTypes.get( category );
        }

        return "DEVICE_TYPE_UNDEFINED";
    }

    //format <external storage>/.<packagename without ".gpr">
    private static String getStorageDirPath()
    {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + ".";
        // replace drops every ".gpr" in the name, not only a trailing one; for example, "a.b.gpr"
        // gives "<external storage>/.a.b".
        String packageName = AppState.appContext.getPackageName().replace(".gpr","");
        return path + packageName;
    }

    /**
     * Never returns null: a missing permission, API 29+ (apps may no longer read it), or a null or
     * empty serial gives "".
     */
    public static String getSimSerial( Context context )
    {
        String serial = "";
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE );

        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && PermissionHelper.hasPermission(Manifest.permission.READ_PHONE_STATE) )
        {
            serial = telephonyManager.getSimSerialNumber();
        }
            
        if ( serial == null || serial.length() < 1 )
        {
            serial = "";
        }

        return serial;
    }

    /**
     * Below API 26 uses getDeviceId, and from API 26 uses getImei. There is no permission check
     * here: initialize calls it only below API 29 and after READ_PHONE_STATE is confirmed.
     */
    public static String getImei( Context context )
    {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );

        if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O )
        {
            return telephonyManager.getDeviceId();
        }

        return telephonyManager.getImei();
    }

    public static String getCarrierName()
    {
        // A recognized carrier stays cached for the process, while "none" and "other" are cleared
        // and looked up again, so a SIM that appears later is picked up.
        if ( carrierName != null && !carrierName.equals("none") && !carrierName.equals("other") )
        {
            return carrierName;
        }
        carrierName = null;

        TelephonyManager telephonyManager = (TelephonyManager)AppState.appContext.getSystemService( Context.TELEPHONY_SERVICE );

        String operator = null;
        String operator_name = null;
        int sim_state = 0;

        // If there is no TelephonyManager, both the code and the name stay null, so the result is
        // "none" unless a carrier override is set.
        if ( telephonyManager != null )
        {
            operator = telephonyManager.getSimOperator();
            operator_name = telephonyManager.getSimOperatorName();
            sim_state = telephonyManager.getSimState();

            if( AppState.offlineMode )
            {
                Log.d("DeviceSettings", String.format("sim state:%d", sim_state));
            }
        }

        // The override replaces only the operator code; the operator name still comes from the
        // SIM.
        if ( BuildVariant.carrierOverride != null )
        {
            operator = BuildVariant.carrierOverride;
        }

        int length = 0;

        boolean has_operator_code = false;
        if ( operator != null )
        {
            length = operator.length();
        }
        if ( length > 0 )
        {
            has_operator_code = true;
        }

        length = 0;
        
        boolean has_operator_name = false;
        if (  operator_name != null )
        {
            length = operator_name.length();
        }
        if ( length > 0 )
        {
            has_operator_name = true;
        }

        // With neither a code nor a name, the result is "none" and the SIM state is not
        // considered.
        if ( !has_operator_code && !has_operator_name )
        {
            carrierName = "none";
            return carrierName;
        }

        // Codes must match exactly; for example, "44020" gives "softbank". An unmatched code
        // leaves carrierName null so the name check below can run.
        if ( has_operator_code )
        {
            if ( "44010".equals(operator) )
            {
                carrierName = "docomo";
            }
            else if ( "44020".equals(operator) )
            {
                carrierName = "softbank";
            }
            else if ( "44050".equals(operator) || "44051".equals(operator) || "44053".equals(operator) || "44054".equals(operator) || "44070".equals(operator) || "44071".equals(operator) || "44072".equals(operator) || "44073".equals(operator) || "44074".equals(operator) || "44075".equals(operator) || "44076".equals(operator) || "44078".equals(operator) )
            {
                carrierName = "au";	
            }
        }

        if ( carrierName == null && has_operator_name )
        {
            // Lower-cases the name, so "KDDI Mobile" becomes "kddi mobile" and maps to "au".
            // "docomo", "softbank", "kddi" and "okinawa" match anywhere in the name, but "au" must
            // be the whole name.
            operator_name = operator_name.toLowerCase();

            if( operator_name.contains("docomo") )
            {
                carrierName = "docomo";
            }
            else if( operator_name.contains("softbank") )
            {
                carrierName = "softbank";
            }
            else if( operator_name.contains("kddi") || operator_name.contains("okinawa") || operator_name.equals("au") )
            {
                carrierName = "au";
            }
        }

        if ( carrierName == null )
        {
            // The SIM state is only logged here; an unmatched carrier gives "other" whatever the
            // state is.
            if ( sim_state != TelephonyManager.SIM_STATE_READY )
            {
                Log.d("DeviceSettings", String.format("sim operator:other state:%d",sim_state));
            }

            carrierName = "other";
        }

        return carrierName;
    }

    public static String getPhoneNumber( Context context )
    {
        String phoneNumber = "";

        try
        {
            if ( PermissionHelper.hasPermission(Manifest.permission.READ_PHONE_STATE) )
            {
                // From API 33 the number comes from SubscriptionManager for the default
                // subscription; earlier versions use getLine1Number.
                if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU )
                {
                    SubscriptionManager subscriptionManager = (SubscriptionManager)context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                    phoneNumber = subscriptionManager.getPhoneNumber(SubscriptionManager.DEFAULT_SUBSCRIPTION_ID);
                }
                else
                {
                    TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                    phoneNumber = manager.getLine1Number();
                }
            }
        }
        catch ( SecurityException e )
        {
            Log.d("DeviceSettings", "telephone number error");
        }

        // Formats the raw number to E.164 with "JP" as the default region and passes it to
        // CallReceiver.normalizeNumber; a null or empty result becomes "".
        phoneNumber = CallReceiver.normalizeNumber(PhoneNumberUtils.formatNumberToE164(phoneNumber, "JP"));
        if ( phoneNumber == null || phoneNumber.length() < 1 )
        {
            phoneNumber = "";
        }

        return phoneNumber;
    }

    public static String getGroupId()
    {
        // Only Soho variants read a group ID from filterStore; an empty stored value, and every
        // other variant, give "0".
        if ( BuildVariant.isSoho() )
        {
            String id = SettingsStore.filterStore.getString(FilterSettings.groupId);

            if ( id.length() > 0 )
            {
                return id;
            }
        }

        return "0";
    }

    public static void initialize()
    {
        BlockPageGenerator.getInstance().loadPages();
        BlockReasonTable.loadBlockReasons();

        if ( BuildVariant.isSoho() )
        {
            // On Soho this resets AUTH_LAST_UPDATE to 0 on every call.
            SettingsStore.commonStore.putInt("AUTH_LAST_UPDATE", 0);
        }

        BuildVariant.clearCache();

        // An HDID is created only when the stored one is empty, so a stored ID survives later
        // starts.
        if ( SettingsStore.commonStore.getString("HDID").length() < 1 )
        {
            String hdid = "";
            // Variants with device categories use an MD5 of the IMEI and need READ_PHONE_STATE.
            // Without it they store "", so the check above runs again on the next start. From API
            // 29 the IMEI cannot be read by apps.
            if ( BuildVariant.hasDeviceCategory() && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && PermissionHelper.hasPermission(Manifest.permission.READ_PHONE_STATE) )
            {
                hdid = Md5Hasher.md5Hex(getImei(AppState.appContext));
            }
            else if ( !BuildVariant.hasDeviceCategory() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
            {
                // Other variants, and API 29+, use a random UUID plus the current time, so the ID
                // cannot be rebuilt once it is lost.
                hdid = String.format("%s_%s", UUID.randomUUID(), System.currentTimeMillis());
            }

            SettingsStore.commonStore.putString("HDID", hdid);
        }

        // Runs on every call, after the AUTH_LAST_UPDATE reset and any new HDID have been put into
        // commonStore.
        SettingsStore.commonStore.commit();
    }

    public static boolean isLargeScreen( Activity activity )
    {
        // Computed once and then cached for the process, even if the activity or display changes.
        if ( largeScreenCache != null )
        {
            return largeScreenCache;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics measures the full display, including areas taken by system bars.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        // width: short side, height: long side
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Swapping the sides makes the result the same in portrait and landscape.
        if ( width >= height )
        {
            int x = width;
            width = height;
            height = x;
        }

        // 480 by 640 dp converted to pixels, rounded to the nearest whole pixel. At density 2.0
        // the thresholds are 960 and 1280: a 1080x2340 screen counts as large, and a 720x1280
        // screen does not.
        int threshold_width = (int)(480 * metrics.density + 0.5f);
        int threshold_height = (int)(640 * metrics.density + 0.5f);
        largeScreenCache = width >= threshold_width && height >= threshold_height;

        return largeScreenCache;
    }

    
    public static boolean isLgeTablet( Context context )
    {
        // True only for the manufacturer string "LGE" with a configuration screen size of large or
        // larger.
        return android.os.Build.MANUFACTURER.equals("LGE") && isLargeScreenLayout(context);
    }

    public static boolean isNpDevice()
    {
        if ( BuildVariant.hasDeviceCategory() == false )
        {
            return false;
        }
        
        int category = getDeviceCategory();
        // NEW_FEATURE_PHONE、SENIOR_FEATURE_PHONE
        if ( category == 3 || category == 5 )
        {
            return true;
        }
        else if ( category == 0 && android.os.Build.MODEL.startsWith("NP") )
        {
            deviceCategory = 3;
            return true;
        }

        return false;
    }

    // 電話タイプがNONEでないか判定
    public static boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) AppState.appContext.getSystemService( Context.TELEPHONY_SERVICE );
        
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }    

    public static boolean isLargeScreenLayout( Context context )
    {
        // Masks out the size bits of screenLayout; both LARGE and XLARGE pass, because XLARGE has
        // the higher value.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String loadArid()
    {
        // From API 30 this returns "" without touching storage; saveArid has the same cutoff.
        if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R )
        {
            return "";
        }

        if ( !PermissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) )
        {
            Log.e("DeviceSettings", "load arid permission err");
            return "";
        }

        // Reads "<storage dir>/.hintarid". A missing file, an empty file or a read error gives "".
        // Only the first line is returned.
        File file = new File(getStorageDirPath(), ".hintarid");
        if ( !file.exists() )
        {
            return "";
        }

        BufferedReader reader = null;
        String arid = "";
        try
        {
            reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();

            if ( line != null )
            {
                arid = line;
            }

            reader.close();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        finally
        {
            if ( reader != null )
            {
                try
                {
                    reader.close();
                }
                catch ( IOException e )
                {
                    e.printStackTrace();
                }
            }
        }

        return arid;
    }

    public static void saveArid( String arid )
    {
        // Does nothing from API 30 or without WRITE_EXTERNAL_STORAGE, so loadArid will then find
        // no file.
        if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R )
        {
            return;
        }

        if ( !PermissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) )
        {
            Log.e("DeviceSettings", "save arid permission err");
            return;
        }

        // Creates the hidden directory if needed; if mkdirs fails, nothing is written.
        File dir = new File(getStorageDirPath());
        if ( !dir.exists() )
        {
            if ( !dir.mkdirs() )
            {
                Log.e("DeviceSettings", "save ARID mkdir error");
                return;
            }
        }

        File file = new File(dir, ".hintarid");
        BufferedWriter writer = null;

        try
        {
            // FileWriter without append replaces the old contents. No line break is added, so
            // loadArid's readLine gets the whole value back as long as arid contains no line
            // break.
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(arid);
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        finally
        {
            if ( writer != null )
            {
                try
                {
                    writer.close();
                }
                catch ( IOException e )
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores the name under "devicename", the key getDeviceName reads on Soho variants. apply
     * writes in the background, but later reads in this process see the new value at once.
     */
    public static void setDeviceName(Context context, String name) {
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("devicename", name).apply();
        if (DebugConfig.enabled) {
            Log.e("SendClientVersion", String.format("DeviceSettings#setDeviceName and UpdateStatus [%s]", name));
        }
    }
}
