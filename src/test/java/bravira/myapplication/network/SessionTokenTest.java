package bravira.myapplication.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;

import bravira.myapplication.testing.ServerTestCase;

/** The REST API answers as the user whose Parse session the app sends, and refuses calls without a valid one. */
public class SessionTokenTest extends ServerTestCase {

    @Test
    public void callsGoAsTheLoggedInUserAndOthersAreRefused() throws Exception {
        JsonObject me = createUser(unique("tok"), "pw123456", null);
        String target = createUser(unique("tok"), "pw123456", null).get("objectId").getAsString();

        // Logged out: no session token goes with the call.
        retrofit2.Response<Response<BlockUserResponse>> refused = APIServiceClient.getServices().blockUser(target).execute();
        assertEquals(401, refused.code());

        becomeUser(me);
        Response<BlockUserResponse> blocked = APIServiceClient.getServices().blockUser(target).execute().body();
        assertTrue(blocked.status);
        assertEquals(target, getObject("_User", me.get("objectId").getAsString())
                .getAsJsonArray("blocklist").get(0).getAsString());

        // A session the server has ended is refused too.
        JsonObject where = new JsonObject();
        where.addProperty("sessionToken", me.get("sessionToken").getAsString());
        String session = query("_Session", where).get(0).getAsJsonObject().get("objectId").getAsString();
        parse("DELETE", "classes/_Session/" + session, null);
        retrofit2.Response<Response<BlockUserResponse>> ended = APIServiceClient.getServices().unblockUser(target).execute();
        assertFalse(ended.isSuccessful());
        assertEquals(1, getObject("_User", me.get("objectId").getAsString()).getAsJsonArray("blocklist").size());
    }
}
