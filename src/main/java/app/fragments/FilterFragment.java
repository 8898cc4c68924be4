/*
 * Shows a filter screen for searching institutions. It reads a string map from the fragment
 * arguments and uses it to fill an institution name field, zip code, radius spinner and country
 * row. On apply it packs the current values into a new map and opens OrganisationResultFragment
 * with it. inflateView runs the setup in order: find views, attach click listeners, set up the
 * toolbar, fill fields from the arguments, build the radius spinner, then size and configure the
 * zip row. A country picked from the list comes back through onActivityResult and re-runs
 * refreshZipMode, which sets whether the zip row is shown and whether the zip dialog takes only
 * digits.
 */
package app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.belvatro.CountrySelectionList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import analytics.Analytics;
import app.common.AppDialogs;
import app.common.AppUtils;
import app.common.DialogCallback;
import app.common.RegionResolver;
import io.id123.responderid.R;
import organizations.Organization;

/**
 * Acts as its own click handler and text watcher; onClick tells the views apart by id.
 */
public class FilterFragment extends BaseFragment implements TextWatcher, View.OnClickListener {

    private CoordinatorLayout coordinatorLayout;
    private TextView requestInstituteName, selectInstituteName, zipButton, applyButton, countryNameView;
    private EditText instituteEditText;
    private RelativeLayout locationLayout;
    private TableRow countryRow;
    private View countryDivider;
    private LinearLayout addRequestLayout, searchByLayout;
    /**
     * Added to every spinner entry and stripped again when reading a selection, so radius holds
     * only the number, e.g. "5".
     */
    private final String unitSuffix = " mi";
    /**
     * Bare radius number, set from the arguments during setup and replaced on each spinner
     * selection; sent as ORGANISATION_RADIUS.
     */
    private String radius = "";
    /**
     * Used for the zip type lookup and sent as USER_COUNTRY_SHORT_NAME; set from the arguments and
     * replaced by a country-list result.
     */
    private String countryShortName = "";
    /**
     * Set only by refreshZipMode; picks dialog type 2 instead of 1 when the zip button is tapped.
     */
    private boolean numericOnly = false;
    private Spinner radiusSpinner;
    public static String filterTag = "FilterFragment";

    public FilterFragment() {
    }

    /**
     * Needs either a name that is not blank after trimming or a non-empty zip. For example, name "
     * " with an empty zip clears the field and shows the error dialog; name "" with zip "10001"
     * goes on to the results.
     */
    private void applyFilters() {
        if (instituteEditText.getText().toString().trim().isEmpty() && zipButton.getText().toString().isEmpty()) {
            instituteEditText.setText("");
            // The error text is built from the INSTITUTE_NAME argument, so the prompt names the
            // institution kind given by the caller.
            new AppDialogs(getActivity(), getResources().getString(R.string.error_title),
                    getResources().getString(R.string.please_enter) + " " +
                            getFilterArgs().get("INSTITUTE_NAME") + " " +
                            getResources().getString(R.string.name_and_or) + " " +
                            getResources().getString(R.string.zip_code) + ".",
                    getResources().getString(R.string.ok),
                    new DialogCallback() {
                        @Override
                        public void onTextEntered(CharSequence input) {

                        }

                        @Override
                        public void onPositiveButton() {

                        }

                        @Override
                        public void onNegativeButton() {

                        }

                        @Override
                        public void onOptionSelected(int position, String name, String orgID, Organization org) {

                        }
                    });
        } else
            // Fields are valid, proceed with the filter logic
            AppUtils.replaceFragmentWithMap(new OrganisationResultFragment(),
                    getActivity(),
                    OrganisationResultFragment.organizationResultTag,
                    new Bundle(),
                    buildFilterMap(
                            getFilterArgs().get("INSTITUTE_VALUE"),
                            getFilterArgs().get("INSTITUTE_NAME"),
                            instituteEditText.getText().toString(),
                            zipButton.getText().toString(),
                            radius,
                            countryShortName,
                            getFilterArgs().get("PHONE_COUNTRY_SHORT_NAME"),
                            countryNameView.getText().toString()
                    ),
                    false);
    }

    /**
     * Re-reads the arguments on every call. When HASH_MAP_KEY holds nothing, it returns an empty
     * map, so each later get returns null.
     */
    private HashMap<String, String> getFilterArgs() {
        HashMap<String, String> data = new HashMap<>();
        Bundle bundle = getArguments();
        if (bundle.getSerializable("HASH_MAP_KEY") != null) {
            data = (HashMap<String, String>) bundle.getSerializable("HASH_MAP_KEY");
        }
        return data;
    }

