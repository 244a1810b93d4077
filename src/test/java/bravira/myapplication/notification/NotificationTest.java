/*
 * Checks the notifications tab, index 2. It creates two posts by the owner, one recoloured through
 * colorIndex, then makes Activity rows in two ways: through the CommentSaved cloud function and
 * directly. After logging in as the owner, the test expects only the owner's rows, newest first,
 * with text colours that follow each post's colour. Clicking a row must start
 * DiscussDetailActivity for that row's post.
 */
package bravira.myapplication.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import bravira.myapplication.MainActivity;
import bravira.myapplication.PostDetail.DiscussDetailActivity;
import bravira.myapplication.R;
import bravira.myapplication.home.HomeTest;
import bravira.myapplication.testing.ServerTestCase;

public class NotificationTest extends ServerTestCase {

    private static String id(JsonObject row) {
        return row.get("objectId").getAsString();
    }

    /**
     * Creates a "comment" Activity row linking a user to a post, bypassing the cloud function, so
     * the test controls who owns the row and in what order rows are created.
     */
    private static JsonObject activityRow(JsonObject user, JsonObject post) {
        JsonObject row = new JsonObject();
        row.add("user", pointer("_User", id(user)));
        row.add("secret", pointer("Secret", id(post)));
        row.addProperty("type", "comment");
        return createObject("Activity", row);
    }

    @Test
    public void notificationsListMyActivityNewestFirstAndOpenThePost() throws Exception {
        JsonObject me = HomeTest.user("owner");
        JsonObject commenter = HomeTest.user("commenter");
        String tag = unique("Tag");
        JsonObject dark = HomeTest.newPost(tag, me, "dark background");
        JsonObject light = HomeTest.newPost(tag, me, "light background");
        JsonObject colour = new JsonObject();
        // Only the light post gets colorIndex 1. The dark post keeps the colour newPost gave it.
        colour.addProperty("colorIndex", 1);
        parse("PUT", "classes/Secret/" + id(light), colour);

        // Someone comments on my post: the cloud function, called as the app calls it, notifies me (not them).
        JsonObject comment = new JsonObject();
        comment.addProperty("secretId", id(dark));
        comment.addProperty("userId", id(commenter));
        comment.addProperty("message", "nice");
        comment.add("owner", pointer("_User", id(me)));
        // The commenter comments on my dark post, and the function should create an Activity row
        // for me, the owner.
        parse("POST", "functions/CommentSaved", comment);
        // This row is created after the function's row, so it is the newest of my rows and must
        // come first. The next row belongs to the commenter and must not appear in my list.
        activityRow(me, light);
        activityRow(commenter, dark);
        becomeUser(me);

        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_INITIAL_TAB_INDEX, 2);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listView2);
        // A count of 2 means exactly my two rows: the function's row on the dark post and the
        // direct row on the light post. getChildCount also confirms both rows are laid out.
        waitFor("my notifications", () -> list.getCount() == 2 && list.getChildCount() == 2);
        NotificationAdapter adapter = (NotificationAdapter) list.getAdapter();
        assertEquals(id(light), adapter.getItem(0).getParseObject("secret").getObjectId());
        assertEquals(id(dark), adapter.getItem(1).getParseObject("secret").getObjectId());
        // The row for the light post has black text and the row for the dark post has white text.
        assertEquals(Color.BLACK, ((TextView) list.getChildAt(0).findViewById(R.id.textView16)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) list.getChildAt(1).findViewById(R.id.textView16)).getCurrentTextColor());

        // Clicking position 1, the dark post's row, must put that post's id in the detail intent.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(DiscussDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(id(dark), open.getStringExtra(DiscussDetailActivity.BUNDLE_KEY_POST_DETAIL_ID));
    }
}
