package io.id123.responderid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.SplashScreen;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import model.Card;
import prefs.SharedPreferenceData;
import signature.BitmapCache;
import stub.StubServer;

/** Steps the card tests share. */
final class CardSteps {

    private CardSteps() {
    }

    /** Signs email in through the app's login; the dashboard once it has synced. */
    static DashboardNativeActivity dashboard(StubServer server, String email) {
        return TestApp.signIn(server, email);
    }

    /** Interim: the index-th card of the account as the sync gives it. */
    static Card card(StubServer server, String email, int index) {
        JsonObject account = JsonParser.parseString(server.accountJson("US", email)).getAsJsonObject();
        return new Gson().fromJson(account.getAsJsonArray("cards").get(index), Card.class);
    }

    /** The dashboard's "open card" button. */
    static void openFullCard(DashboardNativeActivity dashboard, Card card) {
        dashboardCardPage(dashboard);
        dashboard.findViewById(io.id123.responderid.R.id.button_open_card).performClick();
    }

    /** The current page of the dashboard's card pager. */
    static android.view.View dashboardCardPage(DashboardNativeActivity dashboard) {
        androidx.viewpager.widget.ViewPager pager = dashboard.findViewById(io.id123.responderid.R.id.view_pager);
        until("the dashboard's card pages", () -> pager.getAdapter() != null && pager.getChildCount() > 0);
        return pager.getChildAt(0);
    }

    /** The page of the native full card once its pager shows it. */
    static android.view.View nativeCardPage(FragmentActivity activity) {
        app.fragments.CardCreationFragment2 full = await(activity, app.fragments.CardCreationFragment2.class);
        androidx.viewpager.widget.ViewPager pager = full.requireView().findViewById(io.id123.responderid.R.id.view_pager);
        until("the card in the pager", () -> pager.getChildCount() > 0);
        return pager.getChildAt(0);
    }

    /** Settings, My cards, then the first card of the list: the card detail's view. */
    static android.view.View cardDetail(DashboardNativeActivity dashboard) {
        dashboard.findViewById(io.id123.responderid.R.id.setting_button).performClick();
        await(dashboard, app.fragments.SettingsFragment.class).requireView()
                .findViewById(io.id123.responderid.R.id.table_my_cards).performClick();
        app.fragments.MyCardsFragment myCards = await(dashboard, app.fragments.MyCardsFragment.class);
        androidx.recyclerview.widget.RecyclerView list = myCards.requireView().findViewById(io.id123.responderid.R.id.recycler_view);
        until("the card list", () -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(io.id123.responderid.R.id.root_layout).performClick();
        return await(dashboard, app.fragments.CardDetailFragment.class).requireView();
    }

    /** The signature the add-card flow leaves for the card (drawn, then stored under the card's id). */
    static void signatureDrawn(Context context, String cardId) {
        Bitmap bitmap = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        BitmapCache cache = new BitmapCache();
        cache.cacheSignature(context, bitmap);
        cache.saveCardSignature(context, cardId);
    }

    /** The user leaves the app and comes back to it: the activity pauses and resumes (as ActivityController does). */
    static void leaveAndReturn(android.app.Activity activity) {
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.app.Activity.class, activity, "performPause");
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.app.Activity.class, activity, "performResume",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "return"));
    }

    /** Waits until condition holds, letting the main looper's clock run on (Picasso and the app post delayed work). */
    static void until(String what, java.util.function.BooleanSupplier condition) {
        TestApp.await(what, () -> {
            TestApp.idleFor(50);
            return condition.getAsBoolean();
        });
    }

    /** Waits until the activity shows a fragment of type with its view, and returns it. */
    static <T extends Fragment> T await(FragmentActivity activity, Class<T> type) {
        Object[] found = new Object[1];
        until(type.getSimpleName(), () -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) found[0] = f;
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }
}
