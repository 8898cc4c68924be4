/*
 * Binds the rows of one card into a RecyclerView: each CardItem fills a row with up to four
 * label/value pairs, a primary name, a profile photo, a signature area and, for some rows, a
 * nested horizontal media list. The field position is the card's place in cards2 and in the pager,
 * while the index passed to each bind is the row within this card. Every tap first compares
 * position with pagerState.size2(); on any other page it moves pageController one step toward this
 * card, and on the current page it runs the action. The adapter registers itself on the Otto bus
 * so orientation events can ask cardFlipper to rotate or flip the card. The static fields
 * rotationDegrees, flipping and popupHelper are shared by every instance of the adapter.
 */
package adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.nav.CardListener;


import app.fragments.CreateCardAddSignatureFragment;

import io.id123.responderid.R;


import app.common.AppDialogs;
import app.common.AppUtils;
import app.common.DialogCallback;



import app.auth.BusProvider;

import app.auth2.CardListCallback;
import app.auth2.ChangeCallback;
import app.auth2.FlagCheck;
import app.auth2.ProgressView;
import app.auth2.Sized;

import v1.CardItem;

import w1.CardSettings;



import app.db.DashboardDatabase;

import java.util.ArrayList;
import app.events.OrientationEvent;
import images.ImageLoader;
import model.Card;
import organizations.Organization;
import prefs.SharedPreferenceData;
import session.UserSession;
import signature.BitmapCache;
import com.squareup.otto.Subscribe;

