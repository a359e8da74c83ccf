/*
 * Drives LoginActivity under Robolectric against ShopServer, which is started once per class: each
 * test opens the launcher activity, types into fields, clicks buttons and checks toasts, dialogs,
 * saved preferences and started intents. AsyncTask work goes to a paused executor, so click can
 * run it to completion and count the tasks, which shows whether a request was sent.
 */
package com.garnotra.ec.plusgoodpgl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garnotra.ec.plusgoodpgl.util.AppConfig;
import com.garnotra.ec.plusgoodpgl.util.PrefStore;

import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.ShopServer;

/** Each job of the login screen, with stubs/ShopServer serving both HTTPS hosts. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	/**
	 * Matches the 36-character lowercase form of a random UUID, used for the key extras handed to
	 * MainActivity.
	 */
	private static final String UUID_FORM = "[0-9a-f-]{36}";
	private static ShopServer shop;
	private final PausedExecutorService executor = new PausedExecutorService();
	private Context app;
	private LoginActivity activity;

	@BeforeClass
	public static void startShop() throws Exception {
		shop = ShopServer.start();
	}

	@AfterClass
	public static void stopShop() {
		shop.stop();
	}

	@Before
	public void setUp() {
		// Installed before the activity is built, so every task the activity starts queues on this
		// executor instead of running by itself.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		app = RuntimeEnvironment.getApplication();
		// Restores the values set by AppConfig's static block, because several tests change these
		// shared static settings.
		AppConfig.settings.put(AppConfig.KEY_INVITE_ENABLED, "true");
		AppConfig.settings.put(AppConfig.KEY_JOIN_CONTRACT, "false");
		AppConfig.settings.put(AppConfig.KEY_SHOP_ID, "demo");
		activity = open(null);
	}

	/**
	 * Opens LoginActivity with the manifest's launch intent after checking that the launcher entry
	 * really is LoginActivity; a null link still adds a direct_link extra, holding null.
	 */
	private LoginActivity open(String directLink) {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(LoginActivity.class, launch.putExtra("direct_link", directLink))
				.setup().get();
	}

	/** Clicks a view, then runs background work and the main looper until both are done. */
	private int click(int id) {
		view(id).performClick();
		// Idles the main looper, runs the queued tasks and idles again so their results are
		// delivered and any follow-up task is queued, repeating until a pass runs nothing; the
		// returned total is 0 when input checks stop the request, 1 for one request and 2 for a
		// sign-in.
		int tasks = 0;
		shadowOf(Looper.getMainLooper()).idle();
		for (int n; (n = executor.runAll()) > 0; tasks += n) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		return tasks;
	}

	private void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	/**
	 * Fails the test unless the newest dialog is showing, then returns the text of its
	 * alimPush_dialog_message view.
	 */
	private String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return ((TextView) dialog.findViewById(R.id.alimPush_dialog_message)).getText().toString();
	}

	private void pressDialogOk() {
		ShadowDialog.getLatestDialog().findViewById(R.id.alimPush_dialog_okBtn).performClick();
	}

	/**
	 * Requires exactly two background tasks for the sign-in, then returns the next started
	 * activity, or null if sign-in opened nothing yet.
	 */
	private Intent signIn(String id, String password) {
		type(R.id.edit_id, id);
		type(R.id.edit_pwd, password);
		assertEquals(2, click(R.id.btn_auth));
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Checks the hand-off: both keys are UUID-shaped, the direct link and status=true are passed
	 * on, and the login screen is finishing.
	 */
	private void assertOpensMain(Intent main, String directLink) {
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getStringExtra("msecurekey").matches(UUID_FORM));
		assertTrue(main.getStringExtra("mkey").matches(UUID_FORM));
		assertEquals(directLink, main.getStringExtra("direct_link"));
		assertTrue(main.getBooleanExtra("status", false));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void launcherOpensLoginScreenAndInviteSettingHidesCheckbox() {
		for (int id : new int[] { R.id.edit_id, R.id.edit_pwd, R.id.check01, R.id.btn_auth,
				R.id.btn_join, R.id.btn_search, R.id.btn_guest }) {
			assertEquals(View.VISIBLE, view(id).getVisibility());
		}
		assertEquals(View.GONE, view(R.id.friend_value).getVisibility());
		// Settings are read when the activity is created, so a new activity is needed to see the
		// change.
		AppConfig.settings.put(AppConfig.KEY_INVITE_ENABLED, "false");
		activity = open(null);
		assertEquals(View.GONE, view(R.id.check01).getVisibility());
	}

	@Test
	public void signInOpensMainAndKeepsAnEarlierAutoLoginValue() {
		activity = open("/shop/item?id=7");
		assertOpensMain(signIn("demo", "demo1234"), "/shop/item?id=7");
		PrefStore prefs = new PrefStore(app);
		assertEquals("demo", prefs.getString("PREF_USER_ID", null));
		assertEquals("Y", prefs.getString("PREF_AUTOLOGIN_VALUE", null));

		// Setting N before the second sign-in checks that an existing auto-login value is kept
		// rather than reset to Y.
		prefs.putString("PREF_AUTOLOGIN_VALUE", "N");
		activity = open(null);
		assertOpensMain(signIn("friend", "friend1234"), null);
		assertEquals("N", prefs.getString("PREF_AUTOLOGIN_VALUE", null));
	}

	@Test
	public void emptyIdOrPasswordToastsAndSendsNothing() {
		// A count of 0 shows that no request was sent for the empty id; the password check is
		// reached only after an id is typed.
		assertEquals(0, click(R.id.btn_auth));
		assertEquals(app.getString(R.string.inputId_txt), ShadowToast.getTextOfLatestToast());
		type(R.id.edit_id, "demo");
		assertEquals(0, click(R.id.btn_auth));
		assertEquals(app.getString(R.string.inputPasswd_txt), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void wrongPasswordShowsReasonAndStoresTrimmedId() {
		// The id is typed with spaces around it; PREF_USER_ID must still hold the trimmed "demo"
		// even though sign-in fails.
		assertNull(signIn(" demo ", "wrong"));
		assertEquals("The id or password is wrong.", dialogMessage());
		assertEquals("demo", new PrefStore(app).getString("PREF_USER_ID", null));
		pressDialogOk();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void signInWithInviteShowsMessageAndItsOkOpensMain() {
		((CheckBox) view(R.id.check01)).setChecked(true);
		type(R.id.edit_invite, "friend");
		// With an invite, the server's message is shown first and MainActivity starts only when
		// its OK is pressed, so nothing has started yet.
		assertNull(signIn("demo", "demo1234"));
		assertEquals("The invite from friend was recorded.", dialogMessage());
		pressDialogOk();
		assertOpensMain(shadowOf(activity).getNextStartedActivity(), null);
	}

	@Test
	public void unreachableHostsCloseLoadingAndShowErrors() throws Exception {
		AppConfig.settings.put(AppConfig.KEY_SHOP_ID, "closed");
		// Only the shop id changes, yet the sign-in still runs its two tasks and ends on the
		// requestFail_txt dialog.
		assertNull(signIn("demo", "demo1234"));
		assertEquals(app.getString(R.string.requestFail_txt), dialogMessage());
		pressDialogOk();

		// With the server down, one task runs and gets no answer; the loading dialog must be
		// closed rather than left showing.
		shop.stop();
		try {
			assertEquals(1, click(R.id.btn_auth));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertEquals(app.getString(R.string.loginFail_txt), ShadowToast.getTextOfLatestToast());

			((CheckBox) view(R.id.check01)).setChecked(true);
			type(R.id.edit_invite, "friend");
			assertEquals(1, click(R.id.btn_ok));
			assertEquals(app.getString(R.string.requestFail_txt), dialogMessage());
		} finally {
			// Restarts the shared server even when an assertion fails, so later tests and stopShop
			// still have a server to use.
			shop = ShopServer.start();
		}
	}

	@Test
	public void inviteCheckTellsMembersFromOthers() {
		// btn_ok, which sends the invite check, is visible only while check01 is checked.
		assertEquals(View.GONE, view(R.id.btn_ok).getVisibility());
		((CheckBox) view(R.id.check01)).setChecked(true);
		assertEquals(View.VISIBLE, view(R.id.btn_ok).getVisibility());
		assertEquals(0, click(R.id.btn_ok));
		assertEquals(app.getString(R.string.inputFriendId_txt), ShadowToast.getTextOfLatestToast());

		type(R.id.edit_id, "demo");
		type(R.id.edit_invite, "demo");
		// Inviting yourself is refused, because ShopServer accepts only a known member whose id
		// differs from the user's; a refusal leaves check01 visible.
		assertEquals(1, click(R.id.btn_ok));
		assertEquals("demo can't invite you: no other member has that id.", dialogMessage());
		pressDialogOk();
		assertEquals(View.VISIBLE, view(R.id.check01).getVisibility());

		type(R.id.edit_invite, "friend");
		assertEquals(1, click(R.id.btn_ok));
		assertEquals("friend is recorded as the member who invited you.", dialogMessage());
		pressDialogOk();
		assertEquals(View.GONE, view(R.id.check01).getVisibility());
	}

	@Test
	public void joinShowsNoticeOrFetchesContractsAndCloses() {
		// With join_contract false, btn_join shows a notice and sends nothing; with true, it makes
		// one request and closes the screen.
		assertEquals(0, click(R.id.btn_join));
		assertEquals(app.getString(R.string.loginDoAlreadyJoin_txt), dialogMessage());
		assertFalse(activity.isFinishing());

		AppConfig.settings.put(AppConfig.KEY_JOIN_CONTRACT, "true");
		assertEquals(1, click(R.id.btn_join));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void searchOpensSearchAndGuestOpensShopPage() {
		click(R.id.btn_search);
		assertEquals(SearchActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertFalse(activity.isFinishing());

		click(R.id.btn_guest);
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The guest page is the /m/ path under shopUrl, opened by whatever app handles
		// ACTION_VIEW.
		assertEquals(Uri.parse(AppConfig.shopUrl + "/m/"), web.getData());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void inviteToggleShowsFieldAndClearsItWhenClosed() {
		CheckBox check = (CheckBox) view(R.id.check01);
		check.setChecked(true);
		assertEquals(View.VISIBLE, view(R.id.friend_value).getVisibility());
		type(R.id.edit_invite, "friend");
		check.setChecked(false);
		assertEquals(View.GONE, view(R.id.friend_value).getVisibility());
		assertEquals(View.GONE, view(R.id.btn_ok).getVisibility());
		assertEquals("", ((EditText) view(R.id.edit_invite)).getText().toString());
	}

	@Test
	public void savedIntroImageBecomesBackground() throws Exception {
		// The default background is not a bitmap, so the final assertion shows that the saved file
		// was picked up.
		assertFalse(view(R.id.root_layout).getBackground() instanceof BitmapDrawable);
		// Writes an 8x8 PNG as intro.png in the app's files directory, which the newly opened
		// activity turns into its background.
		try (FileOutputStream out = new FileOutputStream(app.getFilesDir() + "/intro.png")) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		activity = open(null);
		assertTrue(view(R.id.root_layout).getBackground() instanceof BitmapDrawable);
	}
}
