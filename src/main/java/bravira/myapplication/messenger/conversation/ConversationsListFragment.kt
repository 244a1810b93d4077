/*
 * Shows the user's chat dialogs in a vertical list and pending chat requests in a horizontal
 * strip, both fed by LiveData from ConversationListViewModel through ListAdapters. Each resume
 * reloads the data and subscribes to incoming chat messages, and each message triggers another
 * reload; pause unsubscribes. Opening a dialog starts ChatActivity and remembers that
 * conversation, so that when a later diff moves it, the list scrolls to follow it. Tapping a chat
 * request fetches its user from Parse and opens a profile fragment. Deleting removes the dialog
 * through the REST service and reloads on success.
 */
package bravira.myapplication.messenger.conversation

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.connectycube.chat.ConnectycubeChatService
import com.connectycube.chat.ConnectycubeRestChatService
import com.connectycube.chat.IncomingMessagesManager
import com.connectycube.chat.exception.ChatException
import com.connectycube.chat.listeners.ChatDialogMessageListener
import com.connectycube.chat.model.ConnectycubeChatMessage
import com.connectycube.core.EntityCallback
import com.connectycube.core.exception.ResponseException
import com.parse.GetCallback
import com.parse.ParseUser
import bravira.myapplication.R
import bravira.myapplication.databinding.ActivityConversationsListBinding
import bravira.myapplication.messenger.chat.ChatActivity
import bravira.myapplication.model.ChatRequest
import bravira.myapplication.profile.ProfileFragment
import bravira.myapplication.util.FullScreenProgressDialog

