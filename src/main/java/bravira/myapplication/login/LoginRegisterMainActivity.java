package bravira.myapplication.login;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import bravira.myapplication.MainActivity;
import bravira.myapplication.R;
import bravira.myapplication.messenger.ChatService;
import bravira.myapplication.profile.ProfileActivity;
import bravira.myapplication.util.FullScreenProgressDialog;

/**
 * Log in with username and password, or start sign-up. Sign-up goes on in ProfileActivity with
 * the email, username and password typed here.
 */
public class LoginRegisterMainActivity extends BaseLoginActivity implements View.OnClickListener {

    private EditText etEmail;
    private EditText etUsername;
    private EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_register);

        etEmail = (EditText) findViewById(R.id.et_login_email);
        etUsername = (EditText) findViewById(R.id.et_login_username);
        etPassword = (EditText) findViewById(R.id.et_login_password);
        Button btnLogin = (Button) findViewById(R.id.btn_login);
        Button btnRegister = (Button) findViewById(R.id.btn_register);
        btnLogin.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                login();
                break;
            case R.id.btn_register:
                register();
                break;
        }
    }

    /**
     * Logs in to Parse, then to the chat service the same way SplashActivity does. Only when both
     * succeed does the home screen open; otherwise a message is shown and the form stays.
     */
    private void login() {
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.login_error_empty_login, Toast.LENGTH_SHORT).show();
            return;
        }

        final FullScreenProgressDialog dialog = FullScreenProgressDialog.newInstance();
        dialog.show(getSupportFragmentManager(), "LOGIN");
        ParseUser.logInInBackground(username, password, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (user == null) {
                    dialog.dismiss();
                    // Parse answers wrong credentials with OBJECT_NOT_FOUND.
                    int message = (e != null && e.getCode() == ParseException.OBJECT_NOT_FOUND)
                            ? R.string.login_error_wrong_credentials
                            : R.string.login_error_failed;
                    Toast.makeText(LoginRegisterMainActivity.this, message, Toast.LENGTH_SHORT).show();
                    return;
                }
                ChatService.getInstance().loginOrRegisterChatService(LoginRegisterMainActivity.this, user, new ChatService.LoginHandler() {
                    @Override
                    public void onLoginResult(boolean result) {
                        dialog.dismiss();
                        if (result) {
                            MainActivity.ActionHomeActivity(LoginRegisterMainActivity.this);
                        } else {
                            Toast.makeText(LoginRegisterMainActivity.this, R.string.login_error_chat, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * ProfileActivity signs up only when no user is logged in, so a user left from an earlier
     * log-in is logged out first.
     */
    private void register() {
        String email = etEmail.getText().toString().trim();
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString();
        if (email.isEmpty() || username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.login_error_empty_register, Toast.LENGTH_SHORT).show();
            return;
        }
        if (ParseUser.getCurrentUser() != null) {
            ParseUser.logOut();
        }
        ProfileActivity.ActionUpdateProfile(this, email, username, password);
    }
}
