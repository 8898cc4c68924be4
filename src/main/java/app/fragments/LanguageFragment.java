/*
 * Screen listing languages in a RecyclerView backed by LanguageAdapter, under an action bar titled
 * with the language string. inflateView runs its steps in a fixed order. bindViews finds the
 * activity's toolbar and this layout's list and heading, resetState does nothing, setupToolbar
 * sets the title and accessibility on that toolbar, and setupRecyclerView attaches the adapter.
 * setupToolbar throws unless bindViews has already set the toolbar field.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.id123.responderid.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.common.AppUtils;

import adapters.LanguageAdapter;

public final class LanguageFragment extends BaseFragment {
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    public static String changeLanguageTag = "ChangeLanguage";
    private RecyclerView languageList;
    private TextView languageHeading;
    private Toolbar toolbar;

    private final void setupRecyclerView() {
        // LinearLayoutManager lays items out vertically by default; checkNotNull throws if the
        // layout has no recycler_view view.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.getContext());
        RecyclerView recyclerView = this.languageList;
        Intrinsics.checkNotNull(recyclerView);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter receives the host activity rather than this fragment's context and is built
        // anew on every inflateView.
        LanguageAdapter languageAdapter = new LanguageAdapter(this.getActivity());
        recyclerView = this.languageList;
        Intrinsics.checkNotNull(recyclerView);
        recyclerView.setAdapter(languageAdapter);
    }

    private final void setupToolbar(String headerText) {
        // Home-as-up and show-home are set only when both the activity and the action bar exist;
        // the title step is guarded the same way.
        AppCompatActivity activity = (AppCompatActivity) this.getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        activity = (AppCompatActivity) this.getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }
        activity = (AppCompatActivity) this.getActivity();
        ActionBar actionBar = activity == null ? null : activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(headerText);
        }

        // These toolbar checks throw UninitializedPropertyAccessException if bindViews has not run
        // yet.
        Toolbar toolbarView = this.toolbar;
        if (toolbarView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbarView = null;
        }

        // The header text doubles as the toolbar's content description, and marking the toolbar an
        // accessibility heading lets screen readers move to it as a heading.
        toolbarView.setContentDescription(headerText);
        toolbarView = this.toolbar;
        if (toolbarView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbarView = null;
        }

        ViewCompat.setAccessibilityHeading(toolbarView, true);
    }

    @Override
    public void resetState() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // Clearing before super drops whatever items the menu already holds when this fragment
        // builds it.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void bindViews(View view) {
        // The toolbar is looked up in the activity's layout, so a host without an R.id.toolbar
        // view makes checkNotNullExpressionValue throw, and a view of another type fails the cast.
        View toolbarView = this.requireActivity().findViewById(R.id.toolbar);
        Intrinsics.checkNotNullExpressionValue(toolbarView, "requireActivity().findViewById(R.id.toolbar)");
        this.toolbar = (Toolbar) toolbarView;
        // Throws when inflateView passes a null view.
        Intrinsics.checkNotNull(view);
        this.languageList = view.findViewById(R.id.recycler_view);
        this.languageHeading = view.findViewById(R.id.txtLanguageHeading);
        // The heading's description is the note string followed by " Heading", so a note of X is
        // read as X Heading.
        AppUtils.setAccessibilityDescription(this.languageHeading, Intrinsics.stringPlus(this.getString(R.string.language_fragment_note), " Heading"));
    }

    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_language, container, false);
        this.bindViews(contentView);
        this.resetState();
        String title = this.requireActivity().getResources().getString(R.string.language);
        Intrinsics.checkNotNullExpressionValue(title, "requireActivity().resour\u2026String(R.string.language)");
        this.setupToolbar(title);
        // Needed for onCreateOptionsMenu to be called, which then clears the menu.
        this.setHasOptionsMenu(true);
        this.setupRecyclerView();
        return contentView;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
