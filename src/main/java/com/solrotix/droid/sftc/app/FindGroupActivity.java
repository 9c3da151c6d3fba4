/*
 * Searches groups by name and type and lists them in pages of GROUP_SEARCH_COUNT rows. Only one
 * search runs at a time: mLoadTask is non-null while one is in flight, and both refresh and the
 * "view more" footer do nothing during that time. refresh drops the adapter and loads the first
 * page. The footer loads the page at mViewMoreStartIndex, and the delegate either builds a new
 * adapter or appends to the existing one. Picking a group opens the join screen, and the create
 * button opens the create screen. Any result from either screen that is not a cancellation is
 * passed up, and this screen closes.
 */
package com.solrotix.droid.sftc.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solrotix.droid.sftc.control.FindGroupTask;
import com.solrotix.droid.sftc.data.Group;
import com.solrotix.droid.sftc.view.BackButtonListener;
import com.solrotix.streakforcash.R;

import java.util.List;

public class FindGroupActivity extends Activity
{
    /**
     * Used as the size of the first page and of every "view more" page.
     */
    private final static int GROUP_SEARCH_COUNT = 30;
    
    /**
     * Non-null only while a search is running; it is cleared in both delegate callbacks, which
     * lets the next search start.
     */
    private FindGroupTask mLoadTask;
    /**
     * Null means the next successful search replaces the list; non-null means the next one appends
     * to it.
     */
    private GroupAdapter mAdapter;
    
