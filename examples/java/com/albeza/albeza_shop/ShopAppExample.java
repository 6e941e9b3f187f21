/*
 * Starts the shop app under Robolectric and prints what its first screen shows. The test asks
 * ShopServer for its URL, takes the launcher intent for the package from the package manager,
 * loads that intent's activity class by reflection and builds it through setup(). It then walks
 * the window's view tree and prints the text of every visible TextView.
 */
package com.albeza.albeza_shop;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shopserver.ShopServer;

/**
 * Starts the shop app in its host: the shop API stand-in, then the manifest's launcher activity, and prints its screen.
 * Run: mvn -B -q test -Dtest=ShopAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class ShopAppExample {

	@Test
	public void start() throws Exception {
		System.out.println("shop stand-in: " + ShopServer.shared().url());
		// The launcher activity is found through the manifest rather than named in the test.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.albeza.albeza_shop");
		System.out.println("launcher: " + launch.getComponent().getClassName());
		// asSubclass throws ClassCastException if the launcher class is not an Activity; the
		// launch intent is passed so the activity sees it as its starting intent.
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		print(activity.getWindow().getDecorView());
	}

	/**
	 * Depth-first walk that prints text views and descends into groups.
	 */
	private static void print(View view) {
		// Skipping an INVISIBLE or GONE view also skips its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			// The hint is added only for an EditText that has no text and has a hint set.
			String hint = tv instanceof EditText && tv.getText().length() == 0 && tv.getHint() != null ? " (hint: " + tv.getHint() + ")" : "";
			System.out.println("  " + view.getClass().getSimpleName() + ": " + tv.getText() + hint);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
