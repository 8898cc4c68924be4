/*
 * Backs a sticky-header list of countries. Each row shows a name, code, dial code and a flag read
 * from assets, and the headers group rows by the first character of each country's section key. A
 * tap on a row or on its ripple overlay appends code, dial code, ISO name and name to
 * selectedKeys, then passes that list with the hosting activity and the key KEY_ARRAY_DATA to
 * AppUtils.finishWithStringListResult. setCountries swaps in a new list and refreshes the view.
 */
package adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.utilities.RobotoRippleTextView;

import io.id123.responderid.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import app.common.AppUtils;
import app.country.CountryItem;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class CountryListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * Each selection appends four entries, always in the order code, dial code, ISO name, name.
     */
    private final ArrayList<String> selectedKeys = new ArrayList<>();
    private final Context context;
    private final LayoutInflater inflater;
    private final Activity activity;
    private ArrayList<CountryItem> countries = null;

    /**
     * Constructor
     *
     * @param context   application content
     * @param countries list of countries
     */
    public CountryListAdapter(Context context, ArrayList<CountryItem> countries) {
        this.context = context;
        this.countries = countries;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The context must be an Activity. Any other context, such as an application context,
        // makes this cast throw ClassCastException.
        this.activity = (Activity) context;
    }

    /**
     * method to load flag icons
     *
     * @param context application content
     * @param code    country code
     * @return drawable icon
     */
    private Drawable loadFlag(Context context, String code) {
        // The flag path is built from the country code, so a code of X opens flags/X.png in the
        // assets.
        AssetManager assetManager = context.getAssets();

        InputStream istr = null;
        Drawable d = null;

        try {
            istr = assetManager.open("flags/" + code + ".png");
            d = Drawable.createFromStream(istr, null);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally whether decoding succeeded or threw.
            if (istr != null) {
                try {
                    istr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return d;
    }

    // passes the selected country's code, dial code, ISO name and name back to the activity
    private void selectCountry(int position, View view) {

        selectedKeys.add(countries.get(position).getCode());
        selectedKeys.add(countries.get(position).getDialCode());
        selectedKeys.add(countries.get(position).getIsoName());
        selectedKeys.add(countries.get(position).getName());

        AppUtils.finishWithStringListResult(activity, "KEY_ARRAY_DATA", selectedKeys);
    }

    // same as selectCountry, for taps on the ripple overlay
    private void selectCountryFlag(int position, View view) {

        selectedKeys.add(countries.get(position).getCode());
        selectedKeys.add(countries.get(position).getDialCode());
        selectedKeys.add(countries.get(position).getIsoName());
        selectedKeys.add(countries.get(position).getName());

        AppUtils.finishWithStringListResult(activity, "KEY_ARRAY_DATA", selectedKeys);
    }

    @Override
    public long getHeaderId(int position) {
        // The header id is the char value of the section key's first character, so rows sharing
        // that character share a header. Unlike getPositionForSection, no upper-casing happens
        // here, so keys starting with "a" and "A" give different ids, 97 and 65.
        return countries.get(position).getSectionKey().charAt(0);
    }

    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            // The section is compared as a char code against the upper-cased first character. For
            // example, section 66 matches the first key starting with "b" or "B". The scan is
            // linear, and -1 means no key matches.
            if (countries.get(i).getSectionKey().toUpperCase().charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getHeaderView(final int position, View convertView, ViewGroup parent) {
        CountryHeaderViewHolder holder;
        // A recycled header already carries its holder as the tag, so only new headers are
        // inflated.
        if (convertView != null) {
            holder = (CountryHeaderViewHolder) convertView.getTag();
        } else {
            // Inflating with a null parent is why InflateParams is suppressed. The root's layout
            // parameters from XML are not applied.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selectcountry_layout, null);
            holder = new CountryHeaderViewHolder(convertView);
            convertView.setTag(holder);
        }

        char match = countries.get(position).getSectionKey().charAt(0);
        String extractText = "" + match;

        holder.headText.setText(extractText);

        return convertView;
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Object getItem(int i) {
        return countries.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        CountryViewHolder holder = null;

        // A new row builds its holder once and stores it as the tag. Later binds of that row only
        // reassign content and listeners.
        if (view == null) {
            holder = new CountryViewHolder();
            view = inflater.inflate(R.layout.list_item_select_country, parent, false);
            holder.rowLayout = (ConstraintLayout) view.findViewById(R.id.linearLayout);
            holder.rippleView = (RobotoRippleTextView) view.findViewById(R.id.tv_ripple_overlay);
            holder.nameText = (TextView) view.findViewById(R.id.country_name);
            holder.flagView = (ImageView) view.findViewById(R.id.country_flag);
            holder.codeText = (TextView) view.findViewById(R.id.country_code);
            holder.dialCodeText = (TextView) view.findViewById(R.id.country_dial_code);
            view.setTag(holder);
        } else {
            holder = (CountryViewHolder) view.getTag();
        }

        holder.rippleView.setRadius(0f);
        holder.nameText.setText(countries.get(position).getName());
        holder.codeText.setText(countries.get(position).getCode());
        holder.dialCodeText.setText(countries.get(position).getDialCode());
        // The flag is decoded from assets again on every bind; no drawable is kept between binds.
        holder.flagView.setImageDrawable(loadFlag(context, countries.get(position).getCode()));
        // Both listeners are replaced on every bind, so the captured position always matches the
        // row's current content.
        holder.rowLayout.setOnClickListener(v -> {
            selectCountry(position, v);
        });
        holder.rippleView.setOnClickListener(v -> {
            selectCountryFlag(position, v);
        });

        return view;
    }

    /**
     * set country
     *
     * @param countries list of countries to receive via arraylist
     */
    public void setCountries(ArrayList<CountryItem> countries) {
        // The reference is swapped, not copied, so later changes the caller makes to this list
        // show at the next refresh.
        this.countries = countries;
        notifyDataSetChanged();
    }

    static class CountryHeaderViewHolder {
        TextView headText;

        CountryHeaderViewHolder(View view) {
            headText = view.findViewById(R.id.headText);
        }
    }

    private class CountryViewHolder {
        RobotoRippleTextView rippleView;
        ConstraintLayout rowLayout;
        TextView nameText;
        ImageView flagView;
        TextView codeText;
        TextView dialCodeText;
    }

}
