/*
 * Builds a ProfileViewModel for the given user, marking it as the current user when its objectId
 * equals the signed-in user's.
 */
package bravira.myapplication.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.parse.ParseUser

class ProfileViewModelFactory(val user: ParseUser): ViewModelProvider.Factory {
    override fun <T: ViewModel> create(modelClass: Class<T>): T{
        return ProfileViewModel(user, user.objectId == ParseUser.getCurrentUser()?.objectId) as T
    }
}
