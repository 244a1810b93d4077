/*
 * Runs the app's main screen: a three-page swipe pager (#FEELING, #FUN, #SOCIAL) under a tab
 * strip, a five-slot bottom bar that swaps other fragments into frame_container, and a banner ad.
 * onCreate registers the Parse installation. It then builds the pager before the bottom bar, and
 * both must exist before displayView runs, because displayView toggles their views and icons.
 * Bottom-bar clicks and the back key both go through displayView, and currentTabPos is their
 * shared record of which screen is shown. The chat and create screens need a logged-in Parse user
 * and otherwise open SplashActivity, and the banner is paused, resumed and destroyed along with
 * the activity.
 */
package bravira.myapplication;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.tabs.TabLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import it.neokree.materialtabs.MaterialTab;
import it.neokree.materialtabs.MaterialTabHost;
import it.neokree.materialtabs.MaterialTabListener;

import java.util.ArrayList;
import java.util.List;

import bravira.myapplication.adapter.NavDrawerListAdapter;
import bravira.myapplication.messenger.conversation.ConversationsListFragment;
import bravira.myapplication.model.NavDrawerItem;
import bravira.myapplication.notification.NotificationFragment;
import bravira.myapplication.setting.SettingFragment;

/**
 * Implements MaterialTabListener so that a MaterialTab selection moves the pager; reselect and
 * unselect do nothing.
 */
public class NavigationDrawerActivity extends AppCompatActivity implements
        MaterialTabListener {
    Context mContext;
    Bundle bundle;
    private DrawerLayout mDrawerLayout;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    private String[] navMenuTitles;
    private TypedArray navMenuIcons;
    private ArrayList<NavDrawerItem> navDrawerItems;
    private NavDrawerListAdapter adapter;
    private ViewPagerAdapter viewPagerAdapter;
    FeelingFragment feelingFragment;
    FunFragment funFragment;
    SocialFragment socialFragment;

    private TabLayout tabLayout;
    RelativeLayout drawerlayout;
    private ViewPager viewPager;
    private AdView adView;

    private MaterialTabHost tabHost;

    RelativeLayout rl_tab_home, rl_tab_chat, rl_tab_create, rl_tab_activities, rl_tab_settings;
    ImageView iv_tab_home, iv_tab_chat, iv_tab_create, iv_tab_activities, iv_tab_settings;
    TextView tv_tab_home, tv_tab_chat, tv_tab_create, tv_tab_activities, tv_tab_settings;
    /**
     * Parallel arrays filled in setUpBottomBar, where slot i of each belongs to the same tab;
     * changeBtnImgTxt and onBackPressed rely on that pairing.
     */
    RelativeLayout[] bottonBarRlArr;
    ImageView[] bottonBarImgArr;
    /**
     * Off-state icons per bottom-bar slot: 0 home, 1 chat, 2 create, 3 activities, 4 settings, in
     * the same order as bottonBarRlArr and bottonBarImgArr. Slot 2 uses the same drawable here and
     * in imgResSelectedArr, so the create icon looks the same whether or not it is selected.
     */
    int[] imgResArr = {R.drawable.menu_home_off, R.drawable.menu_chat_off, R.drawable.menu_create,
            R.drawable.menu_activity_off, R.drawable.menu_profile_off};
    int[] imgResSelectedArr = {R.drawable.menu_home_on, R.drawable.menu_chat_on, R.drawable.menu_create,
            R.drawable.menu_activity_on, R.drawable.menu_profile_on};

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation_drawer);
        mContext = this;

        // These are created before setViewPager, which hands these exact instances to the pager
        // adapter; creating them later would add nulls to it.
        feelingFragment = new FeelingFragment();
        funFragment = new FunFragment();
        socialFragment = new SocialFragment();

        bundle = new Bundle();
        DisplayImageOptions options = new DisplayImageOptions.Builder().
                bitmapConfig(Bitmap.Config.RGB_565).
                build();

        ParseAnalytics.trackAppOpenedInBackground(getIntent());
        // When a user is logged in, the installation is linked to the user object and its object
        // id before the save below, so both values go up in that save.
        if (ParseUser.getCurrentUser() != null) {
            ParseInstallation.getCurrentInstallation().put("user", ParseUser.getCurrentUser());
            ParseInstallation.getCurrentInstallation().put("userId", ParseUser.getCurrentUser().getObjectId());
        }
        // The save runs asynchronously, and the callback only logs the device token with e
        // appended; e prints as null when the save succeeded.
        ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                String deviceToken = (String) ParseInstallation.getCurrentInstallation().get("deviceToken");
                ParseInstallation.getCurrentInstallation().put("GCMSenderId", "YOUR_GCM_SENDER_ID");
                Log.d("G9G", "deviceToken : " + deviceToken + e);
            }
        });

        // Both keep the activity title from before setTitle("") below blanks the visible one.
        mTitle = mDrawerTitle = getTitle();
        navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);
        navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer is locked closed, so a swipe cannot open it.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        drawerlayout = (RelativeLayout) findViewById(R.id.drawer);


        navDrawerItems = new ArrayList<NavDrawerItem>();

        // The typed icon array is recycled right after it is obtained, so it must not be read
        // after this point.
        navMenuIcons.recycle();
        // Order matters: setViewPager assigns tabLayout and viewPager, setUpBottomBar assigns the
        // icon views, and displayView needs both sets of fields.
        setViewPager();

        setUpBottomBar();


        setTitle("");


        // The ads SDK is started with the app id from resources before the banner request is
        // loaded.
        MobileAds.initialize(this, getString(R.string.AdMob_App_ID));
        adView = (AdView) findViewById(R.id.adView);
        // A device registered with addTestDevice is served test ads for this request.
        AdRequest adRequest =
                new AdRequest.Builder()
                        .addTestDevice("3F4B78B192F564A4F708FD67BA2EB0EC")
                        .build();
// Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    @Override
    public void onTabSelected(MaterialTab tab) {
        // The MaterialTab position is used directly as the pager page index, 0 to 2.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu resource, so no items are added here.
        return true;
    }

    /**
     * On selecting action bar icons
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            // Settings is consumed with no action, and search opens this app's store page through
            // launchMarket.
            case R.id.action_settings:
                return true;
            case R.id.action_search:
                launchMarket();
                return true;
            case R.id.action_chat:
                // Logged-in users get no action from this item; only logged-out users are sent to
                // SplashActivity.
                if (ParseUser.getCurrentUser() == null) {
                    Intent launchIntent = new Intent(this, SplashActivity.class);
                    startActivity(launchIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Slide menu item click listener
     */
    private class SlideMenuClickListener implements
            AdapterView.OnItemClickListener {
        /**
         * A drawer row's index picks the same case in displayView, including 5 for
         * SettingFragment, which the bottom bar never sends.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // display view for selected nav drawer item
            displayView(position, "");
        }
    }

    /**
     * Diplaying fragment view for selected nav drawer list item
     */
    public void displayView(int position, String itemName) {
        // Stays null for position 0, for logged-out users at 1 or 2, and for any position outside
        // 0 to 5. In those cases no transaction runs and frame_container keeps whatever it held.
        Fragment fragment = null;
        switch (position) {
            // Home swaps in no fragment. It shows the pager and tab strip again and sets all five
            // icons itself, with home on and the rest off.
            case 0:
                iv_tab_home.setImageResource(imgResSelectedArr[0]);
                iv_tab_chat.setImageResource(imgResArr[1]);
                iv_tab_create.setImageResource(imgResArr[2]);
                iv_tab_activities.setImageResource(imgResArr[3]);
                iv_tab_settings.setImageResource(imgResArr[4]);
                tabLayout.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.VISIBLE);
                currentTabPos = 0;
                break;
            case 1:
                // Logged-out users are sent to SplashActivity and the screen shown stays as it is.
                if (ParseUser.getCurrentUser() != null) {
                    tabLayout.setVisibility(View.GONE);
                    viewPager.setVisibility(View.GONE);
                    currentTabPos = 1;
                    fragment = new ConversationsListFragment();
                } else {
                    Intent launchIntent = new Intent(this, SplashActivity.class);
                    startActivity(launchIntent);
                }
                break;
            case 2:
                if (ParseUser.getCurrentUser() != null) {
                    tabLayout.setVisibility(View.GONE);
                    viewPager.setVisibility(View.GONE);
                    currentTabPos = 2;
                    fragment = new CreateFragment();
                } else {
                    Intent launchIntent = new Intent(this, SplashActivity.class);
                    startActivity(launchIntent);
                }
                break;
            // Positions 3 to 5 need no login; each one hides the pager and tab strip before its
            // fragment replaces the frame content.
            case 3:
                tabLayout.setVisibility(View.GONE);
                viewPager.setVisibility(View.GONE);
                currentTabPos = 3;
                fragment = new NotificationFragment();
                break;
            case 4:
                tabLayout.setVisibility(View.GONE);
                viewPager.setVisibility(View.GONE);
                currentTabPos = 4;
                fragment = new MyPostFragment();
                break;
            case 5:
                tabLayout.setVisibility(View.GONE);
                viewPager.setVisibility(View.GONE);
                currentTabPos = 5;
                fragment = new SettingFragment();
                break;

            default:
                break;
        }


        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();

            // Only SettingFragment is added to the back stack, under the name setting; the other
            // fragments replace the frame without a back-stack entry.
            if (position == 5) {
                fragmentManager.beginTransaction()
                        .replace(R.id.frame_container, fragment).addToBackStack("setting").commit();
            } else {
                fragmentManager.beginTransaction()
                        .replace(R.id.frame_container, fragment).commit();
            }
        } else {
            // error in creating fragment
            Log.e("LoginRegisterMainActivity", "Error in creating fragment");
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onTabReselected(MaterialTab tab) {

    }

    @Override
    public void onTabUnselected(MaterialTab tab) {

    }

    protected void setViewPager() {

        // Pages are added in this order, so page 0 is #FEELING, 1 is #FUN and 2 is #SOCIAL;
        // setupWithViewPager takes the tab labels from getPageTitle.
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());

        viewPagerAdapter.addFrag(feelingFragment, "#FEELING");
        viewPagerAdapter.addFrag(funFragment, "#FUN");
        viewPagerAdapter.addFrag(socialFragment, "#SOCIAL");
        viewPager.setAdapter(viewPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Records the page index the user swiped to, 0 to 2.
                currentFragmentPos = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    /**
     * Serves the fragment instances given to addFrag as they are and creates none itself. addFrag
     * appends to both lists together, so they stay the same length and any index valid for getItem
     * is also valid for getPageTitle.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    private void launchMarket() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG).show();
        }
    }

    public void setUpBottomBar() {
        rl_tab_home = (RelativeLayout) findViewById(R.id.rl_tab_home);
        rl_tab_chat = (RelativeLayout) findViewById(R.id.rl_tab_chat);
        rl_tab_create = (RelativeLayout) findViewById(R.id.rl_tab_create);
        rl_tab_activities = (RelativeLayout) findViewById(R.id.rl_tab_activities);
        rl_tab_settings = (RelativeLayout) findViewById(R.id.rl_tab_settings);

        iv_tab_home = (ImageView) findViewById(R.id.iv_tab_home);
        iv_tab_chat = (ImageView) findViewById(R.id.iv_tab_chat);
        iv_tab_create = (ImageView) findViewById(R.id.iv_tab_create);
        iv_tab_activities = (ImageView) findViewById(R.id.iv_tab_activities);
        iv_tab_settings = (ImageView) findViewById(R.id.iv_tab_settings);

        tv_tab_home = (TextView) findViewById(R.id.tv_tab_home);
        tv_tab_chat = (TextView) findViewById(R.id.tv_tab_chat);
        tv_tab_create = (TextView) findViewById(R.id.tv_tab_create);
        tv_tab_activities = (TextView) findViewById(R.id.tv_tab_activities);
        tv_tab_settings = (TextView) findViewById(R.id.tv_tab_settings);

        // Slot order here matches imgResArr, imgResSelectedArr and the positions the click
        // listener passes to displayView.
        bottonBarRlArr = new RelativeLayout[5];
        bottonBarRlArr[0] = rl_tab_home;
        bottonBarRlArr[1] = rl_tab_chat;
        bottonBarRlArr[2] = rl_tab_create;
        bottonBarRlArr[3] = rl_tab_activities;
        bottonBarRlArr[4] = rl_tab_settings;

        bottonBarImgArr = new ImageView[5];
        bottonBarImgArr[0] = iv_tab_home;
        bottonBarImgArr[1] = iv_tab_chat;
        bottonBarImgArr[2] = iv_tab_create;
        bottonBarImgArr[3] = iv_tab_activities;
        bottonBarImgArr[4] = iv_tab_settings;


        // Home starts highlighted to match the initial currentTabPos of 0.
        iv_tab_home.setImageResource(imgResSelectedArr[0]);
        // One listener serves all five tabs and maps the clicked layout's id to a displayView
        // position.
        listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A view id not listed here leaves the position unchanged, so the previous screen
                // is shown again.
                int position = currentTabPos;
                switch (v.getId()) {
                    case R.id.rl_tab_home:
                        // Example: tapping chat while logged in gives position 1, displayView sets
                        // currentTabPos to 1, and changeBtnImgTxt turns slot 1 on and the rest
                        // off. When logged out, currentTabPos keeps its old value, so the icons do
                        // not change.
                        position = 0;
                        break;
                    case R.id.rl_tab_chat:
                        position = 1;
                        break;
                    case R.id.rl_tab_create:
                        position = 2;
                        break;
                    case R.id.rl_tab_activities:
                        position = 3;
                        break;
                    // The settings tab maps to position 4, which displayView fills with
                    // MyPostFragment; position 5, SettingFragment, cannot be reached from this
                    // bar.
                    case R.id.rl_tab_settings:
                        position = 4;
                        break;
                }
                displayView(position, "");
                // Runs after displayView so the clicked tab's highlight wins over the icons
                // displayView(0) sets, and only when displayView went to that tab (a logged-out user
                // sent to SplashActivity keeps the old one). It receives the clicked view's id, not an
                // array index.
                if (currentTabPos == position) changeBtnImgTxt(v.getId());
            }
        };

        rl_tab_home.setOnClickListener(listener);
        rl_tab_chat.setOnClickListener(listener);
        rl_tab_create.setOnClickListener(listener);
        rl_tab_activities.setOnClickListener(listener);
        rl_tab_settings.setOnClickListener(listener);
    }

    /**
     * Compares viewId with each slot's layout id, giving the matching slot its on icon and every
     * other slot its off icon; an id that matches no slot leaves all five off.
     */
    public void changeBtnImgTxt(int viewId) {
        for (int i = 0; i < 5; i++) {
            if (bottonBarRlArr[i].getId() == viewId) {
                bottonBarImgArr[i].setImageResource(imgResSelectedArr[i]);
            } else {
                bottonBarImgArr[i].setImageResource(imgResArr[i]);
            }
        }

    }

    View.OnClickListener listener;
    /**
     * currentTabPos holds the last position displayView switched to, 0 to 5. currentFragmentPos
     * holds the selected pager page.
     */
    int currentFragmentPos = 0, currentTabPos = 0;

    @Override
    public void onBackPressed() {

        Log.d("G6G", "position : " + currentTabPos);
        // Index 5 is skipped because the icon arrays have only slots 0 to 4. Index 0 is skipped
        // because home either stays highlighted or the activity finishes.
        if (currentTabPos != 0 && currentTabPos != 5)
            bottonBarImgArr[currentTabPos].setImageResource(imgResArr[currentTabPos]);
        // 1 un-highlights then re-highlights chat, so the chat screen stays as it is; 2 to 5 go
        // back home.
        switch (currentTabPos) {
            // super.onBackPressed is never called, so the fragment back stack is not popped here,
            // and only position 0 closes the activity, through finish.
            case 0:
                finish();
                break;
            case 1:
                iv_tab_chat.setImageResource(imgResSelectedArr[1]);
                break;
            case 2:
            case 3:
                currentTabPos = 0;
                // displayView(0) shows the pager again and resets the icons, but it runs no
                // transaction, so the fragment in frame_container is not removed.
                displayView(currentTabPos, "");
                break;
            case 4:
                currentTabPos = 0;
                displayView(currentTabPos, "");
                break;
            case 5:
                currentTabPos = 0;
                displayView(currentTabPos, "");
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The banner is paused and resumed together with the activity.
        if (adView != null) adView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }

    @Override
    public void onDestroy() {
        // The banner is destroyed before super.onDestroy runs.
        if (adView != null) adView.destroy();
        super.onDestroy();
    }

}
