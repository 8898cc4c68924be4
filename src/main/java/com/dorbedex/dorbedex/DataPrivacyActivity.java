/*
 * Shows a swipeable series of privacy slides in a ViewPager2 with a TabLayout indicator, plus
 * back, next and skip controls that step through the slides or close the screen. onCreate applies
 * the stored dark-mode setting, inflates the layout and calls initViews. initViews looks up each
 * view before setupListeners wires them, because every listener and the page callback read those
 * fields and throw if they are unset. The on-screen back control and the system back button both
 * go through goToPreviousPage. A page-change callback swaps the next label to the finish string
 * and hides skip on the last slide, and restores both on any other slide.
 */
package com.dorbedex.dorbedex;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import kotlin.jvm.internal.Intrinsics;

import app.common.LocaleHelper;
import app.common.AppUtils;

import adapters.PrivacySlideAdapter;

import io.id123.responderid.R;

import prefs.SharedPreferenceData;

public final class DataPrivacyActivity extends AppCompatActivity {
    /**
     * Created in initViews and shared by the pager, the TabLayoutMediator and the page-change
     * callback, which reads its item count to detect the last slide.
     */
    private PrivacySlideAdapter adapter;
    private ViewPager2 viewPager;
    private TextView tvSkipp;
    private LinearLayout layoutBack;
    private LinearLayout layoutNext;
    private TextView tvNext;
    /**
     * Set to the activity itself in onCreate before initViews runs; the page callback reads it to
     * look up the next and finish strings.
     */
    private Context mContext;

    /**
     * Moves one slide back, or finishes the activity when already on the first slide (index 0).
     * For example, on slide 2 it shows slide 1, and on slide 0 it closes the screen.
     */
    private final void goToPreviousPage() {
        ViewPager2 viewPager2 = this.viewPager;
        if (viewPager2 == null) {
            // throwUninitializedPropertyAccessException throws, so the null assignment after it
            // never runs; the same guard protects every field read in this class.
            Intrinsics.throwUninitializedPropertyAccessException("viewPager");
            viewPager2 = null;
        }
        if (viewPager2.getCurrentItem() == 0) {
            finish();
            return;
        }
        ViewPager2 viewPager22 = this.viewPager;
        if (viewPager22 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewPager");
            viewPager22 = null;
        }
        ViewPager2 viewPager23 = this.viewPager;
        if (viewPager23 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewPager");
            viewPager23 = null;
        }
        // The current index is read again here instead of reusing the first read, giving the same
        // value because nothing changes the pager in between.
        viewPager22.setCurrentItem(viewPager23.getCurrentItem() - 1);
    }

