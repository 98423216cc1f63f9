package com.garnera.roni.motsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.garnera.roni.motsystem.Session.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class WelcomeActivityTest extends BackendTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private SessionManager session;

    @Before
    public void signedOut() {
        app.getSharedPreferences("UserData", 0).edit().clear().commit();
        session = new SessionManager(app);
    }

    private WelcomeActivity signIn(String email, String password) {
        WelcomeActivity screen = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.btnLogin).performClick();
        return screen;
    }

    @Test
    public void theRightPasswordFillsTheSessionAndOpensLoadingPage() {
        signIn("jo@example.com", "letmein");
        PhoneHost.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);

        assertEquals(LoadingPage.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(session.isLoggedIn());
        assertEquals(1, session.GetID());
        assertEquals("Jo", session.GetName());
        assertEquals("Jo Garage", session.GetCompanyName());
        assertEquals("jo@example.com", session.GetEmail());
    }

    @Test
    public void aWrongPasswordIsRefused() {
        signIn("jo@example.com", "guess");
        PhoneHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Wrong e-mail or password.", ShadowToast.getTextOfLatestToast());
        assertFalse(session.isLoggedIn());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anEmptyFieldIsMarkedAndNothingIsPosted() throws Exception {
        backend.stop();
        WelcomeActivity screen = signIn("jo@example.com", "");
        Thread.sleep(500);
        PhoneHost.idleUntil(() -> true);

        assertEquals("Password is required!", ((EditText) screen.findViewById(R.id.password)).getError().toString());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSignedInStartSkipsTheForm() {
        session.SetLogin(true);
        WelcomeActivity screen = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        assertTrue(screen.isFinishing());
        assertEquals(LoadingPage.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signOutReturnsToTheSignInScreen() {
        session.SetLogin(true);
        MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();

        shadowOf(page).clickMenuItem(R.id.SignOut);

        assertFalse(session.isLoggedIn());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }
}
