/*
 * Lists the selectable languages and marks the one in use with a check icon; tapping a row stores
 * that locale and reopens the dashboard. Display names and locale codes come from two parallel
 * string arrays matched by index. Both arrays must share one order, and locale_values needs at
 * least as many entries as locale_names, which sets the item count.
 */
package adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.common.LocaleHelper;

import com.dorbedex.dorbedex.DashboardNativeActivity;

import io.id123.responderid.R;

import prefs.SharedPreferenceData;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder> {

    private final String[] localeNames;
    private final String[] localeValues;
    private final SharedPreferenceData localeHelper;
    private final Context context;
    private boolean isChanged = false;
    private int selectedIndex = 0;


    public LanguageAdapter(Context context) {
        this.context = context;
        localeHelper = new SharedPreferenceData();
        localeHelper.init(context);
        localeNames = context.getResources().getStringArray(R.array.locale_names);
        localeValues = context.getResources().getStringArray(R.array.locale_values);
    }

    static class LanguageViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final ImageView checkIcon;
        final LinearLayout container;

        LanguageViewHolder(View v) {
            super(v);
            this.container = v.findViewById(R.id.linear_card_name);
            this.nameView = v.findViewById(R.id.card_name);
            this.checkIcon = v.findViewById(R.id.icon_right);
        }
    }

    // create new views (invoked by the layout manager)
    @Override
    public LanguageAdapter.LanguageViewHolder onCreateViewHolder(ViewGroup mParentView, int viewType) {
        View cardView = LayoutInflater.from(context).inflate(R.layout.item_language, mParentView, false);
        return new LanguageViewHolder(cardView);
    }

    @Override
    public int getItemCount() {
        return localeNames.length;
    }

    /**
     * Sets the chosen locale, finishes the current screen and starts DashboardNativeActivity with
     * FLAG_ACTIVITY_CLEAR_TOP so the dashboard opens again after the change. The constructor's
     * context must be an Activity, or the cast throws ClassCastException.
     */
    private void applyLocale(int position, View v) {
        LocaleHelper.setLocale(context, localeValues[position]);
        ((Activity)context).finish();
        Intent intent = new Intent(context, DashboardNativeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    // replace the contents of a view (invoked by the layout manager)

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(final LanguageAdapter.LanguageViewHolder holder, final int position) {
        // The row container gets the name as its content description, so a screen reader announces
        // the whole tappable row by it.
        holder.container.setContentDescription(localeNames[position]);
        holder.nameView.setText(localeNames[position]);
        holder.container.setOnClickListener(v -> {
            applyLocale(position, v);
        });
        // The stored locale is read on every bind and compared case-sensitively with this row's
        // code, so only an exact match shows the check. INVISIBLE rather than GONE keeps the
        // icon's space, so names stay aligned.
        String locale = LocaleHelper.getLocale(context);
        boolean isCurrentLocale = locale.equals(localeValues[position]);
        holder.checkIcon.setVisibility(isCurrentLocale ? View.VISIBLE : View.INVISIBLE);
    }
}
