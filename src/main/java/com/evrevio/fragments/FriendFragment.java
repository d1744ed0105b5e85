package com.evrevio.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrevio.R;
import com.evrevio.adapters.FriendAdapter;
import com.evrevio.managers.FriendListManager;
import com.evrevio.model.FriendGroup;
import com.evrevio.model.Friends;

import xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator;
import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

/**
 * Alphabetical friend list with a fast scroller and section letters.
 */
public class FriendFragment extends Fragment {

    private FriendAdapter adapter;
    private VerticalRecyclerViewFastScroller fastScroller;

    public static FriendFragment newInstance() {
        return new FriendFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.frag_friend, container, false);
        final RecyclerView recyclerView = (RecyclerView)rootView.findViewById(R.id.frag_friend_recycler_view);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                adapter.mScrollUp = dy <= 0;
            }
        });
        fastScroller = (VerticalRecyclerViewFastScroller) rootView.findViewById(R.id.frag_friend_fast_scroller);
        SectionTitleIndicator sectionTitleIndicator = (SectionTitleIndicator) rootView.findViewById(R.id.frag_friend_section_title_indicator);
        adapter = new FriendAdapter(getActivity(), getSublist());
        recyclerView.setAdapter(adapter);
        // Connect the recycler to the scroller (to let the scroller scroll the list)
        fastScroller.setRecyclerView(recyclerView);

        // Connect the scroller to the recycler (to let the recycler scroll the scroller's handle)
        recyclerView.addOnScrollListener(fastScroller.getOnScrollListener());

        // Connect the section indicator to the scroller
        fastScroller.setSectionIndicator(sectionTitleIndicator);
        setFastScrollerVisibility();
        setRecyclerViewLayoutManager(recyclerView);

        return rootView;
    }

    /**
     * The fast scroller shows only for more than ten items, decided when the view is made and
     * again on each update of the list; with ten or fewer it is hidden.
     */
    private void setFastScrollerVisibility() {
        fastScroller.setVisibility(adapter.getItemCount() > 10 ? View.VISIBLE : View.GONE);
    }

    /**
     * Marks the first friend of each run of names sharing an upper-cased first letter and gives
     * every friend the group of its letter, e.g. "ann", "Bob", "bea" marks A on "ann" and B on
     * "Bob" but not on "bea", which still gets group B.
     */
    public Friends getSublist() {
        Friends friends = FriendListManager.getInstance().getFriendList(getContext());
        for (int i = 0; i < friends.friendList.size(); i++) {
            Friends.Friend friend = friends.friendList.get(i);
            // Empty names get neither a letter nor a group.
            if (friend.name.length() == 0) {
                continue;
            }
            if (i == 0) {
                friend.mIndex = Character.toUpperCase(friend.name.charAt(0));
            } else {
                char index = Character.toUpperCase(friend.name.charAt(0));
                String previousName = friends.friendList.get(i-1).name;
                // An empty previous name compares as character 0, so the next name always starts a
                // new section.
                char lindex = previousName.length() == 0 ? 0 : Character.toUpperCase(previousName.charAt(0));
                if (index != lindex) {
                    friend.mIndex = Character.toUpperCase(friend.name.charAt(0));
                }
            }
            // Every friend gets the group of its own first letter, marked or not; letters outside
            // A to Z and Ñ leave the group unchanged.
            switch (Character.toUpperCase(friend.name.charAt(0))) {
                case 'A':
                    friend.mFriendGroup = FriendGroup.A;
                    break;
                case 'B':
                    friend.mFriendGroup = FriendGroup.B;
                    break;
                case 'C':
                    friend.mFriendGroup = FriendGroup.C;
                    break;
                case 'D':
                    friend.mFriendGroup = FriendGroup.D;
                    break;
                case 'E':
                    friend.mFriendGroup = FriendGroup.E;
                    break;
                case 'F':
                    friend.mFriendGroup = FriendGroup.F;
                    break;
                case 'G':
                    friend.mFriendGroup = FriendGroup.G;
                    break;
                case 'H':
                    friend.mFriendGroup = FriendGroup.H;
                    break;
                case 'I':
                    friend.mFriendGroup = FriendGroup.I;
                    break;
                case 'J':
                    friend.mFriendGroup = FriendGroup.J;
                    break;
                case 'K':
                    friend.mFriendGroup = FriendGroup.K;
                    break;
                case 'L':
                    friend.mFriendGroup = FriendGroup.L;
                    break;
                case 'M':
                    friend.mFriendGroup = FriendGroup.M;
                    break;
                case 'N':
                    friend.mFriendGroup = FriendGroup.N;
                    break;
                case 'Ñ':
                    friend.mFriendGroup = FriendGroup.Ñ;
                    break;
                case 'O':
                    friend.mFriendGroup = FriendGroup.O;
                    break;
                case 'P':
                    friend.mFriendGroup = FriendGroup.P;
                    break;
                case 'Q':
                    friend.mFriendGroup = FriendGroup.Q;
                    break;
                case 'R':
                    friend.mFriendGroup = FriendGroup.R;
                    break;
                case 'S':
                    friend.mFriendGroup = FriendGroup.S;
                    break;
                case 'T':
                    friend.mFriendGroup = FriendGroup.T;
                    break;
                case 'U':
                    friend.mFriendGroup = FriendGroup.U;
                    break;
                case 'V':
                    friend.mFriendGroup = FriendGroup.V;
                    break;
                case 'W':
                    friend.mFriendGroup = FriendGroup.W;
                    break;
                case 'X':
                    friend.mFriendGroup = FriendGroup.X;
                    break;
                case 'Y':
                    friend.mFriendGroup = FriendGroup.Y;
                    break;
                case 'Z':
                    friend.mFriendGroup = FriendGroup.Z;
                    break;
                default:
                    break;
            }
        }
        return friends;
    }

    /**
     * Updates the recycler view layout manager ensuring the position of
     * the first visible item is unchanged.
     */
    public void setRecyclerViewLayoutManager(RecyclerView recyclerView) {
        int scrollPosition = 0;

        // If a layout manager has already been set, get current scroll position.
        if (recyclerView.getLayoutManager() != null) {
            // Keeps the first fully visible position; on the first call there is no manager yet,
            // so position 0 is used.
            scrollPosition =
                    ((LinearLayoutManager) recyclerView.getLayoutManager())
                            .findFirstCompletelyVisibleItemPosition();
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.scrollToPosition(scrollPosition);
    }

    public void updateFriendList(Context context) {
        if (adapter != null) {
            Friends friends = FriendListManager.getInstance().getFriendList(context);
            Friends adapterlist = adapter.mFriendList;

            // Only rebuilds when the stored list differs from the adapter's list, by equals.
            if (friends != null && !friends.equals(adapterlist)) {
                // The adapter's own list object is cleared and refilled in place instead of being
                // replaced, so the adapter keeps the same reference.
                adapter.mFriendList.friendList.clear();
                adapter.mFriendList.friendList.addAll(getSublist().friendList);
                adapter.notifyDataSetChanged();
                setFastScrollerVisibility();
            }
        }
    }
}
