/*
 * Hosts the app's four bottom tabs, swapping one fragment into a single container for each tab
 * selection, and registers the device's Parse installation on launch. ActionHomeActivity starts it
 * as a fresh task with a chosen tab. onCreate links the installation to the signed-in user and
 * saves it, then wires the create button and the tab bar, and asks the bar to select the initial
 * tab. onTabSelect places the matching fragment and shows the create button only on tab 0. That
 * button hands the tag stored through setCurrentTag to the post-creation screen.
 */
package bravira.myapplication;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.connectycube.auth.session.ConnectycubeSettings;
import com.jpeng.jptabbar.JPTabBar;
import com.jpeng.jptabbar.OnTabSelectListener;
import com.jpeng.jptabbar.anno.NorIcons;
import com.jpeng.jptabbar.anno.SeleIcons;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import bravira.myapplication.PostDetail.CreatePostActivityNew;
import bravira.myapplication.home.HomeFragment;
import bravira.myapplication.messenger.conversation.ConversationsListFragment;
import bravira.myapplication.notification.NotificationFragment;
import bravira.myapplication.profile.ProfileFragment;

public class MainActivity extends AppCompatActivity implements OnTabSelectListener{

    private JPTabBar bottomPanel ;
    /**
     * Intent extra key for the starting tab index; onCreate reads it with a default of 0.
     */
    public static String EXTRA_INITIAL_TAB_INDEX = "extra_tab_index";
    private ImageView btnCreate ;
    /**
     * Tag passed to the post-creation screen; it stays empty until setCurrentTag is called.
     */
    private String _tag = "";

    /**
     * CLEAR_TASK together with NEW_TASK finishes the activities already in the task, so this
     * screen becomes its root. NEW_TASK also allows a non-activity Context; for example,
     * ActionHomeActivity(ctx, 3) opens on the profile tab.
     */
    public static void ActionHomeActivity(Context context, int selectTabIndex){
        context.startActivity(new Intent(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_INITIAL_TAB_INDEX, selectTabIndex));
    }

    /**
     * Opens on tab 0, the home feed.
     */
    public static void ActionHomeActivity(Context context){
        ActionHomeActivity(context, 0);
    }

    /**
     * Selected-state icons in the tab order used by onTabSelect (posts, messages, notifications,
     * profile); index i here and in mNormalIcons must be the same tab.
     */
    @SeleIcons
    private static final int[] mSeleIcons = {
            R.mipmap.ic_post_selected,
            R.mipmap.ic_msg_selected,
            R.mipmap.ic_notic_selected,
            R.mipmap.ic_profile_selected
    };

    @NorIcons
    private static final int[] mNormalIcons = {
            R.mipmap.ic_post_normal,
            R.mipmap.ic_msg_normal,
            R.mipmap.ic_notic_normal,
            R.mipmap.ic_profile_normal
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Track statistics around application opens.
        ParseAnalytics.trackAppOpenedInBackground(getIntent());

        // The installation is linked to the signed-in user both by object and by object id; with
        // nobody signed in it is saved without a user.
        if (ParseUser.getCurrentUser() != null){
            ParseInstallation.getCurrentInstallation().put("user",ParseUser.getCurrentUser());
            ParseInstallation.getCurrentInstallation().put("userId",ParseUser.getCurrentUser().getObjectId());
        }

        // Saves in the background; the callback reads deviceToken after the save and logs it with
        // the error, which prints as "null" on success.
        ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                String token = (String) ParseInstallation.getCurrentInstallation().get("deviceToken");
                ParseInstallation.getCurrentInstallation().put("GCMSenderId", "YOUR_GCM_SENDER_ID");
                Log.d("G9G","deviceToken : "+token+e);
            }
        });

        btnCreate = (ImageView) findViewById(R.id.btn_create);

        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // _tag is read at click time, so the latest setCurrentTag value is used.
                CreatePostActivityNew.ActionCreatePost(MainActivity.this, MainActivity.this._tag);
            }
        });

        bottomPanel = (JPTabBar) findViewById(R.id.bottom_panel);
        bottomPanel.setTabListener(this);

        int initTabIndex = getIntent().getIntExtra(EXTRA_INITIAL_TAB_INDEX, 0);
        bottomPanel.setSelectTab(initTabIndex);

        // getPreferences is this activity's own private file; a missing "enablePush" key counts as
        // true, so push stays enabled by default.
        boolean enablePushNotification = getPreferences(MODE_PRIVATE).getBoolean("enablePush", true);
        ConnectycubeSettings.getInstance().setEnablePushNotification(enablePushNotification);
    }

    /**
     * Returning false lets every tab selection go through.
     */
    @Override
    public boolean onInterruptSelect(int index) {
        return false;
    }

    /**
     * A new fragment instance is built on every selection, so a tab's screen starts fresh on each
     * visit; an index outside 0 to 3 only changes the button's visibility. INVISIBLE keeps the
     * button's layout space.
     */
    @Override
    public void onTabSelect(int index) {
        btnCreate.setVisibility(index == 0? View.VISIBLE : View.INVISIBLE);

        switch (index) {
            case 0:
                changeFragmentWithoutBackStack(new HomeFragment());
                break;

            case 1:
                changeFragmentWithoutBackStack(new ConversationsListFragment());
                break;

            case 2:
                changeFragmentWithoutBackStack(new NotificationFragment());
                break;

            case 3:
                changeFragmentWithoutBackStack(new ProfileFragment());
                break;
        }
    }



    /**
     * replace removes whatever sits in main_fragment and adds the target, tagged by its class's
     * simple name; no back-stack entry is added, so Back does not return to the previous tab.
     * commit is applied asynchronously.
     */
    private void changeFragmentWithoutBackStack(Fragment targetFragment){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_fragment, targetFragment,targetFragment.getClass().getSimpleName());
        transaction.commit();
    }

    /**
     * Stores the tag that the create button passes on; getCurrentTag returns it.
     */
    public void setCurrentTag(String tag){
        this._tag = tag;
    }

    public String getCurrentTag(){
        return this._tag;
    }

    /**
     * Pops a back-stack entry if one exists (tab switches add none); otherwise the default
     * handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        FragmentManager manager = this.getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        } else {
            super.onBackPressed();
        }

    }
}
