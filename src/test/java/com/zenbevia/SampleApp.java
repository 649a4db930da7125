package com.zenbevia;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;

/**
 * Starts the app on the sample app in stubs/data, as a person would: the splash, app ID 1, and
 * prints what its home page shows. Not a test; run it with mvn -B test -Dtest=SampleApp.
 */
public class SampleApp extends AppTest {

	@Override
	File folder() {
		return new File("stubs/data");
	}

	@Test
	public void start() throws Exception {
		Activity home = launch();
		System.out.println(home.getClass().getName());
		AdapterView<?> list = (AdapterView<?>) home.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("  " + ((TextView) row.findViewById(R.id.title)).getText() + " - "
					+ ((TextView) row.findViewById(R.id.description)).getText());
		}
	}
}