    /**
     * Offset of the next "view more" request. refresh sets it to 30, the first footer tap asks for
     * rows 30 to 59 and moves it to 60, and a failed footer load moves it back.
     */
    private int mViewMoreStartIndex;
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.find_group_activity);

        // One shared listener: a search, a type change or a reload all hide the error and restart
        // from the first page.
        ButtonClickListener buttonClickListener = new ButtonClickListener();
        findViewById(R.id.search_button).setOnClickListener(buttonClickListener);
        findViewById(R.id.type_celebs_radio_button).setOnClickListener(buttonClickListener);
        findViewById(R.id.type_fans_radio_button).setOnClickListener(buttonClickListener);
        findViewById(R.id.type_all_radio_button).setOnClickListener(buttonClickListener);
        findViewById(R.id.reload_button).setOnClickListener(buttonClickListener);
        findViewById(R.id.back_button).setOnClickListener(new BackButtonListener(this));
        findViewById(R.id.create_button).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	Intent intent = new Intent(FindGroupActivity.this, CreateGroupActivity.class);
            	intent.putExtra("enter_animation", R.anim.slide_right_in);
            	intent.putExtra("exit_animation", R.anim.slide_right_out);
                // onActivityResult ignores the request code 1 and looks only at the result code.
                startActivityForResult(intent, 1);
                // The child screen enters sliding left and gets the slide-right pair in its
                // extras, so it reverses that motion when it leaves.
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });
        
        ListView listView = (ListView)findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View target, int position, long id)
            {
                // The adapter tags each group row with its Group and the footer with the string
                // "MORE"; this tag decides what a click does.
                if (target.getTag() instanceof Group)
                {
                    Group group = (Group)target.getTag();
                    Intent intent = new Intent(FindGroupActivity.this, JoinGroupActivity.class);
                    intent.putExtra("group", group);
                	intent.putExtra("enter_animation", R.anim.slide_right_in);
                	intent.putExtra("exit_animation", R.anim.slide_right_out);
                    
                    startActivityForResult(intent, 1);
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                }
                else if ("MORE".equals(target.getTag()) && mLoadTask == null)
                {
                    // The user has clicked the "view more" footer to view more groups
                    target.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                    
                    String groupName = getGroupNameFilter();
                    String groupType = getGroupTypeFilter();

                    // The filters are read again at this moment, so if the name was edited without
                    // searching, the next page uses the new text.
                    mLoadTask = new FindGroupTask(groupName, "both", groupType, mViewMoreStartIndex, GROUP_SEARCH_COUNT);
                    mLoadTask.execute(new FindGroupTaskDelegate());
                    // Moved forward at once rather than on success; the failure callback moves it
                    // back.
                    mViewMoreStartIndex += GROUP_SEARCH_COUNT;
                }                
            }
        });
        
        EditText groupNameEdit = (EditText)findViewById(R.id.group_name_edit);
        groupNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                
                // Only the Send action starts a search; for any other action the method returns
                // false and default handling continues.
                if (actionId == EditorInfo.IME_ACTION_SEND)
                {
                    refresh();
                    
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    
                    handled = true;
                }
                
                return handled;
            }
        });
        
        // The first page is loaded as soon as the screen is created, using whatever the filters
        // hold at that point.
        refresh();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity
     */
    @Override
    protected void onStart()
    {
        super.onStart();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // Extras from the launching activity pick the exit animation; fades are the fallback.
        int enter = getIntent().getIntExtra("enter_animation", android.R.anim.fade_in);
        int exit= getIntent().getIntExtra("exit_animation", android.R.anim.fade_out);
        
        this.overridePendingTransition(enter, exit);        
    }
	
    /*
     * (non-Javadoc)
     * @see android.app.Activity
     */
	@Override
	public void finish()
	{
		super.finish();
		
        int enter = getIntent().getIntExtra("enter_animation", android.R.anim.fade_in);
        int exit= getIntent().getIntExtra("exit_animation", android.R.anim.fade_out);
        
        // Repeats the same lookup so that finishing after a forwarded result animates like the
        // back key.
        this.overridePendingTransition(enter, exit);        
	}
	
	public void noClick(View target)
	{
	}
	
	private String getGroupTypeFilter()
	{
        RadioGroup typeRadioGroup = (RadioGroup)findViewById(R.id.type_radio_group);
        // The celebs button maps to "celeb" and the fans button to its own type string; any other
        // state, including no button checked, gives "all".
        String groupType = typeRadioGroup.getCheckedRadioButtonId() == R.id.type_celebs_radio_button ? "celeb" : (typeRadioGroup.getCheckedRadioButtonId() == R.id.type_fans_radio_button ? "espn" : "all");
        
        return groupType;
	}
	
    private String getGroupNameFilter()
    {
        EditText groupNameEdit = (EditText)findViewById(R.id.group_name_edit);
        String groupName = groupNameEdit.getText().toString();
        
        return groupName;
    }
    
    public void refresh()
    {
        // If a search is already running, this call does nothing, so a new search tapped during a
        // "view more" load is dropped.
        if (mLoadTask == null)
        {
            // Clearing the adapter makes the success callback build a new list instead of
            // appending to the old results.
            mAdapter = null;
            findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
            
            // This request covers rows 0 to 29, so the first "view more" must start at 30.
            mViewMoreStartIndex = GROUP_SEARCH_COUNT;
            
            String groupName = getGroupNameFilter();
            String groupType = getGroupTypeFilter();

            mLoadTask = new FindGroupTask(groupName, "both", groupType, 0, GROUP_SEARCH_COUNT);
            mLoadTask.execute(new FindGroupTaskDelegate());
        }
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // When a child screen returns anything but a cancellation, such as the group id from the
        // create screen, this screen passes the same code and data to its own caller and closes.
        if (resultCode != RESULT_CANCELED)
        {
            setResult(resultCode, data);
            finish();
        }
    }
    
    class ButtonClickListener implements View.OnClickListener
    {
        public void onClick(View target)
        {
            // Hides the error view from a previous failure before the retry starts.
            findViewById(R.id.error_view).setVisibility(View.INVISIBLE);
            
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
            
            refresh();
        }
    }
    
    class FindGroupTaskDelegate implements FindGroupTask.Delegate
    {
        public void findGroupTaskSuccess(FindGroupTask task)
        {
            // No adapter means this was a first-page search, so the task's list becomes the
            // adapter's backing list.
            if (mAdapter == null)
            {
                mAdapter = new GroupAdapter(task.getGroups(), task.getMoreAvailable());
                
                ListView listView = (ListView)findViewById(android.R.id.list);
                listView.setAdapter(mAdapter);
            }
            else
            {
            	mAdapter.appendGroups(task.getGroups(), task.getMoreAvailable());
            }

            // Cleared before the views are updated, so refresh and the footer accept new requests
            // again.
            mLoadTask = null;

            findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);
            // Found through the activity's view hierarchy, so the result is null when no view with
            // this id is attached; the check covers that case.
            View progressBar = findViewById(R.id.progress_bar);
            
            if (progressBar != null)
            {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }

        public void findGroupTaskFailure(FindGroupTask task)
        {
            // On failure the list already shown, if any, is kept; only the overlays change.
            findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);
            findViewById(R.id.error_view).setVisibility(View.VISIBLE);
            
            // A failed "more" gives its page back, so the footer asks for it again.
            if (mAdapter != null)
                mViewMoreStartIndex -= GROUP_SEARCH_COUNT;
            mLoadTask = null;
        }        
    }
    
    class GroupAdapter extends BaseAdapter
    {
        /**
         * The first page's list object; appendGroups adds later pages into this same list.
         */
        private List<Group> mGroups;
        /**
         * When true, one footer row follows the groups.
         */
        private boolean mMoreAvailable = false;
        
        public GroupAdapter(List<Group> groups, boolean moreAvailable)
        {
            mGroups = groups;
            mMoreAvailable = moreAvailable;
        }
        
        public void appendGroups(List<Group> groups, boolean moreAvailable)
        {
        	mGroups.addAll(groups);
            mMoreAvailable = moreAvailable;
            
            notifyDataSetChanged();
        }
        
        public List<Group> getGroups()
        {
        	return mGroups;
        }
        
        public int getGroupCount()
        {
        	return mGroups.size();
        }
        
        public int getCount()
        {
            // Groups plus an optional footer: 30 groups with more available give 31 rows, and the
            // footer is the last one.
            int count = 0;
            
            if (mGroups != null)
            {
                count += mGroups.size();
            }
            
            if (mMoreAvailable)
            {
                ++count;
            }
            
            return count;
        }

        public Object getItem(int index)
        {
            // Positions past the groups yield the "MORE" marker when more rows are available, and
            // the boxed position otherwise.
            return (index < mGroups.size()) ? (Object)mGroups.get(index) : mMoreAvailable ? "MORE" : (Object)index;
        }

        public long getItemId(int index)
        {
            return index;
        }

        public View getView(int index, View convertView, ViewGroup parent)
        {
            // The footer row is built by getViewMoreCell; null is returned only for a position
            // past both groups and footer.
            return (index < mGroups.size()) ? getGroupCell(index, convertView) : mMoreAvailable ? getViewMoreCell(convertView) : null;
        }
        
        private View getGroupCell(int index, View convertView)
        {
            View userCell = convertView;
            
            // A recycled view is reused only if its tag shows it was a group row; otherwise a new
            // one is inflated, so a footer view is never turned into a group row.
            if (userCell == null || !(userCell.getTag() instanceof Group))
            {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                userCell = inflater.inflate(R.layout.find_group_cell, null);
            }
            
            Group group = mGroups.get(index);
            
            // A null entry leaves the cell's text and tag untouched, so a freshly inflated cell
            // has no Group tag and clicks on it are ignored.
            if (group != null)
            {
                TextView nameLabel = (TextView)userCell.findViewById(R.id.name_label);
                nameLabel.setText(group.getName());
                
                userCell.setTag(group);
            }
         
            return userCell;
        }

        private View getViewMoreCell(View convertView)
        {
            View moreCell = convertView;
            
            if (moreCell == null || !("MORE".equals(moreCell.getTag())))
            {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                moreCell = inflater.inflate(R.layout.tc_view_more_cell, null);
            }
            
            // The tag is set on every call, so a newly inflated footer is recognised by both the
            // click handler and the recycling check.
            moreCell.setTag("MORE");
            
            return moreCell;
        }
    }
}
