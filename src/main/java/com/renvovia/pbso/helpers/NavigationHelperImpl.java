/*
 * Extends the base navigation with actions that leave the app. The news item opens a web page in
 * an external viewer, and the cross-launch button starts another installed app by package name. If
 * that app has no launch intent, the button opens its store listing through the market scheme, and
 * if no activity handles that, the web store page. Both cases return null from
 * getFragmentInstance, so no fragment switch follows; all other ids use the base mapping.
 */
package com.renvovia.pbso.helpers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.renvovia.pbso.R;
import com.renvovia.pbso.activities.MainActivity;

public class NavigationHelperImpl extends NavigationHelper {

    public NavigationHelperImpl(MainActivity mainActivity) {
        super(mainActivity);
        // Reuses the base click handler, so this button goes through onClick and navigate() like
        // the menu items and must be a TextView.
        mainActivity.findViewById(R.id.btn_cross_launch).setOnClickListener(onClickListener);
    }

    @Override
    protected Fragment getFragmentInstance(int contentId) {
        Fragment fragment;
        switch (contentId) {
            case R.id.news_menu_item:
                // Returning null after starting the activity leaves the current fragment in place.
                mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://police-department.example/")));
                fragment = null;
                break;
            case R.id.btn_cross_launch:
                String appPackage = "com." + "shieldCommunityConnect" + "CH";
                if (!TextUtils.isEmpty(appPackage)) {
                    // getLaunchIntentForPackage returns null when the package is not installed or
                    // has no launcher activity.
                    Intent launchIntent = mainActivity.getPackageManager().getLaunchIntentForPackage(appPackage);
                    if (launchIntent != null) {
                        mainActivity.startActivity(launchIntent);//null pointer check in case package name was not found
                    } else {
                        try {
                            mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
                        } catch (ActivityNotFoundException anfe) {
                            mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage)));
                        }
                    }
                }
                fragment = null;
                break;
            default:
                fragment = super.getFragmentInstance(contentId);
                break;
        }
        return fragment;
    }
}
