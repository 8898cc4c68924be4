/*
 * Sign-in screen built on BaseActivity. initViews finds the toolbar, tab layout and pager, and
 * onIntentReceived needs those fields, since it throws when any is unset. onIntentReceived gives
 * the toolbar up navigation, adds two hidden tabs (email, then phone), and attaches a
 * DetailsPagerAdapter sized from the tab count, with tab and pager selections kept in sync. The
 * fragment currently in FragmentContainer controls pager visibility and back handling. The screen
 * finishes when a login is reported through onRegionChanged, or when the session is found logged
 * in on resume.
 */
package com.dorbedex.dorbedex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.registration.RegionFragment;
import app.registration.RegistrationListener;

import com.google.android.material.tabs.TabLayout;
import com.utilities.CustomViewPager;

import app.fragments.AppStatsFragment;
import app.fragments.AboutFragment;
import app.fragments.InfoWebViewFragment;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.common.LocaleHelper;
import app.common.AppUtils;

import session.UserSession;

import adapters.DetailsPagerAdapter;

import io.id123.responderid.R;
import androidx.core.view.ViewCompat;

public final class LoginEmailPhoneActivity extends BaseActivity implements RegistrationListener {
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private CustomViewPager viewPager;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public static final Companion Companion = new Companion(null);

    /**
     * The toolbar's navigation arrow goes through onBackPressed, so it gets the same
     * fragment-dependent handling as the system back button.
     */
    private static final void onToolbarBackClick(LoginEmailPhoneActivity this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.onBackPressed();
    }

