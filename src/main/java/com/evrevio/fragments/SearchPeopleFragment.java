/*
 * Shows people search results in a two-column grid inside a pull-to-refresh layout, fed by local
 * broadcasts. The presenter supplies the adapter, and one SearchRefreshListener handles both
 * scrolling and pull-to-refresh. The receiver acts only while the host SearchActivity's pager
 * shows item 0, which keeps it apart from the moments fragment that listens for the same hey
 * actions. The receiver and the scroll listener are attached in onResume and detached in onPause,
 * so updates reach the adapter only while the fragment is resumed.
 */
package com.evrevio.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evrevio.R;
import com.evrevio.activity.SearchActivity;
import com.evrevio.adapters.PeopleSearchAdapter;
import com.evrevio.model.Users;
import com.evrevio.presenters.SearchFragmentPresenter;
import com.evrevio.presenters.SearchRefreshListener;

public class SearchPeopleFragment extends Fragment{

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    /**
     * Built in prepareRecycler; onResume reads it back from the RecyclerView if it is null, and
     * reloaData uses it to check the scroll position.
     */
    private GridLayoutManager mLayoutMgr;
    private PeopleSearchAdapter adapter;

    private SearchFragmentPresenter mSearchFragmentPresenter;
    private SearchRefreshListener mSearchRefreshListener;

    /**
     * Created once in onCreate and re-registered on every resume.
     */
    private BroadcastReceiver mSearchBcastReceiver;

    public SearchPeopleFragment()
    {

    }


    public static SearchPeopleFragment newInstance()
    {
        SearchPeopleFragment fragment = new SearchPeopleFragment();

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mSearchBcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Skips broadcasts while detached or while pager item 0 is not shown.
                if (getActivity() != null && ((SearchActivity)getActivity()).viewPager.getCurrentItem() == 0){
					if ("get_people".equals(intent.getAction())){						
						int page = intent.getExtras().getInt("page");
						Users us = (Users)intent.getSerializableExtra("users");
						
						// Page 1 or lower replaces the list; any later page is appended to it.
						if (page <= 1){
							adapter.setPeopleList(us);
						}else{
							adapter.addPeopleToList(us);
						}
					}else{
						// Other actions carry the row position; action is 1 only for hey_sended
						// and 0 after either error toast.
						int position = intent.getExtras().getInt("position");
						int action = 0;
						if ("no_more_heys".equals(intent.getAction()))
						{
							Toast.makeText(context, R.string.no_heys_disponibles, Toast.LENGTH_LONG).show();
						} else if ("hey_error".equals(intent.getAction()))
						{
							Toast.makeText(context, R.string.error_ocurrido, Toast.LENGTH_LONG).show();
						} else if ("hey_sended".equals(intent.getAction())){
							action = 1;
						}
						
						adapter.updateItemView(action, position);
					}

                    // Each handled broadcast stops the spinner and clears the activity's
                    // mIsLoading flag.
                    if (swipeRefreshLayout.isRefreshing())
                    {
                        setIsRefreshing(false);
                    }
                    ((SearchActivity)getActivity()).mIsLoading = false;
                }
            }
        };
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        swipeRefreshLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.frag_default_recycler, container, false);

        // The presenter and listener must exist before the recycler and refresh view use them.
        injectPresenter();

        prepareRecycler();

        prepareRefreshView();

        return swipeRefreshLayout;
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // Paired with the removal in onPause, so listeners don't pile up across resumes.
        recyclerView.addOnScrollListener(mSearchRefreshListener);

        if (mLayoutMgr == null)
        {
            mLayoutMgr = (GridLayoutManager)recyclerView.getLayoutManager();
        }

        reloaData();

        IntentFilter intentFilter = new IntentFilter("get_people");
        intentFilter.addAction("no_more_heys");
        intentFilter.addAction("hey_sended");
        intentFilter.addAction("hey_error");

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mSearchBcastReceiver, intentFilter);
    }


    public void injectPresenter()
    {
        mSearchFragmentPresenter = new SearchFragmentPresenter(getActivity());

        mSearchRefreshListener = new SearchRefreshListener(this,0);
    }


    public void prepareRecycler()
    {
        recyclerView = (RecyclerView) swipeRefreshLayout.findViewById(R.id.frag_default_recyclerview);

        // Two spans lay people out two per row.
        mLayoutMgr = new GridLayoutManager(recyclerView.getContext(), 2);

        recyclerView.setLayoutManager(mLayoutMgr);

        // Index 0 matches the pager item that the receiver checks and the index given to the
        // refresh listener.
        adapter = (PeopleSearchAdapter) mSearchFragmentPresenter.getFirstAdapter(0);

        recyclerView.setAdapter(adapter);
    }


    public void prepareRefreshView()
    {
        swipeRefreshLayout.setOnRefreshListener(mSearchRefreshListener);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue_medium);
    }


    /**
     * Disabling the layout during a refresh blocks another pull until the spinner is cleared;
     * before onCreateView runs, the call does nothing.
     */
    public void setIsRefreshing(boolean bRefreshing)
    {
        if(swipeRefreshLayout != null)
        {
            if (bRefreshing)
            {
                swipeRefreshLayout.setEnabled(false);
                swipeRefreshLayout.setRefreshing(true);
            } else
            {
                swipeRefreshLayout.setEnabled(true);
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }


    @Override
    public void onPause()
    {
        super.onPause();

        recyclerView.removeOnScrollListener(mSearchRefreshListener);
        // Unregistering here means broadcasts sent while paused are not applied to this list.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mSearchBcastReceiver);
		
		if (swipeRefreshLayout.isRefreshing())
        {
            setIsRefreshing(false);
        }
    }


    public void reloaData()
    {
		if (adapter != null){						
			// Reloads only when the first fully visible row is 0, or -1 when none is fully
			// visible, or when the list is empty, so a scrolled list is left in place.
			if (mLayoutMgr != null && (mLayoutMgr.findFirstCompletelyVisibleItemPosition() <= 0 || adapter.getItemCount() == 0))
			{
				adapter.updatePeopleList();
			}
		}
    }

}
