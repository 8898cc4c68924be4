/*
 * Shows a paged list of notifications that is seeded from the local DashboardDatabase and then
 * refreshed through NotificationRepository, with results delivered to the @Subscribe handlers on
 * an Otto bus. inflateView binds the views, shows any stored rows, sends a first request at offset
 * "0" and installs the swipe-refresh and scroll listeners that send later requests. A successful
 * first-page response clears the stored table and cachedNotifications. Each page with rows is
 * saved and appended to cachedNotifications, then copied into notifications, which is the
 * adapter's list. The flags shouldShowProgress and isPageRequestPending choose between the inline
 * ProgressBar and a WaitDialog, and update events either open the selected notification or remove
 * an archived row.
 */
package app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Objects;

import app.common.AppUtils;
import app.common.DateFormatter;
import app.common.ErrorMessages;
import app.common.WaitDialog;
import app.db.DashboardDatabase;
import app.notification.NotificationListener;
import app.notification.NotificationRepository;
import app.notification.MetaErrorResult;
import app.notification.DataResponseHolder;
import app.notification.UpdateNotificationErrorEvent;
import app.notification.UpdateNotificationResponseEvent;
import adapters.NotificationListAdapter;
import io.id123.responderid.R;
import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import app.notification.model.Notification;
import prefs.SharedPreferenceData;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import com.squareup.otto.Subscribe;
import kotlin.text.StringsKt;

/**
 * The fragment itself is passed as the listener to the repository in fetchNotifications and twice
 * to the adapter in inflateView, so the NotificationListener callbacks below all run against this
 * fragment's state.
 */
public final class NotificationFragment extends BaseFragment implements NotificationListener {

    private static  String dataTag = "NotificationData";

    /**
     * The adapter is built around this exact list instance in inflateView, so the list is only
     * changed in place (clear, addAll, remove), and notifyDataSetChanged must follow each change.
     */
    private final ArrayList<Notification> notifications = new ArrayList<>();
    /**
     * Holds every row received since the last first-page response; displayNotifications copies it
     * into notifications, so the two lists hold the same elements but are separate objects.
     */
    private final ArrayList<Notification> cachedNotifications = new ArrayList<>();
    private LinearLayout noNotificationLayout;
    private LinearLayout listViewLayout;
    private Toolbar toolbar;
    private ListView notificationListView;
    private DashboardDatabase databaseHelper;
    private NotificationListAdapter notificationAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private NotificationRepository notificationRequester = new NotificationRepository();
    private CoordinatorLayout coordinatorLayout;
    private SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    /**
     * Row offset of the next request, kept as a string: "0" means the first page, and a later page
     * uses the number of rows already held. The response handler compares it with "0" to decide
     * whether to reset the stored rows.
     */
    private String pageOffset = "0";
    /**
     * The firstVisible + visibleCount sum that last triggered a page load; a repeat of the same
     * sum does not load again, and a refresh resets it to 0.
     */
    private int lastScrollPosition;
    /**
     * canLoadMore turns false when an empty page arrives while rows are stored. shouldShowProgress
     * is false while cached rows or the swipe spinner are visible and is set back to true after
     * each response. isPageRequestPending marks a scroll-triggered request, and isLoadingMore
     * keeps an empty scroll page from clearing the table.
     */
    private boolean canLoadMore = true, shouldShowProgress, isPageRequestPending,
            isLoadingMore;
    private ProgressBar progressView;
    private WaitDialog progressDialogBox;
    /**
     * Sent with next-page requests so that every page after the first uses the same reference
     * time; it is set on attach and again on each first-page response that has rows, while
     * first-page requests send the current time.
     */
    private String pageOpenTimestamp;
    /**
     * Set by handleResponse and read when a "read" update succeeds; if it is never set, reading it
     * throws UninitializedPropertyAccessException.
     */
    private Notification selectedNotification;

    /**
     * Holds no members; the constructor that takes a DefaultConstructorMarker only delegates to
     * the private one.
     */
    public static final NotificationFragment.Companion companion = new NotificationFragment.Companion((DefaultConstructorMarker) null);