    /**
     * Uses the same key names that inflateView reads from the arguments, e.g.
     * ORGANISATION_ZIP_CODE and ORGANISATION_RADIUS.
     */
    private HashMap<String, String> buildFilterMap(
            String instituteValue,
            String instituteName,
            String orgName,
            String zipCode,
            String radius,
            String shortCountry,
            String phoneShortCountry,
            String fullCountryName
    ) {
        HashMap<String, String> data = new HashMap<>();
        data.put("INSTITUTE_VALUE", instituteValue);
        data.put("INSTITUTE_NAME", instituteName);
        data.put("ORGANISATION_NAME", orgName);
        data.put("ORGANISATION_ZIP_CODE", zipCode);
        data.put("ORGANISATION_RADIUS", radius);
        data.put("USER_COUNTRY_SHORT_NAME", shortCountry);
        data.put("PHONE_COUNTRY_SHORT_NAME", phoneShortCountry);
        data.put("PHONE_COUNTRY_FULL_NAME", fullCountryName);
        return data;
    }

    /**
     * Has four outcomes. A null type leaves everything as it is. "numeric" sets numericOnly and
     * shows the row. "alpha-numeric" clears numericOnly and shows the row. Any other type hides
     * the row and divider and empties the zip. Matching ignores case.
     */
    private void refreshZipMode() {
        String zipType = RegionResolver.getZipCodeType(getActivity(), countryShortName);
        if (zipType == null) return;

        if (zipType.equalsIgnoreCase("numeric")) {
            numericOnly = true;
        } else {
            numericOnly = false;
            if (!zipType.equalsIgnoreCase("alpha-numeric")) {
                locationLayout.setVisibility(View.GONE);
                // Clearing the hidden zip stops it from passing the check in applyFilters and from
                // being sent in the filter map.
                zipButton.setText("");
                countryDivider.setVisibility(View.GONE);
                return;
            }
        }

        locationLayout.setVisibility(View.VISIBLE);
        countryDivider.setVisibility(View.VISIBLE);
        // Resizes after showing, because the zip text may have changed since the last sizing.
        updateZipLayout();
    }

    /**
     * Sets the request label, the field label, the zip text, then either the saved name or a hint,
     * then the country name, then the accessibility text for the search-by layout.
     */
    private void bindInstitution(
            TextView reqText, TextView label, String instituteName, String zip, String orgName, String countryFull) {
        setRequestLabel(instituteName);
        label.setText(getResources().getString(R.string.institution));
        zipButton.setText(zip);

        // orgName must not be null here. When it is empty, the hint is made from the label just
        // set, e.g. "enter" + " " + institution label + " " + "name".
        if (!orgName.isEmpty()) {
            instituteEditText.setText(orgName);
        } else {
            instituteEditText.setHint(
                    getResources().getString(R.string.enter_small) + " " +
                            label.getText().toString() + " " +
                            getResources().getString(R.string.name_small)
            );
        }

        // A missing full country name falls back to AppUtils.getCountryName for the host activity.
        if (countryFull == null) countryNameView.setText(AppUtils.getCountryName(getActivity()));
        else countryNameView.setText(countryFull);

        String desc =
                getResources().getString(R.string.select_by) + " " + instituteName + " " +
                        getResources().getString(R.string.name_capital);
        searchByLayout.setContentDescription(desc);
    }

