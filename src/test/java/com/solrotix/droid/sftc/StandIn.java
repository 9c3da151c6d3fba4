package com.solrotix.droid.sftc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solrotix.droid.sftc.app.Program;
import com.solrotix.droid.sftc.control.Controller;
import com.solrotix.droid.sftc.control.LoadingState;

import java.io.File;
import java.util.function.BooleanSupplier;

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
		controller.beginLoadMatchups(null);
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
}
