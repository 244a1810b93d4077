// Stands in for the ConnectyCube SDK (com.connectycube): sign-in and user look-up over the REST API.
package com.connectycube.users;

import android.os.Bundle;

import com.connectycube.core.CubeRest;
import com.connectycube.core.Performer;
import com.connectycube.core.request.PagedRequestBuilder;
import com.connectycube.users.model.ConnectycubeUser;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class ConnectycubeUsers {

    private ConnectycubeUsers() {
    }

    /** Checks id (or login) and password; later calls carry the session token it returns. */
    public static Performer<ConnectycubeUser> signIn(ConnectycubeUser user) {
        final JsonObject body = new JsonObject();
        if (user.getId() != null && user.getId() != 0) body.addProperty("id", user.getId());
        body.addProperty("login", user.getLogin());
        body.addProperty("password", user.getPassword());
        return new Performer<>(new Performer.Job<ConnectycubeUser>() {
            @Override
            public ConnectycubeUser run(Bundle bundle) throws Exception {
                JsonObject reply = CubeRest.send("POST", "session", null, body).getAsJsonObject();
                CubeRest.setToken(reply.get("token").getAsString());
                return CubeRest.GSON.fromJson(reply.get("user"), ConnectycubeUser.class);
            }
        });
    }

    /** Ends the session at the server and forgets its token. */
    public static Performer<Void> signOut() {
        return new Performer<>(new Performer.Job<Void>() {
            @Override
            public Void run(Bundle bundle) throws Exception {
                try {
                    CubeRest.send("DELETE", "session", null, null);
                } finally {
                    CubeRest.setToken(null);
                }
                return null;
            }
        });
    }

    public static Performer<ArrayList<ConnectycubeUser>> getUsersByIDs(Collection<Integer> ids,
                                                                       PagedRequestBuilder builder) {
        final Map<String, String> query = builder.toParams();
        StringBuilder joined = new StringBuilder();
        for (Integer id : ids) {
            if (id == null) continue;
            if (joined.length() > 0) joined.append(',');
            joined.append(id);
        }
        query.put("ids", joined.toString());
        return new Performer<>(new Performer.Job<ArrayList<ConnectycubeUser>>() {
            @Override
            public ArrayList<ConnectycubeUser> run(Bundle bundle) throws Exception {
                JsonObject reply = CubeRest.get("users", query).getAsJsonObject();
                for (String key : new String[]{"current_page", "per_page", "total_entries"}) {
                    if (reply.has(key)) bundle.putInt(key, reply.get(key).getAsInt());
                }
                ArrayList<ConnectycubeUser> items = CubeRest.GSON.fromJson(reply.get("items"),
                        new TypeToken<ArrayList<ConnectycubeUser>>() {}.getType());
                return items != null ? items : new ArrayList<ConnectycubeUser>();
            }
        });
    }
}
