/*
 * Shows a details map as label and value rows. Each value is serialized with Gson and has its
 * quotes removed into a list parallel to the keys, in map iteration order. During binding, any key
 * containing "card.", and any "profile." key outside a fixed set of name and address fields, is
 * shown in a contrast red with the value N/A. Allowed profile keys and plain keys get formatted
 * labels and their stored values. The row count is read from the map on each call, so it assumes
 * the map keeps the size it had when populate ran.
 */
package adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.id123.responderid.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import text.TextFormatter;

import app.common.TextUtils2;
import com.google.gson.Gson;


public class SimpleDetailsAdapter extends RecyclerView.Adapter<SimpleDetailsAdapter.SimpleDetailsViewHolder> {
    private final Context context;
    private final ArrayList<String> keys = new ArrayList<>();
    private final ArrayList<String> values = new ArrayList<>();
    private final Map<String, Object> details;
    /**
     * Only these exact profile keys show their real values; any other profile key shows N/A.
     */
    private final String[] profileFields = {"profile.full_name", "profile.first_name", "profile.last_name",
            "profile.street", "profile.city", "profile.state", "profile.country", "profile.zip"};

    public SimpleDetailsAdapter(Context context, Map<String, Object> details) {
        this.context = context;
        this.details = details;
        populate(details);
    }

    private void populate(Map<String, Object> keys) {
        for (Object key : keys.keySet()) {
            this.keys.add(key.toString());
            // A string "Main St" serializes to quoted text and is stored as Main St. A list keeps
            // its brackets, as in [a,b].
            String value = new Gson().toJson(keys.get(key.toString()));
            this.values.add(value.replace("\"", ""));
        }
    }

    @Override
    public int getItemCount() {
        return details.size();
    }

    @Override
    public void onBindViewHolder(SimpleDetailsAdapter.SimpleDetailsViewHolder holder,
                                 @SuppressLint("RecyclerView") int i) {
        // No divider above the first row.
        holder.divider.setVisibility(i == 0 ? View.INVISIBLE : View.VISIBLE);
        // Restores the layout's default colours, because a recycled holder may still carry the red
        // from a card or unknown profile row.
        holder.keyView.setTextColor(holder.keyColors);
        holder.valueView.setTextColor(holder.valueColors);

        // Checked before the profile prefix, so a key containing both prefixes takes the card
        // path.
        if (this.keys.get(i).contains("card.")) {
            holder.keyView.setTextColor(context.getResources().getColor(R.color.ada_red_color_contrast_4_5));
            holder.keyView.setText(this.keys.get(i).replace("card.","") + ":");
            holder.valueView.setTextColor(context.getResources().getColor(R.color.ada_red_color_contrast_4_5));
            holder.valueView.setText("N/A");
        } else if(this.keys.get(i).contains("profile.")) {

            if (Arrays.asList(profileFields).contains(this.keys.get(i))) {

                // For example, profile.first_name becomes "first name:" before formatLabel is
                // applied.
                holder.keyView.setText(TextUtils2.formatLabel(this.keys.get(i).replace("profile.","").replace("_", " ") + ":"));
                holder.valueView.setText(TextFormatter.format(this.values.get(i)));

            } else {
                holder.keyView.setTextColor(context.getResources().getColor(R.color.ada_red_color_contrast_4_5));
                holder.keyView.setText(this.keys.get(i).replace("profile.","") + ":");
                holder.valueView.setTextColor(context.getResources().getColor(R.color.ada_red_color_contrast_4_5));
                holder.valueView.setText("N/A");
            }

        } else {
            // For example, phone_number becomes "phone number:" before formatLabel is applied.
            holder.keyView.setText(TextUtils2.formatLabel(this.keys.get(i).replace("_", " ") + ":"));
            holder.valueView.setText(this.values.get(i));
        }
    }

    @Override
    public SimpleDetailsAdapter.SimpleDetailsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_request_details, parent, false);
        return new SimpleDetailsAdapter.SimpleDetailsViewHolder(view);
    }

    static class SimpleDetailsViewHolder extends RecyclerView.ViewHolder {

        final TextView keyView;
        final TextView valueView;
        final View divider;
        final ColorStateList keyColors;
        final ColorStateList valueColors;

        SimpleDetailsViewHolder(View itemView) {
            super(itemView);
            this.keyView = itemView.findViewById(R.id.text_key_of_request_details);
            this.valueView = itemView.findViewById(R.id.text_value_of_request_details);
            this.divider = itemView.findViewById(R.id.viewLine);
            // Captured once per holder so that binding can reset colours after red rows.
            this.keyColors = this.keyView.getTextColors();
            this.valueColors = this.valueView.getTextColors();
        }
    }
}
