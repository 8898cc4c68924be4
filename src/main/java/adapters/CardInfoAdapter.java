/*
 * Shows a card's fields as label/value rows in a RecyclerView, one row per CardField. Each bind
 * hides rows whose label names an image or barcode and fills the rest. It then rewrites the value
 * for date-typed fields and for fields carrying a link. Last, it swaps a few English labels for
 * text from the card's own locale.
 */
package adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.common.AppUtils;
import app.common.DateFormatter;

import io.id123.responderid.R;

import java.util.ArrayList;

import model.Card;
import model.CardField;

public class CardInfoAdapter extends RecyclerView.Adapter<CardInfoAdapter.CardInfoViewHolder> {

    private final Context context;
    /**
     * Held as given, not copied; its size is the item count and positions index straight into it.
     */
    private final ArrayList<CardField> fields;
    private final Card card;

    public CardInfoAdapter(Context context, ArrayList<CardField> cardField, Card card) {
        this.context = context;
        this.card = card;
        this.fields = cardField;
    }

    /**
     * Caches one row's views so binding skips repeated lookups; parentLayout is the whole row and
     * is toggled to hide unwanted fields.
     */
    static class CardInfoViewHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView value;
        final LinearLayout parentLayout;

        CardInfoViewHolder(View v) {
            super(v);
            this.label = v.findViewById(R.id.label);
            this.value = v.findViewById(R.id.value);
            this.parentLayout = v.findViewById(R.id.parent_linear_layout);
        }
    }

    // create new views (invoked by the layout manager)
    @Override
    public CardInfoViewHolder onCreateViewHolder(ViewGroup parentView, int viewType) {
        View group_item_view = LayoutInflater.from(context).inflate(R.layout.list_item_card_info, parentView, false);
        return new CardInfoViewHolder(group_item_view);
    }

    @Override
    public int getItemCount() {
        return fields.size();
    }

    /**
     * Replaces the label only when the text already in the view matches one of three English
     * names, ignoring case; any other label is left alone. Strings come from resources for the
     * given locale rather than the device locale. So a label "EXPIRATION" on a card whose locale
     * is fr becomes that locale's expiration_text. It must run after the label is set, since it
     * reads the text back from the view.
     */
    private void localizeLabel(TextView labelView, String locale) {
        if (labelView.getText().toString().equalsIgnoreCase("Expiration"))
        {
            labelView.setText(AppUtils.getLocalizedResources(context, locale).getString(R.string.expiration_text).toString());
        }
        else if (labelView.getText().toString().equalsIgnoreCase("full name"))
        {
            labelView.setText(AppUtils.getLocalizedResources(context, locale).getString(R.string.full_name).toString());
        }
        else if (labelView.getText().toString().equalsIgnoreCase("Barcode"))
        {
            labelView.setText(AppUtils.getLocalizedResources(context, locale).getString(R.string.barcode).toString());
        }
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(final CardInfoViewHolder holder, final int position) {
        try
        {
            if (fields.get(position).getLabel() != null) {
                // Rows labelled "logo image", "thumb image" or "barcode" collapse with GONE and
                // keep whatever text a recycled holder had.
                if (!(fields.get(position).getLabel().equalsIgnoreCase("logo image") || fields.get(position).getLabel().equalsIgnoreCase("thumb image") || fields.get(position).getLabel().equalsIgnoreCase("barcode"))) {
                    // VISIBLE is set explicitly because a recycled holder may have been hidden by
                    // an earlier image or barcode field.
                    holder.parentLayout.setVisibility(View.VISIBLE);
                    holder.label.setText(fields.get(position).getLabel());
                    holder.value.setText(fields.get(position).getValue());
                }
                else {
                    holder.parentLayout.setVisibility(View.GONE);
                }
            } else {
                holder.parentLayout.setVisibility(View.VISIBLE);
                holder.label.setText(fields.get(position).getLabel());
                holder.value.setText(fields.get(position).getValue());
            }
            // Date fields overwrite the raw value just set with the formatted one; if formatting
            // throws, the raw value stays.
            if (fields.get(position).getType() != null) {
                if (fields.get(position).getType().equalsIgnoreCase("date")) {
                    try {
                        holder.value.setText(new DateFormatter().formatDate(fields.get(position).getValue(), fields.get(position).getFormat()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            ViewCompat.setAccessibilityDelegate(holder.value, null);
            try{
                // Website and phone links display the link's own text, while any other type
                // displays the URL as its text. The spoken suffix is " Phone Number" for phone and
                // " Link" otherwise. Any exception here, such as a field whose getLink() returns
                // null, is caught and leaves the value as already bound.
                if(fields.get(position).getLink().getType().equals("website")){
                    AppUtils.setTextWithLink(context, holder.value , fields.get(position).getLink().getText(), fields.get(position).getLink().getUrl(), fields.get(position).getLink().getType());
                    AppUtils.setAccessibilityDescription(holder.value, holder.value.getText().toString() + " Link");
                }else if(fields.get(position).getLink().getType().equals("phone")){
                    AppUtils.setTextWithLink(context, holder.value, fields.get(position).getLink().getText(), fields.get(position).getLink().getUrl(), fields.get(position).getLink().getType());
                    AppUtils.setAccessibilityDescription(holder.value, holder.value.getText().toString() + " Phone Number");
                }else {
                    AppUtils.setTextWithLink(context, holder.value , fields.get(position).getLink().getUrl(), fields.get(position).getLink().getUrl(), fields.get(position).getLink().getType());
                    AppUtils.setAccessibilityDescription(holder.value, holder.value.getText().toString() + " Link");
                }
            }catch (Exception e){

            }
            // card.getLocaleData() must be non-null, or the outer catch ends the bind here, after
            // the row is already filled.
            localizeLabel(holder.label, card.getLocaleData().getLocale());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
