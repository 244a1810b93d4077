/*
 * Shows one chat dialog passed in through the intent, lists its messages and sends text or image
 * messages to it. onCreate reads the dialog, builds a ChatViewModel for it, and ties the view
 * model's messages and status LiveData to the adapter and the input controls. Only the READY
 * status enables sending. A picked or photographed image goes from onActivityResult to sendImage,
 * which uploads it and then sends it through sendChatMessage. Blocking and unblocking go through
 * the view model, then refetch the current Parse user before closing the screen or reloading
 * messages.
 */
package bravira.myapplication.messenger.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.connectycube.chat.ConnectycubeChatService
import com.connectycube.chat.model.ConnectycubeAttachment
import com.connectycube.chat.model.ConnectycubeChatDialog
import com.connectycube.chat.model.ConnectycubeChatMessage
import com.connectycube.core.EntityCallback
import com.connectycube.core.exception.ResponseException
import com.connectycube.storage.ConnectycubeStorage
import com.connectycube.storage.model.ConnectycubeFile
import com.parse.GetCallback
import com.parse.ParseUser
import org.jivesoftware.smack.SmackException
import retrofit2.Call
import retrofit2.Callback
import bravira.myapplication.R
import bravira.myapplication.databinding.ActivityMessagesListBinding
import bravira.myapplication.messenger.ChatService
import bravira.myapplication.network.BlockUserResponse
import bravira.myapplication.network.Response
import bravira.myapplication.util.ImagePicker
import java.io.IOException

class ChatActivity : AppCompatActivity() {
    /**
     * Stays null when the intent has no ConnectycubeChatDialog extra; viewModel then stays null
     * too, and every call made through it becomes a no-op.
     */
    private var chatDialog: ConnectycubeChatDialog? = null
    private var chatMessagesRecyclerView: RecyclerView? = null
    private var editTextMessage: EditText? = null
    /**
     * Lazy because ImagePicker takes the activity itself; the one instance both shows the chooser
     * and later supplies lastTakePhoneImage in onActivityResult.
     */
    private val picker: ImagePicker by lazy {
        ImagePicker(this)
    }
    private val chatAdapter = ChatAdapter(this)
    /**
     * Assigned only in onCreate, and only when a dialog came with the intent.
     */
    var viewModel: ChatViewModel? = null

    private lateinit var binding: ActivityMessagesListBinding

    companion object {
        const val INTENT_EXTRA_CHAT_DIALOG = "chatDialog"
        private val TAG = ChatActivity::class.java.simpleName
        @JvmStatic
        var activeChatDialogId: String? = null
            private set
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_messages_list)

        binding.lifecycleOwner = this

        chatMessagesRecyclerView = binding.listChatMessages
        editTextMessage = binding.editChatMessage

        // The safe cast yields null instead of throwing when the extra is missing or of another
        // type.
        val dialog = intent.getSerializableExtra(INTENT_EXTRA_CHAT_DIALOG) as? ConnectycubeChatDialog
        dialog?.also {
            chatDialog = it

            // The factory is only used when no ChatViewModel exists yet for this activity;
            // otherwise the stored instance is returned.
            val viewModelFactory = ChatViewModelFactory(it)
            viewModel = ViewModelProviders.of(this, viewModelFactory)
                .get(ChatViewModel::class.java)
        }

        // Assigned even when no dialog arrived, in which case it becomes null.
        activeChatDialogId = chatDialog?.dialogId

        binding.chatTitle.text = chatDialog?.name

        val layoutManager = LinearLayoutManager(this)
        // Fills the list from the bottom, so the newest messages sit next to the input.
        layoutManager.stackFromEnd = true
        chatMessagesRecyclerView?.layoutManager = layoutManager
        chatMessagesRecyclerView?.adapter = chatAdapter

        // Each list emitted by the view model replaces the adapter's contents.
        viewModel?.messages?.observe(this, Observer {
            chatAdapter.submitList(it)
        })

        setupStatusListener(viewModel)

        binding.btnBack.setOnClickListener {
            finish()
        }

        binding.buttonChatSend.setOnClickListener { onSendChatClick() }
        binding.buttonChatAttachment.setOnClickListener { picker.showChoosePhotoDialog() }
        binding.btnMenu.setOnClickListener { v ->
            showPopup(v)
        }