    /**
     * Runs on every back-stack change. It hides the pager while AboutFragment occupies
     * FragmentContainer and shows it otherwise, including when the container is empty:
     * findFragmentById then returns null, which fails the instanceof check.
     */
    private static final void updateViewPagerVisibility(LoginEmailPhoneActivity this$0) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Fragment frg = this$0.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
        if (frg instanceof AboutFragment) {
            CustomViewPager customViewPager = this$0.viewPager;
            if (customViewPager == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewPager");
                customViewPager = null;
            }
            customViewPager.setVisibility(View.GONE);
            return;
        }
        CustomViewPager customViewPager2 = this$0.viewPager;
        if (customViewPager2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewPager");
            customViewPager2 = null;
        }
        customViewPager2.setVisibility(View.VISIBLE);
    }

    /**
     * Paints the passed toolbar white and sets up-navigation and the title on the support action
     * bar. setSupportActionBar must have run first; otherwise getSupportActionBar returns null and
     * checkNotNull throws.
     */
    private final void setupToolbar(Toolbar toolbar, String title) {
        Toolbar toolbar2 = toolbar;
        toolbar2.setBackgroundColor(getResources().getColor(R.color.white));
        ActionBar supportActionBar = getSupportActionBar();
        Intrinsics.checkNotNull(supportActionBar);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDisplayShowHomeEnabled(true);
        supportActionBar.setTitle(title);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_container_login_email_phone;
    }

    @Override
    public void onIntentReceived(Bundle savedInstanceState, Intent intent) {
        super.onIntentReceived(savedInstanceState, intent);
        Toolbar toolbar = this.toolbar;
        TabLayout tabLayout = null;
        if (toolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbar = null;
        }
        Toolbar toolbar2 = toolbar;
        // The toolbar becomes the support action bar before setupToolbar, which reads it back
        // through getSupportActionBar.
        setSupportActionBar(toolbar2);
        Toolbar toolbar3 = this.toolbar;
        if (toolbar3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbar3 = null;
        }
        Toolbar titleToolbar = toolbar3;
        // The first title is the sign_in string. Leaving AboutFragment, InfoWebViewFragment or
        // AppStatsFragment later resets it to the log_in string.
        String string = getResources().getString(R.string.sign_in);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.string.sign_in)");
        setupToolbar(titleToolbar, string);
        TabLayout tabLayout2 = this.tabLayout;
        if (tabLayout2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tabLayout");
            tabLayout2 = null;
        }
        TabLayout tabLayout3 = this.tabLayout;
        if (tabLayout3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tabLayout");
            tabLayout3 = null;
        }
        // Tabs are added in order, so email is position 0 and phone is position 1, matching the
        // pager page they select.
        tabLayout2.addTab(tabLayout3.newTab().setText(R.string.login_via_email));
        TabLayout tabLayout4 = this.tabLayout;
        if (tabLayout4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tabLayout");
            tabLayout4 = null;
        }
        TabLayout tabLayout5 = this.tabLayout;
        if (tabLayout5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tabLayout");
            tabLayout5 = null;
        }
        tabLayout4.addTab(tabLayout5.newTab().setText(R.string.login_via_phone));
        TabLayout tabLayout6 = this.tabLayout;
        if (tabLayout6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tabLayout");
            tabLayout6 = null;
        }
        // 0 is TabLayout.GRAVITY_FILL. The tab row is then hidden, so page changes come from
        // swiping, which setPagingEnabled allows below.
        tabLayout6.setTabGravity(0);
        TabLayout tabLayout7 = this.tabLayout;
        if (tabLayout7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tabLayout");
            tabLayout7 = null;
        }
        tabLayout7.setVisibility(View.GONE);
        FragmentManager fragmentManager = getSupportFragmentManager();
        TabLayout tabLayout8 = this.tabLayout;
        if (tabLayout8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tabLayout");
            tabLayout8 = null;
        }
        // The adapter's page count comes from getTabCount, which is 2 here. The tabs must be added
        // before this line, or the adapter would be created with 0.
        DetailsPagerAdapter pagerAdapter = new DetailsPagerAdapter(fragmentManager, tabLayout8.getTabCount(), this);
        CustomViewPager customViewPager = this.viewPager;
        if (customViewPager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewPager");
            customViewPager = null;
        }
        customViewPager.setAdapter(pagerAdapter);
        CustomViewPager customViewPager2 = this.viewPager;
        if (customViewPager2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewPager");
            customViewPager2 = null;
        }
        customViewPager2.setPagingEnabled(Boolean.TRUE);
        CustomViewPager customViewPager3 = this.viewPager;
        if (customViewPager3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewPager");
            customViewPager3 = null;
        }
        ViewPager viewPager = customViewPager3;
        TabLayout tabLayout9 = this.tabLayout;
        if (tabLayout9 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tabLayout");
        } else {
            tabLayout = tabLayout9;
        }
        // Pager to tabs: a swipe updates the selected tab.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        TabLayout tabLayout10 = this.tabLayout;
        if (tabLayout10 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tabLayout");
            tabLayout10 = null;
        }
        // Tabs to pager: selecting a tab moves the pager to the same position. Together with the
        // page listener, this keeps both in step either way.
        tabLayout10.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Intrinsics.checkNotNullParameter(tab, "tab");
                CustomViewPager customViewPager = LoginEmailPhoneActivity.this.viewPager;
                if (customViewPager == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewPager");
                    customViewPager = null;
                }
                customViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Intrinsics.checkNotNullParameter(tab, "tab");
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Intrinsics.checkNotNullParameter(tab, "tab");
            }
        });

        Toolbar toolbar4 = this.toolbar;
        if (toolbar4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbar4 = null;
        }
        toolbar = toolbar4;
        toolbar.setNavigationOnClickListener(view -> onToolbarBackClick(LoginEmailPhoneActivity.this, view));

        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // Keeps the pager's visibility in line with the fragment on top each time the back stack
        // changes.
        supportFragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateViewPagerVisibility(LoginEmailPhoneActivity.this);
            }
        });
    }

    @Override
    protected void beforePause() {
    }

    /**
     * The e-mail page (RegionLoginFragment) finished a login: this screen is done.
     */
    @Override
    public void onRegionChanged() {
        finish();
    }

    /**
     * The e-mail page was left without a login; the pager stays.
     */
    @Override
    public void onRegistrationCancelled() {
    }

    /**
     * If the shared session reports a login, the flag is cleared and the screen closes. Clearing
     * it means a later opening of this screen is not closed by the same stale flag.
     */
    @Override
    protected void onResumeScreen() {
        UserSession it = UserSession.Companion.getInstance();
        Intrinsics.checkNotNull(it);
        if (it.isLoggedIn()) {
            UserSession it2 = UserSession.Companion.getInstance();
            Intrinsics.checkNotNull(it2);
            it2.setLoggedIn(false);
            finish();
        }
    }

    @Override
    protected void onStartScreen() {
    }

    @Override
    protected void attachBaseContext(Context context) {
        Context localizedContext = LocaleHelper.setLocale(context, LocaleHelper.getLocale(context));
        super.attachBaseContext(localizedContext);
    }

    /**
     * Back depends on the fragment in FragmentContainer. RegionFragment is popped at once and
     * nothing else runs. AboutFragment, InfoWebViewFragment and AppStatsFragment reset the title
     * to log_in, then fall through to super.onBackPressed. With no such fragment, the email page's
     * own panels are unwound before the screen closes.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
        if (fragment instanceof RegionFragment) {
            getSupportFragmentManager().popBackStackImmediate();
        } else {
            if (fragment instanceof AboutFragment) {
                Toolbar toolbar2 = this.toolbar;
                if (toolbar2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("toolbar");
                    toolbar2 = null;
                }
                Toolbar resetToolBar = toolbar2;
                String string = getResources().getString(R.string.log_in);
                Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.string.log_in)");
                setupToolbar(resetToolBar, string);
            } else if (fragment instanceof InfoWebViewFragment) {
                Toolbar toolbar3 = this.toolbar;
                if (toolbar3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("toolbar");
                    toolbar3 = null;
                }
                Toolbar resetToolBar2 = toolbar3;
                String string2 = getResources().getString(R.string.log_in);
                Intrinsics.checkNotNullExpressionValue(string2, "resources.getString(R.string.log_in)");
                setupToolbar(resetToolBar2, string2);
            } else if (fragment instanceof AppStatsFragment) {
                Toolbar toolbar4 = this.toolbar;
                if (toolbar4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("toolbar");
                    toolbar4 = null;
                }
                Toolbar resetToolBar3 = toolbar4;
                String string3 = getResources().getString(R.string.log_in);
                Intrinsics.checkNotNullExpressionValue(string3, "resources.getString(R.string.log_in)");
                setupToolbar(resetToolBar3, string3);
            } else {
                // These views are looked up by id at back-press time, so the email page holding
                // them has to be in the current layout.
                LinearLayout instituteLinearLayout =
                        findViewById(R.id.institute_layout);
                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.email_login_layout);
                ListView instituteListView = (ListView) findViewById(R.id.list_view);
                LinearLayout instituteListLayout = (LinearLayout) findViewById(R.id.linear_list_view);
                // 0 is View.VISIBLE. When the institute panel is showing and the session has an
                // institute list, back returns to that list instead of the email form.
                if (instituteLinearLayout.getVisibility() == 0) {
                    UserSession it0 = UserSession.Companion.getInstance();
                    Intrinsics.checkNotNull(it0);
                    if (it0.hasInstituteList()) {
                        instituteLinearLayout.setVisibility(View.GONE);
                        instituteListLayout.setVisibility(View.VISIBLE);
                        instituteListView.setVisibility(View.VISIBLE);
                        linearLayout.setVisibility(View.GONE);
                        return;
                    }
                }
                // && binds tighter than ||, so this reads as: institute panel visible, or both
                // list layout and list view visible. For example, with the institute panel gone
                // and the list showing, back hides the list and shows the email form again.
                if (instituteLinearLayout.getVisibility() == 0 || instituteListLayout.getVisibility() == 0 && instituteListView.getVisibility() == 0) {
                    instituteLinearLayout.setVisibility(View.GONE);
                    instituteListLayout.setVisibility(View.GONE);
                    instituteListView.setVisibility(View.GONE);
                    linearLayout.setVisibility(View.VISIBLE);
                    return;
                }
                // Only when no inner panel was left to unwind: result code 27 is set for the
                // caller, the session is marked inactive if one exists, and the activity closes
                // through AppUtils.
                setResult(27);
                UserSession it1 = UserSession.Companion.getInstance();
                if (it1 != null) {
                    it1.setSessionActive(false);
                }
                AppUtils.closeActivity(this);
                return;
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the toolbar as an accessibility heading on every resume.
        Toolbar toolbar2 = this.toolbar;
        if (toolbar2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbar2 = null;
        }
        ViewCompat.setAccessibilityHeading(toolbar2, true);
    }

    @Override
    public void initViews() {
        // The superclass initialisation runs first, then the three fields are assigned.
        // onIntentReceived, onResume and the back handling all dereference these fields.
        super.initViews();
        View findViewById = findViewById(R.id.toolbar);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.toolbar)");
        this.toolbar = (Toolbar) findViewById;
        View findViewById2 = findViewById(R.id.tab_layout);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.tab_layout)");
        this.tabLayout = (TabLayout) findViewById2;
        View findViewById3 = findViewById(R.id.pager);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(R.id.pager)");
        this.viewPager = (CustomViewPager) findViewById3;
    }
}
