package bravira.myapplication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import bravira.myapplication.login.LoginRegisterMainActivity;
import bravira.myapplication.testing.ServerTestCase;

public class StartupTest extends ServerTestCase {

    @Test
    public void newInstallGoesToLogin() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor("next screen", () -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(LoginRegisterMainActivity.class.getName(), next.getComponent().getClassName());
    }
}