        // Scrolls only when the insert starts at the last position, such as one message appended:
        // with 10 items after the insert, positionStart 9 equals 10 - 1 and scrolls. A load of 10
        // items starting at 0 does not.
        chatAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                if (positionStart == chatAdapter.itemCount - 1) {
                    chatMessagesRecyclerView?.smoothScrollToPosition(chatAdapter.itemCount - 1)
                }
            }
        })

        // A null or unlisted status gets the placeholder hint but still leaves input disabled,
        // because only READY enables the controls.
        viewModel?.status?.observe(this, Observer { status ->
            val inputHint = when (status) {
                ChatStatus.READY -> getString(R.string.chat_text_input_placeholder)
                ChatStatus.BLOCKED -> getString(R.string.chat_blocked)
                ChatStatus.LOADING -> getString(R.string.loading)
                else -> getString(R.string.chat_text_input_placeholder)
            }
            val enable = status == ChatStatus.READY
            binding.buttonChatAttachment.isEnabled = enable
            binding.buttonChatSend.isEnabled = enable
            editTextMessage?.isEnabled = enable
            editTextMessage?.hint = inputHint
        })

        // Called after both observers are attached, so the loaded messages and status changes
        // reach the adapter and the controls.
        viewModel?.loadMessage()
    }

    /**
     * Block and unblock are shown as a pair toggled by isBlockByCurrentUser, so exactly one is
     * visible; the flag item is always hidden and returns false if reached.
     */
    private fun showPopup(v: android.view.View) {
        val popup = PopupMenu(this, v)
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_block_user -> {
                    showBlockUser()
                    true
                }
                R.id.action_unblock_user -> {
                    unblockUser()
                    true
                }
                R.id.action_flag -> false
                else -> false
            }
        }
        popup.inflate(R.menu.menu_show_secret_new)
        // With no view model the user counts as not blocked, so the block item is offered.
        val blockedUser = viewModel?.isBlockByCurrentUser ?: false
        val itemBlock = popup.menu.findItem(R.id.action_block_user)
        itemBlock.isVisible = !blockedUser
        val itemUnblock = popup.menu.findItem(R.id.action_unblock_user)
        itemUnblock.isVisible = blockedUser
        val flagItem = popup.menu.findItem(R.id.action_flag)
        flagItem.isVisible = false
        popup.show()
    }

    /**
     * Asks for confirmation first; only the positive button starts the block request.
     */
    private fun showBlockUser() {
        MaterialDialog.Builder(this)
            .title(R.string.alert_block_user_title)
            .content(R.string.alert_block_user_messge_in_chat)
            .titleColor(resources.getColor(R.color.atlas_text_black))
            .contentColor(resources.getColor(R.color.atlas_text_black))
            .positiveText("確定")
            .callback(object : MaterialDialog.ButtonCallback() {
                override fun onPositive(dialog: MaterialDialog) {
                    viewModel?.blockUser(object : Callback<Response<BlockUserResponse>> {
                        override fun onResponse(
                            call: Call<Response<BlockUserResponse>>,
                            response: retrofit2.Response<Response<BlockUserResponse>>
                        ) {
                            // An HTTP error status is a failed block, logged as a failed call is.
                            if (!response.isSuccessful) {
                                android.util.Log.e("Chat", "Block user error: HTTP " + response.code())
                                return
                            }
                            // After the toast the Parse user is refetched. Because a refetch error
                            // is only printed, the broadcast and finish() run whether or not it
                            // succeeded.
                            Toast.makeText(
                                this@ChatActivity,
                                R.string.alert_block_user_success,
                                Toast.LENGTH_LONG
                            ).show()
                            ParseUser.getCurrentUser().fetchInBackground(GetCallback<ParseUser> { _, e ->
                                e?.printStackTrace()
                                val broadcast = Intent("com.bravira.action.reloadpost")
                                sendBroadcast(broadcast)
                                finish()
                            })
                        }

                        // A transport failure is only logged; the user gets no message and the
                        // screen stays open.
                        override fun onFailure(call: Call<Response<BlockUserResponse>>, t: Throwable) {
                            android.util.Log.e("Chat", "Block user error", t)
                        }
                    })
                }
            })
            .negativeText("取消")
            .build()
            .show()
    }

    /**
     * Unlike blocking, unblocking starts at once, with no confirmation dialog.
     */
    private fun unblockUser() {
        viewModel?.unblockUser(object : retrofit2.Callback<Response<BlockUserResponse>> {
            override fun onFailure(call: retrofit2.Call<Response<BlockUserResponse>>, t: Throwable) {
                android.util.Log.e("Chat", "Unblock user error", t)
            }

            override fun onResponse(
                call: retrofit2.Call<Response<BlockUserResponse>>,
                response: retrofit2.Response<Response<BlockUserResponse>>
            ) {
                if (!response.isSuccessful) {
                    android.util.Log.e("Chat", "Unblock user error: HTTP " + response.code())
                    return
                }
                // Messages are reloaded after the user is refetched so the chat reflects the
                // lifted block; a failed refetch is only logged.
                ParseUser.getCurrentUser().fetchInBackground(GetCallback<ParseUser> { _, e ->
                    e?.printStackTrace()
                    viewModel?.loadMessage()
                })
            }

        })
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cleared only while it is still this chat's id, not that of a chat opened since.
        if (activeChatDialogId == chatDialog?.dialogId) activeChatDialogId = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Non-OK results, cancelling included, send nothing.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        // Other request codes are ignored.
        when (requestCode) {
            // image picked from the gallery
            100 -> sendImage(data?.data)
            // photo taken with the camera
            200 -> sendImage(picker.lastTakePhoneImage)
        }
    }

    /**
     * Message status tracking needs the chat service's status manager. If it is absent, a login or
     * registration with the current Parse user is tried first. Afterwards setupListener gets
     * whatever manager the service then holds, whether the login succeeded or not.
     */
    private fun setupStatusListener(viewModel: ChatViewModel?) {
        val messagesStatusManager = ConnectycubeChatService.getInstance().messageStatusesManager
        if (messagesStatusManager != null) {
            viewModel?.setupListener(messagesStatusManager)
        } else {
            Log.w(TAG, "Messasge status manager is null")
            ChatService.getInstance().loginOrRegisterChatService(this, ParseUser.getCurrentUser(), object : ChatService.LoginHandler {
                override fun onLoginResult(success: Boolean) {
                    viewModel?.setupListener(ConnectycubeChatService.getInstance()?.messageStatusesManager)
                }
            })
        }
    }

    private fun sendImage(imageUri: Uri?) {
        // A missing image URI returns without a message or toast.
        if (imageUri == null) {
            return
        }
        try {
            // The image is rotated to its proper orientation and written to a temporary file,
            // which is then uploaded.
            val image: Bitmap = picker.fixOrientation(imageUri)
            val file = picker.createTmpImageFile(image)
            val task = ConnectycubeStorage.uploadFileTask(file, true)
            // The message is sent only once the upload succeeds; on an upload error nothing is
            // sent, the error is logged and the user is told.
            task.performAsync(object : EntityCallback<ConnectycubeFile?> {
                override fun onSuccess(connectycubeFile: ConnectycubeFile?, bundle: Bundle?) {
                    // The attachment carries the uploaded file's id and public URL, and
                    // sendChatMessage gives it its own body text.
                    val attachment = ConnectycubeAttachment("image")
                    attachment.id = connectycubeFile?.id.toString()
                    attachment.url = connectycubeFile?.publicUrl
                    sendChatMessage(null, attachment)
                }

                override fun onError(e: ResponseException) {
                    Log.e(TAG, "Sent image error", e)
                    Toast.makeText(this@ChatActivity, R.string.register_error_msg_unknown_reason, Toast.LENGTH_SHORT).show()
                }
            })
            // deleteOnExit only schedules deletion for when the JVM exits, and runs right after
            // the asynchronous upload has started.
            file.deleteOnExit()
        } catch (e: IOException) {
            Log.e(TAG, "Sent image error", e)
        }
    }

    private fun onSendChatClick() {
        // A LOADING or null status does nothing, and BLOCKED only shows a toast.
        when (viewModel?.status?.value) {
            ChatStatus.BLOCKED -> {
                Toast.makeText(this, "Can't send a message, You have been blocked", Toast.LENGTH_SHORT).show()
            }
            ChatStatus.READY -> {
                val messageText: String = editTextMessage?.text?.trim().toString()
                // A blank message returns without sending and leaves the input as it is.
                if (messageText.isBlank()) {
                    return
                } else {
                    sendChatMessage(messageText, null)
                }
            }
            else -> {}
        }

    }

    /**
     * When an attachment is given, the body is a fixed string resource and text is ignored;
     * otherwise text becomes the body.
     */
    private fun sendChatMessage(text: String?, attachment: ConnectycubeAttachment?) {
        val chatMessage = ConnectycubeChatMessage()

        if (attachment != null) {
            chatMessage.addAttachment(attachment)
            chatMessage.body = getString(R.string.chat_attachment)
        } else {
            chatMessage.body = text
        }
        chatMessage.isSaveToHistory = true
        // Seconds rather than milliseconds: 12_345 ms becomes 12 by integer division.
        chatMessage.dateSent = System.currentTimeMillis() / 1000
        chatMessage.isMarkable = true
        try {
            // The input is cleared only if sendMessage returns; on either exception the text stays
            // so the user can try again. With no dialog nothing is sent, yet the input is still
            // cleared.
            chatDialog?.sendMessage(chatMessage)
            editTextMessage?.setText("")
        } catch (e: SmackException.NotConnectedException) {
            Log.w(TAG, e)
            Toast.makeText(this, "Can't send a message, You are not connected to chat", Toast.LENGTH_SHORT).show()
        } catch (e: InterruptedException) {
            Log.w(TAG, e)
            Toast.makeText(this, "Can't send a message, You are not connected to chat", Toast.LENGTH_SHORT).show()
        }
    }
}
