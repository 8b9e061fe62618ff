/*
 * The menu id chooses the plan type, and a repeat selection ends there. A new choice goes to the
 * fragment's field, then to the prefs, then to a restarted load, in that order.
 */
package navigation;

import android.content.SharedPreferences;
import android.view.MenuItem;

import com.google.android.material.navigation.NavigationBarView;

import oh.mypackage.hasnoname.MainFragment;
import oh.mypackage.hasnoname.R;

/**
 * Bottom bar of the main screen: mobile, roaming and Wi-Fi select plan types 1, 2 and 3. A new
 * choice is stored in user_selected_plan/TEMP_PLAN_TYPE, where MainFragment reads it on its next
 * start, and the screen reloads for it. Selecting the tab already shown reloads nothing.
 */
public final class NavItemSelectedListener implements NavigationBarView.OnItemSelectedListener {
    public final MainFragment fragment;

    public NavItemSelectedListener(MainFragment mainFragment) {
        this.fragment = mainFragment;
    }

    @Override // com.google.android.material.navigation.NavigationBarView.OnItemSelectedListener
    public final boolean onNavigationItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        int planType;
        if (itemId == R.id.ivMobileBottom) {
            planType = 1;
        } else if (itemId == R.id.ivRoamingBottom) {
            planType = 2;
        } else if (itemId == R.id.ivWifiBottom) {
            planType = 3;
        } else {
            // false marks the item as unhandled, so the bar does not show it as selected.
            return false;
        }
        if (this.fragment.getPlanType() == planType) {
            return true;
        }
        // The fragment's field changes first, so the repeat check on the next tap already sees the
        // new type.
        this.fragment.setPlanType(planType);
        SharedPreferences planPrefs = this.fragment.getPlanPrefs();
        // With no prefs, the new type is held only in the fragment's field.
        if (planPrefs != null) {
            // apply writes to disk in the background, while reads of these prefs see the value at
            // once.
            planPrefs.edit().putInt("TEMP_PLAN_TYPE", planType).apply();
        }
        // Set so that the new load first cancels the one still running for the previous tab and
        // waits for it to end, as it does after startLoading.
        this.fragment.setLoadingStarted(true);
        this.fragment.restartLoading();
        return true;
    }
}
