/*
 * Hosts the registration screens in one fragment container. On create it opens either a
 * registration form for an email passed in the launch extras or an email entry screen, and each
 * screen change adds one back-stack entry. Both the system back key and the toolbar's up arrow run
 * through handleBackNavigation. That method picks its action from the back-stack depth, the top
 * fragment's type and sometimes the toolbar title: it pops, restores the register title, toggles
 * layouts or closes. Activity results for codes 26 and 33 log the session out and finish; any
 * other code is forwarded to the registration fragments. Permission results for the gallery (7)
 * and camera (8) either act, ask again or offer the app's settings page.
 */
package com.dorbedex.dorbedex;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.registration.RegionFragment;

import app.fragments.AppStatsFragment;
import app.fragments.RegisterEmailFragment;
import app.fragments.RegistrationFragment;

import io.id123.responderid.R;

import app.common.LocaleHelper;
import app.common.AppDialogs;
import app.common.DialogCallback;
import app.common.PermissionCallback;
import app.common.AppUtils;
import app.common.PermissionRequester;

import session.UserSession;


import kotlin.Unit;
import app.common.PermissionType;
import app.fragments.AboutFragment;
import app.fragments.InfoWebViewFragment;
import organizations.Organization;
import prefs.SharedPreferenceData;
import kotlin.text.StringsKt;



public final class RegistrationActivity extends AppCompatActivity {

    /**
     * Instance of the nested Companion class, which has no members, so nothing is reached through
     * it here.
     */
    public static final Companion Companion = new Companion();
    /**
     * Set in onCreate and read by onResume and by the back handling to restore the register title;
     * null until onCreate runs.
     */
    private Toolbar toolbar;
    /**
     * Filled by initEmailId from the launch extras; when non-null, onCreate opens
     * RegistrationFragment with it instead of the email entry screen.
     */
    private String emailId;
    /**
     * Read when the gallery permission is granted, to fetch the image URL stored under
     * GRAVATAR_IMAGE_URL_REGISTRATION.
     */
    private SharedPreferenceData imageUrlResolver = new SharedPreferenceData();

