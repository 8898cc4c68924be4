/*
 * Shows a card's media images in a RecyclerView and opens a full-screen media activity when one is
 * tapped. Each constructor takes one of two card holder types as the transition target and sorts
 * the media list in place, so positions refer to the sorted order. onBindViewHolder loads each
 * image after layout and shows or hides a placeholder according to the loader's result. A tap
 * passes the current drawable to the MediaTransitionListener for both holder types, then starts
 * the activity with the whole list and the tapped index.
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

import app.common.AppUtils;
import images.ImageLoader;
import model.CardMedia;

public class MediaListAdapter extends RecyclerView.Adapter<MediaListAdapter.MediaViewHolder> {
    private final List<CardMedia> mediaItems;
    private final LayoutInflater inflater;
    private final MediaTransitionListener transitionListener;
    private Context context;
    /**
     * Only one of primaryTarget and secondaryTarget is set, depending on the constructor; the
     * other stays null.
     */
    private CardPagerAdapter2.CardViewHolder primaryTarget;
    private ExtendedCardAdapter.CardViewHolder secondaryTarget;

    MediaListAdapter(Context context, List<CardMedia> items, CardPagerAdapter2.CardViewHolder target, MediaTransitionListener listener) {
        this.context = context;
        this.mediaItems = items;
        this.inflater = LayoutInflater.from(context);
        this.primaryTarget = target;
        this.transitionListener = listener;
        // Sorts the caller's list itself, by CardMedia's natural ordering, since mediaItems refers
        // to the same object.
        Collections.sort(items);
    }

    MediaListAdapter(Context context, List<CardMedia> items, ExtendedCardAdapter.CardViewHolder target, MediaTransitionListener listener) {
        this.context = context;
        this.mediaItems = items;
        this.inflater = LayoutInflater.from(context);
        this.secondaryTarget = target;
        this.transitionListener = listener;
        Collections.sort(items);
    }

    @Override
    public void onBindViewHolder(final MediaViewHolder holder, final int position) {
        // Items with a null media URL get no image load, click listener or accessibility
        // description.
        if (mediaItems.size() > 0 && mediaItems.get(position).getMediaUrl() != null) {
            // Load after layout so the view's measured size is available
            holder.imageView.post(new Runnable() {
                @Override
                public void run() {
                    // Height is passed before width, both taken from the view once it has been
                    // measured.
                    ImageLoader.getInstance().loadImage(mediaItems.get(position).getMediaUrl(), holder.imageView, holder.imageView.getHeight(),
                            holder.imageView.getWidth(), 0, new ImageLoader.ImageLoadCallback() {
                        @Override
                        public void onLoadFailed() {
                            // On failure the background and placeholder are shown; a successful
                            // load hides them again.
                            holder.backgroundView.setVisibility(View.VISIBLE);
                            holder.placeholderView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoaded(Bitmap bitmap) {
                            holder.backgroundView.setVisibility(View.GONE);
                            holder.placeholderView.setVisibility(View.GONE);
                        }
                    });
                }
            });
            holder.imageView.setOnClickListener(v -> openMediaScreen(holder, position, v));
            // The description uses a 1-based index; for example, the third of five items gives 3
            // and 5.
            AppUtils.setAccessibilityDescription(holder.imageView, context.getString(R.string.media_card_position, position+1, getItemCount()));
        }
    }

    /**
     * Both bind methods are always called, one with a null target, so listener implementations
     * receive null for the holder type not in use.
     */
    private void openMediaScreen(MediaViewHolder holder, int position, View v) {
        transitionListener.bindPrimaryImage(primaryTarget, holder.imageView.getDrawable());
        transitionListener.bindSecondaryImage(secondaryTarget, holder.imageView.getDrawable());
        Intent i = new Intent(context, MediaScreenActivity.class);
        // The list is cast to Serializable, so it has to be a serializable implementation such as
        // ArrayList, or the cast throws ClassCastException.
        i.putExtra("MEDIA_LIST", (Serializable) mediaItems);
        i.putExtra("SELECT_DATA_POSITION", position);
        context.startActivity(i);
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_card_media_file, parent, false);
        return new MediaViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return mediaItems.size();
    }

    class MediaViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        private final ImageView placeholderView;
        private final View backgroundView;

        MediaViewHolder(View itemView) {
            super(itemView);
            backgroundView = itemView.findViewById(R.id.view_bg_image_media);
            placeholderView = itemView.findViewById(R.id.media_placeholder);
            imageView = itemView.findViewById(R.id.image_view);
        }
    }

    /**
     * Lets the host show the tapped image in the card holder during the transition; each method
     * matches the holder type of one constructor.
     */
    public interface MediaTransitionListener {
        void bindPrimaryImage(CardPagerAdapter2.CardViewHolder holder, Drawable drawable);

        void bindSecondaryImage(ExtendedCardAdapter.CardViewHolder target, Drawable drawable);
    }
}
