/*
 * Shows a card's media as image thumbnails and sorts the list in place by CardMedia's natural
 * order on construction. Items with an image URL load a preview sized to the ImageView once it is
 * laid out. A background and placeholder stay shown until that load succeeds, and items without a
 * URL show only the placeholder. Tapping a thumbnail hands its current drawable to the listener,
 * then opens MediaScreenActivity with the whole list and the tapped position.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorbedex.dorbedex.MediaScreenActivity;

import io.id123.responderid.R;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;


import model.CardMedia;
import images.ImageLoader;

public class MediaFileAdapter extends RecyclerView.Adapter<MediaFileAdapter.MediaFileViewHolder> {

    private final LayoutInflater inflater;
    private final List<CardMedia> mediaItems;
    private final Context  context;
    public final MediaSelectListener listener;

    public MediaFileAdapter(Context context, List<CardMedia> mediaItems, MediaSelectListener listener) {
        this.mediaItems = mediaItems;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        // Sorts the caller's own list, so positions here and in the opened screen both follow the
        // sorted order; CardMedia must be Comparable or this throws.
        Collections.sort(mediaItems);
        this.context = context;
    }

    class MediaFileViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        private final ImageView placeholder;
        private final View background;

        MediaFileViewHolder(View itemView) {
            super(itemView);
            this.background = itemView.findViewById(R.id.view_bg_image_media);
            this.placeholder = itemView.findViewById(R.id.media_placeholder);
            this.imageView = itemView.findViewById(R.id.image_view);
            
        }

        
    }

    @Override
    public void onBindViewHolder(final MediaFileViewHolder holder, final int position) {
        if (mediaItems.size() > 0 && mediaItems.get(position).getImageUrl() != null) {
            // Posting defers the load until after layout, so the view's laid-out height and width
            // are what the loader receives.
            holder.imageView.post(() -> loadPreview(position, holder));
            holder.imageView.setOnClickListener(view -> onItemClick(holder, position, view));
        } else {
            // Click listener and image are cleared because a recycled holder may still carry them
            // from an earlier item with a URL.
            holder.imageView.setOnClickListener(null);
            holder.imageView.setImageDrawable(null);
            holder.background.setVisibility(View.VISIBLE);
            holder.placeholder.setVisibility(View.VISIBLE);
        }
    }

    private void onItemClick(MediaFileViewHolder holder, int position, View view) {
        try {
            // The drawable is whatever the ImageView holds at tap time and may be null if no image
            // has been set yet.
            this.listener.onImageSelected(holder.imageView.getDrawable());
            Intent intPopulateFields = new Intent(context, MediaScreenActivity.class);
            // send data to new activity
            intPopulateFields.putExtra("MEDIA_LIST", (Serializable) this.mediaItems);
            intPopulateFields.putExtra("SELECT_DATA_POSITION", position);
            context.startActivity(intPopulateFields);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface MediaSelectListener {
          void onImageSelected(Drawable imageBitmap);
    }

    @Override
    public MediaFileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_card_media_file, parent, false);
        return new MediaFileViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.mediaItems.size();
    }

    /**
     * Height is passed before width. Failure shows the background and placeholder; success hides
     * both so the bitmap shows through, which also resets a recycled holder.
     */
    private void loadPreview(int position, MediaFileViewHolder holder) {
        ImageLoader.getInstance().loadImage(mediaItems.get(position).getImageUrl(), holder.imageView, holder.imageView.getHeight(), holder.imageView.getWidth(), 0, new ImageLoader.ImageLoadCallback() {
            @Override
            public void onLoadFailed() {
                holder.background.setVisibility(View.VISIBLE);
                holder.placeholder.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoaded(Bitmap bitmap) {
                holder.background.setVisibility(View.GONE);
                holder.placeholder.setVisibility(View.GONE);
            }
        });
    }
}
