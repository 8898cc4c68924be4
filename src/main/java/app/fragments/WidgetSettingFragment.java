/*
 * Shows a single switch that controls the ID_CARD_SHOW_BAR_CODE_ALLOW preference, under a toolbar
 * titled from the widget_setting string. inflateView binds the views, sets up the toolbar, creates
 * the preference store and then restores the switch, in that order. Each later change of the
 * switch writes the new value and opens the notification settings through AppUtils.
 */
package app.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import app.common.AppUtils;
import io.id123.responderid.R;
import prefs.SharedPreferenceData;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

public final class WidgetSettingFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

    public static final Companion Companion = new Companion();

    public static String TAG = "WidgetSetting";

    private Toolbar toolbar;
    private LinearLayout parentLayout;
    private SwitchCompat showBarCodeToggle;

    private SharedPreferenceData sharedPreferenceData;

    private void initToggleState() {
        // Restore the switch from the saved preference
        showBarCodeToggle.setOnCheckedChangeListener(this);
        // With the listener already attached, setChecked runs onCheckedChanged whenever the stored
        // value differs from the switch's current state, which writes the preference again and
        // opens the notification settings.
        showBarCodeToggle.setChecked(sharedPreferenceData.getBoolean(getActivity(), "ID_CARD_SHOW_BAR_CODE_ALLOW"));
    }

    /**
     * Each action-bar step is skipped when the activity or its action bar is missing; toolbar must
     * already be bound by bindViews.
     */
    private void setupToolbar(String title) {
        AppCompatActivity appCompatActivity = ((AppCompatActivity) getActivity());
        ActionBar supportActionBar = appCompatActivity == null ? null : appCompatActivity.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        AppCompatActivity appCompatActivity2 = ((AppCompatActivity) getActivity());
        ActionBar supportActionBar1 = appCompatActivity2 == null ? null : appCompatActivity2.getSupportActionBar();
        if (supportActionBar1 != null) {
            supportActionBar1.setDisplayShowHomeEnabled(true);
        }
        AppCompatActivity appCompatActivity3 = ((AppCompatActivity) getActivity());
        ActionBar supportActionBar3 = appCompatActivity3 == null ? null : appCompatActivity3.getSupportActionBar();
        if (supportActionBar3 != null) {
            supportActionBar3.setTitle(title);
        }

        toolbar.setContentDescription(title);

        ViewCompat.setAccessibilityHeading(toolbar, true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The stored value always equals isChecked, and every change, on or off, then opens the
        // notification settings.
        if (isChecked) {
            sharedPreferenceData.setBoolean(getActivity(), "ID_CARD_SHOW_BAR_CODE_ALLOW", true);
        } else {
            sharedPreferenceData.setBoolean(getActivity(), "ID_CARD_SHOW_BAR_CODE_ALLOW", false);

        }

        AppUtils.openNotificationSettings(getActivity());
    }

    @Override
    public void bindViews(View rootView) {
        // The toolbar comes from the host activity, while the other views come from this
        // fragment's layout.
        toolbar = requireActivity().findViewById(R.id.toolbar);
        parentLayout = rootView.findViewById(R.id.linear_widget_setting_parent);

        showBarCodeToggle = rootView.findViewById(R.id.show_bar_code_toggle_button);

        // Accessibility services read the show_barcode text followed directly by the switch_button
        // text.
        AppUtils.setAccessibilityDescription(showBarCodeToggle, getString(R.string.show_barcode) + getString(R.string.switch_button));
    }


    public WidgetSettingFragment() {

    }

    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_widget_setting, container, false);

        // Views are bound first because setupToolbar and initToggleState use toolbar and
        // showBarCodeToggle.
        bindViews(rootView);

        // The toolbar is set up only when an activity with resources is attached.
        Activity activity = getActivity();
        if (activity != null) {
            Resources resources = activity.getResources();
            if (resources != null) {
                String title = resources.getString(R.string.widget_setting);
                if (title != null) {
                    setupToolbar(title);
                }
            }
        }

        // Preference must be instantiated before initialization
        sharedPreferenceData = new SharedPreferenceData();

        initToggleState();

        setHasOptionsMenu(true);
        return rootView;
    }

    public static final class Companion {
        private Companion() {
        }
    }

}
