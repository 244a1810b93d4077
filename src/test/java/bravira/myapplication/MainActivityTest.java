/*
 * Checks MainActivity's bottom panel and its create button against the test server; topics come
 * from HomeTest and are disabled again after each test. createdWithTag clicks create and returns
 * the topic extra of the CreatePostActivityNew intent, so the test can compare it with the topic
 * shown by the picker or the pager.
 */
package bravira.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import bravira.myapplication.PostDetail.CreatePostActivityNew;
import bravira.myapplication.home.HomeFragment;
import bravira.myapplication.home.HomeTest;
import bravira.myapplication.messenger.conversation.ConversationsListFragment;
import bravira.myapplication.notification.NotificationFragment;
import bravira.myapplication.profile.ProfileFragment;
import bravira.myapplication.testing.ServerTestCase;

public class MainActivityTest extends ServerTestCase {

    /**
     * Runs after every test, a failing one too, so the topics a test made are disabled again.
     */
    @After
    public void disableTopics() {
        new HomeTest().disableTopics();
    }

    /**
     * Each call consumes the next started intent, so every click needs its own call.
     */
    private static String createdWithTag(MainActivity activity) {
        activity.findViewById(R.id.btn_create).performClick();
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreatePostActivityNew.class.getName(), create.getComponent().getClassName());
        return create.getStringExtra("com.bravira.create.post.tag.bundle.key");
    }

    @Test
    public void tabsOpenTheirScreensAndCreateTakesTheCurrentTopic() throws Exception {
        becomeUser(createChatUser(unique("tabs"), "pw", null));
        String first = HomeTest.newTopic();
        String second = HomeTest.newTopic();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof HomeFragment);

        // The picker and the pager choose the topic new posts get.
        HomeTest.openTopic(activity, first);
        assertEquals(first, createdWithTag(activity));
        ViewPager pager = activity.findViewById(R.id.pager);
        // Moving the pager one page on must show the second topic and make it the one create
        // passes on.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        waitFor("next page", () -> HomeTest.page(activity, second) != null);
        assertEquals(second, createdWithTag(activity));

        ViewGroup bar = activity.findViewById(R.id.bottom_panel);
        Class<?>[] screens = {HomeFragment.class, ConversationsListFragment.class, NotificationFragment.class,
                ProfileFragment.class};
        // The order 1, 2, 3 and then 0 opens every other screen and ends on home; the create
        // button is visible on home and invisible on the rest.
        for (int tab : new int[]{1, 2, 3, 0}) {
            bar.getChildAt(tab).performClick();
            waitFor("tab " + tab, () -> screens[tab].isInstance(
                    activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment)));
            assertEquals(tab == 0 ? View.VISIBLE : View.INVISIBLE, activity.findViewById(R.id.btn_create).getVisibility());
        }
        // Back on home, the topic picker's labels keep their height.
        settle(100);
        ViewGroup picker = activity.findViewById(R.id.custom_actionbar);
        assertTrue(picker.getChildCount() > 0);
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.feeds_topic_height), picker.getChildAt(0).getHeight());
    }
}
