/*
 * Shows a country picker whose list is grouped under sticky letter headers, with a letter strip
 * along the side that jumps the list to a section. onCreate loads the countries, gives them to a
 * new adapter, and then fillSections tags each country with a sort letter, sorts the list and
 * passes it back to the adapter. The side bar calls onTouchingLetterChanged, which asks the
 * adapter where that letter's section starts and scrolls there. The paused flag is set in onPause
 * and fed through ActivityUtils.lockIfTopActivity in onStart.
 */
package com.belvatro;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;


import adapters.CountryListAdapter;
import app.common.ActivityUtils;
import app.common.AppUtils;
import app.common.LocaleHelper;
import app.common.RegionResolver;
import io.id123.responderid.R;
import prefs.SharedPreferenceData;
import sorting.CharacterParser;
import sorting.CountryComparator;

import java.util.ArrayList;
import java.util.Collections;
import app.country.CountryItem;
import androidx.core.view.ViewCompat;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class CountrySelectionList extends AppCompatActivity implements SideBar.OnTouchingLetterChangedListener {

    private CharacterParser characterParser;
    private CountryComparator comparator;
    private StickyListHeadersListView listView;
    private SideBar sideBar;
    private TextView dialogText;
    private CountryListAdapter adapter;
    private Toolbar toolbar;
    private SharedPreferenceData session;
    /**
     * Set true in onPause; onStart replaces it with whatever lockIfTopActivity returns, passing in
     * the previous value.
     */
    private boolean paused = false;

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        listView = findViewById(R.id.country_listview);
        sideBar = findViewById(R.id.sideBar);
        dialogText = findViewById(R.id.dialog);
    }

    private void onNavigationClick(View view) {
        AppUtils.closeActivity(this);
    }

    /**
     * The sort letter is the uppercased first character of the parser's conversion of the name; a
     * conversion starting with "b" gives "B". An empty conversion would make substring throw. The
     * list is sorted in place before the adapter receives it.
     */
    private void fillSections(ArrayList<CountryItem> countryItems) {
        for (CountryItem country : countryItems) {
            String py = characterParser.convert(country.getName());
            String sortString = py.substring(0, 1).toUpperCase();
            country.setSortLetter(sortString);
        }
        Collections.sort(countryItems, comparator);
        adapter.setCountries(countryItems);
    }

    private void setupToolbar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.select_country);
        toolbar.setContentDescription(getString(R.string.select_country));
        ViewCompat.setAccessibilityHeading(toolbar, true);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the stored locale before the activity uses it, so resources
        // load in that locale.
        super.attachBaseContext(LocaleHelper.setLocale(base, LocaleHelper.getLocale(base)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new SharedPreferenceData();
        AppUtils.applyDarkMode(session, this);

        setContentView(R.layout.activity_select_country);

        initViews();
        // Must come before setupToolbar, which reads getSupportActionBar and would get no
        // toolbar-backed action bar otherwise.
        setSupportActionBar(toolbar);
        setupToolbar();

        characterParser = CharacterParser.getInstance();
        comparator = new CountryComparator();
        sideBar.setTextView(dialogText);
        sideBar.setOnTouchingLetterChangedListener(this);

        ArrayList<CountryItem> countries = new RegionResolver().loadCountries(this);
        // The adapter starts with the unsorted list; fillSections below sorts that same list and
        // sets it again.
        adapter = new CountryListAdapter(this, countries);
        listView.setAdapter(adapter);
        fillSections(countries);

        toolbar.setNavigationOnClickListener(this::onNavigationClick);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        paused = ActivityUtils.lockIfTopActivity(this, "com.belvatro.CountrySelectionList", session, paused);
    }

    @Override
    public void onTouchingLetterChanged(String s) {
        // A result of -1 means no section for that letter, so the list is left where it is.
        int position = adapter.getPositionForSection(s.charAt(0));
        if (position != -1) {
            listView.setSelection(position);
        }
    }
}
