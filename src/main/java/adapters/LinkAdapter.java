/*
 * Shows a list of LinkItem entries as clickable text rows. Each row's text, URL and type go to
 * AppUtils.setClickableText with black as the color. The list is held as given, and its size is
 * the item count.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.id123.responderid.R;

import java.util.List;

import app.common.AppUtils;

import model.LinkItem;

public final class LinkAdapter extends RecyclerView.Adapter<LinkAdapter.LinkViewHolder> {
      private Context context;
      
      private final List<LinkItem> links;
      
      public LinkAdapter(Context mContext, List<LinkItem> mLinks) {
        super();
        this.links = mLinks;
        this.context = mContext;
    }

    @Override
    public int getItemCount() {
          return this.links.size();
      }

    @Override
    public void onBindViewHolder(LinkAdapter.LinkViewHolder mHolder, int position) {
          // The text is set first, then the same text, URL and type are handed to setClickableText
          // with the color #000000.
          mHolder.getLinkText().setText(this.links.get(position).getText());
          AppUtils.setClickableText(this.context, mHolder.getLinkText(), this.links.get(position).getText(), this.links.get(position).getUrl(), this.links.get(position).getType(), Color.parseColor("#000000"));
    }

    @Override
    public LinkAdapter.LinkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
          // Inflates with the parent's context and attachToRoot false, as RecyclerView adds the
          // row itself.
          View contactView = LayoutInflater.from(parent.getContext())
                  .inflate(R.layout.item_menu_list, parent, false);
          return new LinkViewHolder(contactView);
    }

    /**
     * Looks up the tv_link TextView once per inflated row; getLinkText exposes it for binding.
     */
    public final class LinkViewHolder extends RecyclerView.ViewHolder {
        public LinkViewHolder(View itemView) {
            super(itemView);
            View findViewById = itemView.findViewById(R.id.tv_link);
            this.linkText = (TextView)findViewById;
        }
        
        private final TextView linkText;
        
        public final TextView getLinkText() {
              return this.linkText;
        }
    }
}
