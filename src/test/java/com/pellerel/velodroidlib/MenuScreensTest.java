/*
 * Opens the About and Partners screens from the home menu and drives the options menu shared by
 * the other screens. started takes the next activity the application recorded and reduces it to a
 * target class name or a view address, so each click can be compared with one expected string. The
 * menu is built by hand and filled through onCreatePanelMenu. The recording state is written to
 * the shared preferences before the screen opens.
 */
package com.pellerel.velodroidlib;

import static com.pellerel.velodroidlib.SettingsScreensTest.fromHomeMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import com.pellerel.velodroidfreeversion.Velodroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** About and Partners, and the common menu that opens them and the other screens. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(VelodroidSettings.SETTINGS_NAME, 0);

	/** The intent of the next started activity, with its target class or view address. */
	private String started() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		// An explicit intent is identified by its class. A view intent has no component and is
		// identified by its data.
		return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getData().toString();
	}

	@Test
	public void aboutShowsVersionAndTextsAndItsButtonsOpenTheirPages() {
		AboutActivity about = fromHomeMenu(R.id.menu_about, AboutActivity.class).get();
		String text = ((TextView) about.findViewById(R.id.about_text)).getText().toString();
		// The version line comes first, followed by the about text. The whole text is passed as
		// the failure message.
		assertTrue(text, text.startsWith("Version: 1.0\n\n" + app.getString(R.string.about_text)));
		assertTrue(text.endsWith(app.getString(R.string.about_copyright_message)));
		assertEquals(app.getString(R.string.about_thanks),
				((TextView) about.findViewById(R.id.about_thanks_text)).getText().toString());

		ViewGroup buttons = (ViewGroup) about.findViewById(R.id.about_button_holder);
		// These are the expected addresses in the order of the holder's buttons, and the count
		// check below makes an extra or missing button fail.
		String[] pages = { "http://www.facebook.com/examplecyclingapp", "http://twitter.com/#!/examplecyclingapp",
				"market://details?id=com.pellerel.velodroidfreeversion" };
		assertEquals(pages.length, buttons.getChildCount());
		for (int i = 0; i < pages.length; i++) {
			buttons.getChildAt(i).performClick();
			assertEquals(pages[i], started());
		}
		Button upgrade = (Button) about.findViewById(R.id.btn_upgrade);
		assertEquals(View.VISIBLE, upgrade.getVisibility());
		upgrade.performClick();
		assertEquals("market://details?id=com.pellerel.velodroid", started());
	}

	@Test
	public void partnerButtonsOpenTheirTaggedAddresses() {
		PartnersActivity partners = fromHomeMenu(R.id.menu_partners, PartnersActivity.class).get();
		// The buttons sit in the first child of the content view, and each is tagged with the
		// address it should open.
		ViewGroup list = (ViewGroup) ((ViewGroup) partners.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < list.getChildCount(); i++) {
			list.getChildAt(i).performClick();
			assertEquals(list.getChildAt(i).getTag(), started());
		}
		// After the clicks the screen is finishing.
		assertTrue(partners.isFinishing());
	}

	/**
	 * The intervals screen is used as one screen that has the common menu, and it is reached
	 * through the home screen's handler.
	 */
	private Activity screen() {
		Velodroid home = Robolectric.buildActivity(Velodroid.class).setup().get();
		home.onIntervalsClick(null);
		return SettingsScreensTest.next(IntervalSettings.class).get();
	}

	private Menu menu(Activity screen) {
		// MenuBuilder is a concrete Menu that the activity can fill without a window's menu panel.
		Menu menu = new MenuBuilder(screen);
		screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	@Test
	public void commonMenuOpensEachScreenAndPage() {
		Activity screen = screen();
		Menu menu = menu(screen);
		assertTrue(menu.findItem(R.id.menu_ride_data).isEnabled());
		assertFalse(menu.findItem(R.id.menu_stop).isVisible());
		// Each pair holds a menu item id and the class name or address that item is expected to
		// start. The home item leads back to Dashboard.
		Object[][] items = { { R.id.menu_settings, VelodroidSettings.class.getName() },
				{ R.id.menu_about, AboutActivity.class.getName() }, { R.id.menu_ride_data, ManageRides.class.getName() },
				{ R.id.menu_help, "http://www.cycling-app.example/faq" },
				{ R.id.menu_partners, PartnersActivity.class.getName() },
				{ R.id.menu_ride_with_gps_account, RideWithGpsSettings.class.getName() },
				{ R.id.menu_ride_with_gps_website, "http://ridewithgps.com" },
				{ android.R.id.home, Dashboard.class.getName() } };
		for (Object[] item : items) {
			shadowOf(screen).clickMenuItem((Integer) item[0]);
			assertEquals(item[1], started());
		}
	}

	@Test
	public void whileRecordingRideDataIsDisabledAndStopGoesToTheRunningRide() {
		// A recording id written before the screen opens puts the menu in its recording state.
		prefs.edit().putLong(app.getString(R.string.recording_track_key), 3).commit();
		Activity screen = screen();
		Menu menu = menu(screen);
		assertFalse(menu.findItem(R.id.menu_ride_data).isEnabled());
		assertTrue(menu.findItem(R.id.menu_stop).isVisible());
		shadowOf(screen).clickMenuItem(R.id.menu_stop);
		Intent stop = shadowOf(app).getNextStartedActivity();
		assertEquals(RunningTabs.class.getName(), stop.getComponent().getClassName());
		assertEquals(RunningTabs.STOP_RECORDING, stop.getStringExtra(RunningTabs.STOP_RECORDING));
		// Masking checks that the clear-top flag is set, whatever other flags the intent has.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, stop.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}
}