public class ExtendedCardAdapter extends RecyclerView.Adapter<ExtendedCardAdapter.CardViewHolder>
        implements MediaListAdapter.MediaTransitionListener {

    private final Context context;
    private final boolean darkTheme;
    /**
     * Despite its name, this object is only asked whether a signature bitmap exists for the card,
     * which decides if signature taps do anything.
     */
    private final BitmapCache permissionHelper;
    private final boolean ownerCard;
    private final boolean singleRow;
    private final CardListCallback cardFlipper;
    /**
     * Opaque pager data that this adapter passes unchanged to cardFlipper when it loads or updates
     * the card.
     */
    private final CardPagerAdapter.CardHolder cardData;
    private final Card profile;
    /**
     * size2() is read as the pager's current card index; every click handler compares it with
     * position.
     */
    private final Sized pagerState;
    private final String title;
    private final boolean showMedia;
    private final String mediaName;
    private final String subtitle;
    private final String footerText;
    private final String textColor;
    private final String accentColor;
    private final String labelBackgroundColor;
    private final String labelTextColor;
    private final String labelText;
    private final LayoutInflater inflater;
    private final boolean showHidden;
    private final SharedPreferenceData preferenceData;
    private final boolean allowCopy;
    private final boolean showPhoto;
    private final boolean showPlaceholder;
    private final boolean editable;
    /**
     * Index of this card in cards2 and in the pager. It is fixed for the adapter's life and is not
     * the RecyclerView row index passed to onBindViewHolder.
     */
    private final int position;
    private final ProgressView pageController;
    /**
     * Full card list shared with the pager; this adapter reads only the entry at position, but
     * passes the whole list to cardFlipper.
     */
    private ArrayList<Card> cards2;
    /**
     * One CardItem per row, so getItemCount follows its size; updateItems replaces it with a copy.
     */
    private ArrayList<CardItem> items;
    private boolean showHeader = false;
    private boolean showFooter = false;
    private boolean compact = false;
    private String profileKey;
    /**
     * Opacity applied to each field that is shown, and to the photo and card name in some
     * branches.
     */
    private float alphaLevel = 1.0f;

    /**
     * Only ever set to 0, and only when row 0 is bound.
     */
    private int selectedIndex = 0;
    /**
     * Static, so it holds the last copy menu opened by any instance; binding any row dismisses it.
     */
    private static MenuPopupHelper popupHelper;
    private boolean menuOpen;
    /**
     * Set by applyImageFade when the card's display settings hide the photo; it then blocks
     * network photo loads and the enlarge dialog. It keeps its previous value when applyImageFade
     * is not called.
     */
    boolean imageHidden = false;
    private DashboardDatabase preferenceStore;
    /**
     * Static angle last chosen from an orientation event (0, 90 or 270); openCard reuses it when a
     * flip starts from a photo tap.
     */
    public static int rotationDegrees;
    /**
     * Static flag written by each FlagCheck callback from cardFlipper. For 0 and 180 degree
     * events, its negation is passed as the flip argument.
     */
    private static boolean flipping;
    private FragmentActivity host;
    private boolean suppressClick = false;
    private String backgroundColor;
    private String textColorHex;
    private CardListener listener;
    private Activity activity;
    /**
     * Single flag shared by all ten field views: a long click sets it, and the next ACTION_DOWN or
     * a swallowed ACTION_UP clears it.
     */
    private boolean longPressed;
    /**
     * Clears any bitmap before setting the placeholder resource, so an image drawn from a bitmap
     * does not stay on the view.
     */
    private static void resetImage(ImageView profileImage) {
        profileImage.setImageBitmap(null);
        profileImage.setImageResource(R.drawable.place_holder_profile_icon_gray_white_background);

    }

    /**
     * Keeps all display options as fields and builds its own BitmapCache, SharedPreferenceData and
     * DashboardDatabase. The context must be both a FragmentActivity and an Activity, because it
     * is cast to each; any other context throws ClassCastException here.
     */
    ExtendedCardAdapter(Context context,
                        ArrayList<Card> cards,
                        ArrayList<CardItem> items,
                        Card profile,
                        String profileKey,
                        String title,
                        boolean ownerCard,
                        boolean showMedia,
                        String mediaName,
                        String subtitle,
                        String footerText,
                        boolean darkTheme,
                        boolean allowCopy,
                        boolean showPhoto,
                        boolean showPlaceholder,
                        Object labelText,
                        String textColor,
                        String labelBackgroundColor,
                        String labelTextColor,
                        String accentColor,
                        boolean editable,
                        boolean showHidden,
                        CardPagerAdapter.CardHolder cardData,
                        int position,
                        boolean singleRow,
                        ProgressView pageController,
                        CardListCallback cardFlipper, Sized pagerState, boolean showHeader, boolean showFooter, boolean compact, float alphaLevel, String backgroundColor,String textColorHex, CardListener listener) {
        this.context = context;
        this.host = (FragmentActivity) context;
        this.singleRow = singleRow;
        this.pageController = pageController;
        this.cardFlipper = cardFlipper;
        this.cardData = cardData;
        this.position = position;
        this.profile = profile;
        this.profileKey = profileKey;
        this.title = title;
        this.showMedia = showMedia;
        this.textColor = textColor;
        this.editable = editable;

        this.accentColor = accentColor;
        this.labelBackgroundColor = labelBackgroundColor;
        this.labelTextColor = labelTextColor;
        // A null labelText stays null; any other value is turned into its string form.
        this.labelText = labelText == null ? null : String.valueOf(labelText);
        this.ownerCard = ownerCard;
        this.darkTheme = darkTheme;

        this.allowCopy = allowCopy;
        this.showPhoto = showPhoto;
        this.showPlaceholder = showPlaceholder;
        this.mediaName = mediaName;
        this.subtitle = subtitle;
        this.footerText = footerText;
        this.cards2 = cards;
        this.items = items;
        this.showHidden = showHidden;
        // One inflater from the given context is reused for every row in onCreateViewHolder.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.pagerState = pagerState;
        this.showFooter = showFooter;
        this.showHeader = showHeader;
        this.compact = compact;
        this.permissionHelper = new BitmapCache();
        this.preferenceData = new SharedPreferenceData();
        this.alphaLevel = alphaLevel;
        // Registering here is what lets onOrientationChange receive OrientationEvent posts for as
        // long as the bus holds this adapter.
        BusProvider.getBus().register(this);
        this.backgroundColor = backgroundColor;
        this.textColorHex = textColorHex;
        this.listener = listener;
        activity = (Activity) context;
        preferenceStore = new DashboardDatabase(context);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindCard(final CardViewHolder holder, int index) {
        // Built from the text currently in mediaLabel, not from its old description, so repeated
        // binds do not append the suffix twice.
        AppUtils.setAccessibilityDescription(holder.mediaLabel, holder.mediaLabel.getText().toString() + context.getString(R.string.Heading));


        try {
            // Token lookup goes through the card at position rather than the row, so every row of
            // this adapter gets the same result.
            ArrayList<String> tokens = preferenceStore.getSsoTokens();
            String userToken = preferenceStore.getTokenByIid(cards2.get(position).getIid());

            // The fade settings apply only when the card's token is missing from the SSO token
            // list. Any exception from the store is printed and binding continues, with
            // imageHidden left as it was.
            if (!tokens.contains(userToken))
                applyImageFade(holder.cardName, holder.labelFirst, holder.valueFirst, holder.labelSecond, holder.valueSecond, holder.labelThird, holder.valueThird, holder.labelFourth, holder.valueFourth, holder.primaryName, holder.profileImage, holder.signatureImage, holder.missingSignatureText, cards2.get(position));
        } catch (Exception e) {
            e.printStackTrace();
        }


            // Each setTextColor parses the string again. A malformed value makes Color.parseColor
            // throw IllegalArgumentException, which leaves bindCard and skips the rest of the row.
            if (!AppUtils.isEmptyOrNull(textColor)) {
                holder.lineView.setBackgroundColor(Color.parseColor(textColor));
                holder.primaryName.setTextColor(Color.parseColor(textColor));
                holder.labelFirst.setTextColor(Color.parseColor(textColor));
                holder.valueFirst.setTextColor(Color.parseColor(textColor));
                holder.labelSecond.setTextColor(Color.parseColor(textColor));
                holder.valueSecond.setTextColor(Color.parseColor(textColor));
                holder.labelThird.setTextColor(Color.parseColor(textColor));
                holder.valueThird.setTextColor(Color.parseColor(textColor));
                holder.labelFourth.setTextColor(Color.parseColor(textColor));
                holder.valueFourth.setTextColor(Color.parseColor(textColor));
                holder.mediaLabel.setTextColor(Color.parseColor(textColor));
            }

            // Runs after the textColor block, so when textColorHex is set it overrides textColor
            // on every text view it touches; lineView keeps textColor.
            applyHeaderColor(holder);


            if (!AppUtils.isEmptyOrNull(backgroundColor)) {
                holder.background.setBackgroundColor(Color.parseColor(backgroundColor));
                // Alpha is reset to fully opaque only in this branch; the theme fallback below
                // leaves the view's alpha as it was.
                holder.background.setAlpha(1);
            } else {
                holder.background.setBackgroundColor(darkTheme ? context.getResources().getColor(R.color.black_color) : context.getResources().getColor(R.color.white));
            }

        if (!AppUtils.isEmptyOrNull(title)) {
            // The gray title is used only when copying is not allowed and the layout is not
            // compact.
            if (!allowCopy && !compact){
                holder.cardName.setTextColor(context.getResources().getColor(R.color.light_gray_final));
            }
            holder.cardName.setVisibility(View.VISIBLE);
            holder.cardName.setText(title);
            holder.cardName.setContentDescription(title);
        } else {
            holder.cardName.setVisibility(View.GONE);
        }


        // labelText is null when no label was passed, and then fails this check.
        if (!AppUtils.isEmptyOrNull(labelText)) {
            holder.moderationText.setVisibility(View.VISIBLE);
            holder.moderationText.setText(labelText);
            if (!AppUtils.isEmptyOrNull(labelBackgroundColor)) {
                holder.moderationText.setBackgroundColor(Color.parseColor(labelBackgroundColor));
            } else {
                holder.moderationText.setBackgroundColor(context.getResources().getColor(android.R.color.holo_orange_dark));
            }
            if (!AppUtils.isEmptyOrNull(labelTextColor)) {
                holder.moderationText.setTextColor(Color.parseColor(labelTextColor));
            } else {
                holder.moderationText.setTextColor(context.getResources().getColor(android.R.color.black));
            }
        } else {
            holder.moderationText.setVisibility(View.GONE);
        }
        // Number of labels shown on the first item
        int labelCount = 0;
        // labelCount is assigned 1 here rather than incremented, and the later pairs add to it
        // only on row 0. Example: row 0 with first, second and fourth labels gives 1, then 2, then
        // 3; any other row stays at 0.
        if (!AppUtils.isEmptyOrNull(items.get(index).getLabelFirst())) {
            holder.labelFirst.setVisibility(View.VISIBLE);
            holder.labelFirst.setAlpha(alphaLevel);
            holder.labelFirst.setText(items.get(index).getLabelFirst());
            AppUtils.setAccessibilityDescription(holder.labelFirst, items.get(index).getLabelFirst() + context.getString(R.string.Heading));
            // Runs after setText, so a label reading "Full Name" in any case is replaced by the
            // localized string for the profile's language code, and its accessibility description
            // is replaced too.
            if (items.get(index).getLabelFirst().equalsIgnoreCase("full name")) {
                holder.labelFirst.setText(AppUtils.getLocalizedResources(context, profile.getDetails().getLanguageCode()).getString(R.string.full_name));
                AppUtils.setAccessibilityDescription(holder.labelFirst, AppUtils.getLocalizedResources(context, profile.getDetails().getLanguageCode()).getString(R.string.full_name) + context.getString(R.string.Heading));
            }
            if (index == 0)
                labelCount = 1;
        } else {
            holder.labelFirst.setVisibility(View.GONE);
        }
        // Shared by the first three pairs: when a value is empty, its label gets a 20 pixel bottom
        // margin instead of sitting on the missing value.
        LinearLayout.LayoutParams parm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parm.setMargins(0, 0, 0, 20);
        // Computed after the color blocks above, so with no textColorHex the fallback is
        // valueFirst's current color, which already reflects textColor when that was set.
        int linkColor = AppUtils.isEmptyOrNull(textColorHex) ? holder.valueFirst.getCurrentTextColor() : Color.parseColor(textColorHex);
        if (!AppUtils.isEmptyOrNull(items.get(index).getValueFirst())) {
            holder.valueFirst.setVisibility(View.VISIBLE);
            holder.valueFirst.setAlpha(alphaLevel);
            // A link object takes priority over the plain value. Website and phone links pass the
            // link's URI as the target and its text as the label.
            if (items.get(index).getLinkFirst() != null) {
                if (items.get(index).getLinkFirst().getType().equals("website")) {
                    // Every branch here, including plain values, uses linkColor, taken from
                    // textColorHex when set. Color.parseColor throws on a malformed color, which
                    // ends the bind; onBindViewHolder only logs it.
                    AppUtils.setClickableText(context, holder.valueFirst, items.get(index).getLinkFirst().getUri(), items.get(index).getLinkFirst().getText(), items.get(index).getLinkFirst().getType(), linkColor);

                } else if (items.get(index).getLinkFirst().getType().equals("phone")) {
                    AppUtils.setClickableText(context, holder.valueFirst, items.get(index).getLinkFirst().getUri(), items.get(index).getLinkFirst().getText(), items.get(index).getLinkFirst().getType(), linkColor);

                } else {
                    // For any other link type the link's text serves as both target and label.
                    AppUtils.setClickableText(context, holder.valueFirst, items.get(index).getLinkFirst().getText(), items.get(index).getLinkFirst().getText(), items.get(index).getLinkFirst().getType(), linkColor);
                }
            } else {
                // Without a link object the raw value is shown and AppUtils finds links by
                // content.
                holder.valueFirst.setText(items.get(index).getValueFirst());
                AppUtils.linkifyByContent(context, holder.valueFirst, linkColor);

            }


        } else {
            holder.valueFirst.setVisibility(View.GONE);
            // Applied only when the value is hidden; a row recycled from one with a hidden value
            // keeps these params, since nothing here restores them.
            holder.labelFirst.setLayoutParams(parm);
        }

        // Same steps as the first pair; a non-empty second label adds one to labelCount on row 0.
        if (!AppUtils.isEmptyOrNull(items.get(index).getLabelSecond())) {
            holder.labelSecond.setVisibility(View.VISIBLE);
            holder.labelSecond.setAlpha(alphaLevel);
            holder.labelSecond.setText(items.get(index).getLabelSecond());
            AppUtils.setAccessibilityDescription(holder.labelSecond, items.get(index).getLabelSecond() + context.getString(R.string.Heading));
            if (items.get(index).getLabelSecond().equalsIgnoreCase("full name")) {
                holder.labelSecond.setText(AppUtils.getLocalizedResources(context, profile.getDetails().getLanguageCode()).getString(R.string.full_name));
                AppUtils.setAccessibilityDescription(holder.labelSecond, AppUtils.getLocalizedResources(context, profile.getDetails().getLanguageCode()).getString(R.string.full_name) + context.getString(R.string.Heading));
            }
            if (index == 0)
                labelCount++;
        } else {
            holder.labelSecond.setVisibility(View.GONE);
        }

        // Same link rules as the first value: website and phone use the URI, other types use the
        // text.
        if (!AppUtils.isEmptyOrNull(items.get(index).getValueSecond())) {
            holder.valueSecond.setVisibility(View.VISIBLE);
            holder.valueSecond.setAlpha(alphaLevel);
            if (items.get(index).getLinkSecond() != null) {
                if (items.get(index).getLinkSecond().getType().equals("website")) {
                    AppUtils.setClickableText(context, holder.valueSecond, items.get(index).getLinkSecond().getUri(), items.get(index).getLinkSecond().getText(), items.get(index).getLinkSecond().getType(), linkColor);
                } else if (items.get(index).getLinkSecond().getType().equals("phone")) {
                    AppUtils.setClickableText(context, holder.valueSecond, items.get(index).getLinkSecond().getUri(), items.get(index).getLinkSecond().getText(), items.get(index).getLinkSecond().getType(), linkColor);
                } else {
                    AppUtils.setClickableText(context, holder.valueSecond, items.get(index).getLinkSecond().getText(), items.get(index).getLinkSecond().getText(), items.get(index).getLinkSecond().getType(), linkColor);
                }
            } else {
                holder.valueSecond.setText(items.get(index).getValueSecond());
                AppUtils.linkifyByContent(context, holder.valueSecond, linkColor);
            }
        } else {
            holder.valueSecond.setVisibility(View.GONE);
            // Same bottom margin rule as for the first label.
            holder.labelSecond.setLayoutParams(parm);
        }

        // Third label, counted into labelCount on row 0 like the second.
        if (!AppUtils.isEmptyOrNull(items.get(index).getLabelThird())) {
            holder.labelThird.setVisibility(View.VISIBLE);
            holder.labelThird.setAlpha(alphaLevel);
            holder.labelThird.setText(items.get(index).getLabelThird());
            AppUtils.setAccessibilityDescription(holder.labelThird, items.get(index).getLabelThird() + context.getString(R.string.Heading));
            if (items.get(index).getLabelThird().equalsIgnoreCase("full name")) {
                holder.labelThird.setText(AppUtils.getLocalizedResources(context, profile.getDetails().getLanguageCode()).getString(R.string.full_name));
                AppUtils.setAccessibilityDescription(holder.labelThird, AppUtils.getLocalizedResources(context, profile.getDetails().getLanguageCode()).getString(R.string.full_name) + context.getString(R.string.Heading));
            }
            if (index == 0)
                labelCount++;
        } else {
            holder.labelThird.setVisibility(View.GONE);
        }

        if (!AppUtils.isEmptyOrNull(items.get(index).getValueThird())) {
            holder.valueThird.setVisibility(View.VISIBLE);
            holder.valueThird.setAlpha(alphaLevel);
            if (items.get(index).getLinkThird() != null) {
                if (items.get(index).getLinkThird().getType().equals("website")) {
                    AppUtils.setClickableText(context, holder.valueThird, items.get(index).getLinkThird().getUri(), items.get(index).getLinkThird().getText(), items.get(index).getLinkThird().getType(), linkColor);
                } else if (items.get(index).getLinkThird().getType().equals("phone")) {
                    AppUtils.setClickableText(context, holder.valueThird, items.get(index).getLinkThird().getUri(), items.get(index).getLinkThird().getText(), items.get(index).getLinkThird().getType(), linkColor);
                } else {
                    AppUtils.setClickableText(context, holder.valueThird, items.get(index).getLinkThird().getText(), items.get(index).getLinkThird().getText(), items.get(index).getLinkThird().getType(), linkColor);
                }
            } else {
                holder.valueThird.setText(items.get(index).getValueThird());
                AppUtils.linkifyByContent(context, holder.valueThird, linkColor);
            }
        } else {
            holder.valueThird.setVisibility(View.GONE);
            // Same bottom margin rule as for the first two labels.
            holder.labelThird.setLayoutParams(parm);
        }


        // Fourth label. With all four labels set on row 0, labelCount reaches 4, which matches
        // none of the expiration checks below that test for 3, 1 or 0.
        if (!AppUtils.isEmptyOrNull(items.get(index).getLabelFourth())) {
            holder.labelFourth.setVisibility(View.VISIBLE);
            holder.labelFourth.setAlpha(alphaLevel);
            holder.labelFourth.setText(items.get(index).getLabelFourth());
            AppUtils.setAccessibilityDescription(holder.labelFourth, items.get(index).getLabelFourth() + context.getString(R.string.Heading));
            if (items.get(index).getLabelFourth().equalsIgnoreCase("full name")) {
                holder.labelFourth.setText(AppUtils.getLocalizedResources(context, profile.getDetails().getLanguageCode()).getString(R.string.full_name));
                AppUtils.setAccessibilityDescription(holder.labelFourth, AppUtils.getLocalizedResources(context, profile.getDetails().getLanguageCode()).getString(R.string.full_name) + context.getString(R.string.Heading));
            }
            if (index == 0)
                labelCount++;
        } else {
            holder.labelFourth.setVisibility(View.GONE);
        }

        if (!AppUtils.isEmptyOrNull(items.get(index).getValueFourth())) {
            holder.valueFourth.setVisibility(View.VISIBLE);
            holder.valueFourth.setAlpha(alphaLevel);
            if (items.get(index).getLinkFourth() != null) {
                if (items.get(index).getLinkFourth().getType().equals("website")) {
                    AppUtils.setClickableText(context, holder.valueFourth, items.get(index).getLinkFourth().getUri(), items.get(index).getLinkFourth().getText(), items.get(index).getLinkFourth().getType(), linkColor);
                } else if (items.get(index).getLinkFourth().getType().equals("phone")) {
                    AppUtils.setClickableText(context, holder.valueFourth, items.get(index).getLinkFourth().getUri(), items.get(index).getLinkFourth().getText(), items.get(index).getLinkFourth().getType(), linkColor);
                } else {
                    AppUtils.setClickableText(context, holder.valueFourth, items.get(index).getLinkFourth().getText(), items.get(index).getLinkFourth().getText(), items.get(index).getLinkFourth().getType(), linkColor);
                }
            } else {
                holder.valueFourth.setText(items.get(index).getValueFourth());
                AppUtils.linkifyByContent(context, holder.valueFourth, linkColor);
            }
        } else {
            // Unlike the first three pairs, an empty fourth value leaves its label's layout params
            // untouched.
            holder.valueFourth.setVisibility(View.GONE);
        }
        // Shown again on every bind so a recycled holder whose photo block was hidden for another
        // row reappears; the branches below may hide it again.
        holder.profileLayout.setVisibility(View.VISIBLE);


        // A remote photo is used only for a row with an image URL, on a card the viewer does not
        // own, whose profile has mobile verification.
        if (!AppUtils.isEmptyOrNull(items.get(index).getImageUrl()) && !ownerCard && profile.getDetails().hasMobileVerification()) {
            // The placeholder is set first so a recycled view does not show the previous row's
            // photo while loading.
            holder.profileImage.setImageResource(R.drawable.place_holder_profile_icon_gray_white_background);
            // Example: row 0 with showMedia on and a media name, singleRow true and labelCount 2
            // gives GONE; the same row with singleRow false gives VISIBLE.
            if (!AppUtils.isEmptyOrNull(mediaName) && index == 0 && showMedia && (labelCount == 3 || (!singleRow))) {
                holder.expirationLayout.setVisibility(View.VISIBLE);
            } else {
                holder.expirationLayout.setVisibility(View.GONE);
            }
            // When the stored photo URL for profileKey matches this row's URL, the stored bytes
            // are decoded and no network load is made.
            if (preferenceStore.getCardPhotoUrl(profileKey).equalsIgnoreCase(items.get(index).getImageUrl())) {
                holder.profileImage.setImageBitmap(AppUtils.decodeBitmap(preferenceStore.getCardImageBytes(profileKey)));
            } else {
                if(!imageHidden){
                    // Posting to the view's queue delays the load so getHeight and getWidth are
                    // read later, after layout has had a chance to size the view.
                    holder.profileImage.post(new Runnable() {
                        @Override
                        public void run() {
                            ImageLoader.getInstance().loadImage(items.get(index).getImageUrl(), holder.profileImage, holder.profileImage.getHeight(), holder.profileImage.getWidth(), R.drawable.place_holder_profile_icon_gray_white_background, new ImageLoader.ImageLoadCallback() {
                                @Override
                                public void onLoadFailed() {
                                    try {
                                        ImageLoader.getInstance().loadImage(preferenceStore.getCardPhotoUrl(profileKey), holder.profileImage, holder.profileImage.getHeight(), holder.profileImage.getWidth(), R.drawable.place_holder_profile_icon_gray_white_background);
                                    } catch (Exception e) {
                                    }
                                }

                                @Override
                                public void onLoaded(Bitmap bitmap) {
                                    // The bitmap is saved with this row's URL, so the next bind
                                    // takes the cache branch above. Any failure while saving is
                                    // ignored.
                                    host.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                preferenceStore.saveCardImage(profileKey, items.get(index).getImageUrl(), AppUtils.bitmapToPngBytes(bitmap));
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    });
                }else {
                    // When applyImageFade hid the photo, no load starts and the placeholder stays.
                    holder.profileImage.setImageResource(R.drawable.place_holder_profile_icon_gray_white_background);
                }

            }
        } else {
            // This branch checks the card at position, while the condition above checks profile.
            if (!cards2.get(position).getDetails().hasMobileVerification()) {
                if (index == 0) {
                    if (!AppUtils.isEmptyOrNull(mediaName) && showMedia && (labelCount == 3 || (!singleRow))) {
                        holder.expirationLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.expirationLayout.setVisibility(View.GONE);
                    }
                }
                // Only row 0 keeps the photo block; later rows of an unverified card hide it.
                if (index == 0) {
                    if (showPlaceholder) holder.profileImage.setImageResource(R.drawable.place_holder_profile_icon_gray_white_background);
                    holder.profileImage.setAlpha(alphaLevel);
                    holder.cardName.setAlpha(alphaLevel);
                } else {
                    holder.profileLayout.setVisibility(View.GONE);
                }
            } else {
                // For the owner's own verified card, the expiration block depends only on
                // labelCount being 3, whatever the media settings.
                if (index == 0 && ownerCard) {
                    if (labelCount == 3) {
                        holder.expirationLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.expirationLayout.setVisibility(View.GONE);
                    }
                    holder.profileImage.setImageResource(R.drawable.place_holder_profile_icon_gray_white_background);
                    holder.profileImage.setAlpha(alphaLevel);
                    holder.cardName.setAlpha(alphaLevel);
                } else {
                    // Example: row 0 with media shown and labelCount 2 gives GONE; labelCount 0, 1
                    // or 3 gives VISIBLE.
                    if (!AppUtils.isEmptyOrNull(mediaName) && index == 0 && showMedia && (labelCount == 3 || labelCount == 1 || labelCount == 0)) {
                        holder.expirationLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.expirationLayout.setVisibility(View.GONE);
                    }
                }
                // Rows after the first hide both the photo and the signature layer.
                if (index != 0) {
                    holder.profileLayout.setVisibility(View.GONE);
                    holder.signatureLayer.setVisibility(View.GONE);
                }
                if (showPlaceholder) holder.profileImage.setImageResource(R.drawable.place_holder_profile_icon_gray_white_background);
            }
        }

        // The accessibility description is a fixed string, not the name itself.
        if (!AppUtils.isEmptyOrNull(items.get(index).getPrimaryName())) {
            holder.primaryName.setVisibility(View.VISIBLE);
            holder.primaryName.setAlpha(alphaLevel);
            holder.primaryName.setText(items.get(index).getPrimaryName());
            AppUtils.setAccessibilityDescription(holder.primaryName, context.getString(R.string.name_capital));
        } else {
            holder.primaryName.setVisibility(View.GONE);
        }


        // Each listener captures holder and this bind's index; binding again replaces them, so a
        // recycled view acts on its new row.
        holder.profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Off the current page a tap only pages. Example: size2() is 2 and position is 4,
                // so progress is set to 3; with position 1 it is set to 1.
                if (position == pagerState.size2()) {
                    // A removed card is reported through the session flag and the listener instead
                    // of being opened.
                    if (cards2.get(position).isRemoved()) {
                        UserSession.getInstance().setCardRemoved(true);
                        listener.onCardRemoved(cards2.get(position));
                    } else {
                        if (allowCopy && !AppUtils.isEmptyOrNull(items.get(index).getImageUrl())) {
                            // The screen size class picks the action: large and extra-large
                            // screens show the enlarge dialog, and smaller ones start a flip
                            // through cardFlipper.
                            int sourceDevice = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                            boolean isLargeScreen = sourceDevice == Configuration.SCREENLAYOUT_SIZE_LARGE || sourceDevice == Configuration.SCREENLAYOUT_SIZE_XLARGE;
                            if (!isLargeScreen) {
                                openCard(holder, index, false);
                            } else {
                                openCard(holder, index, true);
                            }
                        }
                    }
                } else {
                    if (position > pagerState.size2()) {
                        pageController.setProgress(pagerState.size2() + 1);
                    } else pageController.setProgress(pagerState.size2() - 1);
                }
            }
        });

        // Same paging rule as the photo; on the current page the editable branch does nothing.
        holder.fieldsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (position == pagerState.size2()) {
                    if (editable) {

                    }
                } else {
                    if (position > pagerState.size2()) {
                        pageController.setProgress(pagerState.size2() + 1);
                    } else pageController.setProgress(pagerState.size2() - 1);
                }
            }
        });

        // Same paging rule as the fields layout.
        holder.background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position == pagerState.size2()) {
                    if (editable) {

                    }
                } else {
                    if (position > pagerState.size2()) {
                        pageController.setProgress(pagerState.size2() + 1);
                    } else pageController.setProgress(pagerState.size2() - 1);
                }
            }
        });

        // Logs each gesture; on ACTION_UP and ACTION_CANCEL it stops any fling and calls
        // fullScroll with the given direction.
        holder.fieldsScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_SCROLL:
                        Log.e("SCROLL", "ACTION_SCROLL");
                        break;
                    case MotionEvent.ACTION_DOWN:
                        Log.e("SCROLL", "ACTION_DOWN");
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.e("SCROLL", "SCROLL_STOP");
                        holder.fieldsScroll.fling(0);
                        holder.fieldsScroll.fullScroll(33);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        Log.e("SCROLL", "SCROLL_STOP");
                        holder.fieldsScroll.fling(0);
                        holder.fieldsScroll.fullScroll(33);
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event to the NestedScrollView, so normal scrolling
                // still happens.
                return false;
            }
        });

        holder.missingSignatureText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position == pagerState.size2()) {
                    // The session flags tell the signature screen which card it is adding to
                    // before the fragment replaces the current one.
                    UserSession.getInstance().setAddingSignature(true);
                    UserSession.getInstance().setSignatureCardId(cards2.get(position).getCardId());
                    CreateCardAddSignatureFragment createCardAddSignatureFragment = new CreateCardAddSignatureFragment();
                    Bundle args = new Bundle();
                    // An empty Bundle is passed; the card details come from profile and its
                    // category.
                    AppUtils.replaceFragmentWithCardExtras(createCardAddSignatureFragment, host, CreateCardAddSignatureFragment.tag, args, 0, null, profile, profile.getCategory(), false, false);
                } else {
                    if (position > pagerState.size2()) {
                        pageController.setProgress(pagerState.size2() + 1);
                    } else pageController.setProgress(pagerState.size2() - 1);
                }
            }
        });

        // suppressClick is set only when the signature is handed to cardFlipper, so orientation
        // events are ignored from then on until the cardFlipper callback sets it back.
        holder.signatureImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing happens unless a signature is stored for this card id.
                if (permissionHelper.hasCardSignature(context, cards2.get(position).getCardId())) {
                    if (!ownerCard && allowCopy) {
                        suppressClick = true;
                        // The signature view is captured as a bitmap and handed to cardFlipper;
                        // suppressClick stays true until the callback reports otherwise.
                        cardFlipper.onCardLoaded(cardData, AppUtils.getBitmapFromView(holder.signatureImage), position, false, cards2,new ChangeCallback() {
                            @Override
                            public void onExpandChanged(boolean set) {
                                suppressClick = set;
                            }
                        });
                    } else {
                        if (position == pagerState.size2()) {
                            if (editable) {

                            }
                        } else {
                            if (position > pagerState.size2()) {
                                pageController.setProgress(pagerState.size2() + 1);
                            } else pageController.setProgress(pagerState.size2() - 1);
                        }
                    }
                }
            }
        });

        // Because && binds tighter than ||, this reads (header and footer and row 3) or ((header
        // or footer) and row 1) or row 2. Example: with neither header nor footer, row 2 still
        // gets the nested media list and row 1 does not.
        if (((showHeader && showFooter) && index == 3)
                || (showHeader || showFooter) && index == 1 || index == 2) {
            bindNestedCards(holder, index);
        } else {
            holder.parentLayout.setVisibility(View.VISIBLE);
            holder.nestedLayout.setVisibility(View.GONE);
        }

        // Any copy menu left open from an earlier bind is closed whenever a row binds.
        if (popupHelper != null) {
            popupHelper.dismiss();
        }
        // Each field gets a long-click handler that opens the copy menu and a touch handler that
        // works with it through longPressed.
        holder.primaryName.setOnLongClickListener(v -> onPrimaryLongClick(holder, v));

        holder.primaryName.setOnTouchListener((v, event) -> onPrimaryTouch(v, event));

        holder.labelFirst.setOnLongClickListener(v -> onLabelFirstLongClick(holder, v));


        holder.labelFirst.setOnTouchListener((v, event) -> onLabelFirstTouch(v, event));

        holder.valueFirst.setOnLongClickListener(v -> onValueFirstLongClick(holder, v));

        holder.valueFirst.setOnTouchListener((v, event) -> onValueFirstTouch(v, event));

        // Same copy-menu handler as the other fields, written inline for the second label.
        holder.labelSecond.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                longPressed = true;
                showCopyMenu(v, activity, holder.labelSecond.getText().toString());
                return false;
            }
        });


        holder.labelSecond.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consume the touch that ends a long press
                if (event.getAction() == MotionEvent.ACTION_UP && longPressed) {
                    longPressed = false;
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    longPressed = false;
                }
                return v.onTouchEvent(event);
            }
        });

        // Copies the displayed text of the second value, so for a link this is the shown text, not
        // the URI.
        holder.valueSecond.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                longPressed = true;
                showCopyMenu(v, activity, holder.valueSecond.getText().toString());

                return false;
            }
        });

        holder.valueSecond.setOnTouchListener((v, event) -> onValueSecondTouch(v, event));

        holder.labelThird.setOnLongClickListener(v -> onLabelThirdLongClick(holder, v));


        holder.labelThird.setOnTouchListener((v, event) -> onLabelThirdTouch(v, event));

        holder.valueThird.setOnLongClickListener(v -> onValueThirdLongClick(holder, v));

        holder.valueThird.setOnTouchListener((v, event) -> onValueThirdTouch(v, event));

        holder.labelFourth.setOnLongClickListener(v -> onLabelFourthLongClick(holder, v));


        holder.labelFourth.setOnTouchListener((v, event) -> onLabelFourthTouch(v, event));

        holder.valueFourth.setOnLongClickListener(v -> onValueFourthLongClick(holder, v));

        holder.valueFourth.setOnTouchListener((v, event) -> onValueFourthTouch(v, event));


    }

    /**
     * Shows the media list in place of the regular field layout, or restores the field layout when
     * the row has no media.
     */
    private void bindNestedCards(CardViewHolder holder, int index) {
        if (items.get(index).getMedia() == null || items.get(index).getMedia().size() == 0) {
            holder.parentLayout.setVisibility(View.VISIBLE);
            holder.nestedLayout.setVisibility(View.GONE);
            return;
        } else {
            holder.parentLayout.setVisibility(View.GONE);
            holder.nestedLayout.setVisibility(View.VISIBLE);
        }

        LinearLayoutManager layoutManager;
        MediaListAdapter adapter;

        // One-item and multi-item lists get the same horizontal layout manager, built on the
        // application context.
        if (items.get(index).getMedia().size() == 1) {

            layoutManager = new LinearLayoutManager(context.getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
            holder.recycleView.setLayoutManager(layoutManager);
            // A new MediaListAdapter is made on every bind, with this adapter as its transition
            // listener and the holder passed so it can reach the row's views.
            adapter = new MediaListAdapter(context, items.get(index).getMedia(), holder, this);
        } else {
            layoutManager = new LinearLayoutManager(context.getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
            holder.recycleView.setLayoutManager(layoutManager);
            adapter = new MediaListAdapter(context, items.get(index).getMedia(), holder, this);
        }
        holder.recycleView.setAdapter(adapter);
    }

    @Override
    public void onBindViewHolder(final CardViewHolder holder, int index) {
        // Any exception from bindCard is printed here, leaving that row only partly bound instead
        // of ending the app.
        try {
            if (index == 0)
                selectedIndex = index;
            bindCard(holder, index);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout; viewType is ignored.
        View view = inflater.inflate(R.layout.item_dashboard_extended_card, parent, false);
        return new CardViewHolder(view);
    }

    public void updateItems(ArrayList<CardItem> result) {
        // Copies the given list so later changes to the caller's list do not reach the adapter,
        // then rebinds every row.
        items = new ArrayList<>(result);
        notifyDataSetChanged();
    }

    @Override
    public void bindPrimaryImage(CardPagerAdapter2.CardViewHolder holder, Drawable drawable) {
    }

    @Override
    public void bindSecondaryImage(final ExtendedCardAdapter.CardViewHolder holder, final Drawable drawable) {
    }


    @Override
    public int getItemCount() {
        // Counts rows from items alone; cards2 does not affect the count.
        return items.size();
    }

    /**
     * Acts only for the card on the current page, only on screens below the large size class, and
     * only while suppressClick is false.
     */
    @Subscribe
    public void onOrientationChange(OrientationEvent event) {

        if (position == pagerState.size2()) {
            int sourceDevice = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            boolean isLargeScreen = sourceDevice == Configuration.SCREENLAYOUT_SIZE_LARGE || sourceDevice == Configuration.SCREENLAYOUT_SIZE_XLARGE;
            if (!isLargeScreen) {
                if (!suppressClick) {

                    // The device angle maps to the opposite card angle: 90 becomes 270, 270
                    // becomes 90, and 0 and 180 both become 0. Other values do nothing.
                    switch (event.getDegrees()) {
                        case 90:
                            rotationDegrees = 270;
                            cardFlipper.onCardsUpdated(cardData, false, 270, cards2, imageHidden, new FlagCheck() {
                                @Override
                                public boolean test(boolean flag) {
                                    // The assignment expression stores cardFlipper's flag in the
                                    // static field and returns the same value.
                                    return flipping = flag;
                                }
                            });
                            break;
                        case 270:
                            rotationDegrees = 90;
                            cardFlipper.onCardsUpdated(cardData, false, 90, cards2, imageHidden, new FlagCheck() {
                                @Override
                                public boolean test(boolean flag) {
                                    return flipping = flag;
                                }
                            });
                            break;
                        case 0:
                        case 180:
                            rotationDegrees = 0;
                            // Upright events pass the negation of flipping, so a flip already in
                            // progress is sent as false and none in progress as true.
                            cardFlipper.onCardsUpdated(cardData, flipping ? false : true, 0, cards2, imageHidden, new FlagCheck() {
                                @Override
                                public boolean test(boolean flag) {
                                    return flipping = flag;
                                }
                            });
                            break;
                    }

                }
            }
        }
    }

    /**
     * Looks up every child view once per inflated row. The fields are package-private and final so
     * bindCard and MediaListAdapter can reach them directly.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder {

        final ImageView profileImage;
        final TextView primaryName;
        final LinearLayout profileLayout;
        final TextView labelFirst;
        final TextView valueFirst;
        final TextView labelSecond;
        final TextView valueSecond;
        final TextView labelThird;
        final TextView valueThird;
        final TextView labelFourth;
        final TextView valueFourth;
        final TextView mediaLabel;
        final TextView cardName;
        final TextView moderationText;
        final TextView expirationDate;
        final TextView expirationLabel;
        final TextView closeButton;
        final LinearLayout expirationLayout;
        final View background;
        final View lineView;
        final LinearLayout fieldsLayout;
        final ImageView signatureImage;
        final NestedScrollView fieldsScroll;
        final LinearLayout signatureLayer;
        final TextView missingSignatureText;
        final LinearLayout parentLayout;
        final LinearLayout nestedLayout;
        final RecyclerView recycleView;
        final View mediaBackground;
        final ImageView mediaPlaceholder;
        final RelativeLayout cardFieldLayout;

        CardViewHolder(View view) {
            super(view);


            profileImage = view.findViewById(R.id.profile_image);
            primaryName = view.findViewById(R.id.primary);
            profileLayout = view.findViewById(R.id.profile_linear);
            labelFirst = view.findViewById(R.id.label_first);
            valueFirst = view.findViewById(R.id.value_first);
            labelSecond = view.findViewById(R.id.label_second);
            valueSecond = view.findViewById(R.id.value_second);
            labelThird = view.findViewById(R.id.label_third);
            valueThird = view.findViewById(R.id.value_third);
            labelFourth = view.findViewById(R.id.label_fourth);
            valueFourth = view.findViewById(R.id.value_fourth);
            mediaLabel = view.findViewById(R.id.media_label);
            cardName = view.findViewById(R.id.card_name);
            moderationText = view.findViewById(R.id.text_moderation);
            expirationDate = view.findViewById(R.id.expiration_date_vertical);
            expirationLabel = view.findViewById(R.id.expiration_label_vertical);
            closeButton = view.findViewById(R.id.bt_close);
            expirationLayout = view.findViewById(R.id.linear_for_expiration_card_vertical);
            background = view.findViewById(R.id.view_bg);
            lineView = view.findViewById(R.id.view_line_vertical);
            fieldsLayout = view.findViewById(R.id.linear_fields_parent);
            signatureImage = view.findViewById(R.id.digital_sig_image_vertical);
            fieldsScroll = view.findViewById(R.id.nested_scroll_view_fields);
            signatureLayer = view.findViewById(R.id.exp_digital_sig_layer_vertical);
            missingSignatureText = view.findViewById(R.id.text_view_missing_signature_vertical);
            parentLayout = view.findViewById(R.id.parent_layout);
            nestedLayout = view.findViewById(R.id.recycle_view_layout);
            recycleView = view.findViewById(R.id.recycle_view);
            mediaBackground = view.findViewById(R.id.view_bg_image_media);
            mediaPlaceholder = view.findViewById(R.id.media_placeholder);
            cardFieldLayout = view.findViewById(R.id.relative_parent_card_field);


        }

    }

    /**
     * Returns false, so the long click is not reported as consumed; the matching touch handler
     * swallows the following ACTION_UP instead.
     */
    private boolean onValueThirdLongClick(CardViewHolder holder, View v) {
        longPressed = true;
        showCopyMenu(v, activity, holder.valueThird.getText().toString());
        return false;
    }

    /**
     * Reads the card's display settings and, when the fade flag is present and false, dims the
     * text views, hides the photo and marks imageHidden. The label blocks in bindCard run
     * afterwards and set alphaLevel on every field they show, so the dimmed alpha stays only on
     * fields that end up hidden, the card name and the primary name when it is empty.
     */
    private void applyImageFade(TextView cardName, TextView labelFirst, TextView valueFirst, TextView labelSecond,
                                TextView valueSecond, TextView labelThird, TextView valueThird, TextView labelFourth,
                                TextView valueFourth, TextView primaryName, ImageView profileImage, ImageView signatureImage,
                                TextView missingSignatureText,Card card) {


        // Apply the card's image settings when they are present
        if (card.getConfig() != null && card.getConfig().getDisplay() != null && card.getConfig().getDisplay().getSettings() != null && card.getConfig().getDisplay().getSettings().getFadeEnabled() != null) {

            CardSettings cardSettings = card.getConfig().getDisplay().getSettings();
            boolean isFadeEnabled = cardSettings.getFadeEnabled();
            // Read only once the chain above is non-null; a false value hides both the signature
            // and the missing-signature prompt.
            boolean isSignatureDisplayed = cardSettings.isSignatureDisplayed();

            if (!isSignatureDisplayed) {
                signatureImage.setVisibility(View.GONE);
                missingSignatureText.setVisibility(View.GONE);
            }

            // The photo is hidden when the flag is false, not when it is true.
            if (!isFadeEnabled) {
                imageHidden = true;
                // getFadeAlpha is converted through doubleValue into a float for setAlpha.
                float alphaValue = (float) cardSettings.getFadeAlpha().doubleValue();
                // Text views
                cardName.setAlpha(alphaValue);
                labelFirst.setAlpha(alphaValue);
                valueFirst.setAlpha(alphaValue);
                labelSecond.setAlpha(alphaValue);
                valueSecond.setAlpha(alphaValue);
                labelThird.setAlpha(alphaValue);
                valueThird.setAlpha(alphaValue);
                labelFourth.setAlpha(alphaValue);
                valueFourth.setAlpha(alphaValue);
                primaryName.setAlpha(alphaValue);
                // Image view
                profileImage.setImageBitmap(null);
                // The placeholder is set again from a Handler on the current thread 10 ms later,
                // after the current bind has returned.
                new Handler().postDelayed(() -> resetImage(profileImage), 10);
                // Returning here keeps imageHidden true; every other path through this method sets
                // it back to false.
                return;
            }
        }
        imageHidden = false;
    }

    /**
     * Does nothing without textColorHex; otherwise it colors the same views as the textColor block
     * except lineView, and a malformed value throws like the other parseColor calls.
     */
    private void applyHeaderColor(CardViewHolder holder) {
        if (AppUtils.isEmptyOrNull(textColorHex))
            return;

        holder.primaryName.setTextColor(Color.parseColor(textColorHex));
        holder.labelFirst.setTextColor(Color.parseColor(textColorHex));
        holder.labelSecond.setTextColor(Color.parseColor(textColorHex));
        holder.labelThird.setTextColor(Color.parseColor(textColorHex));
        holder.labelFourth.setTextColor(Color.parseColor(textColorHex));
        holder.valueFirst.setTextColor(Color.parseColor(textColorHex));
        holder.valueSecond.setTextColor(Color.parseColor(textColorHex));
        holder.valueThird.setTextColor(Color.parseColor(textColorHex));
        holder.valueFourth.setTextColor(Color.parseColor(textColorHex));
        holder.mediaLabel.setTextColor(Color.parseColor(textColorHex));
    }

    /**
     * Builds a popup from the copy menu resource, anchored to the pressed view at its end edge
     * with icons forced on, and keeps it in the static popupHelper.
     */
    @SuppressLint("RestrictedApi")
    private void showCopyMenu(View view, Activity activity, String text) {
        MenuBuilder menuBuilder = new MenuBuilder(activity);
        MenuInflater inflater = new MenuInflater(activity);
        inflater.inflate(R.menu.activity_copy, menuBuilder);
        // Stored statically so the next bind of any row, in any instance, can dismiss it.
        popupHelper = new MenuPopupHelper(activity, menuBuilder,view);
        popupHelper.setGravity(Gravity.END);
        popupHelper.setForceShowIcon(true);
        menuOpen = true;


        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem item) {
                int itemID = item.getItemId();
                // The text copied is the one captured at the long press, not whatever the view
                // shows when the item is tapped.
                if (itemID == R.id.menu_copy_item){
                    AppUtils.copyToClipboard(context,text,"Text");
                    return true;
                }
                // Returning false for other items leaves them to the menu's default handling.
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {

            }
        });

        popupHelper.show();
    }

    /**
     * On large screens (skipFlip true) it opens a dialog with the primary name and a snapshot of
     * the photo view; otherwise it asks cardFlipper to flip the card at the last stored rotation.
     */
    private void openCard(CardViewHolder holder, int index, boolean skipFlip) {
        if (skipFlip) {
            boolean hasMobileVerification = cards2.get(position).getDetails().hasMobileVerification();

            // The dialog opens only when the photo is not hidden and the card has mobile
            // verification; its callbacks do nothing.
            if (!imageHidden && hasMobileVerification) {
                new AppDialogs(context, items.get(index).getPrimaryName(), AppUtils.getBitmapFromView(holder.profileImage), false, false, false, new DialogCallback() {
                    @Override
                    public void onTextEntered(CharSequence text) {

                    }

                    @Override
                    public void onOptionSelected(int pos, String title, String choice, Organization organization) {

                    }

                    @Override
                    public void onPositiveButton() {

                    }

                    @Override
                    public void onNegativeButton() {

                    }
                });
            }


        } else {
            // Set before calling cardFlipper, so a flip counts as in progress until the callback
            // writes a new value.
            flipping = true;
            cardFlipper.onCardsUpdated(cardData, false, rotationDegrees, cards2,imageHidden, new FlagCheck() {
                @Override
                public boolean test(boolean flag) {
                    return flipping = flag;
                }
            });

        }
    }

    /**
     * Opens the copy menu for the primary name and marks the press so the matching touch handler
     * swallows its release.
     */
    private boolean onPrimaryLongClick(CardViewHolder holder, View v) {
        longPressed = true;
        showCopyMenu(v, activity, holder.primaryName.getText().toString());


        return false;
    }


    private boolean onPrimaryTouch(View v, MotionEvent event) {
        // Consume the touch that ends a long press
        if (event.getAction() == MotionEvent.ACTION_UP && longPressed) {
            longPressed = false;
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            longPressed = false;
        }
        return v.onTouchEvent(event);
    }

    /**
     * Forwards every other event to the view's own onTouchEvent and returns its result, so taps
     * and link clicks still work when no long press happened.
     */
    private boolean onValueThirdTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressed) {
            longPressed = false;
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            longPressed = false;
        }
        return v.onTouchEvent(event);
    }

    /**
     * Same pattern as the other long-click handlers: set longPressed, show the menu with the
     * field's current text and return false.
     */
    private boolean onLabelFourthLongClick(CardViewHolder holder, View v) {
        longPressed = true;
        showCopyMenu(v, activity, holder.labelFourth.getText().toString());
        return false;
    }

    /**
     * Shares longPressed with the other fields; an ACTION_DOWN on any of them clears it first.
     */
    private boolean onLabelFourthTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressed) {
            longPressed = false;
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            longPressed = false;
        }
        return v.onTouchEvent(event);
    }

    /**
     * Copies the fourth value's displayed text.
     */
    private boolean onValueFourthLongClick(CardViewHolder holder, View v) {
        longPressed = true;
        showCopyMenu(v, activity, holder.valueFourth.getText().toString());

        return false;
    }

    /**
     * Swallows the release after a long press on the fourth value, so no click or link action
     * follows the menu.
     */
    private boolean onValueFourthTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressed) {
            longPressed = false;
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            longPressed = false;
        }
        return v.onTouchEvent(event);
    }

    /**
     * Copies the first label as displayed, including the localized full-name text when it was
     * substituted.
     */
    private boolean onLabelFirstLongClick(CardViewHolder holder, View v) {
        longPressed = true;
        showCopyMenu(v, activity, holder.labelFirst.getText().toString());
        return false;
    }

    /**
     * Same release-swallowing rule as the other touch handlers.
     */
    private boolean onLabelFirstTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressed) {
            longPressed = false;
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            longPressed = false;
        }
        return v.onTouchEvent(event);
    }

    /**
     * Copies the first value's displayed text.
     */
    private boolean onValueFirstLongClick(CardViewHolder holder, View v) {
        longPressed = true;
        showCopyMenu(v, activity, holder.valueFirst.getText().toString());

        return false;
    }

    /**
     * Same rule: a release after a long press is consumed and others reach the view.
     */
    private boolean onValueFirstTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressed) {
            longPressed = false;
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            longPressed = false;
        }
        return v.onTouchEvent(event);
    }

    /**
     * The second value's long-click handler is inline in bindCard; this touch handler pairs with
     * it through longPressed.
     */
    private boolean onValueSecondTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressed) {
            longPressed = false;
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            longPressed = false;
        }
        return v.onTouchEvent(event);
    }

    /**
     * Copies the third label's displayed text.
     */
    private boolean onLabelThirdLongClick(CardViewHolder holder, View v) {
        longPressed = true;
        showCopyMenu(v, activity, holder.labelThird.getText().toString());
        return false;
    }

    /**
     * Same rule as the other touch handlers, clearing longPressed on ACTION_DOWN and on a
     * swallowed ACTION_UP.
     */
    private boolean onLabelThirdTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressed) {
            longPressed = false;
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            longPressed = false;
        }
        return v.onTouchEvent(event);
    }


}
