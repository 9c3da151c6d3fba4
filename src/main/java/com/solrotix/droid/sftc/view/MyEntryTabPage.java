/*
 * Shows the signed-in user's entry as two halves, stats and pick history, switched by a radio
 * group, and loads each half on demand through a background task. While active, one adapter
 * listens to the controller: sign-in changes toggle the sign-in overlay, entry changes set the
 * name label, and a successful sign-in starts a load. The two loading-state fields are shared by
 * refresh, the segment listener and the task delegates. refresh starts at most one load at a time,
 * so a switch made while a load runs is replayed by the delegate when that load succeeds.
 * deactivate removes the listener registrations that activate added.
 */
package com.solrotix.droid.sftc.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solrotix.droid.sftc.app.MainProgramActivity;
import com.solrotix.droid.sftc.app.Program;
import com.solrotix.droid.sftc.control.Controller;
import com.solrotix.droid.sftc.control.ControllerListenerAdapter;
import com.solrotix.droid.sftc.control.LoadEntryStatsTask;
import com.solrotix.droid.sftc.control.LoadPickHistoryTask;
import com.solrotix.droid.sftc.control.LoadingState;
import com.solrotix.droid.sftc.control.SignInState;
import com.solrotix.droid.sftc.data.UserEntry;
import com.solrotix.streakforcash.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class MyEntryTabPage extends TabPageBase {

	/**
	 * One instance serves as both controller listener and property listener, so deactivate can
	 * remove exactly what activate added.
	 */
	private ControllerAdapter mControllerListener = new ControllerAdapter();

	private RadioGroup mCategorySegment;
	private MyEntryStatsView mStatsView;
	private MyEntryHistoryView mHistoryView;

	/**
	 * Null until the first load; any value other than Complete makes the segment listener reload,
	 * and InProgress in either field blocks refresh.
	 */
	private LoadingState mStatsLoadingState;
	private LoadingState mHistoryLoadingState;

	public MyEntryTabPage(Context con, AttributeSet attrs) {
		super(con, attrs);

		LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.my_entry_tab, this);

		TextView message = (TextView) findViewById(R.id.sign_in_message);
		message.setText(R.string.my_entry_sign_in_message);

		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The page assumes its context is MainProgramActivity; any other host makes this
				// cast throw.
				MainProgramActivity activity = (MainProgramActivity) getContext();
				activity.showSignInDialog();
			}
		});

		findViewById(R.id.entry_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainProgramActivity activity = (MainProgramActivity) getContext();
				activity.showRenameEntryDialog();
			}
		});

		mCategorySegment = (RadioGroup) findViewById(R.id.category_segment);
		mCategorySegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// The other half's error goes with it.
				findViewById(R.id.error_view).setVisibility(View.INVISIBLE);
				// Any other checked id, including -1 from a cleared group, shows the history half.
				if (checkedId == R.id.stats_button) {
					mStatsView.setVisibility(View.VISIBLE);
					mHistoryView.setVisibility(View.INVISIBLE);
					// Never loaded, failed and still running all count as not Complete; if a load
					// is running, refresh returns at once and the running load's success delegate
					// picks the switch up later.
					if (mStatsLoadingState != LoadingState.Complete)
						refresh();
				} else {
					mStatsView.setVisibility(View.INVISIBLE);
					mHistoryView.setVisibility(View.VISIBLE);
					if (mHistoryLoadingState != LoadingState.Complete)
						refresh();
				}

			}
		});

		findViewById(R.id.reload_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refresh();
			}

		});

		// The segment listener above reads these fields, which works because it only fires on
		// later user input, after the constructor has assigned them.
		mStatsView = (MyEntryStatsView) findViewById(R.id.my_entry_stats_view);
		mHistoryView = (MyEntryHistoryView) findViewById(R.id.my_entry_history_view);

	}

	@Override
	protected String getAdPageName() {
		return "entry";
	}

	@Override
	protected String getOmniturePageName() {
		return "myentry";
	}

	@Override
	public void activate() {
		super.activate();

		Controller controller = Program.getInstance().getController();

		// Any sign-in state other than Complete, including one still in progress, keeps the
		// overlay up.
		boolean showSignInView = controller.getSignInState() != SignInState.Complete;
		findViewById(R.id.sign_in_view).setVisibility(showSignInView ? View.VISIBLE : View.INVISIBLE);

		controller.addControllerListener(mControllerListener);
		controller.addPropertyChangeListener(mControllerListener);

		// A synthetic entry event fills the name label right away instead of waiting for the
		// controller's next change.
		mControllerListener.propertyChange(new PropertyChangeEvent(controller, "entry", null, controller
				.getEntry()));

		trackSection(null);

	}

	@Override
	public void deactivate() {
		Controller controller = Program.getInstance().getController();
		controller.removeControllerListener(mControllerListener);
		controller.removePropertyChangeListener(mControllerListener);
	}

	@Override
	public void reactivate() {
		refresh();
	}

	/**
	 * Example: a last refresh at 10000 ms with a current elapsed time of 75000 ms gives 10000 <
	 * 15000, so the page reloads.
	 */
	@Override
	public void checkRefresh() {

		// refresh if we haven't been updated for one minute
		if (getLastRefreshTick() < SystemClock.elapsedRealtime() - 60000)
			refresh();

	}

	/**
	 * Extends the listener adapter so only signInSuccess needs overriding; the property half
	 * handles two keys and ignores the rest.
	 */
	class ControllerAdapter extends ControllerListenerAdapter implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			String key = evt.getPropertyName();
			Controller controller = (Controller) evt.getSource();

			if ("signInState".equals(key)) {
				boolean showSignInView = controller.getSignInState() != SignInState.Complete;
				findViewById(R.id.sign_in_view).setVisibility(showSignInView ? View.VISIBLE : View.INVISIBLE);
			} else if ("entry".equals(key)) {
				UserEntry entry = (UserEntry) evt.getNewValue();
				// A null entry leaves whatever name was shown before.
				if (entry != null) {
					TextView nameView = (TextView) findViewById(R.id.entry_name);
					nameView.setText(entry.getName());
				}
			}
		}

		@Override
		public void signInSuccess(Controller controller) {
			refresh();
		}
	}

	public void refresh() {
		// One load at a time across both halves; a switch dropped here is retried by the success
		// delegate of the running load.
		if (mStatsLoadingState == LoadingState.InProgress || mHistoryLoadingState == LoadingState.InProgress)
			return;

		Controller controller = Program.getInstance().getController();
		// A signed-out page makes no request and leaves the views as they are.
		if (!controller.isSignedIn())
			return;

		findViewById(R.id.error_view).setVisibility(View.INVISIBLE);
		findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
		TextView labelView = (TextView) findViewById(R.id.loading_label);

		// Only the visible half is loaded; the other keeps its current state until it is chosen.
		if (mCategorySegment.getCheckedRadioButtonId() == R.id.stats_button) {
			mStatsLoadingState = LoadingState.InProgress;
			LoadEntryStatsTask task = new LoadEntryStatsTask(controller.getSWID(), null);
			// The delegate created here gets the task's success or failure callback, which sets
			// the state and views below.
			task.execute(new LoadEntryStatsTask.Delegate[] { new LoadEntryStatsTaskDelegate() });
			labelView.setText("Loading Entry Stats");
		} else if (mCategorySegment.getCheckedRadioButtonId() == R.id.history_button) {
			mHistoryLoadingState = LoadingState.InProgress;
			// With no entry yet, the history task gets a null id.
			Integer entryId = null;
			if (controller.getEntry() != null)
				entryId = controller.getEntry().getEntryId();
			LoadPickHistoryTask task = new LoadPickHistoryTask(controller.getSWID(), entryId, null, null);
			task.execute(new LoadPickHistoryTask.Delegate[] { new LoadPickHistoryTaskDelegate() });
			labelView.setText("Loading Entry History");
		}
	}

	class LoadEntryStatsTaskDelegate implements LoadEntryStatsTask.Delegate {

		@Override
		public void loadEntryStatsSuccess(LoadEntryStatsTask task) {
			// Marking Complete first lets the chained refresh below pass its in-progress guard.
			mStatsLoadingState = LoadingState.Complete;
			findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);
			mStatsView.update(task);
			// History may have been chosen while this loaded: its dropped refresh runs now.
			if (mCategorySegment.getCheckedRadioButtonId() == R.id.history_button && mHistoryLoadingState != LoadingState.Complete)
				refresh();
		}

		@Override
		public void loadEntryStatsFailure(LoadEntryStatsTask task) {
			// CannotLoad is not Complete, so reselecting this half or pressing reload tries again;
			// unlike success, failure does not replay a switch made meanwhile.
			mStatsLoadingState = LoadingState.CannotLoad;
			findViewById(R.id.error_view).setVisibility(View.VISIBLE);
			findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);
		}

	}

	class LoadPickHistoryTaskDelegate implements LoadPickHistoryTask.Delegate {

		@Override
		public void loadPickHistorySuccess(LoadPickHistoryTask task) {
			mHistoryLoadingState = LoadingState.Complete;
			findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);
			mHistoryView.update(task, true);
			// Stats may have been chosen while this loaded: their dropped refresh runs now.
			if (mCategorySegment.getCheckedRadioButtonId() == R.id.stats_button && mStatsLoadingState != LoadingState.Complete)
				refresh();
		}

		@Override
		public void loadPickHistoryFailure(LoadPickHistoryTask task) {
			mHistoryLoadingState = LoadingState.CannotLoad;
			findViewById(R.id.error_view).setVisibility(View.VISIBLE);
			findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Reports the tick of whichever half is visible, so checkRefresh judges only the data on
	 * screen.
	 */
	public long getLastRefreshTick() {

		// getVisibility() instead of isShown() since we might check the last
		// refresh time on load before we've been placed on the screen
		return mStatsView.getVisibility() == View.VISIBLE ? mStatsView.getLastRefreshTick() : mHistoryView
				.getLastRefreshTick();

	}
}
