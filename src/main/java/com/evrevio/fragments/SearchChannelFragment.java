/*
 * Shows channel search results in a one-column grid inside a pull-to-refresh layout, keeping them
 * in step with a channel list that ChannelListManager reads from a file. onCreateView builds the
 * presenter and the scroll/refresh listener first, because the recycler and refresh setup use
 * them. While the fragment is resumed, a local "get_channels" broadcast triggers a reread of the
 * file, and the adapter then appends, replaces or keeps its list. The same broadcast also ends any
 * refresh and clears the SearchActivity's loading flag.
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

import com.evrevio.R;
import com.evrevio.activity.SearchActivity;
import com.evrevio.adapters.ChannelSearchAdapter;
import com.evrevio.managers.ChannelListManager;
import com.evrevio.model.Channels;
import com.evrevio.presenters.SearchFragmentPresenter;
import com.evrevio.presenters.SearchRefreshListener;

public class SearchChannelFragment extends Fragment {

	private BroadcastReceiver mSearchBcastReceiver;
	private SearchFragmentPresenter mSearchFragmentPresenter;

	private SwipeRefreshLayout swipeRefreshLayout;
	private RecyclerView recyclerView;
	private GridLayoutManager mLayoutMgr;

	private ChannelSearchAdapter adapter;

	private SearchRefreshListener mSearchRefreshListener;

	public static SearchChannelFragment newInstance() {
		return new SearchChannelFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSearchBcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (getActivity() == null)
					return;

				// Updates are ignored unless the activity's pager shows item 2, the same index
				// given to the refresh listener and to the presenter's adapter.
				if (((SearchActivity) getActivity()).viewPager.getCurrentItem() != 2)
					return;

				// Example: with 20 old channels and 40 read from the file, the list is added. With
				// 40 and 40 but different contents, it is replaced through setChannelSearchList.
				// If the file yields no channels, the old list stays.
				if ("get_channels".equals(intent.getAction())) {
					Channels actualChans = ChannelListManager.getInstance()
							.getChannelListFromFile(context);
					Channels oldChans = null;

					// With no current list the new list is compared against an empty Channels, so
					// any non-empty result counts as growth.
					if (adapter.mChannelList != null) {
						oldChans = adapter.mChannelList;
					} else {
						oldChans = new Channels();
					}
					// Check if new channels were added
					if (actualChans.channels.size() > oldChans.channels.size()) {

						adapter.addChannelSearchList(actualChans);
						// The whole list is replaced, so every row is redrawn.
						adapter.notifyDataSetChanged();

						// otherwise reset the adapter only if the actual list
						// is not empty and differs from the old one
					} else if (!actualChans.channels.isEmpty())
						if (!actualChans.equals(oldChans))
							adapter.setChannelSearchList(actualChans);

				}

				// Any broadcast, matching or not, ends the refresh spinner and clears the
				// activity's loading flag so paging can continue.
				if (swipeRefreshLayout.isRefreshing())
					setIsRefreshing(false);
				((SearchActivity) getActivity()).mIsLoading = false;
			}
		};

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		swipeRefreshLayout = (SwipeRefreshLayout) inflater.inflate(
				R.layout.frag_default_recycler, container, false);
		injectPresenter();
		prepareRecycler();
		prepareRefreshView();
		return swipeRefreshLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The scroll listener and the receiver are attached only while the fragment is resumed and
		// removed in onPause, so a paused fragment gets no updates.
		recyclerView.addOnScrollListener(mSearchRefreshListener);

		if (mLayoutMgr == null)
			mLayoutMgr = (GridLayoutManager) recyclerView.getLayoutManager();

		reloaData();

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mSearchBcastReceiver, new IntentFilter("get_channels"));
	}

	@Override
	public void onPause() {
		super.onPause();
		recyclerView.removeOnScrollListener(mSearchRefreshListener);

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				mSearchBcastReceiver);
		if (swipeRefreshLayout.isRefreshing())
			setIsRefreshing(false);
	}

	public void injectPresenter() {
		mSearchFragmentPresenter = new SearchFragmentPresenter(getActivity());

		// The 2 matches the pager item the receiver checks and the adapter index requested in
		// prepareRecycler.
		mSearchRefreshListener = new SearchRefreshListener(this, 2);

	}

	public void prepareRecycler() {
		recyclerView = (RecyclerView) swipeRefreshLayout
				.findViewById(R.id.frag_default_recyclerview);

		mLayoutMgr = new GridLayoutManager(recyclerView.getContext(), 1);

		recyclerView.setLayoutManager(mLayoutMgr);

		// The presenter supplies the adapter for index 2, which is cast to ChannelSearchAdapter.
		adapter = (ChannelSearchAdapter) mSearchFragmentPresenter
				.getFirstAdapter(2);

		recyclerView.setAdapter(adapter);

	}

	public void prepareRefreshView() {
		swipeRefreshLayout.setOnRefreshListener(mSearchRefreshListener);
		swipeRefreshLayout.setColorSchemeResources(R.color.blue_medium);
	}

	public void setIsRefreshing(boolean mIsRefreshing) {
		if (swipeRefreshLayout != null) {
			// Disabling the layout while it refreshes blocks another pull gesture until
			// setIsRefreshing(false) runs.
			if (mIsRefreshing) {
				swipeRefreshLayout.setEnabled(false);
				swipeRefreshLayout.setRefreshing(true);
			} else {
				swipeRefreshLayout.setEnabled(true);
				swipeRefreshLayout.setRefreshing(false);
			}
		}

	}

	public void reloaData() {

		if (adapter != null && mLayoutMgr != null) {
			// The reload is skipped only when the list is scrolled past its first item and already
			// has rows. For example, first fully visible position 5 with 30 items keeps the list.
			// Position 0, or -1 when no item is fully visible, reloads it.
			if (mLayoutMgr.findFirstCompletelyVisibleItemPosition() > 0) {

				if (adapter.getItemCount() != 0) {
					return;
				}

			}
			adapter.updateChannelList();
		}

	}
}
