/*
 * Shows a settings screen with four switches that decide which identity-card fields are allowed:
 * name, ID picture, contact info and address. Each switch is stored as a boolean preference.
 * inflateView inflates the layout and calls bindViews to find the activity toolbar and the
 * switches. It then sets the toolbar title and creates the preference store, and only after that
 * calls initToggles, which needs both the views and the preferences to exist. initToggles reads
 * the same four string keys that onCheckedChanged writes. After each write, onCheckedChanged asks
 * AppUtils to start the widgets service.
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
import prefs.SharedPreferenceData;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * The fragment registers itself as the listener for all four switches, so a single
 * onCheckedChanged handles every switch by telling them apart by view id.
 */
public final class IdentityWidgetFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {
	public static final Companion Companion = new Companion(null);
	public static String TAG = "IdentityWidget";
	private Toolbar toolbar;
	private LinearLayout widgetParent;
	private SwitchCompat nameToggle;
	private SwitchCompat idPictureToggle;
	private SwitchCompat contactInfoToggle;
	private SwitchCompat addressToggle;
	/**
	 * Stays null until inflateView creates it just before initToggles, so the checkNotNull calls
	 * on it throw if they run earlier.
	 */
	private SharedPreferenceData preferences;

	/**
	 * Listeners are attached before the saved states are restored. Any setChecked call that
	 * actually flips a switch therefore also runs onCheckedChanged, which writes the same value
	 * back and calls startWidgetsService. Each checkNotNull on a switch throws if bindViews found
	 * no view with that id.
	 */
	private void initToggles() {
		CompoundButton compoundButton = nameToggle;
		Intrinsics.checkNotNull(compoundButton);
		compoundButton.setOnCheckedChangeListener(this);
		compoundButton = idPictureToggle;
		Intrinsics.checkNotNull(compoundButton);
		compoundButton.setOnCheckedChangeListener(this);
		compoundButton = contactInfoToggle;
		Intrinsics.checkNotNull(compoundButton);
		compoundButton.setOnCheckedChangeListener(this);
		compoundButton = addressToggle;
		Intrinsics.checkNotNull(compoundButton);
		compoundButton.setOnCheckedChangeListener(this);
		SwitchCompat switchCompat = nameToggle;
		Intrinsics.checkNotNull(switchCompat);
		SharedPreferenceData sharedPreferenceData = preferences;
		Intrinsics.checkNotNull(sharedPreferenceData);
		switchCompat.setChecked(sharedPreferenceData.getBoolean(getActivity(), "IDENTITY_CARD_NAME_ALLOW"));
		switchCompat = idPictureToggle;
		Intrinsics.checkNotNull(switchCompat);
		sharedPreferenceData = preferences;
		Intrinsics.checkNotNull(sharedPreferenceData);
		switchCompat.setChecked(sharedPreferenceData.getBoolean(getActivity(), "IDENTITY_CARD_IDENTITY_PICTURE_ALLOW"));
		switchCompat = contactInfoToggle;
		Intrinsics.checkNotNull(switchCompat);
		sharedPreferenceData = preferences;
		Intrinsics.checkNotNull(sharedPreferenceData);
		switchCompat.setChecked(sharedPreferenceData.getBoolean(getActivity(), "IDENTITY_CARD_CONTACT_INFO_ALLOW"));
		switchCompat = addressToggle;
		Intrinsics.checkNotNull(switchCompat);
		sharedPreferenceData = preferences;
		Intrinsics.checkNotNull(sharedPreferenceData);
		switchCompat.setChecked(sharedPreferenceData.getBoolean(getActivity(), "IDENTITY_CARD_ADDRESS_ALLOW"));
	}

