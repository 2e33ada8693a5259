/*
 * Reads a user name and password, calls the XML-RPC method "login" on a worker thread, and handles
 * the reply on the UI thread through a Handler. A reply like "0 <id>" stores the id in the static
 * mId and starts Activation. A reply starting with "1" reports a wrong password, and anything else
 * reports an unknown user. The click handler sets the private client and uri before the thread
 * starts, and the thread reads them.
 */
package lehigh.cse.graceland;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URI;

import lehigh.graceland.newauth.R;

import org.apache.http.conn.HttpHostConnectException;
import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

public class Login extends Activity {

	/**
	 * Static so other activities can read them. They keep "" and -1 until a login attempt sets
	 * them, and mUser is set before the reply arrives, even if the login fails.
	 */
	protected static String mUser = "";
	protected static int mId = -1;

	private Intent intent;
	private XMLRPCClient client;
	private URI uri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginscreen);
		Log.d("test", "test");
		Button login = (Button) findViewById(R.id.btnLogin);
		// Built once and reused for every successful login.
		intent = new Intent(this, Activation.class);

		login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				EditText loginField = (EditText) findViewById(R.id.txtUname);
				EditText passWord = (EditText) findViewById(R.id.txtPwd);
				mUser = loginField.getText().toString();
				String pwd = passWord.getText().toString();
				// Same server choice as Feedback: the graceland.server property or the literal
				// default.
				uri = URI.create("https://" + System.getProperty("graceland.server", "203.0.113.10:8887"));
				client = new XMLRPCClient(uri);
				XMLRPCMethod method = new XMLRPCMethod("login",
						new XMLRPCMethodCallback() {
							public void callFinished(Object result) {
								if (result.toString().startsWith("0")) {
									// The reply splits on spaces, so "0 42" gives temp[1] = "42"
									// and mId = 42.
									String temp[] = result.toString().split(" ");
									mId = Integer.parseInt(temp[1]);
									startActivity(intent);
								} else if (result.toString().startsWith("1"))
									Toast.makeText(Login.this,
											"Wrong password!", Toast.LENGTH_LONG)
											.show();
								else
									Toast.makeText(Login.this,
											"User does not exist!", Toast.LENGTH_LONG)
											.show();
							}
						});
				// Order matters to the server: user name first, then password.
				Object[] params = { mUser, pwd };
				method.call(params);
			}

		});

	}

	interface XMLRPCMethodCallback {
		public abstract void callFinished(Object result);
	}

	/**
	 * Same one-shot worker as in Feedback, but it reads this activity's instance client and uri.
	 */
	class XMLRPCMethod extends Thread {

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
			call(null);
		}

		public void call(Object[] params) {
			this.params = params;
			// A second call on the same instance throws IllegalThreadStateException, so each click
			// builds a new XMLRPCMethod.
			start();
		}

		public void run() {
			try {
				final Object result = client.callEx(method, params);
				handler.post(new Runnable() {

					public void run() {
						callBack.callFinished(result);
					}
				});
			} catch (final XMLRPCFault e) {
				handler.post(new Runnable() {

					public void run() {
						Log.d("Testff", e.getMessage());
						Toast.makeText(Login.this, e.getMessage(),
								Toast.LENGTH_LONG).show();
					}
				});
			} catch (final XMLRPCException e) {
				handler.post(new Runnable() {

					public void run() {
						Throwable cause = e.getCause();
						// Either branch ends with the same "Cannot connect to" toast, and only the
						// log tells the causes apart.
						if (cause instanceof HttpHostConnectException) {
							Log.d("Test", "Cannot connect to "
									+ uri.getHost());
						}  else {
							Log.d("Error ", e.getMessage());
						}
						Log.d("Test", "error", e);
						Toast.makeText(Login.this, "Cannot connect to "
								+ uri.getHost(), Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

}
