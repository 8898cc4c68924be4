/*
 * Shows a card's media as full images and sorts the given list in place on construction. Each item
 * with an image URL loads into its ImageView after layout and gets a generic "image" accessibility
 * description. The load callbacks do nothing, so neither success nor failure changes the row.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.common.AppUtils;

import io.id123.responderid.R;

import java.util.Collections;
import java.util.List;


import model.CardMedia;
import images.ImageLoader;

public class MediaImageAdapter extends RecyclerView.Adapter<MediaImageAdapter.MediaImageViewHolder> {

    private final List<CardMedia> mediaItems;
    private Context  context;

    public MediaImageAdapter(Context   context, List<CardMedia> mediaItems) {
        this.mediaItems = mediaItems;
        this.context = context;
        Collections.sort(mediaItems);
    }

    class MediaImageViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        
        MediaImageViewHolder(View itemView) {
            super(itemView);
            this.imageView = itemView.findViewById(R.id.iv_image);
            
        }

        
    }

    @Override
    public int getItemCount() {
        return this.mediaItems.size();
    }

    @Override
    public void onBindViewHolder(final MediaImageViewHolder holder, int position) {
        // Items with a null URL get no changes at all in this bind.
        if (mediaItems.size() > 0 && mediaItems.get(position).getImageUrl() != null) {
            // Posting delays the load until the view has a measured height and width; height goes
            // to the loader first.
            holder.imageView.post(new Runnable() {
                @Override
                public void run() {
                    ImageLoader.getInstance().loadImage(mediaItems.get(position).getImageUrl(), holder.imageView, holder.imageView.getHeight(), holder.imageView.getWidth(), 0, new ImageLoader.ImageLoadCallback() {
                        @Override
                        public void onLoadFailed() {}
                        @Override
                        public void onLoaded(Bitmap bitmap) {}
                    });
                }
            });
            // Set at once rather than on load, so the description is present while the image is
            // still loading.
            AppUtils.setAccessibilityDescription(holder.imageView, context.getString(R.string.image));
        }
    }

    @Override
    public MediaImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_card_media_image, parent, false);
        return new MediaImageViewHolder(view);
    }
}
