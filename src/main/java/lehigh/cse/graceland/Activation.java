/*
 * Builds a list with one row for each file in the graceland folder of external storage, showing
 * the file's name and whether it counts as activated. Tapping a row stores that file's name in the
 * static appName and starts Feedback. isActivated judges a file by its first line only.
 */
package lehigh.cse.graceland;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lehigh.graceland.newauth.R;

public class Activation extends Activity {

	/**
	 * Holds the name of the row tapped most recently and stays empty until a tap. Because the
	 * field is static, it outlives this activity and keeps its value across later screens.
	 */
	protected static String appName = "";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actscreen);

		// one certificate file for each app in /sdcard/graceland
		final List<Map<String, String>> apps = new ArrayList<Map<String, String>>();
		File[] certs = new File(Environment.getExternalStorageDirectory(),
				"graceland").listFiles();
		// listFiles gives null when the folder is missing or storage cannot be read, and the list
		// is then shown empty.
		if (certs != null) {
			for (File cert : certs) {
				Map<String, String> app = new HashMap<String, String>();
				app.put("name", cert.getName());
				app.put("state", isActivated(cert) ? "Activated" : "Inactive");
				apps.add(app);
			}
		}

		ListView list = (ListView) findViewById(R.id.listview);
		list.setAdapter(new SimpleAdapter(this, apps, R.layout.actlist,
				new String[] { "name", "state" },
				new int[] { R.id.appView, R.id.actView }));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes apps directly, because SimpleAdapter shows the maps in list
				// order.
				appName = apps.get(position).get("name");
				startActivity(new Intent(Activation.this, Feedback.class));
			}
		});
	}

	// an app is activated when its certificate ends with the permanent code
	boolean isActivated(File cert) {
		try {
			BufferedReader in = new BufferedReader(new FileReader(cert));
			String data = in.readLine();
			in.close();
			// A first line of "351234567890123 997517666361247" ends with the code and gives
			// Activated. An empty file reads as null and gives Inactive.
			return data != null && data.endsWith("997517666361247");
		} catch (IOException e) {
			// An unreadable file is shown as Inactive.
			e.printStackTrace();
			return false;
		}
	}
}
