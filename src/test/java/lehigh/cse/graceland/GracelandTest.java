/*
 * Runs the app's screens under Robolectric against a GracelandServer that is started in this JVM
 * on port 18887, unless graceland.server already names a server. Helpers start a screen from an
 * intent, wait for the server's reply to reach the main looper, sign in through the launcher
 * screen, write certificate files, and find rows by their shown text. The tests chain these
 * helpers to cover the sign-in outcomes, the certificate list, feedback that activates an app, and
 * feedback when storage cannot be used.
 */
package lehigh.cse.graceland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import lehigh.graceland.newauth.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.GracelandServer;

// The app's jobs against the server stand-in: one started here, or the one -Dgraceland.server names,
// over TLS that trusts the stand-in's certificate.
@RunWith(RobolectricTestRunner.class)
public class GracelandTest {

	@BeforeClass
	public static void server() throws Exception {
		// Set once before any test connects, so that the TLS client accepts the key in server.p12.
		// The password matches the one the local server uses to open that file.
		System.setProperty("javax.net.ssl.trustStore", "stubs/server.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "graceland");
		// When graceland.server is already set, no local server starts and the tests talk to that
		// address.
		if (System.getProperty("graceland.server") == null) {
			GracelandServer.main(new String[] { "18887" });
			System.setProperty("graceland.server", "127.0.0.1:18887");
		}
	}

	// starts the screen that an intent names
	static Activity start(Intent intent) throws Exception {
		// The intent must name a component. asSubclass throws if the named class is not an
		// Activity.
		Class<?> screen = Class.forName(intent.getComponent().getClassName());
		// setup() runs create, start and resume, so the views are laid out before findViewById.
		return Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
	}

	// waits for the server's answer to reach the screen
	static void answer() throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// The reply is posted to the main looper from another thread. The loop polls every 10 ms,
		// for up to about 10 s, until work is queued, and idle() then runs that work. If no reply
		// arrives in time, nothing runs and the test's later checks fail.
		for (int i = 0; i < 1000 && main.isIdle(); i++)
			Thread.sleep(10);
		main.idle();
	}

	// signs in on the launcher screen; the screen it opens, if any
	static Intent signIn(String user, String password) throws Exception {
		Activity login = start(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("lehigh.graceland.newauth"));
		((EditText) login.findViewById(R.id.txtUname)).setText(user);
		((EditText) login.findViewById(R.id.txtPwd)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		answer();
		// Gives null when the login screen started nothing, as when sign-in fails.
		return shadowOf(login).getNextStartedActivity();
	}

	/**
	 * Writes data as the whole content of a file named after the app and creates the folder first
	 * if needed. An existing file of that name is replaced.
	 */
	static void cert(String app, String data) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "graceland");
		dir.mkdirs();
		Files.write(new File(dir, app).toPath(), data.getBytes());
	}

	static int row(ListView list, String app) {
		for (int i = 0; i < list.getCount(); i++)
			if (text(list, i, R.id.appView).equals(app))
				return i;
		// -1 means no row shows the app. Passing it to text would then fail inside the adapter.
		return -1;
	}

	static String text(ListView list, int row, int view) {
		// A null convertView makes the adapter inflate a new row bound to that position.
		TextView shown = list.getAdapter().getView(row, null, list).findViewById(view);
		return shown.getText().toString();
	}

	@Test
	public void signInChecksNameAndPassword() throws Exception {
		assertNull(signIn("alice", "wrong"));
		// Each failed sign-in is checked by the toast it leaves, since no screen is started.
		assertEquals("Wrong password!", ShadowToast.getTextOfLatestToast());
		assertNull(signIn("", "secret"));
		assertEquals("User does not exist!", ShadowToast.getTextOfLatestToast());

		Intent next = signIn("bob", "hunter2");
		assertEquals(Activation.class.getName(), next.getComponent().getClassName());
		// Login.mId must hold the user id that the server sent back with the successful login.
		assertEquals(2, Login.mId);
	}

	@Test
	public void activationListsCertificatesAndOpensFeedback() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activation.class);
		// Before any certificate is written, the graceland folder is absent, so the list has no
		// rows.
		assertEquals(0, ((ListView) start(intent).findViewById(R.id.listview)).getCount());

		// Only chess ends with the permanent code, so it alone should show Activated.
		cert("chess", "351234567890123 997517666361247");
		cert("poker", "351234567890123 000000000000000");
		Activity activation = start(intent);
		ListView list = activation.findViewById(R.id.listview);
		assertEquals(2, list.getCount());
		assertEquals("Activated", text(list, row(list, "chess"), R.id.actView));
		assertEquals("Inactive", text(list, row(list, "poker"), R.id.actView));

		// The view argument may be null because the listener reads only the position.
		list.performItemClick(null, row(list, "poker"), 0);
		assertEquals("poker", Activation.appName);
		Intent next = shadowOf(activation).getNextStartedActivity();
		assertEquals(Feedback.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void feedbackActivatesTheApp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		cert("poker", "351234567890123 000000000000000");
		// This test reaches Activation through sign-in, not directly, so the login step runs
		// before feedback is sent.
		Activity activation = start(signIn("alice", "secret"));
		ListView list = activation.findViewById(R.id.listview);
		list.performItemClick(null, row(list, "poker"), 0);

		Activity feedback = start(shadowOf(activation).getNextStartedActivity());
		((EditText) feedback.findViewById(R.id.fbMessage)).setText("Fun to play");
		feedback.findViewById(R.id.sendFB).performClick();
		answer();
		assertEquals("Thanks for your feedback! The App now is Permanently Activated!",
				ShadowToast.getTextOfLatestToast());
		// Feedback ends by starting a screen whose list must now show poker as Activated, which
		// shows that the file for poker was changed.
		list = start(shadowOf(feedback).getNextStartedActivity()).findViewById(R.id.listview);
		assertEquals("Activated", text(list, row(list, "poker"), R.id.actView));
	}

	@Test
	public void feedbackWithoutStorageCloses() throws Exception {
		// Storage is never marked mounted in this test, so the feedback screen is expected to
		// report that it cannot use storage and to close.
		signIn("alice", "secret");
		// Sets the app name directly, as if a row had been tapped.
		Activation.appName = "poker";
		Activity feedback = start(new Intent(RuntimeEnvironment.getApplication(), Feedback.class));
		feedback.findViewById(R.id.sendFB).performClick();
		answer();
		assertEquals("Cannot use storage.", ShadowToast.getTextOfLatestToast());
		assertTrue(feedback.isFinishing());
	}
}
