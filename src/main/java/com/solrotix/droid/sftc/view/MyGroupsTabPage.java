/*
 * Shows the signed-in user's groups. A menu offers up to three groups and a join button, and a
 * list shows the selected group's member standings, loaded in pages. The constructor builds the
 * views, registers with the shared controller and replays the current "entry" so the menu fills at
 * once. Picking a group cancels any pending load and starts a LoadGroupStandingsTask, whose
 * delegate installs a list adapter and stamps the refresh time that checkRefresh compares against.
 * mLoadTask holds the single load this page has running: new loads start only when it is null, and
 * each callback acts only if its task is still that one, so results from cancelled or replaced
 * loads are dropped.
 */
package com.solrotix.droid.sftc.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solrotix.droid.sftc.app.Config;
import com.solrotix.droid.sftc.app.FindGroupActivity;
import com.solrotix.droid.sftc.app.GroupDetailsActivity;
import com.solrotix.droid.sftc.app.MainProgramActivity;
import com.solrotix.droid.sftc.app.Program;
import com.solrotix.droid.sftc.app.UpdateGroupActivity;
import com.solrotix.droid.sftc.app.WebViewActivity;
import com.solrotix.droid.sftc.control.Controller;
import com.solrotix.droid.sftc.control.ControllerListenerAdapter;
import com.solrotix.droid.sftc.control.LoadGroupStandingsTask;
import com.solrotix.droid.sftc.control.LoadingState;
import com.solrotix.droid.sftc.control.SignInState;
import com.solrotix.droid.sftc.data.Group;
import com.solrotix.droid.sftc.data.GroupEntry;
import com.solrotix.droid.sftc.data.UserEntry;
import com.solrotix.droid.sftc.view.util.HorizontalScrollViewEx;
import com.solrotix.streakforcash.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MyGroupsTabPage extends TabPageBase {
    
    /**
     * Formats member counts with grouping separators and no decimals, e.g. 12345 becomes "12,345".
     */
    static final DecimalFormat MEMBER_COUNT_FORMAT = new DecimalFormat("#,###");
    
    /**
     * One object is both the controller listener and the property listener; the constructor
     * registers it both ways and onDetachedFromWindow removes both.
     */
    private ControllerAdapter mControllerListener = new ControllerAdapter();
    private ColumnCheckChangeListener mColumnListener = new ColumnCheckChangeListener();

    
    /**
     * elapsedRealtime in milliseconds of the last full load that returned members; a failed load
     * sets it back to 0 so the next checkRefresh reloads.
     */
    private long mLastRefreshTick;
    /**
     * The current entry's groups, or null before an entry is known or after a load returns no
     * members; while null, updateMenu shows the menu's spinner and asks the controller for
     * matchups.
     */
    private List<Group> mGroups = null;
    /**
     * Non-null while a full load or a "view more" page load is running; refresh and the view-more
     * row start nothing while it is set.
     */
    private LoadGroupStandingsTask mLoadTask;
    /**
     * Replaced by each full load that returns members; "view more" appends to it instead.
     */
    private GroupListAdapter mListAdapter;
    /**
     * Group whose standings are shown; while null, refresh does nothing and the menu's close
     * button is hidden.
     */
    Group mSelectedGroup = null;
    private RadioGroup mColumnSegment;
    private View mViewMoreView;
    private View mMemberFooter;
    /**
     * Non-null while a detail overlay is open; further row taps are ignored until it is closed.
     */
    private EntryDetailView mDetailView = null;
    private ImageView mScrollFadeImage;

    
    public MyGroupsTabPage(Context con, AttributeSet attrs)
    {
        super(con, attrs);
        
        // Inflating with this view as parent attaches the layout's children directly to the page,
        // so the findViewById calls below find them.
        LayoutInflater inflater = (LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.my_groups_tab, this);
        
        ((TextView)findViewById(R.id.sign_in_message)).setText(R.string.group_sign_in_message);
        
        // The controller from Program.getInstance() outlives this view, so both registrations are
        // undone in onDetachedFromWindow.
        Controller controller = Program.getInstance().getController();
        controller.addControllerListener(mControllerListener);
        controller.addPropertyChangeListener(mControllerListener);

        // The sign-in panel and the loading panel are shown one at a time: sign-in until the
        // sign-in state is Complete, loading otherwise.
        boolean mustSignIn = controller.getSignInState() != SignInState.Complete;
        findViewById(R.id.sign_in_view).setVisibility(mustSignIn ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.loading_view).setVisibility(mustSignIn ? View.INVISIBLE : View.VISIBLE);
        
        mScrollFadeImage = (ImageView)findViewById(R.id.scroll_fade_image);
        
        HorizontalScrollViewEx scrollView = (HorizontalScrollViewEx)findViewById(R.id.scroll_view);
        // The scroll listener is only installed if the layout has a scroll_view.
        if (scrollView != null)
            scrollView.setScrollChangeListener(new HorizontalScrollViewEx.ScrollChangeListener(){

                @Override
                public void onScrollChanged(HorizontalScrollViewEx scrollView, int l, int t, int oldL, int oldT) 
                {
                    // Hide the fade hint once the content has been scrolled to its right edge
                    View child = scrollView.getChildAt(0); 
                    int childW = child.getWidth();
                    int scrollW = scrollView.getWidth();
                    // E.g. content 900 wide in a 320-wide view: at l=580, 900-580=320 ≤ 320 so the
                    // hint hides; at l=500, 400 > 320 so it stays.
                    mScrollFadeImage.setVisibility(childW - l <= scrollW ? View.INVISIBLE : View.VISIBLE);
                }
                    
            });
        
        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Assumes the hosting context is a MainProgramActivity; any other context would
                // throw a ClassCastException here.
                MainProgramActivity activity = (MainProgramActivity)getContext();
                activity.showSignInDialog();
            }
        });
        
        findViewById(R.id.discuss_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Does nothing until a group is selected.
                if (mSelectedGroup != null){
                    
                    Controller controller = Program.getInstance().getController();
                    Intent intent = new Intent();
                    intent.setClass(getContext(), WebViewActivity.class);
                    // For group 42 the uniqueID parameter becomes "streak_group42"; canPost is
                    // "true" only when the controller has a SWID.
                    String url = Config.getInstance().getConversationURL() + "?width=300&uniqueID=streak_group" + mSelectedGroup.getGroupId() + "&canPost=" + (controller.getSWID() != null ? "true" : "false");                
                    intent.putExtra("url", url);
                    intent.putExtra("title", "ESPN Mobile Web");
                    getContext().startActivity(intent);
                    
                }
            }
        });
        
        findViewById(R.id.actions_button).setOnClickListener(new GroupActionsListener());
        findViewById(R.id.reload_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                refresh();
            }
        });
        findViewById(R.id.close_menu_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setMenuVisible(false, true);
            }
        });
        // Each button stores an index into the entry's group list, read again at click time, so it
        // matches the order updateMenu used for the labels.
        findViewById(R.id.group_1_button).setOnClickListener(new SelectGroupListener(0));
        findViewById(R.id.group_2_button).setOnClickListener(new SelectGroupListener(1));
        findViewById(R.id.group_3_button).setOnClickListener(new SelectGroupListener(2));
        findViewById(R.id.join_button).setOnClickListener(new JoinGroupListener());
        
        mColumnSegment = (RadioGroup)findViewById(R.id.column_segment);
        mColumnSegment.setOnCheckedChangeListener(mColumnListener);
        
        // Inflated once with no parent and handed out by the adapter as the same object every
        // time, which lets the click handler detect the "view more" row by identity.
        mViewMoreView = inflater.inflate(R.layout.view_more_cell, null);
        mMemberFooter = inflater.inflate(R.layout.my_groups_member_footer, null);
        
        ListView list = (ListView)findViewById(R.id.group_list);            
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Member and celebrity rows hold a GroupEntry; the footers hold none.
                if (mListAdapter.getItem(position) instanceof GroupEntry) {
                    GroupEntry entry = (GroupEntry)mListAdapter.getItem(position);
                    // A second tap while an overlay is open is ignored; the close button below
                    // clears mDetailView so another row can be opened.
                    if (entry != null && mDetailView == null)
                    {
                        mDetailView = new EntryDetailView(getContext(), null);
                        mDetailView.show(MyGroupsTabPage.this, entry);
                    
                        ImageView closeButton = (ImageView)mDetailView.findViewById(R.id.close_button);
                        closeButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (mDetailView != null)
                                {
                                    // The overlay is removed from this page, which show was given
                                    // as its host.
                                    removeView(mDetailView);
                                    mDetailView = null;
                                }
                            }
                        });
                    }
                } else if (view == mViewMoreView && mLoadTask == null && mSelectedGroup != null) {
                    // "View more" row: load the next page of members
                    Controller con = Program.getInstance().getController();
                    // The row's spinner shows until LoadMoreDelegate gets either outcome.
                    mViewMoreView.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                    
                    String swid = con.getSWID();
                    // The entry id is null when the controller has no entry.
                    Integer entryID = con.getEntry() != null ? con.getEntry().getEntryId() : null;
                    // The fifth argument is the number of members already loaded (refresh passes
                    // 0), with the same 100, so the new page follows the rows already shown;
                    // celebrities are not in getMembers, so they do not shift it.
                    mLoadTask = new LoadGroupStandingsTask(swid, entryID, mSelectedGroup.getGroupId(), getCurrentSortId(), mListAdapter.getMembers().size(), 100);
                    // LoadMoreDelegate appends to the current adapter rather than replacing it.
                    mLoadTask.execute(new LoadMoreDelegate());
                }
            }
        });
        
        ((TextView)findViewById(R.id.loading_label)).setText("Loading Group");
        
        // A synthetic "entry" event runs the normal handler so mGroups and the menu reflect the
        // controller's current entry before any real change arrives; it must come after the views
        // above exist because updateMenu looks them up.
        mControllerListener.propertyChange(new PropertyChangeEvent(controller, "entry", null, controller.getEntry()));
    }
    
    /**
     * Page name given for ad requests; the method below returns the same name for page tracking.
     */
    protected String getAdPageName() {
        return "groups";
    }
    
    @Override
    protected String getOmniturePageName() {
    	return "groups";
    }
    @Override
    public void activate() 
    {
        // A load still running when the page is activated is cancelled and its group deselected,
        // so the user must pick a group again rather than see a half-finished load.
        super.activate();
        if (mLoadTask != null)        
        {
            mLoadTask.cancel(true);
            mLoadTask = null;
            mSelectedGroup = null;
        }
        
        // Hidden unconditionally because nothing is loading after the cancel above; a completed
        // earlier load keeps its list and group.
        findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);
        
        updateMenu();
        
        // The menu is shown without animation, and only when signed in.
        setMenuVisible(Program.getInstance().getController().isSignedIn(), false);
        trackSection(null);
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
        // Detached with its activity: the app-wide controller lets go of this page.
        Controller controller = Program.getInstance().getController();
        // Both registrations made in the constructor are removed, otherwise the controller would
        // keep calling back into a detached page.
        controller.removeControllerListener(mControllerListener);
        controller.removePropertyChangeListener(mControllerListener);
        super.onDetachedFromWindow();
    }
    
    @Override
    public void deactivate() 
    {
        // Leaving the tab closes an open detail overlay and hides the menu at once; a running load
        // is not cancelled here.
        if (mDetailView != null)
        {
            removeView(mDetailView);
            mDetailView = null;
        }
        setMenuVisible(false, false);
    }
    
    @Override
    public void reactivate() 
    {
        // Coming back shows the menu with a fade when signed in, unlike activate, which shows it
        // without animation.
        setMenuVisible(Program.getInstance().getController().isSignedIn(), true);
    }
    
    @Override
    public void checkRefresh() {
        long now = SystemClock.elapsedRealtime();
        // Reloads once more than 60 s have passed: last tick 100000, now 150000 gives 100000 <
        // 90000, false; now 170000 gives 100000 < 110000, true. After a failure the tick is 0, so
        // any call more than a minute after boot reloads.
        if (mLastRefreshTick < now - (60 * 1000))
            refresh();
    }
    
    public void refresh() 
    {
        // Skipped while any load runs, including a "view more" page, and when no group is
        // selected.
        if (mLoadTask == null && mSelectedGroup != null)
        {
            findViewById(R.id.error_view).setVisibility(View.INVISIBLE);
            findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
            
            Controller con = Program.getInstance().getController();
            String swid = con.getSWID();
            Integer entryID = con.getEntry() != null ? con.getEntry().getEntryId() : null;
            // Always asks again from offset 0 with the current sort, so a new adapter replaces the
            // old list on success.
            mLoadTask = new LoadGroupStandingsTask(swid, entryID, mSelectedGroup.getGroupId(), getCurrentSortId(), 0, 100);
            mLoadTask.execute(new LoadGroupStandingsTaskDelegate());
        }
    }
    
    /**
     * Selecting the group starts its standings load; the menu then fades out.
     */
    public void joinGroupSuccess(Group group) {
        setSelectedGroup(group);
        setMenuVisible(false, true);
    }
    
    void updateMenu()
    {   
        // No group list yet: a spinner replaces every button and title is reset.
        if (mGroups == null) 
        {
            findViewById(R.id.groups_loading_view).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.group_menu_title)).setText(R.string.group_menu_title);
            findViewById(R.id.group_1_button).setVisibility(View.GONE);
            findViewById(R.id.group_2_button).setVisibility(View.GONE);
            findViewById(R.id.group_3_button).setVisibility(View.GONE);
            findViewById(R.id.join_button).setVisibility(View.GONE);
            
            Controller con = Program.getInstance().getController();
            // Starts a matchups load unless one is already in progress, so repeated menu updates
            // do not pile up requests.
            if (con.getMatchupsLoadState() != LoadingState.InProgress)
                con.beginLoadMatchups(con.getMatchupDate());
        } 
        else 
        {
            int count = mGroups.size();
            findViewById(R.id.groups_loading_view).setVisibility(View.GONE);
            
            TextView tv = (TextView)findViewById(R.id.group_menu_title);
            // A count of 0 switches to the empty-menu title.
            tv.setText(count > 0 ? R.string.group_menu_title : R.string.group_menu_empty_title);
        
            // Buttons are filled from the end: with 2 groups, group_3 is gone, group_1 and group_2
            // get the names of items 0 and 1, and join stays visible.
            Button button = (Button)findViewById(R.id.group_3_button);
            button.setVisibility(count >= 3 ? View.VISIBLE : View.GONE);
            if (count >= 3)
                button.setText(mGroups.get(2).getName());
            
            button = (Button)findViewById(R.id.group_2_button);
            button.setVisibility(count >= 2 ? View.VISIBLE : View.GONE);
            if (count >= 2)
                button.setText(mGroups.get(1).getName());
            
            button = (Button)findViewById(R.id.group_1_button);
            button.setVisibility(count >= 1 ? View.VISIBLE : View.GONE);
            if (count >= 1)
                button.setText(mGroups.get(0).getName());
            
            // Join is offered only while the user has fewer than three groups.
            findViewById(R.id.join_button).setVisibility(count >= 3 ? View.GONE : View.VISIBLE);
        }
    }
    
    void setMenuVisible(boolean visible, boolean useAnimation)
    {
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        View menu = findViewById(R.id.groups_menu);
        // Animates and sets only on a real change, so repeated calls with the same value do not
        // replay the fade.
        if (menu.getVisibility() != visibility)
        {
            if (useAnimation)
            {
                Animation animation = AnimationUtils.loadAnimation(getContext(), visible ? android.R.anim.fade_in : android.R.anim.fade_out);
                menu.startAnimation(animation);
            }
            menu.setVisibility(visibility);
        }
        
        menu = findViewById(R.id.close_menu_button);
        // Updated on every call regardless of the menu change: the close button exists only when
        // there is a selected group to return to.
        menu.setVisibility(mSelectedGroup == null ? View.GONE : View.VISIBLE);
    }
    
    int getCurrentSortId()
    {
        int sortID = 0;
        // Column one, or nothing checked, maps to sort 0; columns two to four map to 1 to 3.
        // getGroupCell uses 1 to 4 for the same buttons.
        switch (mColumnSegment.getCheckedRadioButtonId())
        {
            case R.id.column_two_button:
                sortID = 1;
                break;
            case R.id.column_three_button:
                sortID = 2;
                break;
            case R.id.column_four_button:
                sortID = 3;
                break;
        }
        return sortID;
    }
    
    void setSelectedGroup(Group group)
    {
        mSelectedGroup = group;
        // A load for the group selected before is dropped, so the new selection's load starts.
        if (mLoadTask != null)
        {
            mLoadTask.cancel(true);
            mLoadTask = null;
        }
        if (mSelectedGroup != null)
        {
            TextView tv = (TextView)findViewById(R.id.group_name);
            tv.setText(mSelectedGroup.getName());
            
            refresh();
        }
        else
        {
            ((TextView)findViewById(R.id.group_name)).setText("");
            // Clearing nulls the member list, so the adapter reports zero rows.
            if (mListAdapter != null)
                mListAdapter.clear();
        }
    }
    
    class GroupActionsListener implements View.OnClickListener, DialogInterface.OnClickListener
    {
        /**
         * The labels last shown, kept so the dialog callback can map the tapped index back to an
         * action.
         */
        private String[] mItems = null;
        
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Group Actions");
            
            ArrayList<String> choices = new ArrayList<String>();
            choices.add("Group Details");            
            choices.add("Invite Friends");            
            // The edit item appears only for group admins, so indexes shift between dialogs;
            // actions are therefore matched by label, not position.
            if (mSelectedGroup != null && mSelectedGroup.getAdmin())
                choices.add("Edit Group Settings");            
            choices.add("Leave Group");            
            // "Close" matches no branch below; picking it only dismisses the list dialog.
            choices.add("Close");            
            mItems = choices.toArray(new String[choices.size()]);
            
            builder.setItems(mItems, this);
            
            builder.create();
            builder.show();
        }

        public void onClick(DialogInterface dialog, int which) {
            String action = mItems[which];
            if ("Group Details".equals(action))
            {
                Intent intent = new Intent();
                intent.setClass(getContext(), GroupDetailsActivity.class);
                // The Group goes into the intent as an extra, which putExtra allows only for
                // Serializable or Parcelable objects.
                intent.putExtra("group", mSelectedGroup);
                // The started activity is handed its exit animations as extras, while the entering
                // transition is set right after startActivity.
                intent.putExtra("enter_animation", R.anim.push_down_in);
                intent.putExtra("exit_animation", R.anim.push_down_out);
                Activity activity = (Activity)getContext();
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
            }
            else if ("Invite Friends".equals(action))
            {
                Intent intent = new Intent();
                intent.setClass(getContext(), WebViewActivity.class);
                String url = Config.getInstance().getInviteFriendsURL();
                if (mSelectedGroup != null)
                    url += "&groupID=" + mSelectedGroup.getGroupId();
                intent.putExtra("url", url);
                intent.putExtra("title", "Invite Friends");
                intent.putExtra("enter_animation", R.anim.push_down_in);
                intent.putExtra("exit_animation", R.anim.push_down_out);
                Activity activity = (Activity)getContext();
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
            }
            else if ("Edit Group Settings".equals(action))
            {
                Intent intent = new Intent();
                intent.setClass(getContext(), UpdateGroupActivity.class);
                intent.putExtra("group", mSelectedGroup);
                intent.putExtra("enter_animation", R.anim.push_down_in);
                intent.putExtra("exit_animation", R.anim.push_down_out);
                Activity activity = (Activity)getContext();
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                
            }
            else if ("Leave Group".equals(action) && mSelectedGroup != null)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Leave Group");
                builder.setMessage("Are you sure you want to leave the group " + mSelectedGroup.getName() + " ?");
                DialogInterface.OnClickListener leaveGroupListener = new LeaveGroupListener();
                builder.setPositiveButton("Yes", leaveGroupListener);
                builder.setNegativeButton("No", leaveGroupListener);
                builder.show();
            }
        }
    }
    
    /**
     * Shared by both buttons; only "Yes" with a selected group asks the controller to leave, and
     * the page reacts in leaveGroupSuccess and leaveGroupFailure below.
     */
    class LeaveGroupListener implements DialogInterface.OnClickListener 
    {
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE && mSelectedGroup != null)
            {
                Controller controller = Program.getInstance().getController();
                controller.beginLeaveGroup(mSelectedGroup);
            }
            // Either button closes the confirmation dialog.
            dialog.cancel();
        }
    }
   
    class ColumnCheckChangeListener implements RadioGroup.OnCheckedChangeListener
    {
        /**
         * A new column reloads the list from offset 0 sorted by it; if a load is already running,
         * refresh ignores the change.
         */
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            refresh();
        }
    }
    
    class LoadGroupStandingsTaskDelegate implements LoadGroupStandingsTask.Delegate
    {
        public void loadGroupStandingsSuccess(LoadGroupStandingsTask task) {
            // Acts only if this task is still the current load and still belongs to the selected
            // group, so results of a cancelled or replaced load never reach the list.
            if (mLoadTask == task && mSelectedGroup != null && task.getGroupId() == mSelectedGroup.getGroupId())
            {
                mLoadTask = null;
                
                findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);
                
                // A member count of zero is treated as the group being unavailable: the else
                // branch drops the group list and reopens the menu.
                if (task.getGroupMemberCount() > 0)
                {
                    // E.g. "Friends" with 1 member shows "Friends (1 Member)"; with 2500 it shows
                    // "Friends (2,500 Members)".
                    StringBuffer sb = new StringBuffer(task.getGroupName());
                    sb.append(" (");
                    sb.append(MEMBER_COUNT_FORMAT.format(task.getGroupMemberCount()));
                    sb.append(" Member");
                    if (task.getGroupMemberCount() > 1)
                        sb.append('s');
                    sb.append(')');
                    
                    TextView tv = (TextView)findViewById(R.id.group_name);
                    tv.setText(sb.toString());
                    
                    tv = (TextView)findViewById(R.id.group_motto);
                    if (tv != null)
                        tv.setText(task.getGroupMotto());
                    
                    // Copies the loaded fields into the selected Group so the details and edit
                    // screens, which receive this object, show current values.
                    mSelectedGroup.setName(task.getGroupName());
                    mSelectedGroup.setMotto(task.getGroupMotto());
                    mSelectedGroup.setPassword(task.getGroupPassword());
                    mSelectedGroup.setPrivateAccess(task.isGroupPrivate());                 
                    mSelectedGroup.setLogoURL(task.getGroupImageURL());
                    mSelectedGroup.setMessage(task.getGroupMessage());
                    mSelectedGroup.setSize(task.getGroupMemberCount());
                    
                    // The celebrity adapter is used only when the response has at least one
                    // celebrity.
                    if (task.getCelebrities() != null && task.getCelebrities().size() > 0)
                        mListAdapter = new CelebrityGroupListAdapter(task.getCelebrities(), task.getMembers(), task.getGroupMemberCount());
                    else
                        mListAdapter = new GroupListAdapter(task.getMembers(), task.getGroupMemberCount());
                    ListView list = (ListView)findViewById(R.id.group_list);            
                    list.setAdapter(mListAdapter);
                    
                    // Only a load with members stamps the tick, so an empty or failed result does
                    // not postpone the next checkRefresh.
                    mLastRefreshTick = SystemClock.elapsedRealtime();
                }
                else
                {
                    // Null makes updateMenu show the loading state and request matchups again.
                    mGroups = null;
                    updateMenu();
                    setMenuVisible(true, true);
                }
            }
        }
        
        public void loadGroupStandingsFailure(LoadGroupStandingsTask task) {
            if (mLoadTask == task)
            {
                // Only a failure of the current load shows the error panel; the zero tick makes
                // checkRefresh retry on its next call.
                findViewById(R.id.error_view).setVisibility(View.VISIBLE);
                findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);
                mLoadTask = null;     
                mLastRefreshTick = 0;
            }
        }
    }
    
    /**
     * Rows are the loaded members, then a "view more" row while fewer than the total are loaded,
     * then a footer. With 100 of 250 loaded, getCount is 102: rows 0-99 are members, 100 is "view
     * more", 101 is the footer.
     */
    class GroupListAdapter extends BaseAdapter 
    {
        private List<GroupEntry> mMembers = null;
        private int mTotalMemberCount;
        
        public GroupListAdapter(List<GroupEntry> members, int totalMemberCount)
        {
            mMembers = members;
            mTotalMemberCount = totalMemberCount;
        }
        
        /**
         * Appends into the list passed to the constructor, then redraws; a null page only redraws.
         */
        public void addMembers(List<GroupEntry> members)
        {
            if (members != null)
                mMembers.addAll(members);
            notifyDataSetChanged();
        }
        
        public void clear()
        {
            // With no list, getCount returns 0 and the ListView shows no rows.
            mMembers = null;
            notifyDataSetChanged();
        }
        
        public List<GroupEntry> getMembers() {
            return mMembers;
        }
        
        public int getCount() {
            // Members plus the footer row, plus a "view more" row while members remain unloaded
            int count = 0;
            if (mMembers != null)
            {
                count = mMembers.size() + 1;
                if (mMembers.size() < mTotalMemberCount)
                    count += 1;
            }
            return count;
        }

        public Object getItem(int position) {
            // The "view more" and footer rows have no item, so the click handler sees null for
            // them.
            return position >= mMembers.size() ? null : mMembers.get(position);
        }

        public long getItemId(int position) {
            return position;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            View view;
            // The extra rows return the single shared views and ignore convertView.
            if (position == mMembers.size() && mMembers.size() < mTotalMemberCount) {
                view = mViewMoreView;
            } else if (position >= mMembers.size()) {
                view = mMemberFooter;
            } else {
                GroupEntry member = mMembers.get(position);
                view = getGroupCell(member, convertView, true);
            }
                
            return view;
        }
        
        public View getGroupCell(GroupEntry member, View convertView, boolean bold) 
        {
            GroupCell cell = null;
            // A recycled view is reused only if it is a GroupCell, so the shared footer or "view
            // more" view passed back as convertView is never turned into a member row.
            if (convertView instanceof GroupCell)
                cell = (GroupCell)convertView;
            if (cell == null)
            {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                cell = (GroupCell)inflater.inflate(R.layout.my_groups_cell, null);
            }
            
            // Cells use 1-based sort columns, one above the sort id sent to the server.
            switch (mColumnSegment.getCheckedRadioButtonId())
            {
                case R.id.column_one_button:
                    cell.setSortColumn(1);
                    break;
                case R.id.column_two_button:
                    cell.setSortColumn(2);
                    break;
                case R.id.column_three_button:
                    cell.setSortColumn(3);
                    break;
                case R.id.column_four_button:
                    cell.setSortColumn(4);
                    break;
            }
            
            cell.setGroupMember(member);
            cell.update(bold);
            
            return cell;
        }
    }
    
    // Celebrities come first, then a celebrity footer row, then the regular member rows
    class CelebrityGroupListAdapter extends GroupListAdapter {
        
        private List<GroupEntry> mCelebrities = null;
        
        public CelebrityGroupListAdapter(List<GroupEntry> celebrities, List<GroupEntry> members, int totalMemberCount) {
            super(members, totalMemberCount);
            mCelebrities = celebrities;
        }
        
        /**
         * With 3 celebrities: positions 0-2 are celebrities, 3 is the celebrity footer with no
         * item, and 4 maps to member 0 of the base adapter.
         */
        public Object getItem(int position) 
        {
            return position < mCelebrities.size() ? mCelebrities.get(position) :
                   position == mCelebrities.size() ? null :
                   super.getItem(position - (mCelebrities.size() + 1));
        }

        public int getCount() {
            // Adds the celebrities and their footer row to the base count of members, "view more"
            // and footer.
            return super.getCount() + (mCelebrities.size() + 1);
        }
                
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            View view;
            if (position < mCelebrities.size()) {
                GroupEntry member = mCelebrities.get(position);
                view = getGroupCell(member, convertView, true);
            } else if (position == mCelebrities.size()) {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The celebrity footer is inflated anew on each request instead of being cached.
                view = inflater.inflate(R.layout.my_groups_celebrity_footer, null);
            } else {
                // Positions are shifted by the celebrity rows so the base adapter sees its own
                // 0-based indexes.
                view = super.getView(position - (mCelebrities.size() + 1), convertView, parent);
            }
             
            return view;
        }
    }
        
    /**
     * Handles "view more" pages: a result counts only while its task is still current, and it is
     * added to the existing adapter.
     */
    class LoadMoreDelegate implements LoadGroupStandingsTask.Delegate
    {
        public void loadGroupStandingsSuccess(LoadGroupStandingsTask task) {
            if (mLoadTask == task)
            {
                mViewMoreView.findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
                
                // Appends the page and redraws; getCount drops the "view more" row once loaded
                // members reach the total.
                mListAdapter.addMembers(task.getMembers());
                
                mLoadTask = null;
            }
        }
        
        public void loadGroupStandingsFailure(LoadGroupStandingsTask task) {
            if (mLoadTask == task)
            {
                mViewMoreView.findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
                // A failed page keeps the rows already shown, shows the error panel and clears the
                // load so the row can be tapped again; the refresh tick is left as it was.
                findViewById(R.id.error_view).setVisibility(View.VISIBLE);
                mLoadTask = null;
            }        
        }
    }

    class SelectGroupListener implements View.OnClickListener
    {
        private int mGroupIndex;
        
        public SelectGroupListener(int index) {
            mGroupIndex = index;
        }
        
        public void onClick(View v) {
            Controller con = Program.getInstance().getController();
            // Does nothing unless the entry has a group at this button's index.
            if (con.getEntry() != null && con.getEntry().getGroups() != null && mGroupIndex < con.getEntry().getGroups().size()) {
                
                View menu = findViewById(R.id.groups_menu);
                Animation animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
                animation.setAnimationListener(new Animation.AnimationListener(){
                    
                    public void onAnimationEnd(Animation a) {
                        // The group is picked only after the fade-out ends; setSelectedGroup then
                        // cancels any running load and starts the new one.
                        setSelectedGroup(con.getEntry().getGroups().get(mGroupIndex));
                    }

                    public void onAnimationRepeat(Animation a) {
                    }

                    public void onAnimationStart(Animation a) {
                        // The loading panel appears as soon as the fade begins, before the load
                        // starts.
                        findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
                    }
                        
                });
                menu.startAnimation(animation);
                // Setting the menu invisible right away does not stop the fade just started from
                // playing.
                menu.setVisibility(View.INVISIBLE);
            }
        }
    }

    class JoinGroupListener implements View.OnClickListener
    {
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(getContext(), FindGroupActivity.class);
            intent.putExtra("enter_animation", R.anim.push_down_in);
            intent.putExtra("exit_animation", R.anim.push_down_out);
            Activity activity = (Activity)getContext();
            // The layout id find_group_activity is the request code, so the host activity's result
            // handling must check for that id.
            activity.startActivityForResult(intent, R.id.find_group_activity);
            activity.overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
        }
    }

    class ControllerAdapter extends ControllerListenerAdapter implements PropertyChangeListener 
    {
        /**
         * Reacts to three controller properties by name; other property changes are ignored.
         */
        public void propertyChange(PropertyChangeEvent evt)
        {
            String prop = evt.getPropertyName();
            Controller controller = (Controller)evt.getSource();
            if ("signInState".equals(prop)) {
                boolean mustSignIn = controller.getSignInState() != SignInState.Complete;
                findViewById(R.id.sign_in_view).setVisibility(mustSignIn ? View.VISIBLE : View.INVISIBLE);
			} else if ("entry".equals(prop)) {
                // A new or cleared entry replaces the group list and rebuilds the menu buttons.
                mGroups = controller.getEntry() != null ? controller.getEntry().getGroups() : null;
                updateMenu();
            } else if ("groupChangeLoadState".equals(prop)) {
                // Shows the loading panel while the controller's group change is in progress and
                // hides it otherwise.
                boolean showLoading = controller.getGroupChangeLoadState() == LoadingState.InProgress;
                findViewById(R.id.loading_view).setVisibility(showLoading ? View.VISIBLE : View.INVISIBLE);
            }
        }

        public void joinGroupSuccess(Controller controller, UserEntry entry, Group group)
        {
            // After each group change the entry's list is taken as the new menu source.
            mGroups = entry.getGroups();
            updateMenu();
        }
        
        public void createGroupSuccess(Controller controller, UserEntry entry, Group group)
        {
            mGroups = entry.getGroups();
            updateMenu();
        }
        
        public void updateGroupSuccess(Controller controller, UserEntry entry, Group group)
        {
            mGroups = entry.getGroups();
            updateMenu();
        }
        
        public void leaveGroupSuccess(Controller controller, UserEntry entry, Group group)
        {
            mGroups = entry.getGroups();
            updateMenu();
            
            // Compared by identity: only when the left group is the same object as the selection
            // does the page clear the list and reopen the menu.
            if (group == mSelectedGroup) {
                setSelectedGroup(null);
                setMenuVisible(true, true);
            }
        }
        
        public void leaveGroupFailure(Controller controller, UserEntry entry, Group group, Exception ex)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Leave Group Failure");
            // Shows the group's name and the exception message; the Close button dismisses the
            // dialog through DialogCancelListener.
            builder.setMessage("Error trying to leave group: " + group.getName() + "\nError: " + ex.getMessage());
            builder.setPositiveButton("Close", new DialogCancelListener());
            builder.show();
        }

        public void signInSuccess(Controller controller)
        {
            // Signing in fades the group menu in; signing out hides it without animation.
            setMenuVisible(true, true);
        }
    
        public void signOut(Controller controller)
        {
            setMenuVisible(false, false);
        }
    }
}
