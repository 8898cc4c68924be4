/*
 * Shows a list of Card items in a RecyclerView, one inflated row per card, and reports taps back
 * to an OnCardClickListener. Each bind writes the row's position into the root layout's tag as
 * text, and the shared click handler parses that tag back into an int for the listener. The status
 * line appears only for cards whose status is not valid, in red with the status label.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.id123.responderid.R
import model.Card

class CardsAdapter(
    mContext: Context,
    cardList: ArrayList<Card>?,
    listener: OnCardClickListener
) : RecyclerView.Adapter<CardsAdapter.CardViewHolder>() {
    private val inflater: LayoutInflater
    private val context: Context
    private var cards: ArrayList<Card>
    private val listener: OnCardClickListener

    /**
     * Reads back the position stored by onBindViewHolder, so a tag of "3" reaches the listener as
     * 3. A tag that isn't a numeric String would throw here.
     */
    private fun onCardClick(view:View) {
        listener.onCardSelected((view.getTag() as String).toInt())

    }

    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        i: Int
    ): CardViewHolder {
        val v: View = inflater.inflate(R.layout.layout_my_cards_adapter, viewGroup, false)
        return CardViewHolder(v)
    }

    override fun getItemCount(): Int {
        return cards.size
    }

    override fun onBindViewHolder(
        cardViewHolder: CardViewHolder,
        i: Int
    ) {
        cardViewHolder.getInstituteNameView().setText(cards.get(i).instituteName)
        cardViewHolder.getCardNameView().setText(cards.get(i).cardName)
        cardViewHolder.getCardTypeView().setText(cards.get(i).cardType)
        // The position is stored as a String because onCardClick casts the tag to String before
        // parsing it.
        cardViewHolder.getRootLayout().setTag("" + i)
        // Screen readers hear the institute name followed directly by the button string, with no
        // separator between them.
        cardViewHolder.getRootLayout()
            .setContentDescription(cards.get(i).instituteName + context.getString(R.string.button))
        cardViewHolder.getRootLayout().setOnClickListener { v -> onCardClick(v) }
        // Both branches set visibility because row views are recycled. Without the else, a row
        // first bound to an invalid card would keep its red status when reused for a valid one.
        if (!cards[i].status.isValid) {
            cardViewHolder.getCardStatusView().setVisibility(View.VISIBLE)
            cardViewHolder.getCardStatusView().setText(cards[i].status.label.toString())
            cardViewHolder.getCardStatusView()
                .setTextColor(context.getResources().getColor(R.color.red))
        } else {
            cardViewHolder.getCardStatusView().setVisibility(View.GONE)
        }
    }

    /**
     * Looks up the five row views once per inflated row, so each bind reuses them instead of
     * searching the layout again.
     */
    inner class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val instituteNameView: TextView
        private val cardNameView: TextView
        private val cardTypeView: TextView
        private val cardStatusView: TextView
        private val rootLayout: LinearLayout

        init {
            instituteNameView = itemView.findViewById<View>(R.id.institute_name) as TextView
            cardNameView = itemView.findViewById<View>(R.id.card_name) as TextView
            cardTypeView = itemView.findViewById<View>(R.id.card_type) as TextView
            cardStatusView = itemView.findViewById<View>(R.id.card_status) as TextView
            rootLayout = itemView.findViewById<View>(R.id.root_layout) as LinearLayout
        }

        fun getRootLayout(): LinearLayout {
            return rootLayout
        }

        fun getCardNameView(): TextView {
            return cardNameView
        }

        fun getCardStatusView(): TextView {
            return cardStatusView
        }

        fun getCardTypeView(): TextView {
            return cardTypeView
        }

        fun getInstituteNameView(): TextView {
            return instituteNameView
        }
    }

    interface OnCardClickListener {
        fun onCardSelected(position: Int)
    }

    init {
        inflater = LayoutInflater.from(mContext)
        context = mContext
        // A null list becomes an empty one, so getItemCount returns 0. A non-null list is kept as
        // the caller's own object, not a copy.
        cards = if (cardList == null) ArrayList() else cardList
        this.listener = listener
    }
}
