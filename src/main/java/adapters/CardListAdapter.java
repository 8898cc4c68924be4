/*
 * Shows cards as a RecyclerView list of names and reports the tapped row's position to an
 * OnCardSelectListener. The constructor sorts the supplied list in place, so each reported
 * position indexes the sorted order that the caller's own list now has.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.id123.responderid.R;

import java.util.ArrayList;
import java.util.Collections;
import model.Card;


/**
 * Each row binds only the card name; the click handler turns the row's tag back into a position.
 */
public class CardListAdapter extends RecyclerView.Adapter<CardListAdapter.CardViewHolder> {
    private ArrayList<Card> cards;
    private Context context;

    private LayoutInflater inflater;
    private OnCardSelectListener listener;

    public interface OnCardSelectListener {
        void onCardSelected(int position);
    }

    public CardListAdapter(Context context, ArrayList<Card> cards, OnCardSelectListener listener) {
        this.cards = cards;
        // Collections.sort reorders the caller's list itself using Card's natural ordering.
        // Because no copy is made, an index the listener receives can be used directly on the
        // caller's list.
        Collections.sort(cards);
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, final int position) {

        holder.title.setText(cards.get(position).getName());
        // The position is stored as a string tag and parsed back on click, for example "3" back to
        // 3. The tag is rewritten on every bind, so a recycled row always reports its current
        // position.
        holder.root.setTag("" + position);
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = Integer.parseInt((String) view.getTag());
                listener.onCardSelected(pos);
            }
        });

    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.adapter_card_templet_list, parent, false);
        CardViewHolder holder = new CardViewHolder(view);

        return holder;
    }


    public class CardViewHolder extends RecyclerView.ViewHolder {
        private TextView title;

        private RelativeLayout root;

        public CardViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tv_card_name);
            root = (RelativeLayout) itemView.findViewById(R.id.root_layout);
        }
    }

}
