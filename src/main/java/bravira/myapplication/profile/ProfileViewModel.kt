/*
 * Exposes a Parse user's profile fields and two LiveData streams to the profile screen. Scalar
 * fields are read from the user when the model is created, but gender is re-read on each access.
 * The list of Secret objects is fetched only when getSecret is first called, and the background
 * image starts out holding the user's "picture" value.
 */
package bravira.myapplication.profile

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseQuery
import com.parse.ParseUser

import bravira.myapplication.model.Gender
import bravira.myapplication.model.Secret

class ProfileViewModel(private val user: ParseUser, val isCurrentUser: Boolean): ViewModel() {

    val userName = user.username

    val userId = user.objectId

    /**
     * Matching ignores case. A missing or unknown value gives Gender.hidden.
     */
    val gender: Gender
    get() = when (user.getString("gender")?.toLowerCase()) {
        "male" -> Gender.male
        "female" -> Gender.female
        else -> Gender.hidden
    }

    var cubeUserId: Int = user.getInt("cubeUserId")

    var emailVerified: Boolean = user.getBoolean("emailVerified")

    var userDescription: String = user.getString("about") ?: ""

    /**
     * The lazy block starts the query before returning, and the query's callback fills the value
     * later.
     */
    private val secretInternal: MutableLiveData<List<Secret>> by lazy {
        MutableLiveData<List<Secret>>().also {
            loadUserSecret()
        }
    }

    fun getSecret(): LiveData<List<Secret>> {
        return secretInternal
    }

    private val backgroundImage = MutableLiveData<String>(user.getString("picture"))

    fun getBackgroundImage(): LiveData<String> { return backgroundImage }

    /**
     * Fetches at most 50 Secret rows that belong to this user and are not hidden. On an error or a
     * null list the current value is kept, and calling this again replaces the list.
     */
    fun loadUserSecret() {
        ParseQuery<Secret>("Secret")
            .whereEqualTo("user", user)
            .whereEqualTo("hidden", false)
            .setLimit(50)
            .findInBackground(object: FindCallback<Secret>{
                override fun done(list: MutableList<Secret>?, e: ParseException?) {
                    if (e != null) { return }
                    list?.let {
                        secretInternal.value = it
                    }
                }

            })
    }
}
