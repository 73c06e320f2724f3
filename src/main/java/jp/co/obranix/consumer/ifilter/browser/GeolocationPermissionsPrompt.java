/*
 * Asks the user whether a page's origin may use location and answers that origin's callback. The
 * latest origin and callback are kept, so show() with no arguments can rebuild the dialog, also
 * after a caller sets mOrigin and mCallback directly. Share answers true. Don't share and
 * cancelling both answer false. Retain is false either way, so no choice is remembered.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.app.AlertDialog;
import android.content.Context;
import android.webkit.GeolocationPermissions;

import jp.co.obranix.business.ifilter.gpr.R;

/**
 * Asks the user whether a page's origin may use the location, and answers the page's callback.
 */
class GeolocationPermissionsPrompt {
    private final Context mContext;
    private AlertDialog mDialog;
    String mOrigin;
    GeolocationPermissions.Callback mCallback;

    GeolocationPermissionsPrompt(Context context) {
        mContext = context;
    }

    void show(String origin, GeolocationPermissions.Callback callback) {
        mOrigin = origin;
        mCallback = callback;
        show();
    }

    void show() {
        // Dismisses any earlier dialog first, so at most one prompt is open.
        hide();
        mDialog = new AlertDialog.Builder(mContext)
                .setMessage(mContext.getString(R.string.geolocation_permissions_prompt_message, mOrigin))
                .setPositiveButton(R.string.geolocation_permissions_prompt_share, (d, w) -> mCallback.invoke(mOrigin, true, false))
                .setNegativeButton(R.string.geolocation_permissions_prompt_dont_share, (d, w) -> deny())
                .setOnCancelListener(d -> deny())
                .show();
    }

    /**
     * Needs mOrigin and mCallback to be set beforehand.
     */
    void deny() {
        mCallback.invoke(mOrigin, false, false);
    }

    void hide() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }
}
