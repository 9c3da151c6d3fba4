package com.solrotix.droid.sftc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solrotix.droid.sftc.app.MainProgramActivity;
import com.solrotix.droid.sftc.app.Program;
import com.solrotix.droid.sftc.control.Controller;
import com.solrotix.droid.sftc.control.LoadingState;
import com.solrotix.droid.sftc.view.MatchupCell;
import com.solrotix.onboarding.espnonboarding.SignInActivity;
import com.solrotix.streakforcash.R;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import streakserver.StreakServer;

/**
 * Test helper: starts the stand-in server once per JVM and runs the main looper until a
 * condition holds (the app's tasks run on background threads and report on the main thread).
 */
public final class StandIn {
	private StandIn() {
	}

	public static StreakServer server() {
		try {
			return StreakServer.start(new File(System.getProperty("streak.server.dir")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}

	/**
	 * Holds back the app's tasks, which run one at a time on AsyncTask's serial executor, until the
	 * returned latch is counted down (or 15 s have passed).
	 */
	public static CountDownLatch holdTasks() {
		CountDownLatch hold = new CountDownLatch(1);
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await(15, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		return hold;
	}

	/** Runs a task to its end, as the views do. */
	@SafeVarargs
	public static <D> void run(android.os.AsyncTask<D, ?, ?> task, D... delegate) {
		task.execute(delegate);
		waitFor("the task", () -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
	}

	/** Signs a new player in through the Controller, as MainProgramActivity does. */
	public static String signInNewPlayer(Controller controller) {
		String swid = java.util.UUID.randomUUID().toString().toUpperCase();
		controller.signIn("player", swid);
		waitFor("the entry", () -> controller.getEntry() != null);
		return swid;
	}

	public static Controller controller() {
		return Program.getInstance().getController();
	}

	/** Loads the config and the day's matchups through the Controller, as the splash does. */
	public static Controller loadedController() {
		server();
		Controller controller = controller();
		controller.beginLoadConfig();
		waitFor("config and matchups", () -> controller.getConfigLoadState() == LoadingState.Complete
				&& controller.getMatchupsLoadState() == LoadingState.Complete);
		return controller;
	}

	public static void idle() {
		waitFor("the main looper", () -> true);
	}

	private static ActivityController<MainProgramActivity> sMainScreen;

	/** The main screen as the splash starts it, once the config and the matchups are loaded. */
	public static MainProgramActivity mainScreen() {
		loadedController();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainProgramActivity.class);
		intent.putExtra("matchupsLoadTick", SystemClock.elapsedRealtime());
		sMainScreen = Robolectric.buildActivity(MainProgramActivity.class, intent).setup();
		idle();
		return sMainScreen.get();
	}

	/** Opens the activity that the app started last, which must be of the given type. */
	public static <T extends Activity> T next(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue("expected " + type.getSimpleName() + " to be started, got " + intent,
				intent != null && type.getName().equals(intent.getComponent().getClassName()));
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/**
	 * Logs in on the stand-in sign-in screen that the app has just opened. The main screen is
	 * paused behind it meanwhile, and resumes after it.
	 */
	public static void logIn(String user) {
		boolean behind = sMainScreen != null && sMainScreen.get().getApplication() == RuntimeEnvironment.getApplication();
		if (behind)
			sMainScreen.pause();
		SignInActivity screen = next(SignInActivity.class);
		View root = screen.getWindow().getDecorView();
		find(root, EditText.class).setText(user);
		withText(root, "Log In").performClick();
		idle();
		if (behind)
			sMainScreen.resume();
		idle();
	}

	public static void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	public static View withText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The texts a user sees in a view, one a line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}

	/** The card of a matchup on the Make Pick list, as the list's adapter binds it. */
	public static MatchupCell matchupCell(Activity activity, int matchupId) {
		ListView list = (ListView) activity.findViewById(R.id.matchup_list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			MatchupCell cell = find(adapter.getView(i, null, list), MatchupCell.class);
			if (cell != null && cell.getMatchup() != null && cell.getMatchup().getMatchupId() == matchupId)
				return cell;
		}
		return null;
	}

	public static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The title and the message of the last dialog shown. */
	public static String dialogText() {
		ShadowAlertDialog dialog = shadowOf(dialog());
		return dialog.getTitle() + "\n" + dialog.getMessage();
	}

	/** Signs in from the main screen through the stand-in sign-in screen. */
	public static void signIn(MainProgramActivity activity, String user) {
		activity.showSignInDialog();
		logIn(user);
	}

	/** Clicks a tab of the main screen and returns its page. */
	public static <T extends View> T tab(MainProgramActivity activity, int tab, Class<T> page) {
		View root = activity.getWindow().getDecorView();
		click(root, tab);
		return find(root, page);
	}

	/** Hands a finished activity's result to the activity that started it, as Android does. */
	public static void returnResult(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}
}
