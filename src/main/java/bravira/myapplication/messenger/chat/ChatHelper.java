package bravira.myapplication.messenger.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.connectycube.chat.model.ConnectycubeChatDialog;
import com.connectycube.core.EntityCallback;
import com.connectycube.core.exception.ResponseException;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import retrofit2.Call;
import retrofit2.Callback;

import bravira.myapplication.messenger.ChatService;
import bravira.myapplication.network.APIServiceClient;
import bravira.myapplication.network.Response;
import bravira.myapplication.network.SimplyResult;

/*
This Helper facilitates the opening of the chat screen:

You can either call it with cubeUserId in an Integer or even pass in the parseUser

If the parseUser is not registered for chat then this method will register them
if the cubeUserId is missing.
 */
public class ChatHelper {

    /**
     * A cubeUserId of 0 means the target user is not registered for chat. Server signup is
     * requested, then the user is refetched to read the new id.
     */
    public static void openChatScreen(final Context context, final ParseUser user, final ChatHelperCallback callback){
        int cubeUserId = user.getInt("cubeUserId");
        if(cubeUserId == 0){
            // The target user has no cubeUserId yet, register them first.
            APIServiceClient.getServices().signup(user.getObjectId())
                    .enqueue(new Callback<Response<SimplyResult>>() {
                        @Override
                        public void onResponse(Call<Response<SimplyResult>> call,
                                               retrofit2.Response<Response<SimplyResult>> response) {
                            // The id is read from the user refetched in the background, whatever the
                            // signup response was.
                            user.fetchInBackground(new GetCallback<ParseUser>() {
                                @Override
                                public void done(ParseUser fetched, ParseException e) {
                                    if (e == null) {
                                        int registeredCubeUserId = user.getInt("cubeUserId");
                                        openChatScreen(context, registeredCubeUserId, callback);
                                    } else {
                                        Log.e("chat", "Cannot open chat screen, unable to register target user");
                                        callback.completion();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(Call<Response<SimplyResult>> call, Throwable t) {
                            Log.e("chat", "Cannot open chat screen, unable to register target user");
                            callback.completion();
                        }
                    });
        }
        else
        {
            openChatScreen(context, cubeUserId, callback);
        }
    }

    public static void openChatScreen(final Context context,final int cubeUserId,
                                      final ChatHelperCallback callback){
    //  Get the current dialog so that it can pass is into the chat activity.
        final Intent intent = new Intent(context, ChatActivity.class);
        // Searching first reuses an existing private dialog, so opening the same chat again does
        // not create a second dialog.
        ChatService.getInstance().findOrCreateChat(cubeUserId, new EntityCallback<ConnectycubeChatDialog>() {
            @Override
            public void onSuccess(ConnectycubeChatDialog connectycubeChatDialog, Bundle bundle) {
                // The callback fires before the activity starts. On error it fires too, with no
                // screen opened.
                callback.completion();
                intent.putExtra(ChatActivity.INTENT_EXTRA_CHAT_DIALOG, connectycubeChatDialog);
                context.startActivity(intent);
            }

            @Override
            public void onError(ResponseException e) {
                Log.e("chat", "Cannot open chat screen", e);
                callback.completion();

            }
        });
    }


    /**
     * Signals that an open attempt has finished, whether or not the chat screen was started.
     */
    public interface ChatHelperCallback{
        void completion();
    }
}