	/**
	 * Each action bar step is skipped silently when the activity or its support action bar is
	 * null. The two toolbar steps instead throw if bindViews has not set the field. The title also
	 * becomes the toolbar's content description, and the toolbar is marked as an accessibility
	 * heading.
	 */
	private void setupToolbar(String title) {
		AppCompatActivity mainActivity = (AppCompatActivity) getActivity();
		if (mainActivity != null) {
			ActionBar supportActionBar = mainActivity.getSupportActionBar();
			if (supportActionBar != null) {
				supportActionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
		mainActivity = (AppCompatActivity) getActivity();
		if (mainActivity != null) {
			ActionBar supportActionBar = mainActivity.getSupportActionBar();
			if (supportActionBar != null) {
				supportActionBar.setDisplayShowHomeEnabled(true);
			}
		}
		mainActivity = (AppCompatActivity) getActivity();
		ActionBar supportActionBar = mainActivity == null ? null : mainActivity.getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.setTitle(title);
		}
		ViewGroup viewGroup = toolbar;
		Toolbar toolbar;
		if (viewGroup == null) {
			Intrinsics.throwUninitializedPropertyAccessException("toolbar");
			viewGroup = null;
		}
		viewGroup.setContentDescription(title);
		toolbar = this.toolbar;
		if (toolbar == null) {
			Intrinsics.throwUninitializedPropertyAccessException("toolbar");
			toolbar = null;
		}
		ViewCompat.setAccessibilityHeading(toolbar, true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// Clearing removes items added by the activity or other fragments, so this screen shows no
		// option items. The callback only runs because inflateView calls setHasOptionsMenu(true).
		Intrinsics.checkNotNullParameter(menu, "menu");
		Intrinsics.checkNotNullParameter(menuInflater, "inflater");
		menu.clear();
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
		Intrinsics.checkNotNullParameter(compoundButton, "buttonView");
		switch (compoundButton.getId()) {
			case io.id123.responderid.R.id.address_toggle_button:
				if (z) {
					SharedPreferenceData sharedPreferenceData = preferences;
					Intrinsics.checkNotNull(sharedPreferenceData);
					sharedPreferenceData.setBoolean(getActivity(), "IDENTITY_CARD_ADDRESS_ALLOW", true);
				} else {
					SharedPreferenceData sharedPreferenceData = preferences;
					Intrinsics.checkNotNull(sharedPreferenceData);
					sharedPreferenceData.setBoolean(getActivity(), "IDENTITY_CARD_ADDRESS_ALLOW", false);
				}
				break;
			case io.id123.responderid.R.id.contact_info_toggle_button:
				if (z) {
					SharedPreferenceData sharedPreferenceData = preferences;
					Intrinsics.checkNotNull(sharedPreferenceData);
					sharedPreferenceData.setBoolean(getActivity(), "IDENTITY_CARD_CONTACT_INFO_ALLOW", true);
				} else {
					SharedPreferenceData sharedPreferenceData = preferences;
					Intrinsics.checkNotNull(sharedPreferenceData);
					sharedPreferenceData.setBoolean(getActivity(), "IDENTITY_CARD_CONTACT_INFO_ALLOW", false);
				}
				break;
			case io.id123.responderid.R.id.id_picture_toggle_button:
				if (z) {
					SharedPreferenceData sharedPreferenceData = preferences;
					Intrinsics.checkNotNull(sharedPreferenceData);
					sharedPreferenceData.setBoolean(getActivity(), "IDENTITY_CARD_IDENTITY_PICTURE_ALLOW", true);
				} else {
					SharedPreferenceData sharedPreferenceData = preferences;
					Intrinsics.checkNotNull(sharedPreferenceData);
					sharedPreferenceData.setBoolean(getActivity(), "IDENTITY_CARD_IDENTITY_PICTURE_ALLOW", false);
				}
				break;
			case io.id123.responderid.R.id.name_toggle_button:
				if (z) {
					SharedPreferenceData sharedPreferenceData = preferences;
					Intrinsics.checkNotNull(sharedPreferenceData);
					sharedPreferenceData.setBoolean(getActivity(), "IDENTITY_CARD_NAME_ALLOW", true);
				} else {
					SharedPreferenceData sharedPreferenceData = preferences;
					Intrinsics.checkNotNull(sharedPreferenceData);
					sharedPreferenceData.setBoolean(getActivity(), "IDENTITY_CARD_NAME_ALLOW", false);
				}
				break;
			default:
				return;
		}
		// Runs after every recognised switch change. An exception is printed and dropped, so the
		// preference stays saved even when the service call fails.
		try {
			AppUtils.startWidgetsService(getActivity());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void bindViews(View view) {
		View v2 = requireActivity().findViewById(io.id123.responderid.R.id.toolbar);
		Intrinsics.checkNotNullExpressionValue(v2, "requireActivity().findViewById(R.id.toolbar)");
		toolbar = (Toolbar) v2;
		Intrinsics.checkNotNull(view);
		widgetParent = (LinearLayout) view.findViewById(io.id123.responderid.R.id.linear_widget_parent);
		nameToggle = (SwitchCompat) view.findViewById(io.id123.responderid.R.id.name_toggle_button);
		idPictureToggle = (SwitchCompat) view.findViewById(io.id123.responderid.R.id.id_picture_toggle_button);
		contactInfoToggle = (SwitchCompat) view.findViewById(io.id123.responderid.R.id.contact_info_toggle_button);
		addressToggle = (SwitchCompat) view.findViewById(io.id123.responderid.R.id.address_toggle_button);
	}

	@Override
	public View inflateView(LayoutInflater layoutInflater, ViewGroup container, Bundle bundle) {
		Intrinsics.checkNotNull(layoutInflater);
		View rootView = layoutInflater.inflate(io.id123.responderid.R.layout.fragment_identity_widget, container, false);
		bindViews(rootView);
		Activity activity = getActivity();
		Resources resources = activity == null ? null : activity.getResources();
		Intrinsics.checkNotNull(resources);
		String title = resources.getString(io.id123.responderid.R.string.identity_widget);
		Intrinsics.checkNotNullExpressionValue(title, "activity?.resources!!.ge…R.string.identity_widget)");
		setupToolbar(title);
		preferences = new SharedPreferenceData();
		initToggles();
		setHasOptionsMenu(true);
		return rootView;
	}

	/**
	 * Holds no members. The public constructor ignores its marker argument and delegates to the
	 * private one, and the static Companion field passes null for that marker.
	 */
	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
