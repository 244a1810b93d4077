/*
 * Wraps one shared ConnectycubeChatService for the app. It signs a Parse user into the
 * Connectycube REST API and then into chat, first registering the user through the app's signup
 * endpoint when no chat password is stored, and then attaches itself as the incoming-message
 * listener. After login, callers use it to list private dialogs (caching their recipients in
 * UsersHolder), find or create a one-to-one dialog, and page through message history. Incoming
 * messages for a dialog other than the one open in ChatActivity, and not sent by the current user,
 * become notifications built from the application context saved at login.
 */
package bravira.myapplication.messenger;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.connectycube.chat.ConnectycubeChatService;
import com.connectycube.chat.ConnectycubeRestChatService;
import com.connectycube.chat.IncomingMessagesManager;
import com.connectycube.chat.exception.ChatException;
import com.connectycube.chat.listeners.ChatDialogMessageListener;
import com.connectycube.chat.model.ConnectycubeChatDialog;
import com.connectycube.chat.model.ConnectycubeChatMessage;
import com.connectycube.chat.model.ConnectycubeDialogType;
import com.connectycube.chat.request.MessageGetBuilder;
import com.connectycube.core.EntityCallback;
import com.connectycube.core.exception.ResponseException;
import com.connectycube.core.request.PagedRequestBuilder;
import com.connectycube.core.request.RequestGetBuilder;
import com.connectycube.users.ConnectycubeUsers;
import com.connectycube.users.model.ConnectycubeUser;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.jivesoftware.smack.SmackException;

import retrofit2.Call;
import retrofit2.Callback;

import bravira.myapplication.R;
import bravira.myapplication.SplashActivity;
import bravira.myapplication.fcm.NotificationUtils;
import bravira.myapplication.messenger.chat.ChatActivity;
import bravira.myapplication.network.APIServiceClient;
import bravira.myapplication.network.Response;
import bravira.myapplication.network.SimplyResult;

/**
 * The singleton itself is the dialog message listener, so every incoming message reaches
 * processMessage below once it is registered.
 */
public class ChatService implements ChatDialogMessageListener{
    private static final String TAG = ChatService.class.getSimpleName();
    /**
     * Set by loginOrRegisterChatService and null before the first login call, which is why
     * processMessage checks it before notifying.
     */
    private Context context;
    private static ChatService instance;
    private static final String CHAT_HISTORY_ITEMS_SORT_FIELD = "date_sent";
    /**
     * getMessage pages in steps of this size, so callers advance skipNum by 150 per page.
     */
    private static final int CHAT_HISTORY_ITEMS_PER_PAGE = 150;
    private ConnectycubeChatService connectycubeChatService;

    public interface LoginHandler{
        void onLoginResult(boolean successful);
    }

    /**
     * Built on the first call and returned afterwards, so every caller shares the same chat
     * connection and listener registration.
     */
    public static ChatService getInstance() {
        if (instance == null) {
            instance = new ChatService();
        }
        return instance;
    }

    /**
     * Callers can compare the result with -1 to tell that no chat user is logged in yet.
     */
    public int getUserId(){
        // If this method is used before login, return -1.
        if(connectycubeChatService.getUser()!=null) return connectycubeChatService.getUser().getId();
        return -1;
    }

    private ChatService(){
        connectycubeChatService = ConnectycubeChatService.getInstance();
        // Stream management is switched on here, once, before any login can use the connection.
        connectycubeChatService.setUseStreamManagement(true);
    }

