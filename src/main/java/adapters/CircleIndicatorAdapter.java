/*
 * Draws one circle indicator per card, fills the circle at selectedPosition, and reports a tapped
 * index through an IntCallback. selectedPosition is fixed when the adapter is built. A tap
 * therefore fills only the tapped circle and leaves any earlier filled circle as it is; the
 * listener is told the new index.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import io.id123.responderid.R;

import java.util.ArrayList;

import app.common.IntCallback;
import model.Card;

public class CircleIndicatorAdapter extends RecyclerView.Adapter<CircleIndicatorAdapter.CircleViewHolder> {

    /**
     * Final: the filled circle changes only when a new adapter is built with another index.
     */
    private final int selectedPosition;
    private final ArrayList<Card> items;
    private final IntCallback listener;
    private Context context;
    private LayoutInflater inflater;

    /**
     * Constructor
     *
     * @param context         application context
     * @param items           items data
     * @param selectedPosition current selected item
     * @param indexCallback   listener
     */
    public CircleIndicatorAdapter(Context context, ArrayList<Card> items, int selectedPosition, IntCallback indexCallback) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.selectedPosition = selectedPosition;
        this.listener = indexCallback;
    }

    @Override
    public CircleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayout = inflater.inflate(R.layout.item_circle_imageview, parent, false);

        return new CircleViewHolder(itemLayout);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final CircleViewHolder holder, final int position) {
        // set content description
        if (position == (items.size() - 1)) {
            holder.icon.setContentDescription(context.getResources().getString(R.string.go_to_additional_card_option));
        } else {
            holder.icon.setContentDescription(context.getResources().getString(R.string.go_to_particular_card) + (position + 1));
        }
        // The background is set on every bind in both branches, so a recycled view never keeps a
        // fill from its previous position.
        if (selectedPosition == position) {
            holder.icon.setBackground(context.getResources().getDrawable(R.drawable.tab_indicator_background_circle));
        } else {
            holder.icon.setBackground(context.getResources().getDrawable(R.drawable.tab_indicator__selector_circular));
        }
        // Listener
        holder.icon.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View view) {
                                               // The circle is filled before the listener runs and
                                               // without a rebind, so the tap shows at once.
                                               holder.icon.setBackground(context.getResources().getDrawable(R.drawable.tab_indicator_background_circle));
                                               listener.onIndexChanged(position);
                                           }
                                       }
        );
    }

    public static class CircleViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;

        CircleViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon_image_view);
        }
    }
}
