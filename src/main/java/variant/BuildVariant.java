package variant;

/**
 * Build flavour answers of the business (SOHO) build, application id
 * jp.co.obranix.business.ifilter.gpr: the GPR business edition, variant A, with the filtering
 * browser, the app blocker (the standard blocker line, named "docomo" in AppWatcher) and the call
 * restriction of device lock. Consumer, carrier, partner, MB/SHOP, line/NP/NFP, sub-device and
 * debug builds answer false. The choices are listed in the README.
 */
public class BuildVariant {
    /** Key of a build-time cryptor; this build has none and uses the shared one. */
    public static final String cryptionKey = null;
    /** SIM operator code that replaces the real one; none in this build. */
    public static final String carrierOverride = null;

    /** Nothing is cached here; the answers are constants. */
    public static void clearCache() {
    }

    // Editions and product lines.
    public static boolean isGpr() { return true; }
    public static boolean isBusinessEdition() { return true; }
    public static boolean isSoho() { return true; }
    public static boolean isBz() { return true; }
    public static boolean isSohoBrowser() { return true; }
    public static boolean isConsumerEdition() { return false; }
    public static boolean isCarrierEdition() { return false; }
    public static boolean isPartnerEdition() { return false; }
    public static boolean isMbEdition() { return false; }
    public static boolean isShopEdition() { return false; }
    public static boolean isCarrierBuild() { return false; }
    public static boolean isPartnerBuild() { return false; }
    public static boolean isCs() { return false; }
    public static boolean isLine() { return false; }
    public static boolean isMb() { return false; }
    public static boolean isPremiumEdition() { return false; }
    public static boolean isAdminBuild() { return false; }
    public static boolean isSubDevice() { return false; }
    public static boolean isManagedVariant() { return false; }
    public static boolean hasSyncCheck() { return false; }
    public static boolean isJcomVariant() { return false; }

    // Variant letters: A is the business line; B, L (app filter, indefinite licence) and N
    // (permission setup) are not this build.
    public static boolean isVariantA() { return true; }
    public static boolean isVariantB() { return false; }
    public static boolean isVariantL() { return false; }
    public static boolean isVariantN() { return false; }
    public static boolean isAppFilter() { return false; }
    public static boolean isIndefiniteVariant() { return false; }
    public static boolean isPermissionSetup() { return false; }

    // Password and rating: standard (group password), not manage or cache.
    public static boolean isStandard() { return true; }
    public static boolean isManage() { return false; }
    public static boolean isCache() { return false; }

    // Browser.
    public static boolean isMainVariant() { return true; }
    public static boolean isSecureVariant() { return false; }
    public static boolean isLinkageVariant() { return false; }
    public static boolean isSecondaryVariant() { return false; }
    public static boolean isRestrictedBuild() { return true; }
    public static boolean isRestrictedVariant() { return true; }
    public static boolean isLegacyBuild() { return true; }
    public static boolean isModernBuild() { return false; }
    public static boolean isAlternateBuild() { return false; }
    public static boolean isStandardEdition() { return true; }
    public static boolean isEnabled() { return true; }
    public static boolean isNpEdition() { return false; }
    public static boolean isDistributionBuild() { return true; }
    public static boolean isDirectBookmarkEnabled() { return true; }
    public static boolean isNewUiMode() { return false; }
    public static boolean isSpecialBuild() { return false; }
    public static boolean allowsSecHostPrefix() { return false; }
    public static boolean hasPresetBookmarks() { return false; }
    public static boolean usesSpringboard() { return false; }
    public static boolean isScopedStorageBuild() { return false; }
    public static boolean isDownloadManagerDisabled() { return false; }

    // App blocker and call restriction.
    public static boolean hasAppBlocker() { return true; }
    public static boolean isBlockerEnabled() { return true; }
    public static boolean isDocomoBuild() { return true; }
    public static boolean isNfpBuild() { return false; }
    public static boolean isStandardBuild() { return true; }
    public static boolean isNpBuild() { return false; }
    public static boolean isSimpleBlockType() { return true; }
    public static boolean isManageSpaceType() { return false; }
    public static boolean hasAppCategories() { return true; }
    public static boolean hasNoneCategory() { return true; }
    public static boolean hasDeviceCategory() { return false; }
    public static boolean hasCallFilter() { return true; }
    public static boolean isCallRestrictionBuild() { return true; }
    public static boolean usesAppDb() { return false; }
    public static boolean isAutoActivateEnabled() { return false; }
    public static boolean notifiesOnBoot() { return false; }

    // Licence notices, updates.
    public static boolean isLicenseActive() { return true; }
    public static boolean isLicensedBuild() { return false; }
    public static boolean isOreoOrLater() { return false; }
    public static boolean isUpdateNotifyEnabled() { return false; }
    public static boolean isUpdateNotifySupported() { return false; }
    public static boolean isUpdateDownloadSupported() { return false; }
    public static boolean isApplistSupported() { return false; }

    // Debug and test builds.
    public static boolean isDebug() { return false; }
    public static boolean isDebugBuild() { return false; }
    public static boolean isDebugLog() { return false; }
    public static boolean isDebugSupported() { return false; }
    public static boolean isTestBuild() { return false; }
}
