/*
 * Finds the home-screen app and sends the user to it. The constructor records the first package
 * answering the home intent as defaultHome, while findHomePackage resolves the home intent afresh
 * on each call. isHomeApp accepts a match with either one. goHome tries three launches in turn: a
 * plain home intent, then one pinned to defaultHome, then one with the package cleared. It stops
 * at the first launch that does not throw.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class HomeAppChecker {
	private final String defaultHome;
	private final Context context;
	public static final Companion companion = new Companion(null);

	public HomeAppChecker(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		this.context = context;
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		ArrayList homePackages = PackageResolver.queryAppPackages(this.context, intent, 1, true);
		// A null result from the resolver leaves defaultHome null, which turns off isHomeApp's
		// first comparison and goHome's second attempt.
		this.defaultHome = homePackages != null ? (String)homePackages.get(0) : null;
	}

	private final String findHomePackage() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		ResolveInfo resolveInfo = PackageResolver.resolveBrowserActivity(this.context, intent);
		if (resolveInfo != null) {
			ActivityInfo activityInfo = resolveInfo.activityInfo;
			// A package is returned only when the resolved activity reports a process name;
			// otherwise the result is null.
			if (activityInfo.processName != null) {
				return activityInfo.packageName;
			}
		}
		return null;
	}

	public final Context getContext() {
		return this.context;
	}

	/**
	 * The list always has exactly one element, which may be null.
	 */
	public ArrayList getHomePackages() {
		ArrayList list = new ArrayList(1);
		list.add(this.findHomePackage());
		return list;
	}

	public boolean isHomeApp(String appId) {
		Intrinsics.checkNotNullParameter(appId, "appId");
		// Intrinsics.areEqual is null-safe, so a null defaultHome or lookup result simply fails to
		// match.
		return Intrinsics.areEqual(appId, this.defaultHome) || Intrinsics.areEqual(appId, this.findHomePackage());
	}

	public void launchIntent(Intent intent) {
		Intrinsics.checkNotNullParameter(intent, "intent");
		this.context.startActivity(intent);
	}

	public void goHome() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		String homePackage = this.findHomePackage();
		if (homePackage != null) {
			// This first attempt sends the intent without a package; homePackage only decides
			// whether to try it and appears in the log.
			try {
				this.launchIntent(intent);
				return;
			} catch (SecurityException e) {
				Log.d("HomeAppChecker", "default home intent error:" + homePackage);
			} catch (ActivityNotFoundException e) {
				Log.d("HomeAppChecker", "default home intent error:" + homePackage);
			}
		}
		if (this.defaultHome != null) {
			// The second attempt pins the intent to the package recorded at construction.
			intent.setPackage(this.defaultHome);
			try {
				this.launchIntent(intent);
				return;
			} catch (SecurityException e) {
				Log.d("HomeAppChecker", "system home intent error:" + this.defaultHome);
			} catch (ActivityNotFoundException e) {
				Log.d("HomeAppChecker", "system home intent error:" + this.defaultHome);
			}
		}
		try {
			// The package is cleared because the second attempt may have set it; this last try
			// catches every Exception, so goHome does not throw from a launch failure.
			intent.setPackage(null);
			this.launchIntent(intent);
			return;
		} catch (Exception e) {
			Log.e("HomeAppChecker", "home intent error:" + e);
		}
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
