/*
 * Lists cards with their name and type and marks one row with a right-hand icon. Before any tap,
 * the marked row is the card whose id matches the stored ID_CARD_WIDGETS_CARD_ID preference; after
 * a tap, it is the tapped row. For the marked row, binding runs a CardWidgetRenderer and tells the
 * CardWidgetCallback whether the row's name contains the localised expired string. A tap only
 * records the position and rebinds all rows, so every marking decision is made in
 * onBindViewHolder.
 */
package adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.id123.responderid.R;

import java.util.ArrayList;

import widget.CardWidgetCallback;
import widget.CardWidgetRenderer;
import model.Card;
import prefs.SharedPreferenceData;

public class CardWidgetAdapter extends RecyclerView.Adapter<CardWidgetAdapter.CardWidgetViewHolder> {
    /**
     * Once set by a tap, this never goes back to false, so clickedPosition decides the marked row
     * on every later bind.
     */
    private boolean itemClicked = false;
    private int clickedPosition = 0;
    private final Context context;
    private final ArrayList<Card> cards;
    private final CardWidgetCallback callback;
    private final SharedPreferenceData preferences;

    /**
     * Constructor
     *
     * @param context  application context
     * @param cards    list of cards
     * @param callback listener
     */
    public CardWidgetAdapter(Context context, ArrayList<Card> cards, CardWidgetCallback callback) {
        this.context = context;
        this.cards = cards;
        this.callback = callback;
        // The stored card id is read through this on every bind, so a change to that preference
        // shows at the next rebind.
        preferences = new SharedPreferenceData();
    }

    @Override
    public CardWidgetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayout = LayoutInflater.from(context).inflate(R.layout.item_widgets_card_name, parent, false);
        return new CardWidgetViewHolder(itemLayout);
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    /**
     * The lint suppression covers capturing the bind-time position in the click listener. That
     * value stays current because every bind installs a fresh listener.
     */
    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(final CardWidgetViewHolder holder, final int position) {
        holder.cardLayout.setContentDescription(cards.get(position).getName());
        holder.nameText.setText(cards.get(position).getName());
        holder.typeText.setText(cards.get(position).getType());

        // The comparison ignores case, so ids that differ only in letter case count as the stored
        // card.
        if (cards.get(position).getCardId().equalsIgnoreCase(preferences.getString(context, "ID_CARD_WIDGETS_CARD_ID"))) {
            holder.rightIcon.setVisibility(View.VISIBLE);
            // Expiry is judged from the name text set a few lines above. A name containing the
            // localised expired string gives setExpired(true); any other name gives false.
            if (holder.nameText.getText().toString().contains(context.getResources().getString(R.string.expired))) {
                callback.setExpired(true);
            } else {
                callback.setExpired(false);
            }
            CardWidgetRenderer renderer = new CardWidgetRenderer();
            // Rendering is part of binding, so it runs again each time this row is rebound,
            // including after every tap's notifyDataSetChanged.
            renderer.render(context, position, cards, preferences);
        } else {
            holder.rightIcon.setVisibility(View.INVISIBLE);
        }

        holder.cardLayout.setOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View view) {
                                                     itemClicked = true;
                                                     clickedPosition = position;
                                                     // A full rebind is needed because the row that was
                                                     // marked before, possibly at another position, must
                                                     // hide its icon again.
                                                     CardWidgetAdapter.this.notifyDataSetChanged();
                                                 }
                                             }
        );

        // After any tap, this block overrides the preference-based state above: only the clicked
        // row keeps the check. If it is also the stored card, setExpired is called twice with
        // the same value.
        if (itemClicked) {
            if (position == clickedPosition) {
                holder.rightIcon.setVisibility(View.VISIBLE);
                CardWidgetRenderer renderer = new CardWidgetRenderer();
                renderer.render(context, position, cards, preferences);
                if (holder.nameText.getText().toString().contains(context.getResources().getString(R.string.expired))) {
                    callback.setExpired(true);
                } else {
                    callback.setExpired(false);
                }
            } else {
                holder.rightIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    static class CardWidgetViewHolder extends RecyclerView.ViewHolder {

        final LinearLayout cardLayout;
        final TextView nameText;
        final TextView typeText;
        final ImageView rightIcon;

        CardWidgetViewHolder(View view) {
            super(view);
            cardLayout = view.findViewById(R.id.linear_card_name);
            nameText = view.findViewById(R.id.card_name);
            typeText = view.findViewById(R.id.card_type);
            rightIcon = view.findViewById(R.id.icon_right);
        }
    }
}
