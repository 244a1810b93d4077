package bravira.myapplication.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.connectycube.auth.session.ConnectycubeSettings;
import com.parse.ParseUser;

import bravira.myapplication.R;
import bravira.myapplication.login.LoginRegisterMainActivity;
import bravira.myapplication.messenger.ChatService;

/**
 * Settings: the push-notification switch and log out.
 */
public class SettingFragment extends Fragment {

    /**
     * MainActivity reads "enablePush" from its own getPreferences file, which is named after the
     * activity.
     */
    private static final String PREFS_MAIN_ACTIVITY = "MainActivity";
    private static final String PREF_ENABLE_PUSH = "enablePush";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        final SharedPreferences preferences = requireContext().getSharedPreferences(PREFS_MAIN_ACTIVITY, Context.MODE_PRIVATE);
        SwitchCompat switchPush = (SwitchCompat) rootView.findViewById(R.id.switch_push);
        // Push is on until it is switched off, as MainActivity assumes.
        switchPush.setChecked(preferences.getBoolean(PREF_ENABLE_PUSH, true));
        switchPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean(PREF_ENABLE_PUSH, isChecked).apply();
                ConnectycubeSettings.getInstance().setEnablePushNotification(isChecked);
            }
        });

        rootView.findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
        return rootView;
    }

    /**
     * Ends both the Parse and the chat session, then shows the login screen in a new task, so Back
     * does not return to the logged-in screens.
     */
    private void logout() {
        ParseUser.logOut();
        ChatService.getInstance().logout();
        Intent intent = new Intent(requireContext(), LoginRegisterMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
