/*
 * Builds the main tabbed screen. onCreate fills the parallel fragments and titles lists through
 * addTab, then the pager adapter reads both by position, so the two lists must stay the same
 * length and in the same order. The options menu has a single entry that opens OneFragment's
 * yes/no dialog about saving the last cached video.
 */
package com.cyberel.Rinstasaver;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.cyberel.Rinstasaver.Fragments.OneFragment;
import com.cyberel.Rinstasaver.Fragments.TwoFragment;
import com.cyberel.Rinstasaver.Fragments.zeroFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: tabs Online, Videos and Images. The Videos tab is left out once "hasvid" is true.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Package-visible so tests can reach a tab's fragment by index. Index 2 is Images only while
     * the Videos tab is present.
     */
    final List<Fragment> fragments = new ArrayList<>();
    final List<String> titles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // OneFragment must not be the first page: its setUserVisibleHint needs an attached
        // activity.
        addTab(new zeroFragment(), "Online");
        // hasvid defaults to false, so a fresh install shows all three tabs and Images sits at
        // position 2.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hasvid", false)) {
            addTab(new OneFragment(), "Videos");
        }
        addTab(new TwoFragment(), "Images");

        ViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }

    /**
     * Appends to both lists together, which keeps each position's fragment and title paired.
     */
    private void addTab(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only one item is ever added, so onOptionsItemSelected does not check which item was
        // chosen.
        menu.add("Save last video");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Bundle args = new Bundle();
        args.putString("title", "Save last video");
        args.putString("message", "Save the last video in Instagram's cache and play it?");
        OneFragment.YesNoDialog dialog = new OneFragment.YesNoDialog();
        dialog.setArguments(args);
        // The tag yesno lets the fragment manager find this dialog again.
        dialog.show(getSupportFragmentManager(), "yesno");
        return true;
    }
}
