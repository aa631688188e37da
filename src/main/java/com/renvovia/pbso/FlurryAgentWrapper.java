/*
 * Forwards app events to Flurry analytics as named events with string parameters; init runs once
 * at application start, from PBSOApplication.onCreate, with logging turned off.
 */
package com.renvovia.pbso;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryAgentWrapper {

    public static void init(PBSOApplication application) {
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(application, BuildConfig.FLURRY_API_KEY);
    }

    /**
     * Sends the bulletin id as a decimal string next to its title, so id 42 goes out as "42".
     */
    public static void onBulletinAccessed(long bulletinId, String title) {
        Map<String, String> params = new HashMap<>();
        params.put("Id", String.valueOf(bulletinId));
        params.put("Title", title);
        FlurryAgent.logEvent("Bulletin_Accessed", params);
    }

    public static void onReportSent() {
        FlurryAgent.logEvent("Report_Sent", new HashMap<String, String>());
    }

    public static void onMenuItemTapped(String menuItemName) {
        Map<String, String> params = new HashMap<>();
        params.put("Menu", menuItemName);
        FlurryAgent.logEvent("On_Menu_Item_Tapped", params);
    }

}
