/*
 * Shows moment search results in a one-column list inside a pull-to-refresh layout and keeps it
 * current from local broadcasts. The presenter supplies the adapter, and one SearchRefreshListener
 * serves as both the scroll listener and the refresh listener. The receiver applies results,
 * profile lookups and hey outcomes only while the host SearchActivity's pager shows item 1. The
 * receiver and the scroll listener are attached in onResume and detached in onPause, so updates
 * land only while the fragment is resumed.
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
import com.evrevio.adapters.MomentSearchAdapter;
import com.evrevio.model.Moments;
import com.evrevio.model.Users;
import com.evrevio.presenters.SearchFragmentPresenter;
import com.evrevio.presenters.SearchRefreshListener;

public class SearchMomentFragment extends Fragment{

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    /**
     * Built in prepareRecycler; onResume reads it back from the RecyclerView if it is null, and
     * reloaData uses it to check whether the list is at the top.
     */
    private GridLayoutManager mLayoutMgr;
    private MomentSearchAdapter adapter;

    private SearchFragmentPresenter mSearchFragmentPresenter = null;
    private SearchRefreshListener mSearchRefreshListener = null;

    /**
     * Created once in onCreate, then registered on each onResume and unregistered on each onPause.
     */
    private BroadcastReceiver mSearchBcastReceiver;

    public SearchMomentFragment()
    {

    }


    public static SearchMomentFragment newInstance()
    {
        SearchMomentFragment fragment = new SearchMomentFragment();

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
                // Ignores broadcasts while detached or while another pager item is shown;
                // SearchPeopleFragment registers the same hey actions, so this check lets only the
                // visible fragment react.
                if (getActivity() != null && ((SearchActivity)getActivity()).viewPager.getCurrentItem() == 1){
					if ("get_moments".equals(intent.getAction())){
						int page = intent.getExtras().getInt("page");
						Moments moms = (Moments)intent.getSerializableExtra("moments");

						// Page 1 or lower replaces the whole list; later pages are appended.
						if (page <= 1){
							adapter.setMomentSearchList(moms);
						}else{
							// 25 moments per page
							int start = (page - 1) * 25;
							adapter.addMomentSearchList(moms);

							// For page 3, start is 50, so the new rows are announced from position
							// 50 for as many moments as arrived.
							adapter.notifyItemRangeInserted(start, moms.moments.size());
						}
					}else if ("get_user".equals(intent.getAction()))
					{
						Users.User user = (Users.User) intent.getSerializableExtra("user");
                        adapter.goToProfile(0, user);
					}else{
						// The remaining actions carry the affected row's position; action stays 0
						// for no_more_heys and hey_error and becomes 1 only for hey_sended.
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
						// Drops updates for positions the adapter no longer holds, such as
						// position 30 when only 25 items are loaded.
						if (adapter.getItemCount() > position){
							adapter.updateItemView(action, position);
						}
					}

                    // Every handled broadcast stops the spinner and clears the activity's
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

        // Order matters: prepareRecycler needs the presenter to get its adapter, and
        // prepareRefreshView needs the listener, and both are created here.
        injectPresenter();

        prepareRecycler();

        prepareRefreshView();

        return swipeRefreshLayout;
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // Added here and removed in onPause, so repeated resumes don't stack duplicate listeners.
        recyclerView.addOnScrollListener(mSearchRefreshListener);

        if (mLayoutMgr == null)
        {
            mLayoutMgr = (GridLayoutManager)recyclerView.getLayoutManager();
        }

        reloaData();

        IntentFilter intentFilter = new IntentFilter("get_moments");
        intentFilter.addAction("no_more_heys");
        intentFilter.addAction("hey_sended");
        intentFilter.addAction("hey_error");
		intentFilter.addAction("get_user");

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mSearchBcastReceiver, intentFilter);
    }


    @Override
    public void onPause()
    {
        super.onPause();

        recyclerView.removeOnScrollListener(mSearchRefreshListener);

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mSearchBcastReceiver);
		
		if (swipeRefreshLayout.isRefreshing())
        {
            setIsRefreshing(false);
        }
    }


    public void injectPresenter()
    {
        mSearchFragmentPresenter = new SearchFragmentPresenter(getActivity());

        mSearchRefreshListener = new SearchRefreshListener(this,1);
    }


    public void prepareRecycler()
    {
        recyclerView = (RecyclerView) swipeRefreshLayout.findViewById(R.id.frag_default_recyclerview);

        mLayoutMgr = new GridLayoutManager(recyclerView.getContext(), 1);

        recyclerView.setLayoutManager(mLayoutMgr);

        // Index 1 matches the pager item that the receiver checks and the index given to the
        // refresh listener.
        adapter = (MomentSearchAdapter) mSearchFragmentPresenter.getFirstAdapter(1);

        recyclerView.setAdapter(adapter);
    }


    public void prepareRefreshView()
    {
        swipeRefreshLayout.setOnRefreshListener(mSearchRefreshListener);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue_medium);
    }


    /**
     * Disabling the layout while it refreshes blocks a second pull gesture until the spinner is
     * cleared; before onCreateView runs, the call does nothing.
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


    public void reloaData()
    {
		if (adapter != null){
			// Refreshes only when the first fully visible row is 0 or -1 (none fully visible), or
			// when the list is empty, so a user scrolled further down keeps their place.
			if (mLayoutMgr != null && (mLayoutMgr.findFirstCompletelyVisibleItemPosition() <= 0 || adapter.getItemCount() == 0)){
				adapter.updateMomentList();
			}
		}
    }

}
