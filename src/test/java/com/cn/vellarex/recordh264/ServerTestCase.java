package com.cn.vellarex.recordh264;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.OAServer;

/** The stub OA server on a free loopback port, with one account, for each test. */
public abstract class ServerTestCase {
	static final int[] FIELDS = { R.id.username_edit, R.id.password_edit, R.id.server_edit, R.id.database_edit };
	File folder;
	HttpServer server;

	@Before
	public void startServer() throws Exception {
		// Each test gets a new folder, so accounts, uploads and the videos log never carry over.
		folder = Files.createTempDirectory("oa").toFile();
		Files.write(new File(folder, "accounts").toPath(), "zhang secret oa\n".getBytes());
		// Port 0 takes a free port; address() reads the real one back.
		server = OAServer.start(0, folder);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	String address() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	/** Fills user, password, server and database on the login screen and presses login. */
	static LoginActivity signIn(String... values) {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		// values go in FIELDS order: user, password, server, database.
		for (int i = 0; i < FIELDS.length; i++) {
			((EditText) activity.findViewById(FIELDS[i])).setText(values[i]);
		}
		activity.findViewById(R.id.signin_button).performClick();
		return activity;
	}

	/** Runs the main looper while the app's threads work, until the condition holds or the time is up. */
	static boolean waitFor(long millis, BooleanSupplier condition) throws InterruptedException {
		// Toasts and dialogs from background threads are posted to the main looper and appear only
		// when it is idled. The loop polls every 20 ms and checks once more when the time is up.
		for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean()
				&& System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		return condition.getAsBoolean();
	}

	static void waitForDialog(String message) throws InterruptedException {
		assertTrue(message, waitFor(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}
}
