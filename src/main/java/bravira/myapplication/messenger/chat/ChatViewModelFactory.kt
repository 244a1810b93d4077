/*
 * Builds a ChatViewModel for one given dialog, because that view model needs the dialog in its
 * constructor. A request for any other view model class throws IllegalArgumentException.
 */
package bravira.myapplication.messenger.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.connectycube.chat.model.ConnectycubeChatDialog

class ChatViewModelFactory(

    private val chatDialog: ConnectycubeChatDialog

) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(ChatViewModel::class.java)) {
            return ChatViewModel(chatDialog) as T
        } else {
            throw IllegalArgumentException("ChatViewModel required")
        }
    }
}