    /**
     * Must run after setContentView, because each findViewById here searches the inflated layout.
     * The view fields are assigned before setupListeners, which dereferences them, and the adapter
     * is set on the pager before the mediator is attached.
     */
    private final void initViews() {
        this.adapter = new PrivacySlideAdapter(this);
        View findViewById = findViewById(R.id.view_pager);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.view_pager)");
        this.viewPager = (ViewPager2) findViewById;
        View findViewById2 = findViewById(R.id.tv_next);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.tv_next)");
        this.tvNext = (TextView) findViewById2;
        View findViewById3 = findViewById(R.id.tv_skipp);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(R.id.tv_skipp)");
        this.tvSkipp = (TextView) findViewById3;
        View findViewById4 = findViewById(R.id.layout_back);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(R.id.layout_back)");
        this.layoutBack = (LinearLayout) findViewById4;
        View findViewById5 = findViewById(R.id.layout_next);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "findViewById(R.id.layout_next)");
        this.layoutNext = (LinearLayout) findViewById5;
        // This TabLayout works as the slide indicator: the mediator below fills it with one tab
        // per adapter item.
        TabLayout indicator = findViewById(R.id.circle_pager_indicator);

        setupListeners();

        ViewPager2 viewPager2 = this.viewPager;
        if (viewPager2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewPager");
            viewPager2 = null;
        }
        viewPager2.setAdapter(this.adapter);

        ViewPager2 viewPager22 = this.viewPager;
        if (viewPager22 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewPager");
            viewPager22 = null;
        }
        // attach() needs the pager to already have an adapter, which the preceding setAdapter call
        // provides. The empty configure callback gives each tab no text or icon.
        new TabLayoutMediator(indicator, viewPager22,  (tab, position) -> {
        }).attach();
    }

    /**
     * Registers the click handlers for back, skip and next, plus the page-change callback. These
     * handlers read the view fields at click time, so they depend on initViews having assigned
     * them first.
     */
    private final void setupListeners() {
        LinearLayout linearLayout = this.layoutBack;
        if (linearLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("layoutBack");
            linearLayout = null;
        }
        linearLayout.setOnClickListener(v -> goToPreviousPage());

        TextView textView = this.tvSkipp;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvSkipp");
            textView = null;
        }
        // Skip closes the screen from any slide without stepping through the rest.
        textView.setOnClickListener(v -> DataPrivacyActivity.this.finish());

        LinearLayout linearLayout2 = this.layoutNext;
        if (linearLayout2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("layoutNext");
            linearLayout2 = null;
        }
        // Next advances one slide, or finishes on the last one. With 3 slides, position 2 equals 3
        // - 1 and finishes the activity, while position 1 moves to 2.
        linearLayout2.setOnClickListener(v -> {
            ViewPager2 viewPager2 = DataPrivacyActivity.this.viewPager;
            if (viewPager2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewPager");
                viewPager2 = null;
            }
            int currentPosition = viewPager2.getCurrentItem();
            ViewPager2 viewPager22 = DataPrivacyActivity.this.viewPager;
            if (viewPager22 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewPager");
                viewPager22 = null;
            }
            RecyclerView.Adapter adapter = viewPager22.getAdapter();
            // checkNotNull throws if the pager has no adapter. initViews sets the adapter right
            // after this method returns, before any click can be delivered.
            Intrinsics.checkNotNull(adapter);
            if (currentPosition == adapter.getItemCount() - 1) {
                DataPrivacyActivity.this.finish();
            } else {
                ViewPager2 viewPager23 = DataPrivacyActivity.this.viewPager;
                if (viewPager23 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewPager");
                    viewPager23 = null;
                }
                ViewPager2 viewPager24 = DataPrivacyActivity.this.viewPager;
                if (viewPager24 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewPager");
                    viewPager24 = null;
                }
                viewPager23.setCurrentItem(viewPager24.getCurrentItem() + 1);
            }
        });

        ViewPager2 viewPager2 = this.viewPager;
        if (viewPager2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewPager");
            viewPager2 = null;
        }
        // Runs on every slide selection, whether reached by swiping or by the buttons, so the
        // labels stay in step with the position.
        viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int index) {
                super.onPageSelected(index);
                PrivacySlideAdapter slideAdapter = DataPrivacyActivity.this.adapter;
                Intrinsics.checkNotNull(slideAdapter);
                // Last slide: back is shown, the next label becomes the finish string, and skip is
                // hidden, since next already closes the screen here.
                if (index == slideAdapter.getItemCount() - 1) {
                    LinearLayout linearLayout = DataPrivacyActivity.this.layoutBack;
                    // Starts null and is replaced by tvSkipp when it is set; when tvSkipp is
                    // unset, the throw above ends the method first.
                    TextView textView = null;
                    if (linearLayout == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("layoutBack");
                        linearLayout = null;
                    }
                    linearLayout.setVisibility(View.VISIBLE);
                    TextView textView2 = DataPrivacyActivity.this.tvNext;
                    if (textView2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tvNext");
                        textView2 = null;
                    }
                    Context context = DataPrivacyActivity.this.mContext;
                    if (context == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mContext");
                        context = null;
                    }
                    textView2.setText(context.getResources().getString(R.string.finish));
                    TextView textView3 = DataPrivacyActivity.this.tvSkipp;
                    if (textView3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tvSkipp");
                    } else {
                        textView = textView3;
                    }
                    textView.setVisibility(View.GONE);
                    return;
                }
                // Any other slide: back and skip are shown and the next label is restored. This
                // undoes the last-slide state when the user moves back from the final slide. Back
                // is made visible in both branches.
                LinearLayout linearLayout2 = DataPrivacyActivity.this.layoutBack;
                if (linearLayout2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("layoutBack");
                    linearLayout2 = null;
                }
                linearLayout2.setVisibility(View.VISIBLE);
                TextView textView4 = DataPrivacyActivity.this.tvSkipp;
                if (textView4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("tvSkipp");
                    textView4 = null;
                }
                textView4.setVisibility(View.VISIBLE);
                TextView textView5 = DataPrivacyActivity.this.tvNext;
                if (textView5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("tvNext");
                    textView5 = null;
                }
                Context context2 = DataPrivacyActivity.this.mContext;
                if (context2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mContext");
                    context2 = null;
                }
                textView5.setText(context2.getResources().getString(R.string.next_caps_small));
            }
        });
    }

    /**
     * Wraps the incoming context with the stored locale before handing it to the superclass, so
     * resources such as the finish and next strings resolve in that language.
     */
    @Override
    protected void attachBaseContext(Context context) {
        Context localizedContext = LocaleHelper.setLocale(context, LocaleHelper.getLocale(context));
        super.attachBaseContext(localizedContext);
    }

    /**
     * System back follows the same rule as the on-screen back control: it steps one slide back, or
     * closes the screen on the first slide.
     */
    @Override
    public void onBackPressed() {
        goToPreviousPage();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Dark mode is applied before setContentView, so the layout is inflated after the mode
        // change. mContext is set before initViews because the page callback reads it.
        super.onCreate(bundle);
        SharedPreferenceData sharedPrefData = new SharedPreferenceData();
        sharedPrefData.init(this);
        AppUtils.applyDarkMode(sharedPrefData, this);
        this.mContext = this;
        setContentView(R.layout.activity_data_privacy);
        initViews();
        AppUtils.hideKeyboard(this);
    }
}
