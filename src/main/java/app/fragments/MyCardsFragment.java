/*
 * Lists the user's cards for one region and opens a card's details when one is tapped. inflateView
 * does the setup: bindViews finds the widgets and the activity's toolbar, and setupToolbar sets
 * the title. Cards are then loaded from DashboardDatabase, the empty or data layout is chosen, and
 * a CardsAdapter over the same cards list is attached by setupRecyclerView. The adapter reports a
 * tapped position to onCardSelected, which looks the card up in cards and opens a
 * CardDetailFragment through commitCardDetail. appContext and adapter must be assigned before
 * setupRecyclerView runs, or it throws.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import adapters.CardsAdapter;

import app.common.AppUtils;

import app.db.DashboardDatabase;

import io.id123.responderid.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import model.Card;
import prefs.SharedPreferenceData;



/**
 * The fragment passes itself to CardsAdapter as the click listener, so adapter positions index
 * straight into cards.
 */
public final class MyCardsFragment extends BaseFragment implements CardsAdapter.OnCardClickListener {
    public static final Companion Companion = new Companion(null);
    private TextView editButton;

    private TextView viewButton;

    private Toolbar toolbar;
    /**
     * Replaced as a whole in inflateView. The adapter is built afterwards with that same list, so
     * the two stay aligned.
     */
    private ArrayList<Card> cards = new ArrayList<>();
    private SharedPreferenceData preferences = new SharedPreferenceData();
    private Context appContext;
    private CardsAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayout dataLayout;
    private LinearLayout noDataLayout;
    private LinearLayout selectInstituteLayout;
    /**
     * When this is null, inflateView loads the region stored in preferences under DEFAULT_REGION.
     */
    private String region;

    /**
     * Stores the card under ARGS_CARD in the given bundle and replaces the content of
     * FragmentContainer. Adding the transaction to the back stack under str lets Back return to
     * the list.
     */
    private final void commitCardDetail(Fragment fragment, String str, Bundle bundle, Card card) {
        FragmentActivity activity = getActivity();
        Intrinsics.checkNotNull(activity);
        FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
        Intrinsics.checkNotNullExpressionValue(supportFragmentManager, "activity!!.supportFragmentManager");
        FragmentTransaction beginTransaction = supportFragmentManager.beginTransaction();
        Intrinsics.checkNotNullExpressionValue(beginTransaction, "fragmentManager.beginTransaction()");
        bundle.putParcelable("ARGS_CARD", card);
        fragment.setArguments(bundle);
        beginTransaction.addToBackStack(str);
        beginTransaction.replace(R.id.FragmentContainer, fragment);
        beginTransaction.commit();
    }

    /**
     * Throws UninitializedPropertyAccessException if recyclerView, appContext or adapter has not
     * been set. It installs a new LinearLayoutManager on the application context, replacing the
     * one inflateView set just before.
     */
    private final void setupRecyclerView() {
        RecyclerView recyclerView2 = recyclerView;
        CardsAdapter cardsAdapter = null;
        if (recyclerView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
            recyclerView2 = null;
        }
        Context context = appContext;
        if (context == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mContext");
            context = null;
        }
        recyclerView2.setLayoutManager(new LinearLayoutManager(context));
        RecyclerView recyclerView3 = recyclerView;
        if (recyclerView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
            recyclerView3 = null;
        }
        CardsAdapter cardsAdapter2 = adapter;
        if (cardsAdapter2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
        } else {
            cardsAdapter = cardsAdapter2;
        }
        recyclerView3.setAdapter(cardsAdapter);
    }