class ConversationsListFragment : Fragment(), ConversationAdapter.ChatHandler,
    WaitingConversationAdapter.WaitingConversationHandler {

    companion object {
        private val TAG = ConversationsListFragment::class.java.simpleName
    }

    private lateinit var viewModel: ConversationListViewModel
    private lateinit var conversationAdapter: ConversationAdapter
    private lateinit var waitingConversationAdapter: WaitingConversationAdapter

    /**
     * One progress dialog instance is reused for every loading phase, and its isAdded flag decides
     * whether to show or dismiss it.
     */
    private val dialog: FullScreenProgressDialog = FullScreenProgressDialog.newInstance()
    /**
     * Read once when the fragment is constructed. If the chat service instance is null, this stays
     * null and message listening is skipped on every resume and pause.
     */
    private var incomingMessageManager: IncomingMessagesManager? = null

    /**
     * Set by openChat and cleared by scrollToLastConversation, so each opened chat causes at most
     * one scroll.
     */
    private var lastOpenedConversation: Conversation? = null
    private lateinit var conversationsList: RecyclerView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        viewModel = ViewModelProviders.of(this).get(ConversationListViewModel::class.java)
        conversationAdapter = ConversationAdapter(context, this)
        waitingConversationAdapter = WaitingConversationAdapter(this)
        val binding = ActivityConversationsListBinding.inflate(inflater, container, false)
        binding.lifecycleOwner = viewLifecycleOwner

        conversationsList = binding.conversationsList
        conversationsList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        conversationsList.adapter = conversationAdapter

        binding.waitingConversationsList.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        binding.waitingConversationsList.adapter = waitingConversationAdapter

        bindUI(binding)
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume picks up changes made while ChatActivity was in front.
        viewModel.loadConversation()
        incomingMessageManager?.addDialogMessageListener(dialogMessageListener)
    }

    override fun onPause() {
        super.onPause()
        // This pairs with the registration in onResume, so the listener is added once per visible
        // period and gets no messages while the fragment is paused.
        incomingMessageManager?.removeDialogMessageListrener(dialogMessageListener)
    }

    init {
        incomingMessageManager = ConnectycubeChatService.getInstance()?.incomingMessagesManager
    }

    /**
     * Looks up the remembered conversation by id in the current list and scrolls to that index.
     * The reference is cleared afterwards, even when the list has no value.
     */
    private fun scrollToLastConversation() {
        lastOpenedConversation ?: return

        var newItemPosition = -1
        viewModel.conversationList.value?.let {
            for (i in it.indices) {
                if (it[i].id == lastOpenedConversation?.id) {
                    newItemPosition = i
                    break
                }
            }
            conversationsList.scrollToPosition(newItemPosition)
        }
        lastOpenedConversation = null
    }

    private fun bindUI(binding: ActivityConversationsListBinding) {
        viewModel.conversationList.observe(viewLifecycleOwner, Observer {
            conversationAdapter.submitList(it)
        })

        viewModel.waitingConversationList.observe(viewLifecycleOwner, Observer {
            // The whole strip is hidden when there are no chat requests, so it takes no space.
            binding.waitingConversationsContainer.visibility = if (it.isEmpty()) View.GONE else View.VISIBLE
            waitingConversationAdapter.submitList(it)
        })

        viewModel.isLoading.observe(viewLifecycleOwner, Observer {
            // Shows the dialog only while loading and if it is not already attached; any other
            // state dismisses it if it is showing.
            if (it && !dialog.isAdded) {
                dialog.show(parentFragmentManager, "loading")
            } else {
                if (dialog.isAdded) {
                    dialog.dismiss()
                }
            }
        })

        (conversationsList.adapter)?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // A ListAdapter diff reports a moved item here. If the item now at toPosition has the
            // remembered conversation's id, the list scrolls to keep it in view.
            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
                if (lastOpenedConversation != null
                    && viewModel.conversationList.value?.get(toPosition)?.id == lastOpenedConversation?.id
                ) {
                    scrollToLastConversation()
                }
            }
        })
    }


    private val dialogMessageListener = object : ChatDialogMessageListener {
        override fun processMessage(dialogId: String?, message: ConnectycubeChatMessage?, senderId: Int?) {
            viewModel.conversationList.value?.let {
                var isConversationExist = false
                for (conversation in it) {
                    if (conversation.id == dialogId) {
                        isConversationExist = true
                        break
                    }
                }
                // Any incoming message reloads the list, passing false, unlike the plain call in
                // onResume.
                viewModel.loadConversation(false)
            }
        }

        override fun processError(
            dialogId: String?,
            exception: ChatException?,
            message: ConnectycubeChatMessage?,
            senderId: Int?
        ) {

        }
    }
    override fun openChat(conversation: Conversation) {
        val chatIntent = Intent(context, ChatActivity::class.java)
        // Only ConnectycubeConversation instances carry a chat dialog to pass on; other
        // conversations are ignored and not remembered.
        if (conversation is ConnectycubeConversation) {
            chatIntent.putExtra(ChatActivity.INTENT_EXTRA_CHAT_DIALOG, conversation.connectycubeChatDialog)
            startActivity(chatIntent)
            lastOpenedConversation = conversation
        }
    }

    override fun openChatRequest(chatRequest: ChatRequest) {
        // Looks up the request's user by id in the background; on failure it only logs, and no
        // profile opens.
        ParseUser.getQuery().getInBackground(chatRequest.userId, GetCallback<ParseUser> { user, e ->
            if (e != null) {
                Log.e(TAG, "Cannot load the request's user", e)
                return@GetCallback
            }

            val fragment = ProfileFragment.fromChatRequest(chatRequest, user)

            // Replaces the main container and adds the change to the back stack, so Back returns
            // to this list.
            fragmentManager?.beginTransaction()
                ?.addToBackStack(null)
                ?.replace(R.id.main_fragment, fragment)
                ?.commit()
        })
    }

    override fun deleteChat(conversation: Conversation) {
        // The cast throws ClassCastException for any conversation that is not a
        // ConnectycubeConversation.
        ConnectycubeRestChatService.deleteDialog((conversation as ConnectycubeConversation).dialogId, false)
            .performAsync(object : EntityCallback<Void> {
                override fun onSuccess(result: Void?, bundle: Bundle?) {
                    // Reloads on success so the deleted dialog leaves the list.
                    viewModel.loadConversation()
                }

                override fun onError(e: ResponseException) {
                    Log.e(TAG, "Delete dialog error", e)
                    // The toast is shown only while the fragment still has a context; the message
                    // is a generic one.
                    context?.let { Toast.makeText(it, R.string.register_error_msg_unknown_reason, Toast.LENGTH_SHORT).show() }
                }
            })
    }
}
