/*
 * Builds the people, moment and channel lists for search from the managers' list data, keeping one
 * list object of each kind that callers can hold on to. With isUpdate false a list's contents are
 * replaced; with true the manager's current entries are appended, and entries already present are
 * not filtered out.
 */
package com.evrevio.interactors;

import android.content.Context;

import com.evrevio.managers.ChannelListManager;
import com.evrevio.managers.MomentListManager;
import com.evrevio.managers.UserListManager;
import com.evrevio.model.Channels;
import com.evrevio.model.Moments;
import com.evrevio.model.Users;

public class SearchInteractor {

	/**
	 * Returned to every caller, so the contents change under anyone holding it on each call.
	 */
	private final Users mSearchPeopleList = new Users();
	private final Context context;

	private final Moments moments = new Moments();

	private final Channels channels = new Channels();

	public SearchInteractor(Context cont) {
		context = cont;
	}

	public Users getSearchPeopleList(boolean isUpdate) {
		Users users = UserListManager.getInstance().getUserList(context);

		// A null manager result leaves the list untouched, even when isUpdate is false.
		if (users != null) {
			if (!isUpdate) {
				mSearchPeopleList.users.clear();
			}

			mSearchPeopleList.users.addAll(users.users);
		}

		return mSearchPeopleList;
	}

	/**
	 * Only moments for which isOutOfTime(presc_date) is false are kept. The manager's result is
	 * used without a null check, so it must not be null.
	 */
	public Moments getMomentList(boolean isUpdate) {

		Moments moms = MomentListManager.getInstance().getMomentList(context);

		if (!isUpdate) {
			moments.moments.clear();
		}

        for (Moments.Moment mom : moms.moments) {
            if (!MomentListManager.getInstance().isOutOfTime(mom.presc_date)) {
                moments.moments.add(mom);
            }
        }

		return moments;
	}

	public Channels getChannelList(boolean isUpdate) {
		Channels chans = ChannelListManager.getInstance().getChannelList(context);

		if (chans != null) {
			if (!isUpdate) {
				channels.channels.clear();
			}

			channels.channels.addAll(chans.channels);
		}

		return channels;
	}
}
