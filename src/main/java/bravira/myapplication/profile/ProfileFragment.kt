/*
 * Shows one user's profile, either the one passed in the arguments or else the signed-in user.
 * onCreateView builds a ProfileViewModel through ProfileViewModelFactory, wires the binding's
 * buttons and observes the model's post list and background image. When the fragment was opened
 * with a chat request, the accept and reject buttons send it to the API. On a successful answer
 * the fragment pops itself off the back stack, and an accept may first open the chat screen.
 */
package bravira.myapplication.profile

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.parse.ParseUser

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import bravira.myapplication.R
import bravira.myapplication.databinding.FragmentProfileBinding
import bravira.myapplication.messenger.chat.ChatHelper
import bravira.myapplication.model.ChatRequest
import bravira.myapplication.model.Gender
import bravira.myapplication.network.APIServiceClient
import bravira.myapplication.network.SimplyResult
import bravira.myapplication.setting.SettingFragment
import bravira.myapplication.util.FullScreenProgressDialog

class ProfileFragment : Fragment() {

    companion object {
        val BUNDLE_ARGS_USER = "user"
        val BUNDLE_ARGS_CHAT_REQUEST = "chat_request"
        /**
         * Stores both values under the keys that onCreateView reads back, so only fragments made
         * here can answer a chat request.
         */
        fun fromChatRequest(chatRequest: ChatRequest, user: ParseUser): ProfileFragment {
            return ProfileFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(BUNDLE_ARGS_USER, user)
                    putParcelable(BUNDLE_ARGS_CHAT_REQUEST, chatRequest)
                }
            }
        }
    }

    /**
     * Both are set in onCreateView before any listener or observer is registered, and every
     * callback below relies on that.
     */
    private lateinit var profileViewModel: ProfileViewModel
    private lateinit var binding: FragmentProfileBinding
    /**
     * Stays null unless the fragment was created by fromChatRequest, and then handleChatRequest
     * returns early.
     */
    private var chatRequest: ChatRequest? = null
    /**
     * Shown while ChatHelper opens the chat screen and dismissed from its completion callback.
     */
    val loadingDialog = FullScreenProgressDialog.newInstance()

    private val postsAdapter = PostsAdapter()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val user: ParseUser = arguments?.getParcelable(BUNDLE_ARGS_USER) ?: ParseUser.getCurrentUser()
        chatRequest = arguments?.getParcelable(BUNDLE_ARGS_CHAT_REQUEST)
        val factory = ProfileViewModelFactory(user)
        // The factory is used only when no ProfileViewModel exists yet for this fragment, so a
        // recreated view reuses the model and its loaded data.
        profileViewModel = ViewModelProviders.of(this, factory).get(ProfileViewModel::class.java)

        binding = FragmentProfileBinding.inflate(inflater, container, false)
        binding.viewModel = profileViewModel

        // The binding types these views as nullable, so each listener is set only when its view
        // exists in the inflated layout.
        binding.moreButton?.setOnClickListener { goSettingPage() }
        binding.editProfileButton?.setOnClickListener { goProfilePage() }

        binding.btnAccept?.setOnClickListener { handleChatRequest(true) }
        binding.btnReject?.setOnClickListener { handleChatRequest(false) }

        binding.verifyEmail?.setOnClickListener { sentVerifyEmail() }

        // Gender.hidden falls to else. For example, a stored "Male" is lowercased to "male",
        // becomes Gender.male and shows ic_male.
        val genderImageId = when (profileViewModel.gender) {
            Gender.male -> R.mipmap.ic_male
            Gender.female -> R.mipmap.ic_female
            else -> null
        }

        genderImageId?.let {
            binding.ivGender.setImageResource(it)
            binding.ivGender.visibility = View.VISIBLE
        } ?: run {
            // INVISIBLE rather than GONE keeps the icon's space in the layout.
            binding.ivGender.visibility = View.INVISIBLE
        }

        binding.postList.adapter = postsAdapter
        binding.postList.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

        // Runs last because its observers write into binding and postsAdapter, which must already
        // be set up.
        bindUI()
        return binding.root
    }

    private fun bindUI() {
        // The first getSecret call creates the LiveData and starts the Parse query. The
        // viewLifecycleOwner removes the observers when the view is destroyed.
        profileViewModel.getSecret().observe(viewLifecycleOwner, androidx.lifecycle.Observer {secret ->
            postsAdapter.submitList(secret)
        })

        profileViewModel.getBackgroundImage().observe(viewLifecycleOwner, androidx.lifecycle.Observer { imgUrl ->
            Glide.with(this@ProfileFragment).load(imgUrl).into(binding.backgroundImage)
        })
    }

    /**
     * Only the HTTP status decides which toast appears. The response body is not read.
     */
    private fun sentVerifyEmail() {
        APIServiceClient.getServices()
            .verifyEmail(profileViewModel.userName)
            .enqueue(object: Callback<bravira.myapplication.network.Response<SimplyResult>> {
                override fun onFailure(
                    call: Call<bravira.myapplication.network.Response<SimplyResult>>,
                    t: Throwable
                ) {
                    // A network failure shows the same message as an error status from the server.
                    Toast.makeText(context, R.string.register_error_msg_unknown_reason, Toast.LENGTH_SHORT).show()
                }

                override fun onResponse(
                    call: Call<bravira.myapplication.network.Response<SimplyResult>>,
                    response: Response<bravira.myapplication.network.Response<SimplyResult>>
                ) {
                    if (response.isSuccessful)
                        Toast.makeText(context, "Email sent", Toast.LENGTH_SHORT).show()
                    else
                        Toast.makeText(context, R.string.register_error_msg_unknown_reason, Toast.LENGTH_SHORT).show()
                }

            })
    }

    /**
     * Adding to the back stack lets the back button return to this profile.
     */
    private fun goSettingPage() {
        activity?.supportFragmentManager?.beginTransaction()
            ?.replace(R.id.main_fragment, SettingFragment())
            ?.addToBackStack(null)
            ?.commit()
    }

    /**
     * Does nothing while the fragment is detached and activity is null.
     */
    private fun goProfilePage() {
        activity?.run {
            startActivity(Intent(this, ProfileActivity::class.java))
        }
    }

    private fun handleChatRequest(acceptUser: Boolean) {
        val userId = profileViewModel.userId
        val chatRequestId = chatRequest?.id
        val currentUserId = ParseUser.getCurrentUser().objectId
        // Returns without a network call when the shown profile is the signed-in user or no chat
        // request was passed.
        if (userId == currentUserId || chatRequestId == null) {
            Log.e(this.javaClass.simpleName, "Cannot handle chat request on current user")
            return
        }

        // Accepting and rejecting share the same guard. Only accept may open a chat before
        // leaving.
        if (acceptUser) {
            APIServiceClient.getServices().acceptChatRequest(chatRequestId)
                .enqueue(object : Callback<bravira.myapplication.network.Response<SimplyResult>> {

                    override fun onFailure(
                        call: Call<bravira.myapplication.network.Response<SimplyResult>>,
                        t: Throwable
                    ) {
                        Log.e(this.javaClass.simpleName, t.localizedMessage)
                    }

                    override fun onResponse(
                        call: Call<bravira.myapplication.network.Response<SimplyResult>>,
                        response: Response<bravira.myapplication.network.Response<SimplyResult>>
                    ) {
                        // An error answer accepts nothing: the profile stays, as after a failure.
                        if (!response.isSuccessful) {
                            Log.e(this.javaClass.simpleName, response.message())
                            return
                        }
                        // Parse's getInt yields 0 for a missing key, so a user with no stored
                        // cubeUserId gets no chat screen, but the request still counts as
                        // accepted.
                        if (profileViewModel.cubeUserId != 0) {
                            loadingDialog.show(parentFragmentManager, "loading")
                            ChatHelper.openChatScreen(context, profileViewModel.cubeUserId, object : ChatHelper.ChatHelperCallback {
                                override fun completion() {
                                    loadingDialog.dismiss()
                                }
                            })
                        }
                        // Runs right away and does not wait for the chat screen's completion
                        // callback.
                        fragmentManager?.popBackStack()
                    }
                })
        } else {
            APIServiceClient.getServices().rejectChatRequest(chatRequestId)
                .enqueue(object : Callback<bravira.myapplication.network.Response<SimplyResult>>{
                    override fun onFailure(
                        call: Call<bravira.myapplication.network.Response<SimplyResult>>,
                        t: Throwable
                    ) {
                        Log.e(this.javaClass.simpleName, t.localizedMessage)
                    }

                    override fun onResponse(
                        call: Call<bravira.myapplication.network.Response<SimplyResult>>,
                        response: Response<bravira.myapplication.network.Response<SimplyResult>>
                    ) {
                        if (!response.isSuccessful) {
                            Log.e(this.javaClass.simpleName, response.message())
                            return
                        }
                        // A failed reject, like a failed accept, is only logged and leaves the
                        // profile on screen.
                        fragmentManager?.popBackStack()
                    }
                })
        }
    }
}
