/*
 * Drives the login screen against the stub server that ServerTestCase starts before each test with
 * one account. Sign-in finishes asynchronously, so tests poll with waitFor, which idles the main
 * looper, before checking the started activity, the latest toast or CONSTANTS.run_id. Other tests
 * cover empty fields, no network, cancelling with back, skipping sign-in, and the upgrade prompt
 * that appears when the screen opens with a saved server.
 */
package com.cn.vellarex.recordh264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

@RunWith(HttpClientTestRunner.class)
public class LoginActivityTest extends ServerTestCase {

	/**
	 * Pops the next started intent, so a second call sees the following one, and a call with none
	 * left fails on null.
	 */
	private static String started(LoginActivity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void signInOpensMainAndFillsTheFieldsNextTime() throws Exception {
		LoginActivity activity = signIn("zhang", "secret", address(), "oa");
		// peek, not get, leaves the intent in place for started() to take below.
		assertTrue(waitFor(5000, () -> shadowOf(activity).peekNextStartedActivity() != null));
		assertEquals(MainActivity.class.getName(), started(activity));
		assertFalse(CONSTANTS.run_id.equals(""));
		// A fresh activity must show what the successful sign-in saved, field for field in FIELDS
		// order.
		LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
		String[] values = { "zhang", "secret", address(), "oa" };
		for (int i = 0; i < FIELDS.length; i++) {
			assertEquals(values[i], ((EditText) again.findViewById(FIELDS[i])).getText().toString());
		}
	}

	@Test
	public void wrongPasswordToastsAndStays() throws Exception {
		LoginActivity activity = signIn("zhang", "wrong", address(), "oa");
		assertTrue(waitFor(5000, () -> "\u767b\u9646\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7528\u6237\u5bc6\u7801"
				.equals(ShadowToast.getTextOfLatestToast())));
		// Waiting for the toast first makes sure the login has finished before checking that
		// nothing was started.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("", CONSTANTS.run_id);
	}

	@Test
	public void eachEmptyFieldToasts() {
		String[] toasts = { "\u7528\u6237\u540d\u4e0d\u80fd\u4e3a\u7a7a", "\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a",
				"\u4e3b\u673a\u540d\u4e0d\u80fd\u4e3a\u7a7a", "\u5e93\u540d\u4e0d\u80fd\u4e3a\u7a7a" };
		for (int i = 0; i < toasts.length; i++) {
			String[] values = { "zhang", "secret", address(), "oa" };
			// Blanks one field per pass, in FIELDS order. The toast is checked at once, with no
			// wait, so these checks have to run before any request.
			values[i] = "";
			assertNull(shadowOf(signIn(values)).getNextStartedActivity());
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void noNetworkToasts() throws Exception {
		// With no active network the sign-in has to end in the no-connection toast.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		signIn("zhang", "secret", address(), "oa");
		assertTrue(waitFor(5000, () -> "\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void backCancelsTheSignIn() throws Exception {
		// A socket that listens with a backlog of one but never accepts or answers, so the login
		// hangs while its panel is visible.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			LoginActivity activity = signIn("zhang", "secret", "127.0.0.1:" + silent.getLocalPort(), "oa");
			View panel = activity.findViewById(R.id.id_logo);
			assertTrue(waitFor(5000, () -> panel.getVisibility() == View.VISIBLE));
			activity.findViewById(R.id.btn_back).performClick();
			// Runs what the back click posted to the main thread before the panel is checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(View.GONE, panel.getVisibility());
		}
		// the closed socket ends the login, which toasts nothing once cancelled
		assertFalse(waitFor(1000, () -> ShadowToast.getTextOfLatestToast() != null));
	}

	@Test
	public void skipOpensMain() {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		// Skip needs no server, and the activity starts at once, so nothing is awaited.
		activity.findViewById(R.id.skip_button).performClick();
		assertEquals(MainActivity.class.getName(), started(activity));
	}

	/** Saves the server as a sign-in does, and puts the version file on it. */
	private LoginActivity openWithServerOffering(String versionCode) throws Exception {
		// The version file in the form SoftUpgrade reads: versionCode, newline, APK path. The stub
		// serves it by GET from folder.
		Files.write(new File(folder, "version.txt").toPath(), (versionCode + "\n/RecordH264.apk\n").getBytes());
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE)
				.edit().putString("server", address()).commit();
		return Robolectric.setupActivity(LoginActivity.class);
	}

	@Test
	public void newerVersionOffersTheApk() throws Exception {
		// This test and the next take the installed versionCode to be 1, so "2" is newer and "1"
		// is the same.
		LoginActivity activity = openWithServerOffering("2");
		assertTrue(waitFor(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://" + address() + "/RecordH264.apk", intent.getDataString());
	}

	@Test
	public void sameVersionNoDialog() throws Exception {
		openWithServerOffering("1");
		// Absence can only be shown by waiting out the time, so a passing run takes about a
		// second.
		assertFalse(waitFor(1000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
	}
}