    // Log out from chat
    public void logout(){
        // The chat logout is only started from the sign-out callbacks below, so the chat session
        // ends after the REST sign-out request has finished.
        final Thread chatLogoutThread =
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            connectycubeChatService.logout();
                        } catch (SmackException.NotConnectedException e) {
                            Log.e(TAG, "Logout chat error", e);
                        }
                    }
                });

        // Both outcomes start the logout thread, so a failed REST sign-out still closes the chat
        // connection.
        ConnectycubeUsers.signOut().performAsync(new EntityCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid, Bundle bundle) {
                chatLogoutThread.start();
            }

            @Override
            public void onError(ResponseException e) {
                chatLogoutThread.start();
            }
        });

        // Remove listener from incoming messages
        if(connectycubeChatService.getIncomingMessagesManager() != null){
            // This runs straight away, before the asynchronous sign-out finishes, so notifications
            // stop at once. registerIncomingMessagesListener adds the listener again after the
            // next successful login.
            connectycubeChatService.getIncomingMessagesManager().removeDialogMessageListrener(this);
        }
    }

    // Login to or register a chat service depending on a ParseUser
    // It's required to have cubeUserId and cubePassword field if registered
    // If cubePassword is missing, the user is registered at the server first, then logged in.
    public void loginOrRegisterChatService(final Activity activity,
                                           final ParseUser parseUser, final LoginHandler handler){
        // The activity's application context is kept for notifications in processMessage. Until the
        // first login it is null and no notifications are shown.
        context = activity.getApplicationContext();
        // A missing or empty password is treated as "not registered for chat yet".
        String pass = parseUser.getString("cubePassword");
        if(pass == null || pass.isEmpty()){
            // ParseUser doesn't have  "cubePassword", register user first.
            APIServiceClient.getServices().signup(parseUser.getObjectId()).enqueue(new Callback<Response<SimplyResult>>() {
                @Override
                public void onResponse(Call<Response<SimplyResult>> call, retrofit2.Response<Response<SimplyResult>> response) {
                    // On success the current Parse user is re-fetched and logged in, not the
                    // parseUser argument. This path therefore relies on parseUser being the
                    // current user.
                    if(response.isSuccessful() && response.body().status){
                        // Reloads the current user in the background so the cubeUserId and
                        // cubePassword written by signup can be read.
                        ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseUser>() {
                            @Override
                            public void done(ParseUser user, ParseException e) {
                                if (e == null) {
                                    loginChatService(user, activity, handler);
                                } else {
                                    // Cannot login, for some reason.
                                    Log.e(TAG, "Login in chat fail", e);
                                    // Every path through this method ends in exactly one handler
                                    // call: false for a signup, fetch or sign-in failure, and true
                                    // only after the chat login succeeds.
                                    handler.onLoginResult(false);
                                }
                            }
                        });
                    } else
                    {
                        // Whoops, cannot register user.
                        handler.onLoginResult(false);
                    }
                }

                @Override
                public void onFailure(Call<Response<SimplyResult>> call, Throwable t) {
                    // Cannot register user.
                    handler.onLoginResult(false);
                }
            });
        } else{
            // has "cubePassword"
            loginChatService(parseUser, activity, handler);
        }
    }

    // Using cubePassword and cubeUserId from Parse to login to CubeSDK.
    private void loginChatService(final ParseUser parseUser, final Context context,
                                  final LoginHandler handler){
        String pass = parseUser.getString("cubePassword");
        // ParseObject.getInt gives 0 when the key is absent, so a user without cubeUserId is
        // signed in with id 0.
        int cubeId = parseUser.getInt("cubeUserId");
        // The same object serves both the REST sign-in and the chat login below, so the chat login
        // gets the id and password set here.
        final ConnectycubeUser user = new ConnectycubeUser();
        user.setId(cubeId);
        user.setLogin(parseUser.getUsername());
        user.setPassword(pass);

        ConnectycubeUsers.signIn(user).performAsync(new EntityCallback<ConnectycubeUser>() {
            @Override
            public void onSuccess(ConnectycubeUser connectycubeUser, Bundle bundle) {

                // go to login chat service
                ChatService.this.connectycubeChatService.login(user, new EntityCallback() {
                    @Override
                    public void onSuccess(Object o, Bundle bundle) {
                        // The listener is attached only after a successful chat login, so
                        // notifications start from this point.
                        handler.onLoginResult(true);
                        ChatService.this.registerIncomingMessagesListener();
                    }

                    @Override
                    public void onError(ResponseException e) {
                        handler.onLoginResult(false);
                    }
                });
            }

            @Override
            public void onError(ResponseException e) {
                Log.e(TAG, "SignIn chat fail", e);
                // Sign in failed; request registration at the server again.
                APIServiceClient.getServices().signup(parseUser.getObjectId()).enqueue(new Callback<Response<SimplyResult>>() {
                    @Override
                    public void onResponse(Call<Response<SimplyResult>> call, retrofit2.Response<Response<SimplyResult>> response) {
                    }

                    @Override
                    public void onFailure(Call<Response<SimplyResult>> call, Throwable t) {

                    }
                });
                handler.onLoginResult(false);
            }
        });
    }

    // Get all conversation
    public void getConversations(final EntityCallback<ArrayList<ConnectycubeChatDialog>> callback){
        RequestGetBuilder requestBuilder = new RequestGetBuilder();
        // At most 100 private dialogs are requested; any beyond that are not returned.
        requestBuilder.setLimit(100);
        ConnectycubeRestChatService.getChatDialogs(ConnectycubeDialogType.PRIVATE, requestBuilder).performAsync(new EntityCallback<ArrayList<ConnectycubeChatDialog>>() {
            @Override
            public void onSuccess(ArrayList<ConnectycubeChatDialog> connectycubeChatDialogs, Bundle bundle) {
                // Success is passed on only after the recipients are loaded, so UsersHolder
                // already holds them when the callback runs.
                ChatService.this.loadUsers(connectycubeChatDialogs, callback);
            }

            @Override
            public void onError(ResponseException e) {
                callback.onError(e);
            }
        });
    }

    // Create a chat dialog with user or search for one.
    public void findOrCreateChat(final int cubeUserId, final EntityCallback<ConnectycubeChatDialog> callback){
        searchChat(cubeUserId, new EntityCallback<ArrayList<ConnectycubeChatDialog>>() {
            @Override
            public void onSuccess(ArrayList<ConnectycubeChatDialog> connectycubeChatDialogs, Bundle bundle) {
                // searchChat limits the result to one dialog, so the list is empty or holds
                // exactly one match.
                if(connectycubeChatDialogs.isEmpty()) // new ChatDialog
                    createChat(cubeUserId, callback);
                else
                    callback.onSuccess(connectycubeChatDialogs.get(0), bundle);
            }

            @Override
            public void onError(ResponseException e) {
                callback.onError(e);
            }
        });
    }

    // create a chat dialog with user.
    public void createChat(final int cubeUserId,
                           final EntityCallback<ConnectycubeChatDialog> callback){
        // Only the other participant's id is placed in the occupant list of the new private
        // dialog.
        ArrayList<Integer> occupants = new ArrayList<Integer>();
        occupants.add(cubeUserId);

        ConnectycubeChatDialog dialog = new ConnectycubeChatDialog();
        dialog.setType(ConnectycubeDialogType.PRIVATE);
        dialog.setOccupantsIds(occupants);

        // create chat dialog
        ConnectycubeRestChatService.createChatDialog(dialog)
                .performAsync(callback);
    }

    // search for a chat dialog with a user.
    public void searchChat(int cubeUserId, final EntityCallback<ArrayList<ConnectycubeChatDialog>> callback){
        // This must run after chat login, because getUser() is dereferenced without a check.
        final int currentID = ConnectycubeChatService.getInstance().getUser().getId();
        RequestGetBuilder requestBuilder = new RequestGetBuilder();
        // This keeps only dialogs whose occupants include both ids, that is, the private dialog
        // shared by the two users.
        requestBuilder.all("occupants_ids", cubeUserId, currentID);
        requestBuilder.setLimit(1);

        // Find chat dialog for current user who joins
        ConnectycubeRestChatService.getChatDialogs(ConnectycubeDialogType.PRIVATE, requestBuilder).performAsync(callback);
    }

    // skipNum is the number of newest messages to skip when paging through history.
    public void getMessage(ConnectycubeChatDialog dialog, int skipNum,
                           final EntityCallback<ArrayList<ConnectycubeChatMessage>> callback){
        MessageGetBuilder messageGetBuilder = new MessageGetBuilder();
        // For example, skip 0 returns the newest 150 messages and skip 150 the next 150 older
        // ones, because results are sorted by date_sent descending.
        messageGetBuilder.setSkip(skipNum);
        messageGetBuilder.setLimit(CHAT_HISTORY_ITEMS_PER_PAGE);
        // Messages arrive newest first; a screen that lists them oldest first has to reverse them.
        messageGetBuilder.sortDesc(CHAT_HISTORY_ITEMS_SORT_FIELD);
        ConnectycubeRestChatService.getDialogMessages(dialog, messageGetBuilder).performAsync(
                callback);
    }

    private void registerIncomingMessagesListener() {
        IncomingMessagesManager incomingMessagesManager = ConnectycubeChatService.getInstance().getIncomingMessagesManager();
        // The manager is null when chat is not connected; then no listener is added and no
        // notifications appear.
        if (incomingMessagesManager != null) {
            incomingMessagesManager.addDialogMessageListener(ChatService.this);
        }
    }

    private void loadUsers(final ArrayList<ConnectycubeChatDialog> connectycubeChatDialogs,
                           final EntityCallback<ArrayList<ConnectycubeChatDialog>> callback) {
        // The set drops repeated recipients but keeps their first-seen order. For example, dialogs
        // with recipients 5, 7 and 5 give the ids {5, 7}.
        LinkedHashSet<Integer> ids = new LinkedHashSet<>();
        for (ConnectycubeChatDialog dialog : connectycubeChatDialogs) {
            ids.add(dialog.getRecipientId());
        }

        // The page size equals the number of distinct ids and page 1 is requested, so every
        // recipient is fetched in a single request.
        PagedRequestBuilder pagedRequestBuilder = new PagedRequestBuilder(ids.size(), 1);

        ConnectycubeUsers.getUsersByIDs(ids, pagedRequestBuilder).performAsync(new EntityCallback<ArrayList<ConnectycubeUser>>() {
            @Override
            public void onSuccess(ArrayList<ConnectycubeUser> users, Bundle bundle) {
                // Only the users are cached; the callback still gets the original dialog list
                // unchanged.
                UsersHolder.getInstance().putUsers(users);
                callback.onSuccess(connectycubeChatDialogs, bundle);
            }

            @Override
            public void onError(ResponseException e) {
                callback.onError(e);            }
        });
    }

    /*
        ChatDialogMessageListener
     */
    @Override
    public void processMessage(String s, ConnectycubeChatMessage connectycubeChatMessage
            , Integer integer) {
        // s is the id of the dialog the message belongs to, compared here with the dialog
        // currently shown in ChatActivity.
        String id = ChatActivity.getActiveChatDialogId();
        int userId = -1;
        // With no logged-in user this stays -1, so no sender id matches it.
        if(connectycubeChatService.getUser() != null) userId = connectycubeChatService.getUser().getId();
        // If no chat screen is open, id may be null; equals then returns false and a notification
        // can still be shown.
        if(s.equals(id)){
            // Receive a message from a currently opened chat screen, do nothing
            return;
        }else{
            // Otherwise put a notification to push across. -- but only if you are not the sender..
            // **** you are logged in as a separate entity under cube sdk from parse so you need to
            // check this by using cube user id which we store in parse. we get the cube user id from ConnectycubeChatService.getInstance().getUser().getId()
            if (context != null && !integer.equals(userId)) {
                // The count is always "1", since each incoming message raises its own
                // notification.
                String message = context.getString(R.string.notifications_new_messages, "1");
                // The notification leads to SplashActivity and carries the dialog id s and the
                // message body.
                NotificationUtils.showNotification(context, SplashActivity.class, message, connectycubeChatMessage.getBody()
                        , s, 1);
            }
        }
    }

    /**
     * Message errors are received here but ignored.
     */
    @Override
    public void processError(String s, ChatException e,
                             ConnectycubeChatMessage connectycubeChatMessage, Integer integer) {

    }
}
