package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import io.id123.responderid.R;

/**
 * The e-mail rows of the profile screen: the primary address first, then the alternate
 * addresses, each with a remove button, and last the "LAST_LIST_ITEM" entry, shown as the row
 * that adds an address. Taps on a row and on a remove button go to the listener.
 */
public class EmailListAdapter extends RecyclerView.Adapter<EmailListAdapter.EmailViewHolder> {

    /** Marks the last entry of the list: the add-an-address row. */
    private static final String LAST_LIST_ITEM = "LAST_LIST_ITEM";

    private final Context context;
    private final List<String> emails;
    private final OnEmailActionListener listener;

    public EmailListAdapter(Context context, List<String> emails, OnEmailActionListener listener) {
        this.context = context;
        this.emails = emails;
        this.listener = listener;
    }

    public interface OnEmailActionListener {

        /** A row was tapped: 0 is the primary address, the last position the add row. */
        void onEmailItemClick(int position);

        /** The remove button of an alternate address was tapped. */
        void onRemoveEmailClick(int position, String email);
    }

    @Override
    public EmailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_profile_email, parent, false);
        return new EmailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EmailViewHolder holder, int position) {
        String email = emails.get(position);
        if (LAST_LIST_ITEM.equals(email)) {
            holder.emailText.setText(context.getResources().getString(R.string.add_email_address));
            holder.removeButton.setVisibility(View.GONE);
        } else {
            holder.emailText.setText(email);
            // The primary address can be changed but not removed.
            holder.removeButton.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        }
        holder.itemView.setOnClickListener(v -> listener.onEmailItemClick(holder.getAdapterPosition()));
        holder.removeButton.setOnClickListener(v -> {
            int current = holder.getAdapterPosition();
            if (current == RecyclerView.NO_POSITION) {
                return;
            }
            listener.onRemoveEmailClick(current, emails.get(current));
        });
    }

    @Override
    public int getItemCount() {
        return emails.size();
    }

    static class EmailViewHolder extends RecyclerView.ViewHolder {
        final TextView emailText;
        final ImageView removeButton;

        EmailViewHolder(View itemView) {
            super(itemView);
            emailText = itemView.findViewById(R.id.tv_email);
            removeButton = itemView.findViewById(R.id.iv_remove_email);
        }
    }
}
