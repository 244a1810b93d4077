// Stands in for the ConnectyCube SDK (com.connectycube): dialogs and history over the REST API.
package com.connectycube.chat;

import android.os.Bundle;

import com.connectycube.chat.model.ConnectycubeChatDialog;
import com.connectycube.chat.model.ConnectycubeChatMessage;
import com.connectycube.chat.model.ConnectycubeDialogType;
import com.connectycube.chat.request.MessageGetBuilder;
import com.connectycube.core.CubeRest;
import com.connectycube.core.Performer;
import com.connectycube.core.request.RequestGetBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Each method only builds a Performer around a job that, when run, sends its request through
 * CubeRest to a dialogs path and maps the JSON reply with Gson. The two list calls also copy skip,
 * limit and total_entries from the reply into the bundle when present, and a reply without items
 * gives an empty list.
 */
public class ConnectycubeRestChatService {

    private ConnectycubeRestChatService() {
    }

    /** Dialogs of the signed-in user, most recently updated first. */
    public static Performer<ArrayList<ConnectycubeChatDialog>> getChatDialogs(
            ConnectycubeDialogType type, RequestGetBuilder builder) {
        final Map<String, String> query = builder.toParams();
        query.put("type", String.valueOf(type.getCode()));
        return new Performer<>(new Performer.Job<ArrayList<ConnectycubeChatDialog>>() {
            @Override
            public ArrayList<ConnectycubeChatDialog> run(Bundle bundle) throws Exception {
                JsonObject reply = CubeRest.get("dialogs", query).getAsJsonObject();
                putPaging(reply, bundle);
                ArrayList<ConnectycubeChatDialog> items = CubeRest.GSON.fromJson(reply.get("items"),
                        new TypeToken<ArrayList<ConnectycubeChatDialog>>() {}.getType());
                return items != null ? items : new ArrayList<ConnectycubeChatDialog>();
            }
        });
    }

    /** A private dialog with the same two occupants is returned instead of a second one. */
    public static Performer<ConnectycubeChatDialog> createChatDialog(ConnectycubeChatDialog dialog) {
        final Object body = CubeRest.GSON.toJsonTree(dialog);
        return new Performer<>(new Performer.Job<ConnectycubeChatDialog>() {
            @Override
            public ConnectycubeChatDialog run(Bundle bundle) throws Exception {
                return CubeRest.GSON.fromJson(CubeRest.send("POST", "dialogs", null, body),
                        ConnectycubeChatDialog.class);
            }
        });
    }

    public static Performer<ArrayList<ConnectycubeChatMessage>> getDialogMessages(
            ConnectycubeChatDialog dialog, MessageGetBuilder builder) {
        final String path = "dialogs/" + dialog.getDialogId() + "/messages";
        final Map<String, String> query = builder.toParams();
        return new Performer<>(new Performer.Job<ArrayList<ConnectycubeChatMessage>>() {
            @Override
            public ArrayList<ConnectycubeChatMessage> run(Bundle bundle) throws Exception {
                JsonObject reply = CubeRest.get(path, query).getAsJsonObject();
                putPaging(reply, bundle);
                ArrayList<ConnectycubeChatMessage> items = CubeRest.GSON.fromJson(reply.get("items"),
                        new TypeToken<ArrayList<ConnectycubeChatMessage>>() {}.getType());
                return items != null ? items : new ArrayList<ConnectycubeChatMessage>();
            }
        });
    }

    /** Without force the dialog is only hidden for the signed-in user (a new message shows it again). */
    public static Performer<Void> deleteDialog(String dialogId, boolean force) {
        final String path = "dialogs/" + dialogId;
        final Map<String, String> query = Collections.singletonMap("force", force ? "1" : "0");
        return new Performer<>(new Performer.Job<Void>() {
            @Override
            public Void run(Bundle bundle) throws Exception {
                CubeRest.send("DELETE", path, query, null);
                return null;
            }
        });
    }

    private static void putPaging(JsonObject reply, Bundle bundle) {
        for (String key : new String[]{"skip", "limit", "total_entries"}) {
            if (reply.has(key) && reply.get(key).isJsonPrimitive()) bundle.putInt(key, reply.get(key).getAsInt());
        }
    }
}
