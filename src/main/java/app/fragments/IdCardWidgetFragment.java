/*
 * Builds the ID card widget screen from an inflated layout. inflateView reads the region argument,
 * binds the views, wires the click listeners and toolbar, then loads that region's cards from
 * DashboardDatabase into a CardWidgetAdapter that gets this fragment as its CardWidgetCallback.
 * The adapter can then call setExpired and resetState. The bar code switch is kept in shared
 * preferences under "ID_CARD_SHOW_BAR_CODE_ALLOW", and each change restarts the widget service.
 * bindViews must run before resetState, setSettingEnabled and restoreSwitchState, because those
 * dereference the bound view fields without null checks.
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import adapters.CardWidgetAdapter;
import app.db.DashboardDatabase;
import io.id123.responderid.R;
import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import prefs.SharedPreferenceData;
import app.common.AppUtils;
import widget.CardWidgetCallback;
import model.Card;
import androidx.core.view.ViewCompat;

/**
 * Screen for the ID card widget: lists the cards of the current region
 * and lets the user toggle whether the widget shows the bar code.
 */
public final class IdCardWidgetFragment extends BaseFragment implements CardWidgetCallback, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Replaced in inflateView by the list read from the database; the adapter is built over that
     * same list object.
     */
    private ArrayList<Card> cards = new ArrayList<>();
    private TextView stepNameView;
    private TextView cardWidgetText;
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    /**
     * Every read and write passes the current activity as the context.
     */
    private SharedPreferenceData preferences = new SharedPreferenceData();
    private TableRow settingRow;
    private LinearLayout idCardWidgetLayout;
    private ScrollView scrollView;
    private SwitchCompat showBarCodeToggle;

    private View topGrayLine;

    /**
     * Stays null unless the arguments carry "CURRENT_REGION"; inflateView then falls back to the
     * stored "DEFAULT_REGION" preference.
     */
    private String currentRegion;
    public static final IdCardWidgetFragment.Companion Companion = new IdCardWidgetFragment.Companion((DefaultConstructorMarker) null);
    public static String FRAGMENT_NAME = "IDCardWidget";

    /**
     * Returns Unit.INSTANCE on every path and leaves currentRegion unchanged when there are no
     * arguments or the key is absent.
     */
    private final Unit loadCurrentRegion() {
        if (this.getArguments() != null) {
            Bundle arguments = this.getArguments();
            if (arguments.containsKey("CURRENT_REGION")) {
                Bundle regionArguments = this.getArguments();
                this.currentRegion = regionArguments.getString("CURRENT_REGION");
            }
        }

        return Unit.INSTANCE;
    }

    /**
     * True dims the setting row to 30% opacity and disables it; false restores full opacity and
     * enables it. It runs once in inflateView with the stored "ID_CARD_WIDGETS_EXPIRED" flag, and
     * again each time the adapter calls setExpired.
     */
    private final void setSettingEnabled(boolean expired) {
        if (expired) {
            TableRow row = this.settingRow;
            row.setAlpha(0.3F);
            row = this.settingRow;
            row.setEnabled(false);
        } else {
            TableRow row = this.settingRow;
            row.setAlpha(1.0F);
            row = this.settingRow;
            row.setEnabled(true);
        }

    }

    /**
     * Replaces whatever is in R.id.FragmentContainer and records the change on the back stack
     * under tagName, so Back returns to this screen. The fragment must be attached, because
     * getActivity is dereferenced directly.
     */
    private final void replaceFragment(Fragment fragment, String tagName) {
        FragmentActivity activity = this.getActivity();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.addToBackStack(tagName);
        fragmentTransaction.replace(R.id.FragmentContainer, fragment);
        fragmentTransaction.commit();
    }

    /**
     * The listener is attached before setChecked. If the stored value is true and the switch
     * starts unchecked, the state change fires onCheckedChanged, which writes true back and starts
     * the widget service. A stored false on an unchecked switch fires nothing.
     */
    private final void restoreSwitchState() {
        CompoundButton toggleButton = this.showBarCodeToggle;
        toggleButton.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) this);
        SwitchCompat toggle = this.showBarCodeToggle;
        SharedPreferenceData preferenceData = this.preferences;
        toggle.setChecked(preferenceData.getBoolean(this.getActivity(), "ID_CARD_SHOW_BAR_CODE_ALLOW"));
    }

    /**
     * Each action bar step fetches the activity again and is skipped if the activity or its action
     * bar is null. The toolbar field is used unchecked, so bindViews must already have set it.
     */
    private final void setupToolbar(String title) {
        AppCompatActivity appCompatActivity = (AppCompatActivity) this.getActivity();
        ActionBar actionBar;
        if (appCompatActivity != null) {
            actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        appCompatActivity = (AppCompatActivity) this.getActivity();
        if (appCompatActivity != null) {
            actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }

        appCompatActivity = (AppCompatActivity) this.getActivity();
        actionBar = appCompatActivity != null ? appCompatActivity.getSupportActionBar() : null;
        if (actionBar != null) {
            actionBar.setTitle(title);
        }

        Toolbar toolbarView = this.toolbar;
        toolbarView.setContentDescription((CharSequence) title);
        toolbarView = this.toolbar;
        // Marks the toolbar as an accessibility heading, with the title as its spoken description.
        ViewCompat.setAccessibilityHeading(toolbarView, true);
    }

    /**
     * Registers this fragment as the click listener on both views, but onClick acts only on the
     * setting row, so taps on the widget layout do nothing here.
     */
    @Override
    public void resetState() {
        LinearLayout widgetLayout = this.idCardWidgetLayout;
        widgetLayout.setOnClickListener((View.OnClickListener) this);
        TableRow row = this.settingRow;
        row.setOnClickListener((View.OnClickListener) this);
    }

    @Override
    public void setExpired(boolean status) {
        this.setSettingEnabled(status);
    }

    /**
     * Clearing before super leaves this screen with no inherited menu items;
     * setHasOptionsMenu(true) in inflateView is what makes this callback run.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Stores the new state first, so that the restarted widget service reads the updated
        // value. Any throwable from either call is rethrown unchanged.
        try {
            if (isChecked) {
                SharedPreferenceData preferenceData = this.preferences;
                preferenceData.putBoolean(this.getActivity(), "ID_CARD_SHOW_BAR_CODE_ALLOW", true);
            } else {
                SharedPreferenceData preferenceData = this.preferences;
                preferenceData.putBoolean(this.getActivity(), "ID_CARD_SHOW_BAR_CODE_ALLOW", false);
            }

            AppUtils.startWidgetsService(this.getActivity());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the setting row's id is handled; any other view id falls through and nothing
        // happens.
        if (view.getId() == R.id.table_widget_setting) {
            this.replaceFragment((Fragment) (new WidgetSettingFragment()), WidgetSettingFragment.TAG);
            return;
        }

    }

    @Override
    public void bindViews(View view) {
        // The toolbar belongs to the host activity's layout, not to this fragment's view;
        // requireActivity throws IllegalStateException if the fragment is detached.
        View toolbarView = this.requireActivity().findViewById(R.id.toolbar);
        this.toolbar = (Toolbar) toolbarView;
        this.recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_widgets);
        this.settingRow = (TableRow) view.findViewById(R.id.table_widget_setting);
        this.idCardWidgetLayout = (LinearLayout) view.findViewById(R.id.linear_id_card_widget);
        this.showBarCodeToggle = (SwitchCompat) view.findViewById(R.id.show_bar_code_toggle_button);
        SwitchCompat toggle = this.showBarCodeToggle;
        // The two strings are joined with no separator between them.
        AppUtils.setAccessibilityDescription((View) toggle, this.getString(R.string.show_barcode) + this.getString(R.string.switch_button));
        this.topGrayLine = view.findViewById(R.id.top_gray_line);
        this.scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        this.cardWidgetText = (TextView) view.findViewById(R.id.txtCardWidget);
        TextView textView = this.cardWidgetText;
        AppUtils.setAccessibilityDescription((View) textView, this.getString(R.string.select_anyone_id_card__to_view_widget) + " Heading");
        this.stepNameView = (TextView) view.findViewById(R.id.tv_step_name);
        textView = this.stepNameView;
        AppUtils.setAccessibilityDescription((View) textView, this.getString(R.string.widget_setting) + " Heading");
    }

    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_id_card_widget, container, false);
        this.loadCurrentRegion();
        this.bindViews(view);
        this.resetState();
        Activity activity = this.getActivity();
        String title = activity.getResources().getString(R.string.id_card_widget);
        this.setupToolbar(title);
        DashboardDatabase databaseHelperDashBoardIcons = new DashboardDatabase(this.getActivity());
        String region = this.currentRegion;
        ArrayList<Card> cardList;
        // With the argument "X", cards come from getCardsFromJson("X"). With no argument, the
        // region string comes from the "DEFAULT_REGION" preference instead.
        if (region != null) {
            cardList = databaseHelperDashBoardIcons.getCardsFromJson(region);
        } else {
            cardList = databaseHelperDashBoardIcons.getCardsFromJson(this.preferences.getString(this.getActivity(), "DEFAULT_REGION"));
        }

        this.cards = cardList;
        Context applicationContext = this.getActivity().getApplicationContext();
        // Uses the application context rather than the activity for the layout manager.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(applicationContext);
        RecyclerView list = this.recyclerView;
        list.setLayoutManager(mLayoutManager);
        // Built even when the list is empty, but attached to the RecyclerView only in the
        // non-empty branch.
        CardWidgetAdapter mAdapter = new CardWidgetAdapter(this.getActivity(), this.cards, (CardWidgetCallback) this);
        SharedPreferenceData preferenceData = this.preferences;
        this.setSettingEnabled(preferenceData.getBoolean(this.getActivity(), "ID_CARD_WIDGETS_EXPIRED"));
        // With zero cards, the scroll view and gray line are hidden (8 is View.GONE), and
        // restoreSwitchState is skipped, so the switch gets no listener and keeps its layout
        // default.
        if (this.cards.size() > 0) {
            RecyclerView cardsView = this.recyclerView;
            cardsView.setAdapter(mAdapter);
            cardsView = this.recyclerView;
            cardsView.setNestedScrollingEnabled(true);
            this.restoreSwitchState();
        } else {
            ScrollView scroll = this.scrollView;
            scroll.setVisibility(8);
            View grayLine = this.topGrayLine;
            grayLine.setVisibility(8);
        }

        this.setHasOptionsMenu(true);
        return view;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of type erasure, the cast to T is unchecked, so any throwable passes. The
        // RuntimeException return type lets callers write "throw sneakyThrow(...)" so the compiler
        // sees the branch end.
        throw (T) thrown;
    }

    /**
     * Holds no state or methods of its own; only its constructors are defined.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker argument is ignored (the field initializer passes null), and the constructor
         * delegates to the private no-argument one.
         */
        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
