/*
 * Holds the state of one chat dialog for a screen: its message list and whether the chat is
 * loading, ready or blocked. loadMessage looks up the recipient's Parse user, checks both users'
 * "blocklist" entries, fetches the history and then sets the status. Once setupListener has
 * registered the listeners, live events append new messages or add delivered and read ids to
 * existing ones. Every change replaces the list in connectycubeChatMessages, which is debounced
 * and wrapped per message into ChatMessage for observers. onCleared cancels the coroutines and
 * removes every listener that setupListener added.
 */
package bravira.myapplication.messenger.chat

import android.os.Bundle
import android.util.Log
import android.util.Pair
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.connectycube.chat.ConnectycubeChatService
import com.connectycube.chat.MessageStatusesManager
import com.connectycube.chat.exception.ChatException
import com.connectycube.chat.listeners.ChatDialogMessageListener
import com.connectycube.chat.listeners.ChatDialogMessageSentListener
import com.connectycube.chat.listeners.MessageStatusListener
import com.connectycube.chat.model.ConnectycubeChatDialog
import com.connectycube.chat.model.ConnectycubeChatMessage
import com.connectycube.core.EntityCallback
import com.connectycube.core.exception.ResponseException
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseUser
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import retrofit2.Callback
import bravira.myapplication.messenger.ChatService
import bravira.myapplication.network.APIServiceClient
import bravira.myapplication.network.BlockUserResponse
import bravira.myapplication.network.Response
import bravira.myapplication.util.debounce
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class ChatViewModel(val chatDialog: ConnectycubeChatDialog) : ViewModel(), CoroutineScope {

    /**
     * Set by loadMessage to true when the current user's blocklist holds the recipient's objectId;
     * stays false until that lookup finishes.
     */
    public var isBlockByCurrentUser = false
        private set

    private val job = SupervisorJob()

    /**
     * Launched coroutines run on the main thread, which the LiveData value assignments in this
     * class require. They end when the view model is cleared, and a failure in one (a message
     * history or user lookup that fails) is logged instead of crashing the app.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job + CoroutineExceptionHandler { _, e -> Log.e("Chat", "Chat error", e) }

    private var messageStatusesManager: MessageStatusesManager? = null

    /**
     * Starts as LOADING and becomes READY or BLOCKED only when loadMessage completes; a failed
     * lookup leaves it at LOADING.
     */
    val status: LiveData<ChatStatus>
        get() = statusInternal

    private val statusInternal = MutableLiveData<ChatStatus>(ChatStatus.LOADING)

    /**
     * Raw messages, kept as an immutable List so that each change is a new value that LiveData
     * delivers to observers.
     */
    private val connectycubeChatMessages = MutableLiveData<List<ConnectycubeChatMessage>>(
        emptyList()
    )

    /**
     * Updates arriving within 100 ms of each other, such as several status events in a row, reach
     * observers as one list; the debounce runs in this view model's scope.
     */
    var messages: LiveData<List<ChatMessage>> = Transformations.map(
        connectycubeChatMessages.debounce(100, this)
    ) {
        it.map { ConnectycubeChatMessageAdapter(it) }
    }

    init {
        // Binds the dialog to the chat service before any listener is added or any message is
        // marked read.
        chatDialog.initForChat(ConnectycubeChatService.getInstance())
    }

    /**
     * A null manager returns before anything is registered, so the dialog listeners are skipped
     * too; call it once, since each call adds the listeners again.
     */
    fun setupListener(messageStatusesManager: MessageStatusesManager?){
        if(messageStatusesManager == null) return

        messageStatusesManager.addMessageStatusListener(messageStatusListener)
        this.messageStatusesManager = messageStatusesManager

        chatDialog.addMessageListener(chatDialogMessageListener)
        chatDialog.addMessageSentListener(chatDialogMessageSentListener)
    }

    override fun onCleared() {
        super.onCleared()
        // Cancelling the job stops pending lookups, so their later callbacks no longer update the
        // LiveData.
        job.cancel()
        messageStatusesManager?.removeMessageStatusListener(messageStatusListener)
        chatDialog.removeMessageListrener(chatDialogMessageListener)
        chatDialog.removeMessageSentListener(chatDialogMessageSentListener)
    }

    fun loadMessage() {
        launch(Dispatchers.Main) {
            val parseUser = getParseUser()
            val currentParseUser = ParseUser.getCurrentUser()

            // True only when the recipient was found and their blocklist contains the current
            // user's objectId; a missing user or list counts as not blocked.
            val blockByRecipient =
                parseUser?.getList<String>("blocklist")?.contains(currentParseUser.objectId) == true

            isBlockByCurrentUser = currentParseUser
                .getList<String>("blocklist")?.contains(parseUser?.objectId ?: "") == true

            // History is fetched only after the user lookup succeeds, so the status stays LOADING
            // until both lookups finish.
            val messages = getChatMessage()
            connectycubeChatMessages.value = messages
            // A block in either direction gives BLOCKED: if the recipient blocked the current user
            // but not the reverse, the result is still BLOCKED.
            if (!blockByRecipient && !isBlockByCurrentUser) {
                statusInternal.value = ChatStatus.READY
            }
            else {
                statusInternal.value = ChatStatus.BLOCKED
            }
        }
    }

    private suspend fun getChatMessage(): List<ConnectycubeChatMessage> =
        suspendCancellableCoroutine { cont ->
            ChatService.getInstance().getMessage(chatDialog, 0,
                object : EntityCallback<ArrayList<ConnectycubeChatMessage>> {
                    override fun onSuccess(
                        chatMessages: ArrayList<ConnectycubeChatMessage>, bundle: Bundle) {

                        val currentUser = ConnectycubeChatService.getInstance().getUser()
                        val currentUserId = currentUser.id

                        // Mark messages not yet read by the current user as read
                        chatMessages.filter { it.readIds.contains(currentUserId) == false }
                            .forEach { markMessageRead(it) }

                        // The returned order is reversed before it becomes the list that
                        // appendMessage later extends at its end.
                        cont.resume(chatMessages.reversed())
                    }

                    override fun onError(e: ResponseException) {
                        cont.resumeWithException(e)
                    }
                })
        }

    /**
     * Finds the Parse user whose cubeUserId equals the dialog's recipientId; resumes with the
     * user, or throws the ParseException, which the scope's handler logs.
     */
    private suspend fun getParseUser(): ParseUser? = suspendCancellableCoroutine {cont ->
        ParseUser.getQuery()
            .whereEqualTo("cubeUserId", chatDialog.recipientId)
            ?.getFirstInBackground(object : GetCallback<ParseUser>{
                override fun done(user: ParseUser?, e: ParseException?) {
                    if(e == null){
                        cont.resume(user)
                    }
                    else {
                        cont.resumeWithException(e)
                    }
                }
            })
    }

    /**
     * Copies the list before adding, so the previous value held by observers stays unchanged.
     */
    private fun appendMessage(message: ConnectycubeChatMessage) {
        val messages = connectycubeChatMessages.value?.toMutableList()
        messages?.add(message)
        connectycubeChatMessages.value = messages
    }

    private val messageStatusListener = object : MessageStatusListener {
        override fun processMessageDelivered(messageId: String, dialogId: String, userId: Int) {
            // Events for messages not in the list, such as those arriving before the history has
            // loaded, are dropped.
            val pair = getMessageWithIndex(messageId) ?: return
            val index = pair.first
            val msg = pair.second

            // Only events for this dialog change the message, and a user is never added twice:
            // deliveredIds [3] with userId 3 stays [3], and with userId 5 it becomes [3, 5].
            if (chatDialog.dialogId == dialogId) {
                val newDeliveredIds: ArrayList<Int> = ArrayList()
                if (msg.deliveredIds != null) {
                    newDeliveredIds.addAll(msg.deliveredIds)
                }
                if (!newDeliveredIds.contains(userId)) {
                    newDeliveredIds.add(userId)
                }
                msg.deliveredIds = newDeliveredIds

                // The message object is changed in place; the list is copied and reassigned only
                // so that LiveData emits again.
                connectycubeChatMessages.value?.toMutableList()?.also {
                    it[index] = msg
                }?.let {
                    connectycubeChatMessages.value = it
                }
            }
        }

        // Same steps as processMessageDelivered, applied to readIds instead of deliveredIds.
        override fun processMessageRead(messageId: String, dialogId: String, userId: Int) {
            val pair = getMessageWithIndex(messageId) ?: return
            val index = pair.first
            val msg = pair.second

            if (chatDialog.dialogId == dialogId) {
                val newReadIds: ArrayList<Int> = ArrayList()
                if (msg.readIds != null) {
                    newReadIds.addAll(msg.readIds)
                }
                if (!newReadIds.contains(userId)) {
                    newReadIds.add(userId)
                }
                msg.readIds = newReadIds

                connectycubeChatMessages.value?.toMutableList()?.also {
                    it[index] = msg
                }?.let {
                    connectycubeChatMessages.value = it
                }
            }
        }
    }

    private val chatDialogMessageListener = object : ChatDialogMessageListener {
        override fun processMessage(
            dialogId: String,
            connectycubeChatMessage: ConnectycubeChatMessage,
            senderId: Int
        ) {
            // Incoming messages are appended and then marked read for the current user.
            appendMessage(connectycubeChatMessage)
            markMessageRead(connectycubeChatMessage)
        }

        override fun processError(
            s: String, e: ChatException,
            connectycubeChatMessage: ConnectycubeChatMessage, integer: Int) {
            Log.e("Chat", "get dialog error", e)
        }
    }

    private val chatDialogMessageSentListener = object : ChatDialogMessageSentListener {
        // The current user's own messages join the list only when the service reports them sent; a
        // failed send adds nothing.
        override fun processMessageSent(dialogId: String, message: ConnectycubeChatMessage) {
            appendMessage(message)
        }

        override fun processMessageFailed(s: String, connectycubeChatMessage: ConnectycubeChatMessage) {
        }
    }

    /**
     * Looks up the recipient's Parse objectId before queuing the request; if the lookup fails or
     * finds no user, the callback is not called. Neither isBlockByCurrentUser nor status changes
     * here.
     */
    fun blockUser(callback: Callback<Response<BlockUserResponse>>){
        launch {
            getParseUser()?.let {
                APIServiceClient.getServices()
                    .blockUser(it.objectId)
                    .enqueue(callback)
            }
        }
    }

    /**
     * Same flow as blockUser, sending the unblock request instead.
     */
    fun unblockUser(callback: Callback<Response<BlockUserResponse>>){
        launch {
            getParseUser()?.let {
                APIServiceClient.getServices()
                    .unblockUser(it.objectId)
                    .enqueue(callback)
            }
        }
    }

    /**
     * Linear search by id that returns the position and the message together, or null for a null
     * id or no match.
     */
    private fun getMessageWithIndex(messageId: String?): Pair<Int, ConnectycubeChatMessage>? {
        if (messageId == null) return null

        return connectycubeChatMessages.value?.withIndex()
            ?.find { it.value.id == messageId }?.let {
                Pair(it.index, it.value)
            }
    }

    /**
     * Errors from readMessage are printed and swallowed, so one failing message does not stop the
     * marking loop in getChatMessage.
     */
    private fun markMessageRead(connectycubeChatMessage: ConnectycubeChatMessage) {
        try {
            chatDialog.readMessage(connectycubeChatMessage)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
