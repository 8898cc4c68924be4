package io.id123.responderid;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;




import static org.robolectric.Shadows.shadowOf;

/** Steps the profile and account tests share: a signed-in dashboard, the screens it opens, what they show. */
final class AccountSteps {

    private AccountSteps() {
    }

    /**
     * Signs in ana@example.com (Ana Lee, a US account holding a student card, so the dashboard keeps the account on
     * the phone) and opens her profile from the dashboard's header photo.
     */
    static com.dorbedex.dorbedex.DashboardNativeActivity openProfile(stub.StubServer server) {
        server.addAccount("US", "ana@example.com", "Ana", "Lee");
        server.addCard("US", "ana@example.com", "northfield-student-id", null);
        com.dorbedex.dorbedex.DashboardNativeActivity dashboard = TestApp.signIn(server, "ana@example.com");
        app.db.DashboardDatabase database = new app.db.DashboardDatabase(dashboard);
        settle("the account kept on the phone", () -> database.getUserInfoString("user_email").length() > 0);
        click(dashboard, io.id123.responderid.R.id.user_photo);
        await(dashboard, app.fragments.MyIdentityFragment.class);
        return dashboard;
    }

    /** TestApp.await that also lets the clock run (animations, snackbars, delayed posts) while it waits. */
    static void settle(String what, java.util.function.BooleanSupplier condition) {
        TestApp.await(what, () -> {
            TestApp.idleFor(50);
            return condition.getAsBoolean();
        });
    }

    /** The fragment of type now in the activity's container, after waiting for it. */
    static <T extends Fragment> T await(FragmentActivity activity, Class<T> type) {
        settle(type.getSimpleName(), () -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(io.id123.responderid.R.id.FragmentContainer);
            return type.isInstance(f) && f.isResumed();
        });
        return type.cast(activity.getSupportFragmentManager().findFragmentById(io.id123.responderid.R.id.FragmentContainer));
    }

    /** The intent of the next screen activity started outside the app (an action such as ACTION_GET_CONTENT). */
    static Intent startedOutside(Activity activity, String action) {
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (action.equals(next.getAction())) return next;
        }
        throw new AssertionError("nothing started for " + action);
    }

    /** Enters the code on the verify screen that from starts next, and hands its result back once it finishes. */
    static <T extends Activity> void enterCode(Activity from, Class<T> type, String code) {
        T verify = TestApp.next(from, type);
        type(verify, io.id123.responderid.R.id.verificationInput, code);
        TestApp.await(type.getSimpleName() + " to finish", verify::isFinishing);
        TestApp.finished(verify);
    }

    /** The view with id in the screen in front: the fragment in the container when there is one, else the activity. */
    static View view(Activity activity, int id) {
        if (activity instanceof FragmentActivity) {
            Fragment f = ((FragmentActivity) activity).getSupportFragmentManager()
                    .findFragmentById(io.id123.responderid.R.id.FragmentContainer);
            View found = f == null || f.getView() == null ? null : f.getView().findViewById(id);
            if (found != null) return found;
        }
        View found = activity.findViewById(id);
        if (found == null) throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
        return found;
    }

    static void click(Activity activity, int id) {
        view(activity, id).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) view(activity, id)).setText(text);
    }

    /** Taps the row whose text is label in the newest showing dialog with a list (an action sheet). */
    static void choose(String label) {
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int d = shown.size() - 1; d >= 0; d--) {
            if (!shown.get(d).isShowing()) continue;
            android.widget.ListView list = findList(shown.get(d).getWindow().getDecorView());
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (find(row, label)) {
                    list.performItemClick(row, i, i);
                    org.robolectric.shadows.ShadowLooper.idleMainLooper();
                    return;
                }
            }
        }
        StringBuilder seen = new StringBuilder();
        for (android.app.Dialog d : shown) seen.append(d).append(d.isShowing() ? " showing; " : "; ");
        throw new AssertionError("no dialog row " + label + " among " + seen);
    }

    private static android.widget.ListView findList(View view) {
        if (view instanceof android.widget.ListView) return (android.widget.ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    /** Taps the button of the latest AlertDialog (DialogInterface.BUTTON_POSITIVE ...). */
    static void answer(int which) {
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        android.app.Dialog dialog = null;
        for (int d = shown.size() - 1; d >= 0 && dialog == null; d--) {
            if (shown.get(d).isShowing() && shown.get(d) instanceof androidx.appcompat.app.AlertDialog) dialog = shown.get(d);
        }
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** Clicks the visible view that shows text, or the nearest ancestor of it that listens for clicks. */
    static void clickText(Activity activity, String text) {
        clickText(activity.getWindow().getDecorView(), text);
    }

    /** clickText inside the view with id (a list). */
    static void clickText(Activity activity, int id, String text) {
        clickText(view(activity, id), text);
    }

    private static void clickText(View root, String text) {
        View[] found = new View[1];
        settle("a view that shows " + text, () -> (found[0] = findText(root, text)) != null);
        View view = found[0];
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** Clicks the view with id inside the list row that shows text. */
    static void clickInRow(Activity activity, String text, int id) {
        View[] found = new View[1];
        settle("a row that shows " + text, () -> (found[0] = findText(activity.getWindow().getDecorView(), text)) != null);
        View view = found[0];
        View target = null;
        while (target == null && view.getParent() instanceof View) {
            view = (View) view.getParent();
            target = view.findViewById(id);
        }
        target.performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** True when the latest dialog shows text. */
    static boolean dialogShows(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), text);
    }

    /** True when a visible TextView of the activity's window shows text (a snackbar, a label ...). */
    static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static boolean find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (find(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