    /**
     * Swaps the container's fragment and records the transaction on the back stack under the given
     * name. Each call therefore adds one entry, and handleBackNavigation branches on that entry
     * count.
     */
    private void replaceFragment(Fragment fragment, String str) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.addToBackStack(str);
        transaction.replace(R.id.FragmentContainer, fragment);
        transaction.commit();
    }

    /**
     * Works like replaceFragment, but first stores the email under EMAIL_ID_REGISTRATION and
     * attaches the bundle as the fragment's arguments. With a null bundle the fragment gets no
     * arguments and the email is not passed on.
     */
    private final void replaceFragmentWithArgs(Fragment fragment, String str, Bundle bundle, String email) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (bundle != null) {
            bundle.putString("EMAIL_ID_REGISTRATION", email);
            fragment.setArguments(bundle);
        }
        transaction.addToBackStack(str);
        transaction.replace(R.id.FragmentContainer, fragment);
        transaction.commit();
    }

    /**
     * Leaves emailId null when either the given bundle or the intent's extras is missing. onCreate
     * passes the extras themselves, so there both checks test the same bundle.
     */
    private final void initEmailId(Bundle bundle) {
        if (bundle == null || getIntent().getExtras() == null) {
            return;
        }
        this.emailId = String.valueOf(bundle.getString("EMAIL_ID_REGISTRATION"));
    }

    @Override
    protected void attachBaseContext(Context context) {
        // Wraps the base context with the locale LocaleHelper reports for it before the activity
        // attaches, so the resources loaded afterwards use that locale.
        super.attachBaseContext(LocaleHelper.setLocale(context, LocaleHelper.getLocale(context)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Codes other than 26 and 33 go to each attached RegistrationFragment. Fragments of any
        // other type are skipped by nulling the loop variable before the cast.
        if (requestCode != 26 && requestCode != 33) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (!(fragment instanceof RegistrationFragment)) {
                    fragment = null;
                }
                if (fragment != null) {
                    ((RegistrationFragment) fragment).onActivityResult(requestCode, resultCode, intent);
                }
            }
            return;
        }
        // Only an OK result (-1) acts. It marks any current session logged out, passes the same OK
        // result on to this activity's caller and closes the activity.
        if (resultCode == -1) {
            UserSession.Companion companion = UserSession.Companion;
            UserSession session = companion.getInstance();
            if (session != null) {
                session.setLoggedIn(false);
            }
            setResult(-1);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // A RegionFragment on top gets an extra fragment-manager call before the shared back
        // handling runs, unless that handling pops it itself (three or more entries).
        if (getSupportFragmentManager().findFragmentById(R.id.FragmentContainer) instanceof RegionFragment) {
            FragmentManager supportFragmentManager = getSupportFragmentManager();

            // popBackStack is asynchronous, so the entry count handleBackNavigation reads right
            // after this call still includes the RegionFragment entry.
            if (supportFragmentManager != null && supportFragmentManager.getBackStackEntryCount() < 3) {
                supportFragmentManager.popBackStack();
            }
        }
        // Hides the soft keyboard before the screen changes, whichever back branch runs.
        AppUtils.hideKeyboardFromActivity(this);
        handleBackNavigation();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_registration);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        // The toolbar becomes the action bar titled with the register string. This has to happen
        // before any getSupportActionBar call in the back handling.
        View toolbarView = findViewById(R.id.toolbar);
        Toolbar toolbar = (Toolbar) toolbarView;
        this.toolbar = toolbar;
        String string = getResources().getString(R.string.register);
        setupToolbar(toolbar, string);
        // Must run before the fragment choice below, which reads emailId.
        initEmailId(getIntent().getExtras());
        Toolbar toolbar2 = this.toolbar;
        // Up-arrow clicks call onBackPressed, so they take the same path as the system back key,
        // including the RegionFragment pop.
        toolbar2.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                RegistrationActivity.onNavigationClick(RegistrationActivity.this, view);
            }
        });
        // Either way the back stack starts with exactly one entry, which is the case
        // handleBackNavigation treats as the starting screen.
        String str = this.emailId;
        if (str != null) {
            replaceFragmentWithArgs(new RegistrationFragment(), "RegistrationFragment", new Bundle(), str);
        } else {
            replaceFragment(new RegisterEmailFragment(), RegisterEmailFragment.Companion.getScreenName());
        }
        Toolbar toolbar3 = this.toolbar;
        // Marks the toolbar as an accessibility heading; onResume repeats this each time the
        // activity comes back.
        ViewCompat.setAccessibilityHeading(toolbar3, true);
    }

    /**
     * Static bridge used by the toolbar's navigation listener to route the click into
     * onBackPressed.
     */
    private static void onNavigationClick(RegistrationActivity activity, View view) {
        activity.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only this one item id is handled, as a back press; every other item goes to the default
        // handling.
        if (item.getItemId() == 16908332) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 7 belongs to the gallery flow. After the loop, granted is true only when the
        // last permission checked is held and none showed a rationale. Any permission that is
        // neither showing a rationale nor held stops
        // the loop as permanently denied. An empty permissions array leaves both flags false and
        // takes the re-request path.
        if (requestCode == 7) {
            boolean granted = false;
            boolean rationaleShown = false;
            // denied without a rationale to show: the user chose not to be asked again
            boolean permanentlyDenied = false;
            // Worked cases: [held, held] ends granted; [held, rationale] and [rationale, held]
            // both end not granted, because rationaleShown stays set; [held, neither] ends
            // permanently denied.
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    granted = false;
                    rationaleShown = true;
                    continue;
                }
                if (ContextCompat.checkSelfPermission(this, permission) == 0) {
                    granted = !rationaleShown;
                    continue;
                }
                permanentlyDenied = true;
                break;
            }
            // Granted: downloads and saves the image at the URL stored under
            // GRAVATAR_IMAGE_URL_REGISTRATION.
            if (granted) {
                AppUtils.downloadAndSaveImage(this, imageUrlResolver.getString(this,
                        "GRAVATAR_IMAGE_URL_REGISTRATION"));
            } else if (permanentlyDenied) {
                // Permanently denied: builds a dialog explaining that the photo cannot be selected
                // without the permission. Its positive button opens the settings page, and all
                // other buttons and inputs do nothing.
                AppDialogs appDialogs = new AppDialogs(this, getResources().getString(R.string.need_multiple_permissions),
                        getResources().getString(R.string.this_permission_is_required_in_order_to_select_a_photo),
                        getResources().getString(R.string.give_permission),
                        getResources().getString(R.string.cancel),
                        new DialogCallback() {
                            @Override
                            public void onNegativeButton() {
                            }

                            @Override
                            public void onTextEntered(CharSequence input) {
                            }

                            @Override
                            public void onOptionSelected(int selectType, String selectData, String selectDataUrl, Organization organization) {
                            }

                            @Override
                            public void onPositiveButton() {
                                // Targets the system app-details screen for this package, where
                                // the user can grant the permission by hand; NEW_TASK starts it in
                                // its own task.
                                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                                        Uri.parse("package:" + RegistrationActivity.this.getPackageName()));
                                intent.addCategory("android.intent.category.DEFAULT");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                RegistrationActivity.this.startActivity(intent);
                            }
                        });
            } else {
                // A rationale was shown or the array was empty: asks again with the same code 7,
                // so the answer returns here. The callback downloads the stored image once the
                // permission is granted.
                new PermissionRequester(PermissionType.GALLERY, 7, this, true,
                        getResources().getString(R.string.this_permission_is_required_in_order_to_select_a_photo),
                        new PermissionCallback() {
                            @Override
                            public void onPermissionGranted() {
                                RegistrationActivity registrationActivity = RegistrationActivity.this;
                                AppUtils.downloadAndSaveImage(registrationActivity,
                                        registrationActivity.imageUrlResolver.getString(RegistrationActivity.this,
                                                "GRAVATAR_IMAGE_URL_REGISTRATION"));
                            }
                        });

            }
        } else if (requestCode == 8) {
            // Camera request 8 uses the same loop without a rationale flag, so granted follows the
            // last permission checked. For example, [rationale, held] ends granted here, unlike
            // the gallery case.
            boolean granted = false;
            // denied without a rationale to show: the user chose not to be asked again
            boolean permanentlyDenied = false;
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    granted = false;
                    continue;
                }
                if (ContextCompat.checkSelfPermission(this, permission) == 0) {
                    granted = true;
                    continue;
                }
                permanentlyDenied = true;
                break;
            }

            if (granted) {
                // A granted camera permission needs no follow-up here.
                return;
            } else if (!permanentlyDenied) {
                // Asks again under code 8 with EmptyPermissionCallback, so this activity takes no
                // action on a later grant.
                new PermissionRequester(PermissionType.CAMERA, 8, this, true,
                        getResources().getString(R.string.this_permission_is_required_in_order_to_take_a_photo),
                        new EmptyPermissionCallback());

            } else {
                // Permanently denied camera: the same settings dialog as the gallery case, using
                // the photo-taking message.
                AppDialogs appDialogs2 = new AppDialogs(this, getResources().getString(R.string.need_multiple_permissions),
                        getResources().getString(R.string.this_permission_is_required_in_order_to_take_a_photo),
                        getResources().getString(R.string.give_permission),
                        getResources().getString(R.string.cancel),
                        new DialogCallback() {
                            @Override
                            public void onNegativeButton() {
                            }

                            @Override
                            public void onTextEntered(CharSequence input) {
                            }

                            @Override
                            public void onOptionSelected(int selectType, String selectData, String selectDataUrl, Organization organization) {
                            }

                            @Override
                            public void onPositiveButton() {
                                // Opens this app's details page in system settings as a separate
                                // task.
                                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                                        Uri.parse("package:" + RegistrationActivity.this.getPackageName()));
                                intent.addCategory("android.intent.category.DEFAULT");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                RegistrationActivity.this.startActivity(intent);
                            }
                        });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Toolbar toolbar = this.toolbar;
        // Re-applies the accessibility heading each time the activity returns to the foreground.
        ViewCompat.setAccessibilityHeading(toolbar, true);
    }

    /**
     * Installs the toolbar as the action bar with the up arrow and the given title. The back
     * handling calls it again to restore the register title when leaving screens that changed it.
     */
    private final void setupToolbar(Toolbar toolbar, String str) {
        toolbar.setBackgroundColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        ActionBar actionBar2 = getSupportActionBar();
        actionBar2.setDisplayShowHomeEnabled(true);
        ActionBar actionBar3 = getSupportActionBar();
        actionBar3.setTitle(str);
    }

    /**
     * Chooses the back action from the back-stack count, the top fragment's type and, for some
     * fragments, the toolbar title; Unit only ends each path. Any exception is printed and
     * swallowed, so back then does nothing.
     */
    private final Unit handleBackNavigation() {
        // Hidden when back leaves the update-photo state of RegistrationFragment.
        LinearLayout lLReg = (LinearLayout) this.findViewById(R.id.layout_update);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
        try {
            // One entry: the starting screen that onCreate chose is on top.
            if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                if (!(getSupportFragmentManager().findFragmentById(R.id.FragmentContainer) instanceof RegistrationFragment)) {
                    // Any other fragment type as the only entry makes back do nothing.
                    if (!(getSupportFragmentManager().findFragmentById(R.id.FragmentContainer) instanceof RegisterEmailFragment)) {
                        return Unit.INSTANCE;
                    }
                    // These views are looked up through the activity, so they come from the
                    // attached email screen's layout.
                    LinearLayout instituteLayout = (LinearLayout) this.findViewById(R.id.institute_layout);
                    LinearLayout emailLoginLayout = (LinearLayout) this.findViewById(R.id.email_login_layout);
                    ListView listView = (ListView) this.findViewById(R.id.list_view);
                    LinearLayout linearListView = (LinearLayout) findViewById(R.id.linear_list_view);

                    // organizations layout is visible and user is logged in
                    if (instituteLayout.getVisibility() == View.VISIBLE && UserSession.Companion.getInstance().isLoggedIn()) {
                        // A logged-in user on the organizations layout goes back to the
                        // organizations list.
                        instituteLayout.setVisibility(View.GONE);
                        linearListView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.VISIBLE);
                        emailLoginLayout.setVisibility(View.GONE);

                    } else {
                        // organizations layout is visible
                        if (instituteLayout.getVisibility() == View.VISIBLE) {
                            // Not logged in: back leaves the organizations layout for the email
                            // login layout.
                            instituteLayout.setVisibility(View.GONE);
                            linearListView.setVisibility(View.GONE);
                            listView.setVisibility(View.GONE);
                            emailLoginLayout.setVisibility(View.VISIBLE);
                        }
                        // organizations list layout is visible
                        else if (linearListView.getVisibility() == View.VISIBLE && listView.getVisibility() == View.VISIBLE) {
                            // From the organizations list, back returns to the email login layout.
                            instituteLayout.setVisibility(View.GONE);
                            linearListView.setVisibility(View.GONE);
                            listView.setVisibility(View.GONE);
                            emailLoginLayout.setVisibility(View.VISIBLE);

                        } else {
                            // Email login layout showing: the activity closes with result 27 after
                            // any current session is marked logged out.
                            setResult(27);
                            UserSession session = UserSession.Companion.getInstance();
                            if (session != null) {
                                session.setLoggedIn(false);
                            }
                            AppUtils.closeActivity(this);
                        }
                    }

                } else {
                    ActionBar actionBar = getSupportActionBar();
                    // The title is compared case-insensitively with the update-photo string. On a
                    // match, back only hides lLReg and restores the register title and the
                    // fragment's menu; otherwise the activity finishes.
                    boolean titleMatches = StringsKt.equals(String.valueOf(actionBar.getTitle()),
                            getResources().getString(R.string.update_photo), true);
                    if (!titleMatches) {
                        finish();
                    } else {
                        lLReg.setVisibility(View.GONE);
                        Toolbar toolbar = this.toolbar;
                        String string = getResources().getString(R.string.register);
                        setupToolbar(toolbar, string);
                        ((RegistrationFragment) fragment).setHasOptionsMenu(true);
                    }
                }
            } else if (getSupportFragmentManager().getBackStackEntryCount() == 2) {
                // Two entries: a second screen sits above the starting one.
                if (fragment instanceof RegistrationFragment) {
                    ActionBar actionBar = getSupportActionBar();
                    boolean titleMatches = StringsKt.equals(String.valueOf(actionBar.getTitle()),
                            getResources().getString(R.string.update_photo), true);
                    if (!titleMatches) {
                        // Not in the update-photo state: the default back handling pops the back
                        // stack and returns to the starting screen.
                        super.onBackPressed();
                    } else {
                        lLReg.setVisibility(View.GONE);
                        Toolbar toolbar2 = this.toolbar;
                        String string2 = getResources().getString(R.string.register);
                        setupToolbar(toolbar2, string2);
                        ((RegistrationFragment) fragment).setHasOptionsMenu(true);
                    }

                } else if (fragment instanceof InfoWebViewFragment) {
                    // InfoWebViewFragment only pops when the title matches one of its four known
                    // titles. Any other title leaves back doing nothing.
                    ActionBar actionBar = getSupportActionBar();
                    boolean titleMatches = StringsKt.equals(String.valueOf(actionBar.getTitle()),
                            getResources().getString(R.string.terms_and_conditions), true);
                    if (!titleMatches) {
                        ActionBar actionBar2 = getSupportActionBar();
                        titleMatches = StringsKt.equals(String.valueOf(actionBar2.getTitle()),
                                getResources().getString(R.string.terms_of_use), true);
                        if (!titleMatches) {
                            ActionBar actionBar3 = getSupportActionBar();
                            titleMatches = StringsKt.equals(String.valueOf(actionBar3.getTitle()),
                                    getResources().getString(R.string.privacy_policy), true);
                            if (!titleMatches) {
                                ActionBar actionBar4 = getSupportActionBar();
                                titleMatches = StringsKt.equals(String.valueOf(actionBar4.getTitle()),
                                        getResources().getString(R.string.about_the_app), true);
                                if (!titleMatches) {
                                    return Unit.INSTANCE;
                                }
                            }
                        }
                    }
                    // The register title and the fragment's menu are restored before the pop, so
                    // the starting screen shows them.
                    Toolbar toolbar3 = this.toolbar;
                    String string3 = getResources().getString(R.string.register);
                    setupToolbar(toolbar3, string3);
                    final InfoWebViewFragment termsWebFragment = (InfoWebViewFragment) fragment;
                    termsWebFragment.setHasOptionsMenu(true);
                    super.onBackPressed();
                } else if (fragment instanceof AboutFragment) {
                    Toolbar toolbar4 = this.toolbar;
                    String string4 = getResources().getString(R.string.register);
                    setupToolbar(toolbar4, string4);
                    ((AboutFragment) fragment).setHasOptionsMenu(true);
                    super.onBackPressed();
                }
            } else if (fragment instanceof RegionFragment) {
                ((RegionFragment) fragment).setHasOptionsMenu(true);
                super.onBackPressed();
            } else if (fragment instanceof InfoWebViewFragment) {
                // The web view and stats screens restore the register title and menu before the
                // default handling pops them.
                Toolbar toolbar5 = this.toolbar;
                String string5 = getString(R.string.register);
                setupToolbar(toolbar5, string5);
                ((InfoWebViewFragment) fragment).setHasOptionsMenu(true);
                super.onBackPressed();
            } else if (fragment instanceof AppStatsFragment) {
                Toolbar toolbar6 = this.toolbar;
                String string6 = getString(R.string.register);
                setupToolbar(toolbar6, string6);
                ((AppStatsFragment) fragment).setHasOptionsMenu(true);
                super.onBackPressed();
            }
            return Unit.INSTANCE;
        } catch (Exception e) {
            e.printStackTrace();
            return Unit.INSTANCE;
        }
    }

    /**
     * Has only a private constructor and no members.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
