/*
 * Shows the conversation list in a RecyclerView, filled by a ConversationAdapter from
 * ConversationListManager's conversations. A broadcast receiver built in onCreate is registered in
 * onResume for the "msg_recieved" and "msg_delivered" actions and unregistered in onPause. It
 * passes new messages and delivery receipts to the adapter. A scroll listener pauses Glide
 * requests while the list is dragged and records the scroll direction. Callers outside the
 * fragment use updateConvList, which reloads only when the list is at its top or empty.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.evrevio.R;
import com.evrevio.adapters.ConversationAdapter;
import com.evrevio.managers.ConversationListManager;
import com.evrevio.model.Conversations;
import com.evrevio.model.Messages;

public class ConversationFragment extends Fragment {

    /**
     * Starts true and is rewritten on every scroll callback from the sign of dy.
     */
    boolean mScrollUp = true;

    private ConversationAdapter adapter;
    private LinearLayoutManager mLayoutMgr;
    private BroadcastReceiver mBcastReceiver;

    public static ConversationFragment newInstance() {
        return new ConversationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once, so the same instance is registered in onResume and unregistered in onPause.
        // It uses adapter, which onCreateView has already set before onResume registers the
        // receiver.
        mBcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A delivery update needs both the convJid and msg_id extras; if the extras are
                // absent or either value is null, the broadcast is ignored.
                if ("msg_delivered".equals(intent.getAction())) {
                    if (intent.getExtras() != null) {
                        String from = intent.getExtras().getString("convJid", null);
                        String id = intent.getExtras().getString("msg_id", null);
                        if (from != null && id != null) {
                            adapter.updateLastMsgStatus(from, id);
                        }
                    }
                } else if ("msg_recieved".equals(intent.getAction())) {
                    // The message extra is read as a Serializable and cast; a null message is
                    // skipped.
                    Messages.Message msg = (Messages.Message)intent.getExtras().getSerializable("message");
                    if (msg != null) {
                        adapter.updateLastMsg(msg);
                    }
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is unregistered while paused, so reloading here picks up messages that
        // arrived in that time.
        if (adapter != null) {
            adapter.updateConvList();
        }
        // These action strings must match, spelling included, the ones compared in onReceive, or
        // broadcasts go unhandled.
        IntentFilter msgReceivedFilter = new IntentFilter("msg_recieved");
        msgReceivedFilter.addAction("msg_delivered");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBcastReceiver, msgReceivedFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBcastReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        SwipeRefreshLayout mRefresParent = (SwipeRefreshLayout)inflater.inflate(R.layout.frag_default_recycler, container, false);
        // Disabling the SwipeRefreshLayout turns off pull-to-refresh, so it serves only as the
        // container.
        mRefresParent.setEnabled(false);
        RecyclerView recyclerView = (RecyclerView)mRefresParent.findViewById(R.id.frag_default_recyclerview);
        mLayoutMgr = new LinearLayoutManager((recyclerView.getContext()));
        recyclerView.setLayoutManager(mLayoutMgr);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Image loads pause while a finger drags the list and resume once it settles or
                // stops.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        Glide.with(getActivity()).pauseRequests();
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                    case RecyclerView.SCROLL_STATE_IDLE:
                        Glide.with(getActivity()).resumeRequests();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Zero or negative dy means upward or no movement: dy = -12 gives true, dy = 5
                // gives false.
                mScrollUp = dy <= 0;
            }
        });
        adapter = new ConversationAdapter(getActivity(), getSublist());
        recyclerView.setAdapter(adapter);
        return mRefresParent;
    }

    private Conversations getSublist() {
        return ConversationListManager.getInstance().getConversations(getContext());
    }

    public void updateConvList() {
        if (adapter != null) {
            // Reloads only when item 0 is fully visible or the list is empty, so the rows do not
            // shift under a user who has scrolled down. For example, with 20 items and item 3
            // first fully visible, nothing happens.
            if (mLayoutMgr != null && (mLayoutMgr.findFirstCompletelyVisibleItemPosition() == 0 || adapter.getItemCount() == 0)) {
                adapter.updateConvList();
            }
        }
    }
}
