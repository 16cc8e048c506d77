/*
 * Checks the tab titles MainActivity builds, with and without the hasvid setting.
 */
package com.cyberel.Rinstasaver;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static String tabTitles(MainActivity activity) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Joins the titles with commas and no leading comma, e.g. Online,Videos,Images.
            titles.append(i == 0 ? "" : ",").append(tabs.getTabAt(i).getText());
        }
        return titles.toString();
    }

    @Test
    public void startShowsTheThreeTabs() {
        assertEquals("Online,Videos,Images", tabTitles(Robolectric.setupActivity(MainActivity.class)));
    }

    @Test
    public void hasvidLeavesTheVideosTabOut() {
        // commit writes synchronously, so the setting is in place before onCreate reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("hasvid", true).commit();
        assertEquals("Online,Images", tabTitles(Robolectric.setupActivity(MainActivity.class)));
    }
}
