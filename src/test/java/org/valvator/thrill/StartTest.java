/*
 * Robolectric tests for the start of the app: the splash screen with and without a network, the
 * main activity's first start, which requests sign-up and opens the stream, and the sign-up
 * screen's own field checks. Results between screens are passed by hand with receiveResult, in the
 * order a device would deliver them.
 */
package org.valvator.thrill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The splash screen, the main activity's start and the sign-up screen. */
public class StartTest extends ThrillTestBase {

	@Test
	public void splashOpensMainActivityAfterThreeSeconds() {
		ThrillWelcomeScreen welcome = Robolectric.buildActivity(ThrillWelcomeScreen.class).setup().get();
		// Nothing starts before the splash delay; 3.1 s of looper time then passes just over three
		// seconds, after which the main activity is started and the splash finishes.
		assertEquals(null, nextStarted());
		ShadowLooper.idleMainLooper(3100, java.util.concurrent.TimeUnit.MILLISECONDS);
		Intent started = nextStarted();
		assertEquals(ThrillMmtActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void splashWithoutNetworkAsksForSettings() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// A null active network makes the splash ask through a network popup; its OK returns
		// RESULT_OK, and when that result reaches the splash, the system settings screen is
		// started.
		shadowOf(cm).setActiveNetworkInfo(null);
		ThrillWelcomeScreen welcome = Robolectric.buildActivity(ThrillWelcomeScreen.class).setup().get();
		Intent popUp = shadowOf(welcome).getNextStartedActivityForResult().intent;
		assertEquals(PopUp.POPUPTYPE.NETWORK_UNAVALABLE.getCode(), popUp.getIntExtra("popUpType", -1));
		PopUp shown = Robolectric.buildActivity(PopUp.class, popUp).setup().get();
		shown.findViewById(R.id.ok_image).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(shown).getResultCode());
		shadowOf(welcome).receiveResult(popUp, Activity.RESULT_OK, new Intent());
		assertEquals(android.provider.Settings.ACTION_SETTINGS, shadowOf(welcome).getNextStartedActivity().getAction());
	}

	@Test
	public void firstStartSignsUpAndOpensTheStream() {
		ActivityController<ThrillMmtActivity> main = Robolectric.buildActivity(ThrillMmtActivity.class).setup();
		// Setup alone sets the page layout and schedules an alarm, then starts the sign-up screen
		// for a result.
		assertNotNull(ThrillMmtActivity.pageLayout);
		assertFalse(shadowOf(app.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().isEmpty());
		Intent signUp = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		EmailPasswordInputScreen screen = Robolectric.buildActivity(EmailPasswordInputScreen.class, signUp).setup().get();
		((EditText) screen.findViewById(R.id.email)).setText("new@member.example");
		((EditText) screen.findViewById(R.id.password)).setText("pw");
		screen.findViewById(R.id.ok_pass).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// The result intent is empty, so the entered values reach the main activity through
		// EmailPasswordInputScreen's static emailText and passwordText, which the next test sets
		// directly. The main activity then stores the new member id under R.string.mid, finishes
		// and starts the stream.
		shadowOf(main.get()).receiveResult(signUp, Activity.RESULT_OK, new Intent());
		await(() -> main.get().isFinishing());
		assertEquals(backend.memberIdOf("new@member.example"), pref.getString(app.getString(R.string.mid), ""));
		assertEquals(ThrillUserStream.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void wrongPasswordIsRefusedAndAsksAgain() {
		ActivityController<ThrillMmtActivity> main = Robolectric.buildActivity(ThrillMmtActivity.class).setup();
		Intent signUp = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		// A known email with the wrong password must be refused: a toast, no stored member id, and
		// the sign-up screen is requested again.
		EmailPasswordInputScreen.emailText = "anna@seed.example";
		EmailPasswordInputScreen.passwordText = "wrong";
		shadowOf(main.get()).receiveResult(signUp, Activity.RESULT_OK, new Intent());
		await(() -> lastToast() != null);
		assertEquals("Wrong password for this email.", lastToast());
		assertEquals("", pref.getString(app.getString(R.string.mid), ""));
		assertEquals(EmailPasswordInputScreen.class.getName(),
				shadowOf(main.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void signUpScreenChecksItsFields() {
		// Only the account whose name looks like an email address is offered as the prefilled
		// email.
		shadowOf(AccountManager.get(app)).addAccount(new Account("not an address", "other"));
		shadowOf(AccountManager.get(app)).addAccount(new Account("me@device.example", "mail"));
		EmailPasswordInputScreen screen = Robolectric.buildActivity(EmailPasswordInputScreen.class).setup().get();
		EditText email = screen.findViewById(R.id.email);
		assertEquals("me@device.example", email.getText().toString());
		Button ok = screen.findViewById(R.id.ok_pass);
		ok.performClick();
		assertEquals("Required field is empty.", lastToast());
		// "me@device" has no dot after the at sign and is refused even with a password filled in,
		// and the screen stays open.
		email.setText("me@device");
		((EditText) screen.findViewById(R.id.password)).setText("pw");
		ok.performClick();
		assertEquals("Enter valid email id", lastToast());
		assertFalse(screen.isFinishing());
	}
}