    /**
     * Unlike a version that required an action bar, each step here is skipped when the activity or
     * its action bar is null. Only a missing toolbar field throws.
     */
    private final void setupToolbar(String str) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        AppCompatActivity activity2 = (AppCompatActivity) getActivity();
        if (activity2 != null) {
            ActionBar actionBar2 = activity2.getSupportActionBar();
            if (actionBar2 != null) {
                actionBar2.setDisplayShowHomeEnabled(true);
            }
        }
        AppCompatActivity activity3 = (AppCompatActivity) getActivity();
        ActionBar actionBar3;
        if (activity3 == null) {
            actionBar3 = null;
        } else {
            actionBar3 = activity3.getSupportActionBar();
        }
        if (actionBar3 != null) {
            actionBar3.setTitle(str);
        }
        Toolbar toolbar2 = toolbar;
        if (toolbar2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbar2 = null;
        }
        toolbar2.setContentDescription(str);
        Toolbar toolbar3 = toolbar;
        if (toolbar3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbar3 = null;
        }
        ViewCompat.setAccessibilityHeading(toolbar3, true);
    }

    /**
     * Position i comes from the adapter and indexes the list the adapter was built with. A
     * position outside the list makes ArrayList.get throw.
     */
    public void onCardSelected(int i) {
        CardDetailFragment cardDetailFragment = new CardDetailFragment();
        Bundle bundle = new Bundle();
        ArrayList<Card> arrayList = cards;
        Object obj = arrayList.get(i);
        Intrinsics.checkNotNullExpressionValue(obj, "mCardArrayList[position]");
        commitCardDetail(cardDetailFragment, "MyCardsDetailFragment", bundle, (Card) obj);
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * Ignores its view argument and replaces the current fragment with the organisation search,
     * using "Search Directory" as the tag.
     */
    public final void openAddCardSearchFragment(View view) {
        AppUtils.replaceFragment(new OrganisationSearchFragment(), requireActivity(), "Search Directory");
    }

    public final void openCardInvitation(View view) {
        AppUtils.replaceFragment(new CardInvitationFragment(), requireActivity(), CardInvitationFragment.Companion.getTAG());
    }

    /**
     * Every lookup is checked for null, so a layout without one of these ids fails here, before
     * any data is bound. The buttons and the heading layout get accessibility labels made of their
     * text followed by the Button or Heading string.
     */
    public void bindViews(View view) {
        View findViewById = requireActivity().findViewById(R.id.toolbar);
        Intrinsics.checkNotNullExpressionValue(findViewById, "requireActivity().findViewById(R.id.toolbar)");
        toolbar = ((Toolbar) findViewById);
        Intrinsics.checkNotNull(view);
        View findViewById2 = view.findViewById(R.id.recycler_view);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "view!!.findViewById(R.id.recycler_view)");
        recyclerView = ((RecyclerView) findViewById2);
        View findViewById3 = view.findViewById(R.id.lnrData);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "view.findViewById(R.id.lnrData)");
        dataLayout = ((LinearLayout) findViewById3);
        View findViewById4 = view.findViewById(R.id.lnrNoData);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "view.findViewById(R.id.lnrNoData)");
        noDataLayout = ((LinearLayout) findViewById4);
        View findViewById5 = view.findViewById(R.id.view_button);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "view.findViewById(R.id.view_button)");
        viewButton = ((TextView) findViewById5);
        TextView textView = viewButton;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewButton");
            textView = null;
        }
        AppUtils.setAccessibilityDescription(textView, Intrinsics.stringPlus(getString(R.string.visit_card_invitation), getString(R.string.button)));
        View findViewById6 = view.findViewById(R.id.edit_button);
        Intrinsics.checkNotNullExpressionValue(findViewById6, "view.findViewById(R.id.edit_button)");
        editButton = ((TextView) findViewById6);
        TextView textView2 = editButton;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("editButton");
            textView2 = null;
        }
        AppUtils.setAccessibilityDescription(textView2, Intrinsics.stringPlus(getString(R.string.search_institution), getString(R.string.button)));
        View findViewById7 = view.findViewById(R.id.linear_select_institute_name);
        Intrinsics.checkNotNullExpressionValue(findViewById7, "view.findViewById(R.id.l\u2026ar_select_institute_name)");
        selectInstituteLayout = ((LinearLayout) findViewById7);
        LinearLayout linearLayout = selectInstituteLayout;
        if (linearLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mLnrMyCardsHeading");
            linearLayout = null;
        }
        AppUtils.setAccessibilityDescription(linearLayout, Intrinsics.stringPlus(getString(R.string.please_select_a_card), getString(R.string.Heading)));
    }

    /**
     * Runs the whole setup: it binds the views, titles the toolbar, loads cards, toggles the empty
     * and data layouts, and attaches the adapter.
     */
    public View inflateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNull(layoutInflater);
        View inflate = layoutInflater.inflate(R.layout.fragment_my_cards, viewGroup, false);
        bindViews(inflate);
        FragmentActivity activity = getActivity();
        Intrinsics.checkNotNull(activity);
        String string = activity.getResources().getString(R.string.my_cards);
        Intrinsics.checkNotNullExpressionValue(string, "activity!!.resources.getString(R.string.my_cards)");
        setupToolbar(string);
        FragmentActivity activity2 = getActivity();
        DashboardDatabase dashboardDatabase = new DashboardDatabase(activity2);
        String str = region;
        // With a region set, that region's cards are loaded. Otherwise the default region from
        // preferences is used.
        if (str != null) {
            ArrayList<Card> cardsFromJson = dashboardDatabase.getCardsFromJson(str);
            Intrinsics.checkNotNullExpressionValue(cardsFromJson, "databaseHelperDashBoardI…           currentRegion)");
            cards = cardsFromJson;
        } else {
            ArrayList<Card> cardsFromJson2 = dashboardDatabase.getCardsFromJson(preferences.getString(getActivity(), "DEFAULT_REGION"));
            Intrinsics.checkNotNullExpressionValue(cardsFromJson2, "databaseHelperDashBoardI…ULT_REGION)\n            )");
            cards = cardsFromJson2;
        }
        // Exactly one of the two layouts is visible: an empty list shows noDataLayout, and any
        // card shows dataLayout.
        if (cards.isEmpty()) {
            LinearLayout linearLayout = noDataLayout;
            LinearLayout linearLayout2 = null;
            if (linearLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mLnrNoData");
                linearLayout = null;
            }
            linearLayout.setVisibility(View.VISIBLE);
            LinearLayout linearLayout3 = dataLayout;
            if (linearLayout3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mLnrData");
            } else {
                linearLayout2 = linearLayout3;
            }
            linearLayout2.setVisibility(View.GONE);
        } else {
            LinearLayout linearLayout4 = noDataLayout;
            LinearLayout linearLayout5 = null;
            if (linearLayout4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mLnrNoData");
                linearLayout4 = null;
            }
            linearLayout4.setVisibility(View.GONE);
            LinearLayout linearLayout6 = dataLayout;
            if (linearLayout6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mLnrData");
            } else {
                linearLayout5 = linearLayout6;
            }
            linearLayout5.setVisibility(View.VISIBLE);
        }
        FragmentActivity activity4 = getActivity();
        Intrinsics.checkNotNull(activity4);
        Context applicationContext = activity4.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "activity!!.applicationContext");
        // Must be assigned before setupRecyclerView, which reads it.
        appContext = applicationContext;
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        RecyclerView recyclerView2 = recyclerView;
        if (recyclerView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
            recyclerView2 = null;
        }
        recyclerView2.setLayoutManager(manager);
        FragmentActivity activity6 = getActivity();
        Intrinsics.checkNotNull(activity6);
        Intrinsics.checkNotNullExpressionValue(activity6, "activity!!");
        // Built after cards has been loaded. Reassigning cards later would leave the adapter
        // holding the old list.
        adapter = new CardsAdapter(activity6, cards, this);
        setupRecyclerView();
        // The two literals differ, so this test is always true and the edit button is always
        // hidden.
        if (!StringsKt.equals("fieldbrand", "corebrand", true)) {
            TextView textView = editButton;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("editButton");
                textView = null;
            }
            textView.setVisibility(View.GONE);
        }
        return inflate;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
