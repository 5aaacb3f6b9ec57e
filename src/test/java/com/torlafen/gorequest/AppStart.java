package com.torlafen.gorequest;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: mvn -B test -Dtest=AppStart [-Dlat=30.2637 -Dlng=-97.7437]. Does the device's part
 * (Play Services, GPS on, a fix), launches MainGORequest, runs it until its main screen or a dialog
 * shows, prints them and writes target/screens/main.png.
 */
@RunWith(Device.Runner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		ActivityController<MainGORequest> main = Device.start(Double.parseDouble(System.getProperty("lat", "30.2637")),
				Double.parseDouble(System.getProperty("lng", "-97.7437")));
		Intent next = shadowOf(main.get()).peekNextStartedActivity();
		if (next != null)
			System.out.println("Started: " + next.getComponent().getShortClassName());
		GOSite[] sites = ((GORequestApp) main.get().getApplication()).getMultipleSites();
		for (int i = 0; sites != null && i < sites.length; i++)
			System.out.println("Site: " + sites[i].name);
		TextView title = (TextView) main.get().getWindow().findViewById(android.R.id.title);
		System.out.println("Title: " + title.getText());
		System.out.println("Screen:\n" + Device.texts(main.get().findViewById(R.id.horizontalTop)));
		if (Device.dialogText() != null)
			System.out.println("Dialog: " + Device.dialogText());
		System.out.println("Written: " + Device.saveScreen(main.get(), "main"));
	}
}
