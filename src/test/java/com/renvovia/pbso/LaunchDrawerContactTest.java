/*
 * Robolectric tests of MainActivity's launch screen, right-hand drawer, cross-launch button and
 * contact tab, with native graphics and real draw traversals so that views draw and animate as on
 * a device. Each test starts a fresh activity through Host.startMainActivity and clicks views. It
 * then lets frames advance the main looper by a second so that animations and fragment changes
 * complete, and checks the fragment in frame_content, the intent last started, or the texts shown.
 */
package com.renvovia.pbso;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renvovia.pbso.activities.MainActivity;
import com.renvovia.pbso.fragments.BulletinsFragment;
import com.renvovia.pbso.fragments.SettingsFragment;
import com.renvovia.pbso.fragments.seesomething.TabsSaySomethingFragment;
import com.renvovia.pbso.models.ContactModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.StandInRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App launch, drawer and contact tab, through MainActivity and its bound NavigationHelperImpl. */
@RunWith(StandInRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchDrawerContactTest {

    @Before
    public void drawFrames() {
        // The switch is static, so it is turned on before each test and off after it; otherwise it
        // would carry over to later test classes in the same sandbox.
        ShadowView.setUseRealDrawTraversals(true);
    }

    @After
    public void stopDrawingFrames() {
        ShadowView.setUseRealDrawTraversals(false);
    }

    private static void frames() {
        // idleFor moves the looper's clock on one second and runs every task due by then, which
        // lets drawer slides and fragment transitions end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static Fragment content(MainActivity activity) {
        // frame_content holds the page currently shown: a tab's fragment, the settings page or the
        // privacy policy page.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_content);
    }

    @Test
    public void launchShowsTitleTabsAndTipPanelThatATouchItsCloseOrItsTipHides() {
        MainActivity activity = Host.startMainActivity();
        assertEquals(activity.getString(R.string.main_title), ((TextView) activity.findViewById(R.id.title)).getText().toString());
        RadioGroup tabs = activity.findViewById(R.id.nav_tabs);
        assertEquals(3, tabs.getChildCount());
        assertEquals(R.id.tab_bulletins, tabs.getCheckedRadioButtonId());
        View panel = activity.findViewById(R.id.tip_panel);
        // The tip panel shows at launch, and a touch on it, here a DOWN at 1, 1, hides it.
        assertTrue(panel.isShown());
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(panel.isShown());

        // Each way of hiding the panel starts from a new activity, where the panel shows again.
        activity = Host.startMainActivity();
        activity.findViewById(R.id.close_tip).performClick();
        assertFalse(activity.findViewById(R.id.tip_panel).isShown());

        activity = Host.startMainActivity();
        // Tapping the tip itself hides the panel and switches to the see-it tab with its
        // TabsSaySomethingFragment.
        activity.findViewById(R.id.tip).performClick();
        frames();
        assertFalse(activity.findViewById(R.id.tip_panel).isShown());
        assertEquals(R.id.tab_see_it, ((RadioGroup) activity.findViewById(R.id.nav_tabs)).getCheckedRadioButtonId());
        assertTrue(content(activity) instanceof TabsSaySomethingFragment);
    }

    @Test
    public void drawerTogglesAndOpensTheSitePrivacyPolicyOverTheTabAndSettings() {
        MainActivity activity = Host.startMainActivity();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        View toggle = activity.findViewById(R.id.drawer_toggle);
        View back = activity.findViewById(R.id.back);
        // The toggle opens the drawer from the right and closes it on the second click; frames
        // lets each slide finish.
        toggle.performClick();
        frames();
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        toggle.performClick();
        frames();
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));

        activity.findViewById(R.id.news_menu_item).performClick();
        // The news item opens the site's address in an outside activity.
        assertEquals("https://police-department.example/", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.privacy_policy_menu_item).performClick();
        frames();
        // The privacy policy loads BuildConfig.PRIVACY_POLICY_URL in a WebView page. While it
        // shows, back replaces the toggle and the drawer is locked shut.
        assertEquals(BuildConfig.PRIVACY_POLICY_URL, shadowOf((WebView) content(activity).getView()).getLastLoadedUrl());
        assertTrue(back.isShown());
        assertFalse(toggle.isShown());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.RIGHT));
        // Back returns to BulletinsFragment, shows the toggle again and unlocks the drawer.
        back.performClick();
        assertTrue(content(activity) instanceof BulletinsFragment);
        assertFalse(back.isShown());
        assertTrue(toggle.isShown());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.RIGHT));

        activity.findViewById(R.id.settings_menu_item).performClick();
        frames();
        assertTrue(content(activity) instanceof SettingsFragment);
        // Opening settings here also brings up the dialog with the geo message.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.connect_protect_cant_work_properly_without_geo), message.getText().toString());
    }

    @Test
    public void crossLaunchOpensTheCompanionAppWhenInstalledElseItsStorePage() throws Exception {
        MainActivity activity = Host.startMainActivity();
        View button = activity.findViewById(R.id.btn_cross_launch);
        // While the companion is not installed, the click opens its store page through a market
        // URI.
        button.performClick();
        assertEquals("market://details?id=" + BuildConfig.CROSS_LAUNCH_PACKAGE_ID, shadowOf(activity).getNextStartedActivity().getDataString());

        // Registering an activity with a MAIN/LAUNCHER filter under the companion's package lets
        // the package manager resolve a launcher for it, so the next click starts that component.
        ComponentName companion = new ComponentName(BuildConfig.CROSS_LAUNCH_PACKAGE_ID, BuildConfig.CROSS_LAUNCH_PACKAGE_ID + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(companion);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(companion, launcher);
        button.performClick();
        assertEquals(companion, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void contactTabListsTheContactsAndOpensDialerAndMap() {
        MainActivity activity = Host.startMainActivity();
        activity.findViewById(R.id.tab_contact).performClick();
        frames();
        // The first child of the contact page's root holds one TextView per shown line.
        ViewGroup list = (ViewGroup) ((ViewGroup) content(activity).getView()).getChildAt(0);
        // The list is copied so that the add changes only the test's list; the headquarters comes
        // first, then the others in getList order.
        List<ContactModel> contacts = new ArrayList<>(ContactModel.getList());
        contacts.add(0, ContactModel.getHeadquarter());
        List<String> expected = new ArrayList<>();
        for (ContactModel contact : contacts) {
            // Each contact gives its name, address and phone in that order and skips empty ones,
            // so a contact without an address shows two lines.
            for (String line : new String[]{contact.name, contact.address, contact.phone}) {
                if (!line.isEmpty()) {
                    expected.add(line);
                }
            }
        }
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        assertEquals(expected, shown);

        ContactModel headquarter = ContactModel.getHeadquarter();
        // indexOf finds the first line with that text, which is the headquarters' line because it
        // is listed first.
        list.getChildAt(shown.indexOf(headquarter.phone)).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the phone as the scheme-specific part of its data, which is the
        // text after the scheme.
        assertEquals(headquarter.phone, dial.getData().getSchemeSpecificPart());
        list.getChildAt(shown.indexOf(headquarter.address)).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The address opens a geo URI with the coordinates both as position and as query;
        // startsWith leaves room for anything that follows.
        assertTrue(map.getDataString().startsWith("geo:" + headquarter.geo + "?q=" + headquarter.geo));
    }
}
