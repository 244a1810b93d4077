package bravira.myapplication.login;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the log-in and sign-up screens.
 */
public class BaseLoginActivity extends AppCompatActivity {
}
