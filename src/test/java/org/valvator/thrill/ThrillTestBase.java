/*
 * Base for the app's Robolectric tests. Before each test it starts a stub backend, stores the
 * backend's address as the app's base URL and reruns the shared initialisation, and after each
 * test it stops the backend. Static state the app keeps across screens is reset here, so no member
 * id, header or flag carries over from one test to the next. Helpers sign a member up, pump the
 * main looper until a condition holds, start the next recorded activity and collect the texts of a
 * view tree.
 */
package org.valvator.thrill;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import thrillbackend.ThrillBackend;

/**
 * Starts the stub backend on a free port, points the app's base URL setting at it and sets up the
 * shared data as the welcome screen does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ThrillTestBase {

	ThrillBackend backend;
	Application app;
	SharedPreferences pref;

	@Before
	public void startBackend() {
		// Port 0 asks for a free port, and the address actually bound is read back through url().
		backend = ThrillBackend.start(0);
		app = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(app);
		// The address is written before initCommonVars, which is handed these same preferences.
		pref.edit().putString(CommonAppData.BASE_URL_KEY, backend.url()).commit();
		CommonAppData.context = null;
		CommonAppData.initCommonVars(app.getResources(), app.getAssets(), pref, null, app, app.getPackageManager());
		CommonAppData.unreadMessages = 0;
		CommonAppData.applicationOpen = false;
		ThrillMmtActivity.pageLayout = new PageLayoutDesc(480, 800);
		XmlHandling.memberId = "";
		XmlHandling.header_fields = null;
		GridViewForProfile.gallery_user_connection = false;
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/** Signs a member up the way ThrillMmtActivity does and stores the member id. */
	String signUp(String email) {
		// The header fields go with this one request and are cleared right after, so later
		// requests are sent without them. Handling the response sets memberId.
		XmlHandling.header_fields = "email," + email + ",password,pw";
		XmlHandling.string_to_append = "event=" + XmlHandling.EVENTTYPE.SIGN_UP.getCode();
		XmlHandling.getResponseFromServer(CommonAppData.thrillBaseURL);
		XmlHandling.header_fields = null;
		// It is stored under the key named by R.string.mid, which one upload test removes in order
		// to act without a member.
		pref.edit().putString(app.getString(R.string.mid), XmlHandling.memberId).commit();
		return XmlHandling.memberId;
	}

	/** Runs the main looper until the condition holds, as background tasks report through it. */
	static void await(BooleanSupplier condition) {
		// Up to 500 rounds with 10 ms sleeps, about five seconds in all. The condition is checked
		// after each idle, so results that background threads posted to the main looper are
		// handled first.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		throw new AssertionError("timed out");
	}

	static Intent nextStarted() {
		// Each call takes the next entry off the application's queue of plain starts.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Starts the next activity the app asked for, checking that it is of the given class. */
	static <T extends Activity> T startNext(Class<T> type) {
		Intent intent = nextStarted();
		// A null intent, meaning no start was recorded, fails here with a readable message rather
		// than a null dereference.
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " but got " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Every text shown in the view tree, in order. */
	static List<String> texts(View view) {
		List<String> found = new ArrayList<String>();
		// Empty TextViews are skipped. Texts come out parent first, then children in order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			found.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return found;
	}
}
