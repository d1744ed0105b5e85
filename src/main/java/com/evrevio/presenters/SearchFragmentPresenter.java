/*
 * Builds the first RecyclerView adapter for a search screen from data that a SearchInteractor
 * supplies. The search type selects the data and adapter class: people, moments or channels. The
 * interactor is recreated on every getFirstAdapter call, and updateMomentsAdapter reads from
 * whichever interactor is current.
 */
package com.evrevio.presenters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.evrevio.adapters.ChannelSearchAdapter;
import com.evrevio.adapters.MomentSearchAdapter;
import com.evrevio.adapters.PeopleSearchAdapter;
import com.evrevio.interactors.SearchInteractor;
import com.evrevio.model.Moments;

public class SearchFragmentPresenter {

    private SearchInteractor mSearchInteractor;
    private final Context mContext;

    public SearchFragmentPresenter(Context context){
        mContext = context;
        initInteractors();
    }

    private void initInteractors(){
        mSearchInteractor = new SearchInteractor(mContext);
    }

    /**
     * Type 0 pairs PeopleSearchAdapter with the people list, 1 pairs MomentSearchAdapter with
     * moments, and 2 pairs ChannelSearchAdapter with channels. Any other value returns null.
     */
    public RecyclerView.Adapter getFirstAdapter(int searchType){
        // Replaces the interactor created in the constructor, so every call starts from a new
        // SearchInteractor.
        initInteractors();
        RecyclerView.Adapter mAuxAdapter = null;
        switch (searchType){
            case 0: {
                mAuxAdapter = new PeopleSearchAdapter(mContext, mSearchInteractor.getSearchPeopleList(false));
                break;
            }

            case 1: {
                mAuxAdapter = new MomentSearchAdapter(mContext, mSearchInteractor.getMomentList(false));
                break;
            }

            case 2: {
                mAuxAdapter = new ChannelSearchAdapter(mContext, mSearchInteractor.getChannelList(false));
                break;
            }
        }

        return mAuxAdapter;
    }

    /**
     * Reads the moment list from the current interactor, set by the constructor or the latest
     * getFirstAdapter call.
     */
    public Moments updateMomentsAdapter(boolean isUpdate){
        return mSearchInteractor.getMomentList(false);
    }
}