    /**
     * Each entry uses R.layout.spinner_textview; spinner positions match list indexes, which the
     * selection listener relies on.
     */
    private void setRadiusAdapter(ArrayList<String> mileList, Spinner spinner) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_textview, mileList);
        spinner.setAdapter(adapter);
    }

    /**
     * Does nothing when the name is empty or null. For example, "Hospital" gives the visible text
     * "hospital?" and a content description ending in "Hospital".
     */
    private void setRequestLabel(String instituteName) {
        if (!AppUtils.isEmptyOrNull(instituteName)) {
            String text = instituteName.toLowerCase() + "?";
            requestInstituteName.setText(text);

            text = getResources().getString(R.string.request_to_add_your) + instituteName;
            addRequestLayout.setContentDescription(text);
        }
    }

    /**
     * Casts the host to AppCompatActivity and uses its support action bar, so the host must be
     * that type and have one.
     */
    private void setupToolbar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.filters));
    }

    private void updateZipLayout() {
        sizeViewByText(zipButton);
    }

    // Fixed width for short or empty zip codes, wrap content for longer ones
    private void sizeViewByText(TextView textView) {
        // Starts from a fixed dp_62 by dp_48 size, which is kept when the zip is empty.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(AppUtils.spToPx(getActivity(), getResources().getDimension(R.dimen.dp_62)), AppUtils.spToPx(getActivity(), getResources().getDimension(R.dimen.dp_48)));
        // Measures zipButton's text, whatever view is passed in. Under 6 characters keeps the
        // fixed width; 6 or more wraps the content. For example, "12345" is fixed and "SW1A 1AA"
        // wraps. The height stays dp_48 in every case.
        if (!zipButton.getText().toString().isEmpty()) {
            if (zipButton.getText().toString().length() > 6) {
                layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, AppUtils.spToPx(getActivity(), getResources().getDimension(R.dimen.dp_48)));
            } else if (zipButton.getText().toString().length() < 6) {
                layoutParams = new FrameLayout.LayoutParams(AppUtils.spToPx(getActivity(), getResources().getDimension(R.dimen.dp_62)), AppUtils.spToPx(getActivity(), getResources().getDimension(R.dimen.dp_48)));
            } else {
                layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, AppUtils.spToPx(getActivity(), getResources().getDimension(R.dimen.dp_48)));
            }
        }

        textView.setLayoutParams(layoutParams);
    }

    /**
     * Sets the four click listeners that onClick dispatches on.
     */
    @Override
    public void resetState() {
        addRequestLayout.setOnClickListener(this);
        zipButton.setOnClickListener(this);
        countryRow.setOnClickListener(this);
        applyButton.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 18 matches the one used when opening CountrySelectionList in onClick. Index
        // 0 of the returned list is the short name and index 3 is the shown name.
        if (requestCode == 18 && resultCode == Activity.RESULT_OK) { // country
            countryShortName = data.getStringArrayListExtra("KEY_ARRAY_DATA").get(0);
            countryNameView.setText(data.getStringArrayListExtra("KEY_ARRAY_DATA").get(3));
            // A new country can have a different zip format, so the row visibility and numericOnly
            // are worked out again.
            refreshZipMode();
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Compares the Editable by identity, so only changes to the institute field update the
        // hint.
        if (editable == instituteEditText.getEditableText()) {
            if (!instituteEditText.getText().toString().isEmpty()) {
                instituteEditText.setHint(getResources().getString(R.string.enter_small) + " " +
                        getResources().getString(R.string.name_small));
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clearing first means only this fragment's menu items remain before inflating.
        menu.clear();
        menuInflater.inflate(R.menu.fragment_filter, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
        AppUtils.style_menu_items(getActivity(), menu);
        // The apply item is hidden, so applying goes through the on-screen apply button;
        // onOptionsItemSelected still handles the item.
        menu.findItem(R.id.apply_menu_item).setVisible(false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_request_linear:
                // Passes values from the caller's arguments, not the name or zip as edited on this
                // screen.
                AppUtils.replaceFragmentWithThreeExtras(
                        new AddRequestFragment(),
                        getActivity(),
                        "AddRequestFragment",
                        new Bundle(),
                        "INSTITUTE_TYPE",
                        getFilterArgs().get("INSTITUTE_VALUE"),
                        "ORGANISATION_ZIP_CODE",
                        getFilterArgs().get("ORGANISATION_ZIP_CODE"),
                        "PHONE_COUNTRY_SHORT_NAME",
                        getFilterArgs().get("PHONE_COUNTRY_SHORT_NAME"));
                break;
            case R.id.zip_button:
                // The dialog is opened with the current zip as its starting text.
                int dialogType = numericOnly ? 2 : 1;
                new AppDialogs(getActivity(), zipButton.getText().toString(), dialogType,
                        new DialogCallback() {
                            @Override
                            public void onTextEntered(CharSequence input) {
                                // Non-empty input replaces the zip; empty input clears it. Either
                                // way the button is then resized for its new text length.
                                if (!input.toString().isEmpty()) {
                                    zipButton.setText(input.toString());
                                } else {
                                    if (!input.toString().isEmpty())
                                        return;
                                    zipButton.setText(null);
                                }
                                updateZipLayout();
                            }

                            @Override
                            public void onPositiveButton() {

                            }

                            @Override
                            public void onNegativeButton() {

                            }

                            @Override
                            public void onOptionSelected(int position, String name, String orgID, Organization org) {

                            }
                        });
                break;
            case R.id.apply_button:
                applyFilters();
                break;
            case R.id.table_layout_country:
                AppUtils.hideKeyboardForView(getActivity(), view);
                // The result comes back to onActivityResult under request code 18.
                AppUtils.startActivityForResultWithAnim(getActivity(), CountrySelectionList.class, 18, true); //country

                break;
        }


    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Runs the same validation and navigation as the apply button.
        if (menuItem.getItemId() == R.id.apply_menu_item) {
            applyFilters();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

    }

    @Override
    public void bindViews(View rootView) {
        coordinatorLayout = rootView.findViewById(R.id.coordinatorLayout);
        requestInstituteName = rootView.findViewById(R.id.request_institute_name);
        addRequestLayout = rootView.findViewById(R.id.add_request_linear);
        selectInstituteName = rootView.findViewById(R.id.select_institute_name);
        zipButton = rootView.findViewById(R.id.zip_button);
        applyButton = rootView.findViewById(R.id.apply_button);
        instituteEditText = rootView.findViewById(R.id.edit_text_institute);
        radiusSpinner = rootView.findViewById(R.id.radius_spinner);
        locationLayout = rootView.findViewById(R.id.location_relative);
        countryDivider = rootView.findViewById(R.id.view_line_country);
        countryRow = rootView.findViewById(R.id.table_layout_country);
        countryNameView = rootView.findViewById(R.id.text_country_name);
        searchByLayout = rootView.findViewById(R.id.linear_search_by);

    }

    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: views are found before listeners and fields use them, and
        // countryShortName is set before refreshZipMode reads it.
        View rootView = inflater.inflate(R.layout.fragment_filter, container, false);
        Analytics.logEvent(Analytics.ACTIVITY_FILTER, null, null);
        bindViews(rootView);
        resetState();
        setupToolbar();
        setHasOptionsMenu(true);
        bindInstitution(
                requestInstituteName,
                selectInstituteName,
                getFilterArgs().get("INSTITUTE_NAME"),
                getFilterArgs().get("ORGANISATION_ZIP_CODE"),
                getFilterArgs().get("ORGANISATION_NAME"),
                getFilterArgs().get("PHONE_COUNTRY_FULL_NAME"));
        countryShortName = getFilterArgs().get("USER_COUNTRY_SHORT_NAME");
        // Twenty entries, "1 mi" through "20 mi", so list index = miles − 1.
        String[] displayMiles = {"1" + unitSuffix, "2" + unitSuffix, "3" + unitSuffix, "4" + unitSuffix, "5" + unitSuffix
                , "6" + unitSuffix, "7" + unitSuffix, "8" + unitSuffix, "9" + unitSuffix, "10" + unitSuffix, "11" + unitSuffix, "12" + unitSuffix, "13" + unitSuffix, "14" + unitSuffix, "15" + unitSuffix, "16" + unitSuffix, "17" + unitSuffix, "18" + unitSuffix, "19" + unitSuffix, "20" + unitSuffix};
        final ArrayList<String> radiusList = new ArrayList<>(Arrays.asList(displayMiles));
        radius = getFilterArgs().get("ORGANISATION_RADIUS");
        setRadiusAdapter(radiusList, radiusSpinner);

        // radius must not be null here. For example, "5" becomes "5 mi", found at index 4 and
        // selected.
        if (!radius.isEmpty()) {
            String value = radius + unitSuffix;
            int idx = radiusList.indexOf(value);
            radiusSpinner.setSelection(idx);
        }

        radiusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Turns the chosen entry back into a bare number, e.g. "12 mi" becomes "12".
                radius = radiusList.get(i).replace(unitSuffix, "");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Added after bindInstitution has set any saved name, so that initial setText does not
        // reach afterTextChanged.
        instituteEditText.addTextChangedListener(this);
        if (!instituteEditText.getText().toString().isEmpty())
            instituteEditText.setHint(getResources().getString(R.string.enter_small) + " " +
                    getResources().getString(R.string.name_small));

        // Sizes the zip button for the text from the arguments; refreshZipMode may then hide the
        // row or size it again.
        updateZipLayout();
        refreshZipMode();

        return rootView;
    }
}
