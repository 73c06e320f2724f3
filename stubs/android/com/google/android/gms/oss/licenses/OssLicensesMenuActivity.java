package com.google.android.gms.oss.licenses;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

/**
 * Stand-in for OssLicensesMenuActivity of Google's play-services-oss-licenses library, which no
 * registry here serves: a plain list of the open-source libraries this build uses and their
 * licences.
 */
public class OssLicensesMenuActivity extends ListActivity {
    private static String activityTitle;

    public static void setActivityTitle(String title) {
        activityTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activityTitle != null) {
            setTitle(activityTitle);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[]{
                "AndroidX (activity, appcompat, core, emoji2, fragment, lifecycle, preference): Apache License 2.0",
                "Kotlin standard library: Apache License 2.0",
                "kotlinx.coroutines: Apache License 2.0",
                "Google Play services base: Android Software Development Kit License"}));
    }
}
