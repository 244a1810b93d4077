/*
 * Holds conversation screen state as LiveData: chat dialogs loaded through ChatService, pending
 * chat requests from a network call, and a loading flag. loadConversation sets the flag, requests
 * dialogs, and on either callback clears the flag. On success it publishes the dialogs as
 * Conversation objects. The request LiveData is built lazily, only when waitingConversationList is
 * first read.
 */
package bravira.myapplication.messenger.conversation

import android.os.Bundle
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.connectycube.chat.model.ConnectycubeChatDialog
import com.connectycube.core.EntityCallback
import com.connectycube.core.exception.ResponseException
import bravira.myapplication.messenger.ChatService
import bravira.myapplication.model.ChatRequest
import bravira.myapplication.model.ChatRequestResponse
import bravira.myapplication.network.APIServiceClient
import bravira.myapplication.network.NetworkLiveData
import bravira.myapplication.network.Response
import bravira.myapplication.network.Status

class ConversationListViewModel : ViewModel() {

    private val isLoadingInternal: MutableLiveData<Boolean> = MutableLiveData(false)
    /**
     * Created on first access through waitingConversationList, not when the ViewModel is
     * constructed.
     */
    private val chatRequestLiveData: NetworkLiveData<Response<ChatRequestResponse>> by lazy { NetworkLiveData(APIServiceClient.getServices().requestList(), false) }
    private val conversationListInternal: MutableLiveData<List<Conversation>> by lazy { MutableLiveData<List<Conversation>>() }

    val isLoading: LiveData<Boolean> = isLoadingInternal
    val conversationList: LiveData<List<Conversation>> = conversationListInternal

    val waitingConversationList: LiveData<List<ChatRequest>> by lazy {
        Transformations.map(chatRequestLiveData) { chatRequestsResponse ->
            if (chatRequestsResponse.status == Status.SUCCESS && chatRequestsResponse.data?.data?.result != null) {
                chatRequestsResponse.data!!.data!!.result
            } else {
                listOf()
            }
        }
    }

    /**
     * With showLoadingDialog false the flag is never touched, so a silent refresh leaves isLoading
     * unchanged.
     */
    fun loadConversation(showLoadingDialog: Boolean = true) {
        if (showLoadingDialog) {
            isLoadingInternal.value = true
        }
        ChatService.getInstance()
            .getConversations(object : EntityCallback<ArrayList<ConnectycubeChatDialog>> {
                override fun onSuccess(
                    connectycubeChatDialogs: ArrayList<ConnectycubeChatDialog>,
                    bundle: Bundle
                ) {
                    // LiveData value assignment must happen on the main thread, so this relies on
                    // the callback arriving there.
                    conversationListInternal.value = connectycubeChatDialogs.map { ConnectycubeConversation(it) }
                    if (showLoadingDialog) {
                        isLoadingInternal.value = false
                    }
                }

                // On failure conversationList keeps whatever it held before; only the loading flag
                // is reset.
                override fun onError(e: ResponseException) {
                    Log.e(this.javaClass.simpleName, "loadConversation error", e)
                    if (showLoadingDialog) {
                        isLoadingInternal.value = false
                    }
                }
            })
    }
}
