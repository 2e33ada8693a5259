/*
 * Collects a feedback message, sends it with the XML-RPC method "sendFb" on a worker thread, and
 * on a reply starting with "0" writes a certificate file and opens Activation. sendMsg sets the
 * static uri and client before the worker thread starts, and XMLRPCMethod.run and its error
 * handlers read them. Results and errors are posted back to the thread that built the XMLRPCMethod
 * through its Handler, so UI work happens there. The user id comes from Login.mId and the app name
 * from Activation.appName.
 */
package lehigh.cse.graceland;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

import lehigh.graceland.newauth.R;

import org.apache.http.conn.HttpHostConnectException;
import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

public class Feedback extends Activity {

	/**
	 * Static and shared with the worker thread, which reads it when run starts; every send
	 * replaces it.
	 */
	protected static XMLRPCClient client;
	protected static URI uri;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		Button sub = (Button) findViewById(R.id.sendFB);
		sub.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// get the text from the edittext view
				EditText et = (EditText) findViewById(R.id.fbMessage);
				String msg = et.getText().toString();

				sendMsg(msg);
			}
		});

	}

	void sendMsg(String msg) {

		// Host and port come from the system property graceland.server, falling back to the
		// literal default, and a new client is built on every send.
		uri = URI.create("https://" + System.getProperty("graceland.server", "203.0.113.10:8887"));
		client = new XMLRPCClient(uri);

		XMLRPCMethod method1 = new XMLRPCMethod("sendFb",
				new XMLRPCMethodCallback() {
					public void callFinished(Object result) {
						// Only a reply whose text begins with "0" counts as success; any other
						// reply is ignored without a message. The certificate is written before
						// Activation is started.
						if (result.toString().startsWith("0")) {
							Intent it = new Intent(Feedback.this, Activation.class);
							Toast.makeText(Feedback.this, "Thanks for your feedback! The App now is Permanently Activated!", Toast.LENGTH_LONG).show();
							createPermCertificate(Activation.appName);
							startActivity(it);
						}
					}
				});

		// Positional parameters: the user id as a decimal string (-1 if Login never stored one),
		// the app name, then the message.
		Object[] params1 = {Integer.toString(Login.mId), Activation.appName, msg};
		method1.call(params1);
	}

	// function to create the permanent activation certificate.
	void createPermCertificate(String app) {
		// get the path to sdcard
		File rootPath = new File(Environment.getExternalStorageDirectory(),
				"graceland");
		// to this path add a new directory path and create new App dir (if not
		// already created) in /sdcard :
		if (!rootPath.exists()) {
			// The result of mkdirs is not checked; if the directory is missing, opening the file
			// below throws FileNotFoundException, which is caught.
			rootPath.mkdirs();
		}

		// create the file..
		File dataFile = new File(rootPath, app);

		// When external storage is not mounted, no file is written and this activity finishes,
		// although the caller still starts Activation afterwards.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "Cannot use storage.", Toast.LENGTH_SHORT)
			.show();
			finish();
		} else {
			// open FileStream for writing...
			try {
				// The false flag truncates any existing certificate. The first field is "35" plus
				// one digit per Build string, its length mod 10, so it is always 15 characters;
				// for example, a MODEL of "Pixel 4" (7 chars) adds the digit 7.
				FileOutputStream mOutput = new FileOutputStream(dataFile, false);
				// write contents to be written in file...

				String szImei = "35" + (Build.BOARD.length() % 10)
						+ (Build.BRAND.length() % 10)
						+ (Build.CPU_ABI.length() % 10)
						+ (Build.DEVICE.length() % 10)
						+ (Build.DISPLAY.length() % 10)
						+ (Build.HOST.length() % 10) + (Build.ID.length() % 10)
						+ (Build.MANUFACTURER.length() % 10)
						+ (Build.MODEL.length() % 10)
						+ (Build.PRODUCT.length() % 10)
						+ (Build.TAGS.length() % 10)
						+ (Build.TYPE.length() % 10) + (Build.USER.length() % 10);

				// The file holds the 15-character field, one space, then a fixed digit string,
				// with no trailing newline.
				String data = szImei + " " + "997517666361247";
				mOutput.write(data.getBytes());
				mOutput.close();
			} catch (FileNotFoundException e) {
				// Write failures are only printed, and the success path still goes on to start
				// Activation.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}



	protected interface XMLRPCMethodCallback {
		public abstract void callFinished(Object result);
	}

	/**
	 * One-shot worker: call may run only once per instance, because starting a Thread twice throws
	 * IllegalThreadStateException. The Handler binds to the looper of the constructing thread,
	 * here the UI thread.
	 */
	protected class XMLRPCMethod extends Thread {

		private String method;
		private Object[] params;
		private Handler handler;
		private XMLRPCMethodCallback callBack;

		public XMLRPCMethod(String method, XMLRPCMethodCallback callBack) {
			this.method = method;
			this.callBack = callBack;
			handler = new Handler();
		}

		public void call() {
			// Sends the call with null parameters.
			call(null);
		}

		public void call(Object[] params) {
			this.params = params;
			start();
		}

		public void run() {
			try {
				// Blocking network call, kept off the UI thread; the callback then runs on the
				// Handler's thread.
				final Object result = client.callEx(method, params);
				handler.post(new Runnable() {

					public void run() {
						callBack.callFinished(result);
					}
				});
			} catch (final XMLRPCFault e) {
				// A server fault shows its message as a toast, and callFinished is not called.
				handler.post(new Runnable() {

					public void run() {
						Log.d("Testff", e.getMessage());
						Toast.makeText(Feedback.this, e.getMessage(),
								Toast.LENGTH_LONG).show();
					}
				});
			} catch (final XMLRPCException e) {
				// The log separates refused connections from other errors, but the user always
				// sees "Cannot connect to" the host.
				handler.post(new Runnable() {

					public void run() {
						Throwable cause = e.getCause();
						if (cause instanceof HttpHostConnectException) {
							Log.d("Test", "Cannot connect to "
									+ uri.getHost());
						}  else {
							Log.d("Error ", e.getMessage());
						}
						Log.d("Test", "error", e);
						Toast.makeText(Feedback.this, "Cannot connect to "
								+ uri.getHost(), Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}
}
