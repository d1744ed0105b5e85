package com.evrevio.activity;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;

import com.evrevio.R;

/**
 * Conversations (0) and friends (1) in two tabs; the "tab" extra picks which tab opens, defaulting
 * to conversations.
 */
public class ConversationFriendActivity extends LocationBaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not a search screen: the base class builds the conversation and friend tabs.
        isSearchActivity = false;
        // The search layout holds every view the base class looks up.
        setContentViewCustom(R.layout.act_search);
        setToolbar();
        setDrawerLayout();
        setupViewPager(getIntent().getIntExtra("tab", 0));
        prepareFab();
    }

    @Override
    protected void onResume() {
        super.onResume();
        addNavigationListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        removeNavigationListener();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        mDrawerLayout.closeDrawers();
        // Search items open the search screen at their tab; conversations and friends switch tabs
        // here.
        switch (menuItem.getItemId()) {
            case R.id.momentos:
                goToSearchPage(1);
                break;
            case R.id.personas:
                goToSearchPage(0);
                break;
            case R.id.canales:
                goToSearchPage(2);
                break;
            case R.id.conversaciones:
                goToFriendsConvs(0);
                break;
            case R.id.amigos:
                goToFriendsConvs(1);
                break;
            case R.id.perfil:
                goToEditProfile();
                break;
            case R.id.configuracion:
                goToConfiguration();
                break;
        }
        return true;
    }
}