    /**
     * Forwards to the repository with the fixed values "exampleapp" and "notifications", a page
     * size of 10, the region from preferences and this fragment as listener. Integer.valueOf
     * parses the offset, so "20" becomes 20, and a non-numeric string would throw
     * NumberFormatException.
     */
    private void fetchNotifications(final String deviceType, final String appVersion, final String userToken,
                                     final String deviceToken, final String pageOffSet, final String pageTimeStamp) {
        notificationRequester.fetchNotifications("exampleapp", deviceType, appVersion, userToken, deviceToken,
                "notifications", pageTimeStamp, 10, Integer.valueOf(pageOffSet), this,
                        sharedPreferenceData.getString(this.getActivity(), "DEFAULT_REGION"));
    }

    /**
     * The next offset is the number of rows already held: with 20 rows it returns "20", so the
     * server skips those. Archived rows are removed from the list and lower this count.
     */
    private final String computeOffset(ArrayList<Notification> jsonResponseHolders) {
        return String.valueOf(jsonResponseHolders.size());
    }

    /**
     * Static so the swipe lambda can call it with the captured fragment. Offline, it stops the
     * spinner and shows the message for code "ENO01" in a snackbar. Online, it asks for the first
     * page with the current time.
     */
    private static final void refreshNotifications(NotificationFragment fragment) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        fragment.pageOffset = "0";
        // pageOffset is reset even when a page request is pending. Only canLoadMore,
        // lastScrollPosition and the request itself wait for no request to be pending.
        if (!fragment.isPageRequestPending) {
            fragment.canLoadMore = true;
            fragment.lastScrollPosition = 0;
            if (!AppUtils.isNetworkConnected(fragment.requireActivity())) {
                SwipeRefreshLayout refreshLayout = fragment.swipeRefreshLayout;
                CoordinatorLayout snackbarParent = null;
                if (refreshLayout == null) {
                    // throwUninitializedPropertyAccessException always throws, so the null
                    // assignment after it never runs; every view field read in this class uses the
                    // same guard, and each fails this way if bindViews has not run yet.
                    Intrinsics.throwUninitializedPropertyAccessException("mSwipeRefreshLayout");
                    refreshLayout = null;
                }

                refreshLayout.setRefreshing(false);
                CoordinatorLayout layout = fragment.coordinatorLayout;
                if (layout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mCoordinatorLayout");
                } else {
                    snackbarParent = layout;
                }

                String message = ErrorMessages.getErrorMessage(fragment.getActivity(), "ENO01", "");
                AppUtils.showSnackbarOnLayout((CoordinatorLayout) snackbarParent, message, true);
            } else {
                // Turning progress off leaves the swipe spinner as the only indicator during a
                // pull-to-refresh.
                fragment.shouldShowProgress = false;
                String versionName = AppUtils.getVersionString(fragment.getActivity(), false);
                Intrinsics.checkNotNullExpressionValue(versionName, "getVersionCodeName(activ…                   false)");
                String appType = fragment.getResources().getString(R.string.app_type);
                Intrinsics.checkNotNullExpressionValue(appType, "resources.getString(R.string.app_type)");
                String userToken = fragment.sharedPreferenceData.getString(fragment.getActivity(), "USER_TOKEN");
                Intrinsics.checkNotNullExpressionValue(userToken, "sharedPreferenceData.sha…    Constants.USER_TOKEN)");
                String deviceToken = fragment.sharedPreferenceData.getString(fragment.getActivity(), "DEVICE_TOKEN");
                Intrinsics.checkNotNullExpressionValue(deviceToken, "sharedPreferenceData.sha…  Constants.DEVICE_TOKEN)");
                DateFormatter dateFormatter = new DateFormatter();
                // pageOffset is "0" here, so the response handler treats the result as a fresh
                // first page and replaces both the stored table and cachedNotifications.
                fragment.fetchNotifications(versionName, appType, userToken, deviceToken, fragment.pageOffset, dateFormatter.currentTimestamp());
            }
        }
    }

    /**
     * Copies rather than aliases the source, so removing a row from notifications later does not
     * touch cachedNotifications, and the archive path has to remove it from both lists.
     */
    private final void displayNotifications(ArrayList<Notification> jsonResponseHolders) {
        notifications.clear();
        notifications.addAll(jsonResponseHolders);
        NotificationListAdapter adapter = notificationAdapter;
        if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("notificationDataAdapter");
            adapter = null;
        }
        (adapter).notifyDataSetChanged();
    }

    /**
     * Each checkNotNull throws if the host activity is absent or getSupportActionBar() returns null. The host must
     * be a AppCompatActivity.
     */
    private final void setupToolbar(String title) {
        AppCompatActivity activity = (AppCompatActivity)this.getActivity();
        Intrinsics.checkNotNull(activity);
        ActionBar actionBar = activity.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        activity = (AppCompatActivity)this.getActivity();
        Intrinsics.checkNotNull(activity);
        actionBar = activity.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setDisplayShowHomeEnabled(true);
        activity = (AppCompatActivity)this.getActivity();
        Intrinsics.checkNotNull(activity);
        actionBar = activity.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setTitle(title);
        // The toolbar is looked up in the activity layout by bindViews, so bindViews must run
        // before this method, as it does in inflateView. The content description and heading flag
        // let screen readers announce the title as a heading.
        Toolbar toolbarView = toolbar;
        if (toolbarView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbarView = null;
        }

        toolbarView.setContentDescription(title);
        toolbarView = toolbar;
        if (toolbarView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbarView = null;
        }

        ViewCompat.setAccessibilityHeading((View)toolbarView, true);
    }

    /**
     * Shows progress rather than clearing anything, and only while shouldShowProgress holds. A
     * pending page request makes the inline bar visible and consumes the flag. Otherwise the
     * WaitDialog is shown unless the activity is finishing. Any exception is printed and not
     * rethrown.
     */
    @Override
    public void clearErrors() {
        try {
            if (this.shouldShowProgress) {
                if (this.isPageRequestPending) {
                    // Resetting the flag means the next progress call with no scroll request falls
                    // back to the dialog.
                    this.isPageRequestPending = false;
                    ProgressBar progressBar = this.progressView;
                    if (progressBar == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mProgressView");
                        progressBar = null;
                    }

                    progressBar.setVisibility(View.VISIBLE);
                } else if (!this.requireActivity().isFinishing()) {
                    try {
                        WaitDialog dialog = this.progressDialogBox;
                        // The dialog is assigned only in showProgress; if that has not run, the
                        // throw is caught by the inner catch and nothing is shown.
                        if (dialog == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mProgressDialogBox");
                            dialog = null;
                        }
                        dialog.show();
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets a reference time before any response arrives, so a scroll load has a timestamp even if
     * no first page with rows has come back yet.
     */
    @Override
    public void onAttach(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        super.onAttach(context);
        DateFormatter dateFormatter = new DateFormatter();
        String timestamp = dateFormatter.currentTimestamp();
        Intrinsics.checkNotNullExpressionValue(timestamp, "DateFormats().currentTimestamp()");
        this.pageOpenTimestamp = timestamp;
    }

    /**
     * Clearing removes items added by the activity or other fragments; setHasOptionsMenu(true) in
     * inflateView is what makes this callback run.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Keeps the last non-null notification passed in; a null leaves the previous selection in
     * place for the update handler to use.
     */
    @Override
    public void handleResponse(Notification response) {
        if (response != null) {
            this.selectedNotification = response;
        }

    }

    /**
     * Stops the swipe spinner first. An error code found in ErrorMessages.getErrorCodes() goes to
     * AppUtils.handleSessionError when the SUCCESS_DASHBOARD preference is non-empty, and to a
     * snackbar when it is empty. Any other code always goes to a snackbar. shouldShowProgress is
     * then restored so the next request can show progress.
     */
    @Subscribe
    public final void onNotificationDataErrorEvent(MetaErrorResult notificationErrorEvent) throws Exception {
        Intrinsics.checkNotNullParameter(notificationErrorEvent, "notificationErrorEvent");
        SwipeRefreshLayout refreshLayout = this.swipeRefreshLayout;
        View snackbarParent = null;
        if (refreshLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSwipeRefreshLayout");
            refreshLayout = null;
        }

        refreshLayout.setRefreshing(false);
        String message;
        if ((new ErrorMessages()).getErrorCodes().contains(notificationErrorEvent.getErrorCode())) {
            CharSequence successDashboard = (CharSequence)this.sharedPreferenceData.getString(this.getActivity(), "SUCCESS_DASHBOARD");
            Intrinsics.checkNotNullExpressionValue(successDashboard, "sharedPreferenceData.sha…stants.SUCCESS_DASHBOARD)");
            boolean hasDashboard;
            // An empty SUCCESS_DASHBOARD string gives false, so the error is shown as a snackbar.
            if (successDashboard.length() > 0) {
                hasDashboard = true;
            } else {
                hasDashboard = false;
            }

            if (hasDashboard) {
                AppUtils.handleSessionError(this.getActivity(), this.sharedPreferenceData, notificationErrorEvent.getErrorCode(), notificationErrorEvent.getErrorMessage());
            } else {
                snackbarParent = this.coordinatorLayout;
                if (snackbarParent == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mCoordinatorLayout");
                    snackbarParent = null;
                }

                message = ErrorMessages.getErrorMessage(this.getActivity(), notificationErrorEvent.getErrorCode(), notificationErrorEvent.getErrorMessage());
                AppUtils.showSnackbarOnLayout((CoordinatorLayout) snackbarParent, message, true);
            }
        } else {
            snackbarParent = this.coordinatorLayout;
            if (snackbarParent == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mCoordinatorLayout");
                snackbarParent = null;
            }

            message = ErrorMessages.getErrorMessage(this.getActivity(), notificationErrorEvent.getErrorCode(), notificationErrorEvent.getErrorMessage());
            AppUtils.showSnackbarOnLayout((CoordinatorLayout) snackbarParent, message, true);
        }

        this.shouldShowProgress = true;
    }

    /**
     * Worked cases: a first page ("0") of 10 rows clears the table and cache, saves the 10 rows
     * and displays them. A scroll page at offset "10" with 10 more grows the list to 20. An empty
     * scroll page keeps the table, and because rows are stored it sets canLoadMore to false. An
     * empty first page clears the table and then shows the empty layout.
     */
    @Subscribe
    public final void onNotificationDataResponseEvent(DataResponseHolder notificationResponseEvent) {
        Intrinsics.checkNotNullParameter(notificationResponseEvent, "notificationResponseEvent");
        SwipeRefreshLayout refreshLayout = this.swipeRefreshLayout;
        LinearLayout layout = null;
        if (refreshLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSwipeRefreshLayout");
            refreshLayout = null;
        }

        refreshLayout.setRefreshing(false);
        // Status is matched ignoring case; any other status only stops the spinner and restores
        // shouldShowProgress.
        if (StringsKt.equals(notificationResponseEvent.getResponse().getStatus(), "success", true)) {
            if (Intrinsics.areEqual(this.pageOffset, "0")) {
                this.cachedNotifications.clear();
                DashboardDatabase database = this.databaseHelper;
                if (database == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mDatabaseHelperDashBoardInfo");
                    database = null;
                }

                // Clearing before the save below makes a first page replace the stored rows
                // instead of adding to them.
                database.clearTable("iDeeDashboardNotificationInfo");
            }

            ArrayList<Notification> received = notificationResponseEvent.getResponse().getNotifications();
            Intrinsics.checkNotNull(received);
            if (received.size() > 0) {
                DashboardDatabase database = this.databaseHelper;
                if (database == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mDatabaseHelperDashBoardInfo");
                    database = null;
                }

                ArrayList<Notification> toStore = notificationResponseEvent.getResponse().getNotifications();

                // Rows are saved under the current region, the same key inflateView and the
                // empty-page check read back with.
                database.saveNotifications(toStore, this.sharedPreferenceData.getString(this.getActivity(), "DEFAULT_REGION"));
            } else if (!this.isLoadingMore) {
                this.cachedNotifications.clear();
                DashboardDatabase database = this.databaseHelper;
                if (database == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mDatabaseHelperDashBoardInfo");
                    database = null;
                }

                database.clearTable("iDeeDashboardNotificationInfo");
            }

            ArrayList<Notification> page = notificationResponseEvent.getResponse().getNotifications();
            Intrinsics.checkNotNull(page);
            if (page.size() > 0) {
                LinearLayout emptyLayout = this.noNotificationLayout;
                if (emptyLayout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mLinearLayoutNoNotification");
                    emptyLayout = null;
                }

                emptyLayout.setVisibility(View.GONE);
                layout = this.listViewLayout;
                if (layout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mLinearLayoutListView");
                    layout = null;
                }

                layout.setVisibility(View.VISIBLE);
                // A fresh first page also renews pageOpenTimestamp, so the later pages of this
                // refresh use this time.
                if (Intrinsics.areEqual(this.pageOffset, "0")) {
                    this.cachedNotifications.clear();
                    DateFormatter dateFormatter = new DateFormatter();
                    String timestamp = dateFormatter.currentTimestamp();
                    Intrinsics.checkNotNullExpressionValue(timestamp, "DateFormats().currentTimestamp()");
                    this.pageOpenTimestamp = timestamp;
                }

                ArrayList<Notification> cached = this.cachedNotifications;
                ArrayList<Notification> newItems = notificationResponseEvent.getResponse().getNotifications();

                Intrinsics.checkNotNull(newItems);
                cached.addAll(newItems);
                this.displayNotifications(this.cachedNotifications);
            } else {
                DashboardDatabase database = this.databaseHelper;
                if (database == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mDatabaseHelperDashBoardInfo");
                    database = null;
                }

                // When rows are still stored, an empty page means the end of the list, so further
                // scroll loads stop; isLoadingMore is cleared only on this path.
                if (database.getNotifications(this.sharedPreferenceData.getString(this.getActivity(), "DEFAULT_REGION")).size() > 0) {
                    this.canLoadMore = false;
                    this.isLoadingMore = false;
                } else {
                    // With nothing stored and nothing received, the list is hidden and the
                    // empty-state layout is shown.
                    layout = this.listViewLayout;
                    if (layout == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mLinearLayoutListView");
                        layout = null;
                    }

                    layout.setVisibility(View.GONE);
                    layout = this.noNotificationLayout;
                    if (layout == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mLinearLayoutNoNotification");
                        layout = null;
                    }

                    layout.setVisibility(View.VISIBLE);
                }
            }
        }

        // Restored after every response, so the next request may show progress again.
        this.shouldShowProgress = true;
    }

    /**
     * Uses the same code check as the list error handler, but the handleSessionError branch
     * returns without a snackbar, and the swipe spinner and progress flags are left alone.
     */
    @Subscribe
    public final void onUpdateNotificationDataErrorEvent(UpdateNotificationErrorEvent updateNotificationErrorEvent) throws Exception {
        Intrinsics.checkNotNullParameter(updateNotificationErrorEvent, "updateNotificationErrorEvent");
        View snackbarParent;
        if ((new ErrorMessages()).getErrorCodes().contains(updateNotificationErrorEvent.getErrorCode())) {
            CharSequence successDashboard = (CharSequence)this.sharedPreferenceData.getString(this.getActivity(), "SUCCESS_DASHBOARD");
            Intrinsics.checkNotNullExpressionValue(successDashboard, "sharedPreferenceData.sha…stants.SUCCESS_DASHBOARD)");
            boolean hasDashboard;
            if (successDashboard.length() > 0) {
                hasDashboard = true;
            } else {
                hasDashboard = false;
            }

            if (hasDashboard) {
                AppUtils.handleSessionError(this.getActivity(), this.sharedPreferenceData, updateNotificationErrorEvent.getErrorCode(), updateNotificationErrorEvent.getErrorMessage());
                return;
            }

            snackbarParent = this.coordinatorLayout;
            if (snackbarParent == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mCoordinatorLayout");
                snackbarParent = null;
            }
        } else {
            snackbarParent = this.coordinatorLayout;
            if (snackbarParent == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mCoordinatorLayout");
                snackbarParent = null;
            }
        }

        String message = ErrorMessages.getErrorMessage(this.getActivity(), updateNotificationErrorEvent.getErrorCode(), updateNotificationErrorEvent.getErrorMessage());
        AppUtils.showSnackbarOnLayout((CoordinatorLayout) snackbarParent, message, true);
    }

    /**
     * Runs only on a "success" status. For "read", a notification with a URL and action type
     * "view_in_browser" opens the URL and returns; any other notification opens
     * NotificationDetailFragment with an empty bundle. For "archive", the selected row is deleted
     * from the database and from both lists.
     */
    @Subscribe
    public final void onUpdateNotificationDataResponseEvent(UpdateNotificationResponseEvent updateNotificationResponseEvent) {
        Intrinsics.checkNotNullParameter(updateNotificationResponseEvent, "updateNotificationResponseEvent");
        if (StringsKt.equals(updateNotificationResponseEvent.getResponse().getStatus(), "success", true)) {
            if (StringsKt.equals(updateNotificationResponseEvent.getResponse().getAction(), "read", true)) {
                // Requires handleResponse to have stored a notification first.
                Notification notification = this.selectedNotification;
                if (notification == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mNotification");
                    notification = null;
                }

                if (!AppUtils.isEmptyOrNull(notification.getUrl())) {
                    notification = this.selectedNotification;
                    if (notification == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mNotification");
                        notification = null;
                    }

                    // Matched ignoring case; a URL with any other action type falls through to the
                    // detail screen.
                    if (StringsKt.equals(notification.getActionType(), "view_in_browser", true)) {
                        Context context = this.getContext();
                        notification = this.selectedNotification;
                        if (notification == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mNotification");
                            notification = null;
                        }

                        AppUtils.openUrl(context, notification.getUrl());
                        return;
                    }
                }

                FragmentActivity activity = this.getActivity();
                NotificationDetailFragment detailFragment = new NotificationDetailFragment();
                Bundle bundle = new Bundle();
                notification = this.selectedNotification;
                if (notification == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mNotification");
                    notification = null;
                }

                AppUtils.replaceFragmentNotification(activity, detailFragment, bundle, notification, "Notification");
            } else if (StringsKt.equals(updateNotificationResponseEvent.getResponse().getAction(), "archive", true) && StringsKt.equals(updateNotificationResponseEvent.getResponse().getStatus(), "success", true)) {
                DashboardDatabase database = this.databaseHelper;
                if (database == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mDatabaseHelperDashBoardInfo");
                    database = null;
                }

                NotificationListAdapter adapter = this.notificationAdapter;
                if (adapter == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("notificationDataAdapter");
                    adapter = null;
                }

                // The database delete reads the row before it is removed below; removing first
                // would shift the index, and the id of the next row would be deleted instead. The
                // adapter's selected position must be a valid index into notifications.
                database.deleteNotification(this.notifications.get(adapter.getSelectedPosition()).getId());
                adapter = this.notificationAdapter;
                if (adapter == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("notificationDataAdapter");
                    adapter = null;
                }

                // The row is removed from the adapter's list and from cachedNotifications, so a
                // later page does not bring it back.
                this.cachedNotifications.remove(this.notifications.remove(adapter.getSelectedPosition()));
                BaseAdapter listAdapter = this.notificationAdapter;
                if (listAdapter == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("notificationDataAdapter");
                    listAdapter = null;
                }

                listAdapter.notifyDataSetChanged();
                // Archiving the last row switches to the empty-state layout.
                if (this.notifications.size() == 0) {
                    LinearLayout layout = this.listViewLayout;
                    if (layout == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mLinearLayoutListView");
                        layout = null;
                    }

                    ((View)layout).setVisibility(View.GONE);
                    layout = this.noNotificationLayout;
                    if (layout == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mLinearLayoutNoNotification");
                        layout = null;
                    }

                    ((View)layout).setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * Hides the inline bar only while shouldShowProgress holds, then dismisses the dialog if it is
     * showing. The bar is handled first so it is hidden even when the dialog was never created and
     * the guard throws; that exception is caught and printed.
     */
    @Override
    public void hideProgress() {
        try {
            if (this.shouldShowProgress) {
                ProgressBar progressBar = this.progressView;
                if (progressBar == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mProgressView");
                    progressBar = null;
                }

                ((View)progressBar).setVisibility(View.GONE);
            }

            ProgressDialog dialog = this.progressDialogBox;
            if (dialog == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mProgressDialogBox");
                dialog = null;
            }

            if (dialog.isShowing()) {
                dialog = this.progressDialogBox;
                if (dialog == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mProgressDialogBox");
                    dialog = null;
                }

                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing for this listener.
     */
    @Override
    public void saveInt(String key, Integer data) {
    }

    /**
     * The toolbar comes from the activity, not the fragment's view. The other views come from the
     * inflated view, which must not be null. notificationListView is not null-checked here; the
     * code that uses it checks it instead.
     */
    @Override
    public void bindViews(View view) {
        Toolbar toolbarView = this.requireActivity().findViewById(R.id.toolbar);
        Intrinsics.checkNotNullExpressionValue(toolbarView, "requireActivity().findViewById(R.id.toolbar)");
        this.toolbar = (Toolbar)toolbarView;
        Intrinsics.checkNotNull(view);
        View found = view.findViewById(R.id.linear_no_notification);
        Intrinsics.checkNotNullExpressionValue(found, "view!!.findViewById(R.id.linear_no_notification)");
        this.noNotificationLayout = (LinearLayout)found;
        found = view.findViewById(R.id.linear_list_view);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.linear_list_view)");
        this.listViewLayout = (LinearLayout)found;
        this.notificationListView = (ListView)view.findViewById(R.id.notification_list_view);
        found = view.findViewById(R.id.swipe_refresh_layout);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.swipe_refresh_layout)");
        this.swipeRefreshLayout = (SwipeRefreshLayout)found;
        found = view.findViewById(R.id.coordinatorLayout);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.coordinatorLayout)");
        this.coordinatorLayout = (CoordinatorLayout)found;
        found = view.findViewById(R.id.progress_view);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.progress_view)");
        this.progressView = (ProgressBar)found;
    }

    /**
     * A pending scroll request shows the inline bar. Otherwise, unless the activity is finishing,
     * a WaitDialog from createWaitDialog is stored so that clearErrors and hideProgress can show
     * or dismiss it. Nothing happens while shouldShowProgress is false.
     */
    @Override
    public void showProgress() {
        if (this.shouldShowProgress) {
            if (this.isPageRequestPending) {
                ProgressBar progressBar = this.progressView;
                if (progressBar == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mProgressView");
                    progressBar = null;
                }

                progressBar.setVisibility(View.VISIBLE);
            } else if (!this.requireActivity().isFinishing()) {
                WaitDialog dialog = WaitDialog.createWaitDialog(this.getActivity());
                Intrinsics.checkNotNullExpressionValue(dialog, "showProgressDialog(activity)");
                this.progressDialogBox = dialog;
            }
        }

    }

    /**
     * The order matters: views are bound before the toolbar and list use them, the database exists
     * before stored rows are read, and the adapter is attached before displayNotifications
     * notifies it.
     */
    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedBundle) {
        Intrinsics.checkNotNull(inflater);
        View rootView = inflater.inflate(R.layout.fragment_notification_data, container, false);
        this.bindViews(rootView);
        String title = this.requireActivity().getResources().getString(R.string.notifications);
        Intrinsics.checkNotNullExpressionValue(title, "requireActivity().resour…g(R.string.notifications)");
        this.setupToolbar(title);
        this.setHasOptionsMenu(true);
        this.databaseHelper = new DashboardDatabase(this.getActivity());

        // The adapter is given the notifications list itself, so every change made in place to
        // that list shows up after notifyDataSetChanged.
        notificationAdapter = new NotificationListAdapter(this.getActivity(), notifications, this, this);
        ListView listView = this.notificationListView;
        Intrinsics.checkNotNull(listView);
        NotificationListAdapter adapter = this.notificationAdapter;
        if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("notificationDataAdapter");
            adapter = null;
        }

        listView.setAdapter(adapter);
        DashboardDatabase database = this.databaseHelper;
        if (database == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mDatabaseHelperDashBoardInfo");
            database = null;
        }

        ArrayList<Notification> stored = database.getNotifications(this.sharedPreferenceData.getString(this.getActivity(), "DEFAULT_REGION"));
        // When rows are stored for the region, they are shown at once and shouldShowProgress is
        // set to false, so the first network fetch runs without a blocking dialog.
        if (stored.size() > 0) {
            this.shouldShowProgress = false;
            database = this.databaseHelper;
            if (database == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mDatabaseHelperDashBoardInfo");
                database = null;
            }

            ArrayList<Notification> cached = database.getNotifications(this.sharedPreferenceData.getString(this.getActivity(), "DEFAULT_REGION"));
            Intrinsics.checkNotNullExpressionValue(cached, "mDatabaseHelperDashBoard…onstants.DEFAULT_REGION))");
            this.displayNotifications(cached);
        } else {
            this.shouldShowProgress = true;
        }

        // Starting at "0" makes the first response replace the stored rows.
        this.pageOffset = "0";
        // Offline, no request is sent; only stored rows, or nothing, are shown until a swipe
        // refresh.
        if (AppUtils.isNetworkConnected(this.getActivity())) {
            String versionName = AppUtils.getVersionString(this.getActivity(), false);
            Intrinsics.checkNotNullExpressionValue(versionName, "getVersionCodeName(activ…                   false)");
            String value = this.getResources().getString(R.string.app_type);
            Intrinsics.checkNotNullExpressionValue(value, "resources.getString(R.string.app_type)");
            String appType = value;
            value = this.sharedPreferenceData.getString(this.getActivity(), "USER_TOKEN");
            Intrinsics.checkNotNullExpressionValue(value, "sharedPreferenceData.sha…    Constants.USER_TOKEN)");
            String userToken = value;
            value = this.sharedPreferenceData.getString(this.getActivity(), "DEVICE_TOKEN");
            Intrinsics.checkNotNullExpressionValue(value, "sharedPreferenceData.sha…  Constants.DEVICE_TOKEN)");
            String deviceToken = value;
            DateFormatter dateFormatter = new DateFormatter();
            String timestamp = dateFormatter.currentTimestamp();
            this.fetchNotifications(versionName, appType, userToken, deviceToken, this.pageOffset, timestamp);
        }

        SwipeRefreshLayout refreshLayout = this.swipeRefreshLayout;
        // Captured so the refresh lambda can pass this fragment to the static
        // refreshNotifications.
        NotificationFragment fragment = this;
        if (refreshLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSwipeRefreshLayout");
            refreshLayout = null;
        }

        refreshLayout.setOnRefreshListener(() -> refreshNotifications(fragment));
        listView = this.notificationListView;
        Intrinsics.checkNotNull(listView);
        // Requests the next page once the last row becomes visible.
        listView.setOnScrollListener((AbsListView.OnScrollListener)(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Intrinsics.checkNotNullParameter(view, "view");
                // Example: firstVisible 3 + visible 7 = 10 equals total 10, and lastScrollPosition
                // is not 10, so 10 is recorded and a page is requested. Scrolling at that same end
                // gives 10 again and does nothing. After the next page arrives, the total becomes
                // 20 and the end sum 20 can trigger a new load.
                int i = firstVisibleItem + visibleItemCount;
                if (i == totalItemCount && NotificationFragment.this.lastScrollPosition != i) {
                    NotificationFragment outer = NotificationFragment.this;
                    outer.lastScrollPosition = i;
                    this.loadNextPage();
                }

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Intrinsics.checkNotNullParameter(view, "view");
            }

            // Loads only when no swipe refresh is running, at least 5 rows are held, canLoadMore
            // is true and the network is up. If it returns without loading, the end position is
            // already recorded in lastScrollPosition, so that same position does not try again.
            // The returned Unit is ignored by onScroll.
            private final Unit loadNextPage() {
                SwipeRefreshLayout refreshLayout = NotificationFragment.this.swipeRefreshLayout;
                if (refreshLayout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mSwipeRefreshLayout");
                    refreshLayout = null;
                }

                if (!refreshLayout.isRefreshing() && NotificationFragment.this.notifications.size() >= 5 && NotificationFragment.this.canLoadMore) {
                    FragmentActivity activity = NotificationFragment.this.getActivity();
                    // Throws NullPointerException if the fragment is no longer attached.
                    Objects.requireNonNull(activity);
                    Context context = (Context)activity;
                    if (AppUtils.isNetworkConnected(context)) {
                        // Set only when a request is sent, so its showProgress or clearErrors
                        // picks the inline progress bar instead of a dialog.
                        NotificationFragment.this.isPageRequestPending = true;
                        NotificationFragment.this.isLoadingMore = true;
                        // The offset equals the number of rows shown, for example "10" after one
                        // full page.
                        NotificationFragment.this.pageOffset = "" + NotificationFragment.this.computeOffset(NotificationFragment.this.notifications);
                        String versionName = AppUtils.getVersionString(NotificationFragment.this.getActivity(), false);
                        Intrinsics.checkNotNullExpressionValue(versionName, "getVersionCodeName(activ…                   false)");
                        String appType = NotificationFragment.this.getResources().getString(R.string.app_type);
                        Intrinsics.checkNotNullExpressionValue(appType, "resources.getString(R.string.app_type)");
                        String userToken = NotificationFragment.this.sharedPreferenceData.getString(NotificationFragment.this.getActivity(), "USER_TOKEN");
                        Intrinsics.checkNotNullExpressionValue(userToken, "sharedPreferenceData.sha…    Constants.USER_TOKEN)");
                        String deviceToken = NotificationFragment.this.sharedPreferenceData.getString(NotificationFragment.this.getActivity(), "DEVICE_TOKEN");
                        Intrinsics.checkNotNullExpressionValue(deviceToken, "sharedPreferenceData.sha…  Constants.DEVICE_TOKEN)");
                        String offset = NotificationFragment.this.pageOffset;
                        // Uses the stored reference time rather than the current time, so later
                        // pages line up with the first page.
                        String timestamp = NotificationFragment.this.pageOpenTimestamp;
                        if (timestamp == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("pageOpenTimeStamp");
                            timestamp = null;
                        }

                        NotificationFragment.this.fetchNotifications(versionName, appType, userToken, deviceToken, offset, timestamp);
                    }
                }

                return Unit.INSTANCE;
            }
        }));
        return rootView;
    }

    /**
     * Holds no state or methods.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

    }
}
