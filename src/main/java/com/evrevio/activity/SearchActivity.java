/*
 * A tabbed search screen whose page indices are 0 for people, 1 for moments and 2 for channels, as
 * the fragment casts in doFilteredSearch show. The open page comes from the intent's "tab" extra
 * at creation and again at each resume, and onPause writes the visible page back into that same
 * extra. The drawer listener is added in onResume and removed in onPause, so drawer clicks are
 * only handled while the screen is in front. doFilteredSearch starts a search by marking the
 * matching tab as refreshing and sending the search type to RegistrationIntentService.
 */
package com.evrevio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.text.TextUtils;
import android.view.MenuItem;

import com.bumptech.glide.Glide;
import com.evrevio.R;
import com.evrevio.adapters.TabsAdapter;
import com.evrevio.fragments.SearchChannelFragment;
import com.evrevio.fragments.SearchMomentFragment;
import com.evrevio.fragments.SearchPeopleFragment;
import com.evrevio.services.gcm.RegistrationIntentService;

public class SearchActivity extends LocationBaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    private Bundle mBundle;
    public boolean mIsLoading = false;
    private int mCurrentFragment = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isSearchActivity = true;
        setContentViewCustom(R.layout.act_search);
        setToolbar();
        setDrawerLayout();
        mBundle = getIntent().getExtras();
        if (mBundle != null)
            mCurrentFragment = mBundle.getInt("tab", 1);
        setupViewPager(mCurrentFragment);
        prepareFab();
        startGoogleApi();
    }

    @Override
    public void onTrimMemory (int level) {
        super.onTrimMemory(level);
        Glide.with(this).onTrimMemory(level);
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    protected void onResume() {
        super.onResume();
        isSearchActivity = true;
        // The extras are read again here because onPause may have written a newer "tab" into the
        // intent. The page is only restored when the activity was started with extras, because
        // onPause saves it under the same condition.
        mBundle = getIntent().getExtras();
        if (mBundle!=null) {
            mCurrentFragment = mBundle.getInt("tab", 1);
            updateViewPager(mCurrentFragment);
        }
        addNavigationListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        removeNavigationListener();
        // Saves the visible tab into the intent's extras (getExtras hands out a copy) so the next
        // onResume reopens the same page.
        if (mBundle != null) {
            if (viewPager != null)
                getIntent().putExtra("tab", viewPager.getCurrentItem());
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        mDrawerLayout.closeDrawers();
        // Drawer items map to page indices as moments 1, people 0 and channels 2. An id with no
        // case does nothing but still reports the item as handled.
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

    /**
     * type is sent as the service action. Only "get_people", "get_moments" and "get_channels" set
     * a refresh indicator, but any other type still starts the service. An empty or null channel
     * is left out, so the service gets no "chan_name" extra.
     */
    public void doFilteredSearch(String type, String channel){
        if ("get_people".equals(type))
            ((SearchPeopleFragment)((TabsAdapter)viewPager.getAdapter()).getItem(0)).setIsRefreshing(true);
        else  if ("get_moments".equals(type))
            ((SearchMomentFragment)((TabsAdapter)viewPager.getAdapter()).getItem(1)).setIsRefreshing(true);
        else  if ("get_channels".equals(type))
            ((SearchChannelFragment)((TabsAdapter)viewPager.getAdapter()).getItem(2)).setIsRefreshing(true);
        Intent intent = new Intent(this, RegistrationIntentService.class);
        if (! TextUtils.isEmpty(channel))
            intent.putExtra("chan_name", channel);
        intent.setAction(type);
        startService(intent);
    }
}
