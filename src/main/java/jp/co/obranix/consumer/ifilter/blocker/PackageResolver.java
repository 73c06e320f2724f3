/*
 * Static helpers that ask PackageManager and TelecomManager which apps handle an intent.
 * queryAppPackages lists package names through queryActivityInfos, which puts system apps ahead of
 * user apps or drops the user apps. getDefaultBrowserPackage resolves a view intent for http and
 * then https through resolveBrowserActivity, and isDefaultBrowser compares a package name against
 * its result.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telecom.TelecomManager;
import android.util.Log;

import java.util.ArrayList;

/**
 * To decide packages by IntentResolver
 */
public abstract class PackageResolver {

    /**
     * queryAppPackages
     *
     * @param context Context
     * @param intent Intent
     * @param maxCount maximum number of packages, -1 for all
     * @param systemOnly only system applications
     * @return Package name list, or null if none
     */
    static ArrayList queryAppPackages(Context context, Intent intent, int maxCount,boolean systemOnly) {

        ArrayList list = null;
        ArrayList pkgs = new ArrayList();

        list = queryActivityInfos(context, intent,systemOnly);

        if (list != null) {

            int resolvedTimes = 0;
            int count = maxCount;

            // A maxCount of -1 allows every resolved entry.
            if (count == -1) count = list.size();

            // The loop stops once count packages have been added or the list ends; entries with a
            // null processName are skipped and not counted. For example, maxCount 2 over three
            // usable entries gives the first two. A package with several matching activities can
            // appear more than once.
            for (int i = 0; resolvedTimes < count && i < list.size(); ++i)  {
                ResolveInfo resolveInfo = (ResolveInfo)list.get(i);
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                if (activityInfo.processName != null)  {
                    pkgs.add(activityInfo.packageName);
                    resolvedTimes++;
                }
            }
        }

        // An empty result is returned as null, not as an empty list, so callers must check for
        // null.
        if (pkgs.size() >= 1) return pkgs;

        Log.e("AppScan", "applications Not Found!");
        return null;

    }
/*------------------------------------------------------------------------------------------------*/
    /**
     * queryActivityInfos
     */
    private static ArrayList queryActivityInfos(Context context, Intent intent, boolean systemOnly) {

        PackageManager pm = context.getPackageManager();
        // MATCH_ALL asks for every matching activity without the default-only filtering.
        ArrayList list = (ArrayList)pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);
        ArrayList systemApps = new ArrayList();
        ArrayList userApps = new ArrayList();

        for(Object resolveInfo : list) {
            ActivityInfo activityInfo = ((ResolveInfo)resolveInfo).activityInfo;
            if (activityInfo != null) {
                // Entries are split by the FLAG_SYSTEM bit of their application; entries with a
                // null activityInfo are dropped.
                if ( (activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                    systemApps.add(resolveInfo);
                } else {
                    userApps.add(resolveInfo);
                }
            }

        }

        // include user apps
        if (!systemOnly) systemApps.addAll(userApps); // MERGING
        // Null when nothing matched, which queryAppPackages then turns into a null result.
        return (systemApps.size() >= 1) ? systemApps : null;
    }
/*------------------------------------------------------------------------------------------------*/
    /**
     * getDefaultBrowserPackage
     *
     * @param context Context
     * @return Package name
     */
    public static String getDefaultBrowserPackage(Context context) {

        String packageName = null;

        // The http scheme is tried first and https only if it gives no usable answer.
        ResolveInfo resolveInfo = resolveBrowserActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse("http://")));

        if (resolveInfo != null) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            if (activityInfo.processName != null) {
                packageName = activityInfo.packageName;
                return packageName;
            }
        }

        resolveInfo = resolveBrowserActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse("https://")));

        if (resolveInfo != null) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            if (activityInfo.processName != null) {
                packageName = activityInfo.packageName;
                return packageName;
            }
        }

        return null;

    }
/*------------------------------------------------------------------------------------------------*/
    /**
     * resolveBrowserActivity
     */
    static ResolveInfo resolveBrowserActivity(Context context, Intent intent) {

        // MATCH_DEFAULT_ONLY limits the match to activities in the default category; when several
        // handlers exist and none is the chosen default, the chooser activity is returned instead
        // of an app.
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (resolveInfo != null && resolveInfo.activityInfo != null) {
            // ResolverActivity means no default activity has been chosen
            if (!resolveInfo.activityInfo.name.equals("com.android.internal.app.ResolverActivity")) {
                // user select
                return resolveInfo;
            }
        }

        return null;
    }

    /*------------------------------------------------------------------------------------------------*/
    /**
     * getDefaultDialerPackage
     *
     * @param context Context
     */
    public static String getDefaultDialerPackage(Context context) {

        TelecomManager tm = (TelecomManager)context.getSystemService(Context.TELECOM_SERVICE);

        // The dialer package is returned exactly as TelecomManager gives it.
        return tm.getDefaultDialerPackage();

    }
    /*------------------------------------------------------------------------------------------------*/
    /**
     * getDialerPackages
     *
     * @return Package name list
     */
    public static ArrayList getDialerPackages(Context context) {

        Intent intent = new Intent(Intent.ACTION_DIAL);

        // Only system apps are listed, with no limit on the count; the result is null if there are
        // none.
        return queryAppPackages(context, intent, -1, true);

    }
/*------------------------------------------------------------------------------------------------*/

    /**
     * isDefaultBrowser
     *
     * @param context Context
     * @return Boolean
     */
    public static boolean isDefaultBrowser(Context context, String packageUri) {

        if (packageUri == null) return false;

        boolean retVal = false;

        String defaultBrowser = getDefaultBrowserPackage(context);

        // The call is made on packageUri, so a null default browser simply gives false.
        if (packageUri.equals(defaultBrowser)) retVal = true;

        return retVal;

    }

}
