/*
 * Drives loading for one search list. As a scroll listener it pauses Glide image requests while
 * the user drags and resumes them when the list settles or goes idle. Once the last item of a full
 * 25-item page is completely visible, it asks the host SearchActivity for the next page. As a
 * pull-to-refresh listener it asks for page 1 again. Both paths go through refreshViewAdapter,
 * which picks the action string for the search type and turns on the matching fragment's
 * refreshing indicator. The fragment must be the class that matches the search type, and its
 * activity must be a SearchActivity.
 */
package com.evrevio.presenters;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.evrevio.activity.SearchActivity;
import com.evrevio.fragments.SearchChannelFragment;
import com.evrevio.fragments.SearchMomentFragment;
import com.evrevio.fragments.SearchPeopleFragment;

public class SearchRefreshListener extends RecyclerView.OnScrollListener implements SwipeRefreshLayout.OnRefreshListener {

    private final Fragment mAuxFragment;
    /**
     * 0 is people, 1 moments and 2 channels; the constructor always overwrites the default of 1.
     */
    private int mSearchType = 1;

    /**
     * True after a pull-to-refresh started here and false after a next-page load, so it records
     * which kind of request was sent last.
     */
    public boolean isUpdate = false;

    public SearchRefreshListener(Fragment auxAct, int searchType){
        mAuxFragment = auxAct;
        mSearchType = searchType;
    }

    @Override
    @SuppressLint("NewApi")
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // A detached fragment has no activity, so scroll events are ignored.
        if ((mAuxFragment.getActivity() == null))
            return;

        // Activity.isDestroyed exists only from API 17, which is why NewApi is suppressed. On
        // older platforms the call throws NoSuchMethodError and the check falls back to
        // isFinishing.
        try {
            if (mAuxFragment.getActivity().isDestroyed())
                return;
        }catch (java.lang.NoSuchMethodError e){
            if (mAuxFragment.getActivity().isFinishing()) return;
        }

        // Image loads pause while a finger drags the list and resume once it settles or stops, so
        // scrolling is not slowed by decoding.
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
            Glide.with(recyclerView.getContext()).pauseRequests();
        else if (newState == RecyclerView.SCROLL_STATE_SETTLING || newState == RecyclerView.SCROLL_STATE_IDLE)
            Glide.with(recyclerView.getContext()).resumeRequests();
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        /* Horizontal scroll or scrolling down */
        if (dx != 0 || dy > 0) {
            // Loading triggers only when the last completely visible item is the final item and
            // the item count is a multiple of 25. With 50 items and item 49 fully visible, 49 + 1
            // = 50 equals the count and 50 % 25 == 0, so a load starts. With 37 items the last
            // page was partial and no further page is requested. The layout manager must be a
            // GridLayoutManager.
            boolean isLoad = ((GridLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition()
                    + 1 ==  recyclerView.getAdapter().getItemCount() &&
                    (((GridLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition() + 1) % 25 == 0;

            // The activity's mIsLoading flag is set before the request, so later scroll events do
            // not start a second request while it stays true.
            if (isLoad && !((SearchActivity)mAuxFragment.getActivity()).mIsLoading){
                isUpdate=false;
                ((SearchActivity)mAuxFragment.getActivity()).mIsLoading = true;
                // Derives the next page from the loaded count, for example 50 / 25 + 1 = page 3.
                int page = (recyclerView.getAdapter().getItemCount()/25) + 1;
                refreshViewAdapter(page);
            }
        }
    }


    @Override
    public void onRefresh() {
        isUpdate = true;
        // Pull-to-refresh always reloads from the first page.
        refreshViewAdapter(1);
    }

    private void refreshViewAdapter(int page){
        String action;
        // Maps the search type to the action sent to SearchActivity and turns on the matching
        // fragment's refreshing indicator. An unknown type still sends get_people but touches no
        // indicator.
        switch (mSearchType){
            case 0: {
                action = "get_people";
                ((SearchPeopleFragment) mAuxFragment).setIsRefreshing(true);
                break;
            }

            case 1: {
                action = "get_moments";
                ((SearchMomentFragment) mAuxFragment).setIsRefreshing(true);
                break;
            }

            case 2: {
                action = "get_channels";
                ((SearchChannelFragment) mAuxFragment).setIsRefreshing(true);
                break;
            }

            default: {
                action = "get_people";
                break;
            }
        }

        ((SearchActivity)mAuxFragment.getActivity()).refreshSearch(action, page);
    }
}
