/*
 * Wires the drawer menu items to a single click handler that swaps the fragment shown in
 * frame_content. Each content id maps to a fragment cached in the FragmentManager under the tag
 * "CONTENT_<id>". A fragment is created and added only the first time, and later switches attach
 * the target and detach the current one. bind() tries to build NavigationHelperImpl reflectively
 * and falls back to this base class, and subclasses change which content each id opens by
 * overriding getFragmentInstance.
 */
package com.renvovia.pbso.helpers;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.renvovia.pbso.FlurryAgentWrapper;
import com.renvovia.pbso.R;
import com.renvovia.pbso.activities.MainActivity;
import com.renvovia.pbso.fragments.NewsFragment;
import com.renvovia.pbso.fragments.PrivacyPolicyFragment;
import com.renvovia.pbso.fragments.SettingsFragment;
import com.renvovia.pbso.fragments.SheriffsMessageFragment;

import java.lang.reflect.Constructor;

public class NavigationHelper {

    protected final MainActivity mainActivity;

    private DrawerLayout drawerLayout;

    /**
     * The onClickListener field initializer runs before this constructor body, so the listener is
     * already non-null when it is attached to the four menu items.
     */
    protected NavigationHelper(MainActivity mainActivity) {
        this.mainActivity = mainActivity;

        drawerLayout = (DrawerLayout) mainActivity.findViewById(R.id.drawer_layout);

        mainActivity.findViewById(R.id.news_menu_item).setOnClickListener(onClickListener);
        mainActivity.findViewById(R.id.sheriffs_message_menu_item).setOnClickListener(onClickListener);
        mainActivity.findViewById(R.id.settings_menu_item).setOnClickListener(onClickListener);
        mainActivity.findViewById(R.id.privacy_policy_menu_item).setOnClickListener(onClickListener);
    }

    /**
     * Any exception, including a missing class, a missing public (MainActivity) constructor or a
     * failure inside that constructor, silently yields the base helper.
     */
    public static NavigationHelper bind(MainActivity mainActivity) {
        NavigationHelper helper;
        try {
            Class<?> clazz = Class.forName("com.renvovia.pbso.helpers.NavigationHelperImpl");
            Constructor<?> ctor = clazz.getConstructor(MainActivity.class);
            helper = (NavigationHelper) ctor.newInstance(mainActivity);
        } catch (Exception e) {
            helper = new NavigationHelper(mainActivity);
        }
        return helper;
    }

    /**
     * Follows the same path as tapping the settings item but skips the drawer close and the
     * location dialog check done in onClick.
     */
    public void redirectToSettings() {
        navigate(R.id.settings_menu_item);
    }

    private void navigate(int contentId) {
        FragmentTransaction ft = getContentFragmentTransaction(contentId);
        if (ft != null) {
            // Pops every back stack entry before committing, so the stack holds at most the newest
            // switch and Back undoes only that one.
            if (mainActivity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                mainActivity.getSupportFragmentManager().popBackStackImmediate(null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            ft.addToBackStack(null).commit();
        }
    }

    private FragmentTransaction getContentFragmentTransaction(int contentId) {
        FragmentTransaction ft = mainActivity.getSupportFragmentManager().beginTransaction();
        Fragment currentFragment = mainActivity.getSupportFragmentManager().findFragmentById(R.id.frame_content);
        // The tag lookup finds a fragment created earlier even when it is currently detached,
        // which lets it be reused instead of built again.
        Fragment newFragment = mainActivity.getSupportFragmentManager().findFragmentByTag(getContentTag(contentId));
        if (newFragment == null) {
            newFragment = getFragmentInstance(contentId);
            if (newFragment == null) {
                Log.e("NavigationHelper", "Unsupported content id");
                return null;
            }

            // The fragment is added in its own committed transaction so that it has a tag and
            // container; the returned transaction then attaches it and detaches the current one.
            mainActivity.getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.frame_content, newFragment, getContentTag(contentId))
                    .commit();
        }

        if (currentFragment != newFragment) {
            ft.attach(newFragment);
            if (currentFragment != null) {
                ft = ft.detach(currentFragment);
            }
        } else {
            // Returning null when the target is already shown makes navigate() commit nothing and
            // leave the back stack untouched.
            ft = null;
        }

        return ft;
    }

    /**
     * Example: an id of 42 yields "CONTENT_42"; the tag must stay stable per id or cached
     * fragments are no longer found.
     */
    protected String getContentTag(int contentId) {
        return "CONTENT_" + contentId;
    }

    /**
     * Returning null means there is no fragment for this id, and navigate() then does nothing
     * beyond the log entry.
     */
    protected Fragment getFragmentInstance(int contentId) {
        Fragment fragment;
        switch (contentId) {
            case R.id.news_menu_item:
                fragment = new NewsFragment();
                break;
            case R.id.sheriffs_message_menu_item:
                fragment = new SheriffsMessageFragment();
                break;
            case R.id.settings_menu_item:
                fragment = new SettingsFragment();
                break;
            case R.id.privacy_policy_menu_item:
                fragment = new PrivacyPolicyFragment();
                break;
            default:
                fragment = null;
                break;
        }
        return fragment;
    }

    /**
     * Shared by every menu item and by any subclass that registers extra views with it.
     */
    protected final View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        @SuppressLint("RtlHardcoded")
        public void onClick(View v) {
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.closeDrawers();
            }
            // Casts the clicked view to TextView, so every view given this listener must be a
            // TextView or a subclass such as Button.
            String label = ((TextView) v).getText().toString();
            FlurryAgentWrapper.onMenuItemTapped(label);
            if (v.getId() == R.id.settings_menu_item) {
                // Runs before navigate(), so the activity's location check happens whenever
                // settings is opened from the menu.
                mainActivity.checkLocationEnableErrorDialog();
            }
            navigate(v.getId());
        }
    };
}
