/*
 * Renders one card's data as ViewPager pages; each page is item_card_field bound from the cardList
 * entry at its page index, styled with the colour and flag values passed to the constructor. Page
 * setup goes from instantiateItem through safeBindCard into bindCard, which fills the heading, up
 * to four label/value pairs, the expiration block, photo, signature area and media strip, then
 * attaches listeners. Taps compare this adapter's own position slot with pageState.size2() and
 * either act on the current card or move pageController one step toward this slot. Long presses
 * open a copy popup, and the shared longPressed flag makes the next ACTION_UP get swallowed. The
 * adapter registers with the event bus and reports orientation events through cardRefresher,
 * sharing the static screenRotation and transitioning values across instances; setCards swaps the
 * list and rebuilds every page.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import io.id123.responderid.R;

import java.util.ArrayList;

import app.auth.BusProvider;
import app.common.AppDialogs;
import app.common.DateFormatter;
import app.common.DialogCallback;
import app.fragments.CreateCardAddSignatureFragment;
import images.ImageLoader;
import app.auth2.CardListCallback;
import app.auth2.ChangeCallback;
import app.auth2.FlagCheck;
import app.auth2.ProgressView;
import app.auth2.Sized;
import app.nav.CardListener;
import prefs.SharedPreferenceData;
import session.UserSession;
import app.common.AppUtils;
import app.db.DashboardDatabase;
import app.events.OrientationEvent;
import model.Card;
import organizations.Organization;
import signature.BitmapCache;
import v1.CardItem;
import w1.CardSettings;
import com.squareup.otto.Subscribe;

/**
 * Implements MediaListAdapter.MediaTransitionListener so that a MediaListAdapter created in
 * bindFieldList can push its selected image back into the page's large media view through
 * bindPrimaryImage.
 */
public class CardPagerAdapter2 extends PagerAdapter implements MediaListAdapter.MediaTransitionListener {

    /**
     * Gates the signature area in bindCard, which is hidden entirely when this is false. On the
     * photo and disabled-config branches it also chooses between the horizontal and vertical
     * expiration blocks.
     */
    private final boolean resumeEnabled;
    /**
     * position is this adapter's own slot, compared against pageState.size2() in the
     * listeners and in onOrientationChange. It is not a page index: inside bindCard the page index
     * is the parameter index, and instantiateItem's parameter shadows this field.
     */
    private final int position;
    /**
     * Source of the language used for localized "full name" labels, of the config flag that allows
     * the photo branch, and of the template id handed to the add-signature screen.
     */
    private final Card cardDetails;
    /**
     * Key for both the signature bitmap cache and the stored photo URL and bytes in accountStore,
     * so every page of this adapter reads the same cached signature and photo.
     */
    private String cardId;
    private final String cardHeading;
    private final boolean headingOnly;
    private final String textColorHex;
    private final boolean canDelete;
    private final String backgroundHex;
    private final String labelHex;
    private final String valueHex;
    /**
     * Built with String.valueOf, so a null value becomes the four-character text "null" rather
     * than null. When non-empty it drives the moderation banner and the extra header height in
     * bindCard.
     */
    private final String cardValueText;
    private final boolean isSignatureCard;
    private final boolean showLabels;
    private final boolean linkEnabled;
    private final boolean useIdentityFormat;
    private final boolean showPlaceholder;
    private final String firstValue;
    private final String secondValue;
    private final String thirdValue;
    /**
     * Passed unchanged to cardRefresher in onCardsUpdated and onCardLoaded so the callee can
     * identify which holder the event belongs to.
     */
    private final CardPagerAdapter.CardHolder cardData;
    private final CardListCallback cardRefresher;
    private final BitmapCache imageCache;
    /**
     * Static and shared by every instance. Only onOrientationChange writes it, as 0, 90 or 270,
     * and handleCardTap reads it so a tap reports the last rotation seen by any instance.
     */
    public static int screenRotation;
    /**
     * Static flag shared by all instances. It is set true before a tap-driven onCardsUpdated, and
     * each FlagCheck passed to cardRefresher writes whatever boolean the callee tests back into
     * it. For 0 and 180 degree events its inverse is sent.
     */
    private static boolean transitioning;
    /**
     * Becomes true on any tap of the signature image. While true, onOrientationChange ignores
     * events. Here it only changes again when cardRefresher calls back onExpandChanged.
     */
    private boolean cardTapped = false;
    private final ProgressView pageController;
    private final Sized pageState;
    private boolean photoEnabled = false;
    private boolean signatureEnabled = false;
    private boolean fieldsEnabled = false;
    /**
     * Written only by applyCardFade, true for an inactive card and false otherwise. When the fade
     * check is skipped or throws, it keeps the value from an earlier bind, and that value decides
     * whether the photo is downloaded and is passed to onCardsUpdated.
     */
    boolean fieldsHidden;

    //layout inflater
    private final  LayoutInflater inflater;

    //context
    private final Context context;
    /**
     * Created in the constructor; no method shown here reads it.
     */
    private final SharedPreferenceData preferenceData;

    //list of cards
    private ArrayList<Card> cardItems;
    /**
     * One page per entry; getCount returns its size, and bindCard reads the entry at the page
     * index. setCards replaces it with a copy.
     */
    private ArrayList<CardItem> cardList;

    /**
     * Set true each time a copy popup is shown.
     */
    private boolean menuShowing;
    /**
     * Static so that at most one copy popup tracked here is open across all instances. bindCard
     * dismisses it on every page bind, and its dismiss listener clears it only if it still refers
     * to the same popup.
     */
    private static MenuPopupHelper activeMenu;
    /**
     * Shared by every long-pressable text view of every page. A long click sets it, and the
     * matching ACTION_UP handler consumes the release and clears it, so the view never sees that
     * UP as a click. A fresh ACTION_DOWN also clears it.
     */
    private boolean longPressed;
    private String accentHex;
    private String linkHex;
    /**
     * Applied to the photo, the name and each non-empty label and value in bindCard; 1.0 leaves
     * views fully opaque.
     */
    private float cardAlpha = 1.0f;
    /**
     * Stored from the constructor; no method shown here reads it.
     */
    private boolean allowScroll;
    /**
     * Receives onCardRemoved when the current slot's quick card photo is tapped.
     */
    private CardListener cardNavigator;
    /**
     * Used as the anchor Activity for copy popups; the constructor fills it by casting the same
     * context.
     */
    private Activity hostActivity;
    /**
     * Provides the SSO token lookup for the fade check and the stored card photo URL and bytes
     * used to skip downloads.
     */
    private DashboardDatabase accountStore;

    /**
     * Starts at 0 and is only raised in bindCard, when cardValueText is non-empty; it is never
     * reset, so later binds of this adapter keep the extra height.
     */
    private int headerHeight = 0;
    /**
     * Used to run the photo-cache save on the UI thread and to host the add-signature fragment.
     */
    private androidx.fragment.app.FragmentActivity fragmentActivity;

    /**
     * The context must be a FragmentActivity, because it is cast both to that type and to
     * Activity; any other context throws ClassCastException here. The object value is stored as
     * its String.valueOf text. The adapter registers itself with the bus before accentHex, linkHex
     * and cardNavigator are assigned.
     */
    CardPagerAdapter2(Context context, ArrayList<Card> cardItems, ArrayList<CardItem> cardList, Card cardDetails, String cardId, String cardHeading, boolean headingOnly,
                     boolean isSignatureCard, String firstValue, String secondValue, String thirdValue, boolean showLabels, boolean linkEnabled,
                     boolean useIdentityFormat, boolean showPlaceholder, Object value, String textColorHex, String labelHex, String valueHex,
                     String backgroundHex, boolean canDelete, boolean allowScroll, CardPagerAdapter.CardHolder cardData, int position,
                     boolean resumeEnabled, ProgressView pageController, CardListCallback cardRefresher, Sized pageState,
                     boolean photoEnabled, boolean signatureEnabled, boolean fieldsEnabled, float cardAlpha, String accentHex, String linkHex, CardListener cardNavigator){

        //initialize context
        this.context = context;
        // The cast fails at once if the caller passes a non-activity context such as the
        // application context.
        fragmentActivity = (androidx.fragment.app.FragmentActivity) context;

        //pass values to fields
        this.resumeEnabled = resumeEnabled;
        // Receives setProgress calls whenever a tap lands on a page whose slot is not the current
        // one.
        this.pageController = pageController;
        this.cardRefresher = cardRefresher;
        this.cardData = cardData;
        this.position = position;
        //add the card which is to be rendered
        this.cardDetails = cardDetails;
        this.cardId = cardId;
        this.cardHeading = cardHeading;
        this.headingOnly = headingOnly;
        this.textColorHex = textColorHex;
        this.canDelete = canDelete;
        this.backgroundHex = backgroundHex;
        this.labelHex = labelHex;
        this.valueHex = valueHex;
        // String.valueOf(null) yields "null", so an absent value still produces non-empty text for
        // the moderation banner check.
        this.cardValueText = String.valueOf(value);
        this.isSignatureCard = isSignatureCard;
        this.showLabels = showLabels;
        this.linkEnabled = linkEnabled;
        this.useIdentityFormat = useIdentityFormat;
        this.showPlaceholder = showPlaceholder;
        //card fields
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
        //cards
        this.cardItems = cardItems;
        this.cardList = cardList;
        this.allowScroll = allowScroll;

        // The inflater is taken from the activity context, so inflated pages use the activity's
        // theme.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.pageState = pageState;
        this.photoEnabled = photoEnabled;
        this.signatureEnabled = signatureEnabled;
        this.fieldsEnabled = fieldsEnabled;
        //initialize bitmap cache
        imageCache = new BitmapCache();
        //preferences
        preferenceData = new SharedPreferenceData();
        // Stored before bus registration completes; the bind steps later apply this value to each
        // non-empty field.
        this.cardAlpha = cardAlpha;
        // From here the bus can deliver OrientationEvent to onOrientationChange for this instance.
        BusProvider.getBus().register(this);
        this.accentHex = accentHex;
        this.linkHex = linkHex;
        this.cardNavigator = cardNavigator;
        this.hostActivity = (Activity) context;
        // A new database helper per adapter; every page of this adapter shares it.
        accountStore = new DashboardDatabase(context);
    }

    /**
     * When accessibility is enabled only one page is reported, so only cardList entry 0 is ever
     * bound. Otherwise the count follows cardList, which setCards can change.
     */
    @Override
    public int getCount() {
        // Checked on every call, so turning accessibility on or off changes the page count the
        // next time the pager asks.
        if(AppUtils.isAccessibilityEnabled(context)){
            return 1;
        }else{
            return cardList.size();
        }
    }

    /**
     * Builds a new view and a new CardViewHolder for every page, so all visibility changes in
     * bindCard start from the layout defaults. Branches that only hide a view therefore never need
     * to show it again. The returned view is the page key that isViewFromObject and destroyItem
     * cast to RelativeLayout.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without attaching, so the layout params come from container while the view is
        // added only after binding. A bind that throws is caught in safeBindCard, and the partly
        // bound view is still added.
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.item_card_field, container, false);
        //bind the values to views
        safeBindCard(new CardViewHolder(view), position);
        // The view is added even if binding failed part way.
        container.addView(view);
        return view;
    }

    /**
     * The condition is true on large and extra-large screens. There the tap opens a dialog with
     * the entry's name and a bitmap snapshot of the profile image, but only when the card is not
     * faded and its config is enabled. On other screens it marks a transition and asks
     * cardRefresher to update with the last static screenRotation.
     */
    private void handleCardTap(CardViewHolder holder, int index, boolean condition) {
        if (condition) {
            // The config is read from cardItems at this adapter's slot, while the dialog text
            // comes from cardList at the page index.
            Boolean mrzVisible = cardItems.get(position).getCardConfig().isEnabled();
            if (!fieldsHidden && mrzVisible) {
                // Every DialogCallback method is empty, so the dialog only displays the name and
                // image.
                new AppDialogs(context, cardList.get(index).getName(),
                        AppUtils.getBitmapFromView(holder.profileImage), false, false, false, new DialogCallback() {
                    @Override
                    public void onTextEntered(CharSequence charSequence) {
                    }

                    @Override
                    public void onPositiveButton() {
                    }

                    @Override
                    public void onNegativeButton() {
                    }

                    @Override
                    public void onOptionSelected(int duration, String message, String title, Organization organization) {
                    }
                });
            }
        } else {
            // Set before the callback so the callee sees a transition in progress; the FlagCheck
            // lets the callee write the flag back.
            transitioning = true;
            // The false argument here differs from the 0 and 180 degree paths in
            // onOrientationChange, which pass !transitioning.
            cardRefresher.onCardsUpdated(cardData, false, screenRotation, cardItems, fieldsHidden, new FlagCheck() {
                @Override
                public boolean test(boolean bool) {
                    return transitioning = bool;
                }
            });
        }
    }

    /**
     * Touch handler for the name text. An ACTION_UP that follows a long press is consumed and
     * clears the flag, so the copy popup is not followed by a click or link action. ACTION_DOWN
     * clears any leftover flag, and every other event goes to the view's own onTouchEvent.
     */
    private boolean onNameTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressed) {
            longPressed = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            longPressed = false;
        }
        return view.onTouchEvent(event);
    }

    /**
     * Same long-press release rule as onNameTouch, attached to valueFirst.
     */
    private boolean onValueTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressed) {
            longPressed = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            longPressed = false;
        }
        return view.onTouchEvent(event);
    }

    /**
     * Attached to labelThird in bindCard and copies labelThird's text. It returns false, so the
     * view's own long-click handling also runs.
     */
    private boolean onLabelOneLongClick(CardViewHolder holder, View view) {
        longPressed = true;
        showCopyMenu(view, hostActivity, holder.labelThird.getText().toString());
        return false;
    }

    /**
     * Release handler attached to labelThird; it follows the same long-press rule as onNameTouch.
     */
    private boolean onLabelOneTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressed) {
            longPressed = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            longPressed = false;
        }
        return view.onTouchEvent(event);
    }

    /**
     * Attached to valueThird and copies valueThird's current text.
     */
    private boolean onLabelTwoLongClick(CardViewHolder holder, View view) {
        longPressed = true;
        showCopyMenu(view, hostActivity, holder.valueThird.getText().toString());
        return false;
    }

    /**
     * Release handler attached to valueThird.
     */
    private boolean onLabelTwoTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressed) {
            longPressed = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            longPressed = false;
        }
        return view.onTouchEvent(event);
    }

    /**
     * Attached to labelFourth and copies labelFourth's current text.
     */
    private boolean onLabelThreeLongClick(CardViewHolder holder, View view) {
        longPressed = true;
        showCopyMenu(view, hostActivity, holder.labelFourth.getText().toString());
        return false;
    }

    /**
     * Release handler attached to labelFourth.
     */
    private boolean onLabelThreeTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressed) {
            longPressed = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            longPressed = false;
        }
        return view.onTouchEvent(event);
    }

    /**
     * Attached to valueFourth and copies valueFourth's current text.
     */
    private boolean onLabelFourLongClick(CardViewHolder holder, View view) {
        longPressed = true;
        showCopyMenu(view, hostActivity, holder.valueFourth.getText().toString());
        return false;
    }

    /**
     * Release handler attached to valueFourth.
     */
    private boolean onLabelFourTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressed) {
            longPressed = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            longPressed = false;
        }
        return view.onTouchEvent(event);
    }


    /**
     * Clears any bitmap before setting the placeholder resource. It is called from a delayed task
     * in applyCardFade.
     */
    private static void setPlaceholderImage(ImageView imageView) {
        // Clearing first drops a previously shown photo bitmap before the placeholder takes its
        // place.
        imageView.setImageBitmap(null);
        imageView.setImageResource(R.drawable.place_holder_profile_icon_gray_white_background);
    }

    /**
     * Fills one page for cardList entry index in a fixed order: fade check, signature area,
     * colours, expiration text, heading, banner, the four label/value pairs, photo and expiration
     * layout, name, tap listeners, media strip, then copy listeners. Later steps read state left
     * by earlier ones: linkColor reads text colours already set, and the photo step reads
     * fieldsHidden from the fade check. Any uncaught exception ends the bind at that point, and
     * safeBindCard swallows it.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindCard(CardViewHolder holder, int index) {
        // Content descriptions are set first so they exist even if a later step throws.
        AppUtils.setAccessibilityDescription(holder.profileImage, (context.getString(R.string.id123_double_tap_to_card_photo) +
                context.getString(R.string.button_image)));
        AppUtils.setAccessibilityDescription(holder.digitalSigImageVertical, (context.getString(R.string.id123_double_tap_to_id_card_signature)
                + context.getString(R.string.button_image)));

        // Failures in the fade check or the localized text are printed and do not stop the rest of
        // the bind.
        try {
            // A card is faded when the token stored for its Iid is not among the SSO tokens. The
            // lookup uses this adapter's slot, not the page index, so every page of the adapter
            // gets the same result.
            if(!accountStore.getSsoTokens().contains(accountStore.getTokenByIid(cardItems.get(position).getIid()))){
                applyCardFade(holder.cardName, holder.labelFirst, holder.valueFirst,
                        holder.labelSecond, holder.valueSecond, holder.labelThird,
                        holder.valueThird, holder.labelFourth, holder.valueFourth,
                        holder.primaryText, holder.profileImage, holder.digitalSigImageVertical,holder.missingSignatureVertical, cardItems.get(position));
            }

            // The missing-signature prompt is localized to the card's configured language rather
            // than the device language.
            holder.missingSignatureVertical.setText(AppUtils.getLocalizedResources(context, cardItems.get(position).getCardConfig().getLanguage())
                    .getString(R.string.missing_signature));

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The height and signature steps have their own try block, so a failure here leaves the
        // colour and field steps still running.
        try {
            // A non-empty banner text adds room for one sp_10 line plus dp_4 padding. Their float
            // sum is truncated once: for example 20.5 + 8.5 becomes 29.
            if (!AppUtils.isEmptyOrNull(cardValueText)) {
                headerHeight = (int) (context.getResources().getDimension(R.dimen.sp_10) +
                        context.getResources().getDimension(R.dimen.dp_4));
            }
            // Each term is truncated separately before adding. For example, if the dimens resolve
            // to 330, 8, 4, 8 and 28 px and headerHeight is 29, the minimum height is 407 px.
            holder.fieldsParent.setMinimumHeight(headerHeight + (int) context.getResources().getDimension(R.dimen.dp_165) +
                    (int) context.getResources().getDimension(R.dimen.dp_4) +
                    (int) context.getResources().getDimension(R.dimen.dp_2) +
                    (int) context.getResources().getDimension(R.dimen.dp_4) +
                    (int) context.getResources().getDimension(R.dimen.sp_14));

            // The signature area shows only with resumeEnabled. A cached image for cardId shows
            // the image and hides the prompt. With no cached image and the config enabled, the
            // prompt is shown instead. Otherwise both are hidden. If loadCardSignature returns null, the
            // image view is still made visible.
            if (resumeEnabled) {
                // The cached signature is checked by cardId.
                if (imageCache.hasCardSignature(context, cardId)) {
                    holder.digitalSigImageVertical.setVisibility(View.VISIBLE);
                    holder.missingSignatureVertical.setVisibility(View.GONE);
                    Bitmap signBitmap = imageCache.loadCardSignature(context, 2, cardId);
                    if (signBitmap != null) {
                        holder.digitalSigImageVertical.setImageBitmap(signBitmap);
                    }
                } else if (cardItems.get(position).getCardConfig().isEnabled()) {
                    holder.digitalSigImageVertical.setVisibility(View.GONE);
                    holder.missingSignatureVertical.setVisibility(View.VISIBLE);
                }else{
                    holder.digitalSigImageVertical.setVisibility(View.GONE);
                    holder.missingSignatureVertical.setVisibility(View.GONE);
                }
            }else{
                holder.digitalSigImageVertical.setVisibility(View.GONE);
                holder.missingSignatureVertical.setVisibility(View.GONE);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        // Color.parseColor throws IllegalArgumentException on text it cannot parse. That exception
        // leaves this block and ends the bind, and it is caught in safeBindCard.
        if (!AppUtils.isEmptyOrNull(textColorHex)) {
            holder.lineView.setBackgroundColor(Color.parseColor(textColorHex));
            holder.lineViewVertical.setBackgroundColor(Color.parseColor(textColorHex));//Vertical
            holder.expirationLabel.setTextColor(Color.parseColor(textColorHex));
            holder.expirationLabelVertical.setTextColor(Color.parseColor(textColorHex));//Vertical
            holder.expirationLabel.setText(AppUtils.getLocalizedResources(context, cardItems.get(position).getCardConfig()
                    .getLanguage()).getString(R.string.expiration_text));
            holder.expirationLabelVertical.setText(AppUtils.getLocalizedResources(context, cardItems.get(position)
                    .getCardConfig().getLanguage()).getString(R.string.expiration_text));//Vertical
            holder.expirationDate.setTextColor(Color.parseColor(textColorHex));
            holder.expirationDateVertical.setTextColor(Color.parseColor(textColorHex));//Vertical
            holder.primaryText.setTextColor(Color.parseColor(textColorHex));
            holder.labelFirst.setTextColor(Color.parseColor(textColorHex));
            holder.valueFirst.setTextColor(Color.parseColor(textColorHex));
            holder.labelSecond.setTextColor(Color.parseColor(textColorHex));
            holder.valueSecond.setTextColor(Color.parseColor(textColorHex));
            holder.labelThird.setTextColor(Color.parseColor(textColorHex));
            holder.valueThird.setTextColor(Color.parseColor(textColorHex));
            holder.labelFourth.setTextColor(Color.parseColor(textColorHex));
            holder.valueFourth.setTextColor(Color.parseColor(textColorHex));
        }
        // Runs after the textColorHex block so that linkHex, when present, overrides it on the
        // name, labels and values. The expiration views keep textColorHex.
        applyTextColor(holder);

        // Without a background colour, both expiration blocks fall back to white.
        if (!AppUtils.isEmptyOrNull(backgroundHex)) {
            holder.expirationCard.setBackgroundColor(Color.parseColor(backgroundHex));
            holder.expirationCardVertical.setBackgroundColor(Color.parseColor(backgroundHex));
        } else {
            holder.expirationCard.setBackgroundColor(context.getResources().getColor(R.color.white));
            holder.expirationCardVertical.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

        // An accent colour is shown at full opacity. Without one, showLabels picks black,
        // otherwise white.
        if (!AppUtils.isEmptyOrNull(accentHex)) {
            holder.backgroundView.setBackgroundColor(Color.parseColor(accentHex));
            holder.backgroundView.setAlpha(1.0F);
        } else {
            if (showLabels){
                holder.backgroundView.setBackgroundColor(context.getResources().getColor(R.color.black_color));
            }else {
                holder.backgroundView.setBackgroundColor(context.getResources().getColor(R.color.white));
            }
        }

        //check for the firstValue
        if(!AppUtils.isEmptyOrNull(firstValue)) {
            // Date formatting failures are only printed, so the expiration text keeps its layout
            // default.
            try {
                //check for the format
                String fCardDate;
                // useIdentityFormat selects formatIdentityDate over formatDate; both receive
                // firstValue and secondValue.
                if (!useIdentityFormat) {
                    fCardDate = new DateFormatter().formatDate(firstValue, secondValue);
                } else {
                    fCardDate = new DateFormatter().formatIdentityDate(firstValue, secondValue);
                }
                // A null or empty formatted date falls back to thirdValue as plain text.
                if (fCardDate != null && !fCardDate.isEmpty()) {
                    //set expiration data to holder
                    holder.expirationDate.setText(fCardDate);
                    holder.expirationDateVertical.setText(fCardDate);//Vertical
                } else {
                    holder.expirationDate.setText(thirdValue);
                    holder.expirationDateVertical.setText(thirdValue);//Vertical
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // When neither linkEnabled nor fieldsEnabled is set, the heading is greyed out; it is
        // still shown.
        if (!AppUtils.isEmptyOrNull(cardHeading)) {
            // The grey colour is set before the text, and nothing later in the bind resets the
            // heading colour.
            if(!linkEnabled && !fieldsEnabled){
                holder.cardName.setTextColor(context.getResources().getColor(R.color.light_gray_final));
            }
            holder.cardName.setVisibility(View.VISIBLE);
            holder.cardName.setText(cardHeading);
            holder.cardName.setContentDescription(cardHeading);
        } else {
            holder.cardName.setVisibility(View.GONE);
        }

        // The banner gets labelHex as its background and valueHex as its text colour, each with a
        // platform colour default. With no text the banner is hidden.
        if(!AppUtils.isEmptyOrNull(cardValueText)){
            holder.moderationText.setText(cardValueText);
            if(!AppUtils.isEmptyOrNull(labelHex)){
                holder.moderationText.setBackgroundColor(Color.parseColor(labelHex));
            }else{
                holder.moderationText.setBackgroundColor(context.getResources().getColor(android.R.color.holo_orange_dark));
            }
            if (!AppUtils.isEmptyOrNull(valueHex)) {
                holder.moderationText.setTextColor(Color.parseColor(valueHex));
            }else{
                holder.moderationText.setTextColor(context.getResources().getColor(android.R.color.black));
            }
        } else {
            holder.moderationText.setVisibility(View.GONE);
        }

        //populate the labels and values based on the index
        int exdDate = 0;
        // Applied to a label whose value is empty, giving a 20 px bottom margin in place of the
        // missing value line. One params object is shared by every label that needs it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // setMargins works in pixels, so the gap does not scale with screen density.
        params.setMargins(0, 0, 0, 20);

        // For page 0, each non-empty label adds one to exdDate (0 to 4). Example: labels first,
        // second and third set and fourth empty give 3, which later selects the vertical
        // expiration block on most branches.
        if(!AppUtils.isEmptyOrNull(cardList.get(index).getLabelFirst())){
            holder.labelFirst.setAlpha(cardAlpha);
            holder.labelFirst.setText(cardList.get(index).getLabelFirst());
            AppUtils.setAccessibilityDescription(holder.labelFirst, cardList.get(index).getLabelFirst() + context.getString(R.string.Heading));

            //to register for accessibility audio
            if(cardList.get(index).getLabelFirst().equalsIgnoreCase("full name")) {
                // A label equal to "full name", ignoring case, is replaced by the localized string
                // in the card's language, and its spoken description is built from the same
                // localized text.
                holder.labelFirst.setText(AppUtils.getLocalizedResources(context, cardDetails.getCardConfig().getLanguage())
                        .getString(R.string.full_name));

                AppUtils.setAccessibilityDescription(holder.labelFirst, (AppUtils.getLocalizedResources(context, cardDetails
                        .getCardConfig().getLanguage()).getString(R.string.full_name) +
                        context.getString(R.string.Heading)));
            }
            //for vertical layout
            if(index == 0)
                exdDate += 1;

        }else
            holder.labelFirst.setVisibility(View.GONE);
        // Values use the same alpha as labels. A link object takes precedence over the raw value
        // text.
        if(!AppUtils.isEmptyOrNull(cardList.get(index).getValueFirst())) {
            //check if tap is enabled
            holder.valueFirst.setAlpha(cardAlpha);
            // "website" and "phone" links show the link's label and point at its value. Any other
            // type shows the value itself as the text. Without a link, the value is set as plain
            // text and then linkified. Without linkHex, the value's current text color is used
            // for the link.
            if (cardList.get(index).getLinkFirst() != null) {
                // Link types are compared case-sensitively, so "Website" falls into the last
                // branch and shows the link value as text.
                if (cardList.get(index).getLinkFirst().getType().equals("website")) {
                    AppUtils.setClickableText( this.context, holder.valueFirst, cardList.get(index).getLinkFirst().getLabel(),
                            cardList.get(index).getLinkFirst().getValue(), cardList.get(index).getLinkFirst().getType(),linkColor(holder.valueFirst));
                } else if (cardList.get(index).getLinkFirst().getType().equals("phone")) {
                    AppUtils.setClickableText(context, holder.valueFirst, cardList.get(index).getLinkFirst().getLabel(),
                            cardList.get(index).getLinkFirst().getValue(), cardList.get(index).getLinkFirst().getType(), linkColor(holder.valueFirst));
                } else {
                    // For types other than website and phone, the link value serves as both shown
                    // text and target.
                    AppUtils.setClickableText(context, holder.valueFirst, cardList.get(index).getLinkFirst().getValue(),
                            cardList.get(index).getLinkFirst().getValue(), cardList.get(index).getLinkFirst().getType(), linkColor(holder.valueFirst));
                }
            } else {
                //set text directly
                holder.valueFirst.setText(cardList.get(index).getValueFirst());
                // linkColor must be called after the colour steps above, because without linkHex
                // it reads the view's current text colour.
                AppUtils.linkifyByContent(context, holder.valueFirst, linkColor(holder.valueFirst));
            }
        }else{
            // Hides the value; the label then takes the shared params so spacing is kept.
            holder.valueFirst.setVisibility(View.GONE);
            holder.labelFirst.setLayoutParams(params);
        }

        // Same label rules as the first pair: localized "full name", accessibility heading, and
        // the count for page 0.
        if(!AppUtils.isEmptyOrNull(cardList.get(index).getLabelSecond())) {
            holder.labelSecond.setAlpha(cardAlpha);
            holder.labelSecond.setText(cardList.get(index).getLabelSecond());
            AppUtils.setAccessibilityDescription(holder.labelSecond, cardList.get(index).getLabelSecond() + context.getString(R.string.Heading));

            //to register for accessibility audio
            if(cardList.get(index).getLabelSecond().equalsIgnoreCase("full name")) {
                // Localized with cardDetails' language, the same source used for the first label.
                holder.labelSecond.setText(AppUtils.getLocalizedResources(context, cardDetails.getCardConfig().getLanguage())
                        .getString(R.string.full_name));

                AppUtils.setAccessibilityDescription(holder.labelSecond, (AppUtils.getLocalizedResources(context, cardDetails
                        .getCardConfig().getLanguage()).getString(R.string.full_name) +
                        context.getString(R.string.Heading)));
            }
            //for vertical layout
            if(index == 0) exdDate += 1;
        }else
            holder.labelSecond.setVisibility(View.GONE);
        // Same link and plain-text rules as the first value.
        if(!AppUtils.isEmptyOrNull(cardList.get(index).getValueSecond())) {
            //check if tap is enabled
            holder.valueSecond.setAlpha(cardAlpha);
            // A missing second link means the raw value is shown and then linkified by content.
            if (cardList.get(index).getLinkSecond() != null) {
                if (cardList.get(index).getLinkSecond().getType().equals("website")) {
                    AppUtils.setClickableText( this.context, holder.valueSecond, cardList.get(index).getLinkSecond().getLabel(),
                            cardList.get(index).getLinkSecond().getValue(), cardList.get(index).getLinkSecond().getType(),linkColor(holder.valueSecond));
                } else if (cardList.get(index).getLinkSecond().getType().equals("phone")) {
                    AppUtils.setClickableText(context, holder.valueSecond, cardList.get(index).getLinkSecond().getLabel(),
                            cardList.get(index).getLinkSecond().getValue(), cardList.get(index).getLinkSecond().getType(), linkColor(holder.valueSecond));
                } else {
                    AppUtils.setClickableText(context, holder.valueSecond, cardList.get(index).getLinkSecond().getValue(),
                            cardList.get(index).getLinkSecond().getValue(), cardList.get(index).getLinkSecond().getType(), linkColor(holder.valueSecond));
                }
            } else {
                //set text directly
                holder.valueSecond.setText(cardList.get(index).getValueSecond());
                AppUtils.linkifyByContent(context, holder.valueSecond, linkColor(holder.valueSecond));
            }
        }else{
            // Hides the empty value and gives its label the shared bottom margin.
            holder.valueSecond.setVisibility(View.GONE);
            holder.labelSecond.setLayoutParams(params);
        }

        // Same label rules as the first pair; this label is also the one copied by
        // onLabelOneLongClick.
        if(!AppUtils.isEmptyOrNull(cardList.get(index).getLabelThird())) {
            holder.labelThird.setAlpha(cardAlpha);
            holder.labelThird.setText(cardList.get(index).getLabelThird());
            AppUtils.setAccessibilityDescription(holder.labelThird, cardList.get(index).getLabelThird() + context.getString(R.string.Heading));

            //to register for accessibility audio
            if(cardList.get(index).getLabelThird().equalsIgnoreCase("full name")) {
                holder.labelThird.setText(AppUtils.getLocalizedResources(context, cardDetails.getCardConfig().getLanguage())
                        .getString(R.string.full_name));

                AppUtils.setAccessibilityDescription(holder.labelThird, (AppUtils.getLocalizedResources(context, cardDetails
                        .getCardConfig().getLanguage()).getString(R.string.full_name) +
                        context.getString(R.string.Heading)));
            }
            //for vertical layout
            if(index == 0) exdDate += 1;
        }else
            holder.labelThird.setVisibility(View.GONE);
        // Same link and plain-text rules as the first value.
        if(!AppUtils.isEmptyOrNull(cardList.get(index).getValueThird())) {
            //check if tap is enabled
            holder.valueThird.setAlpha(cardAlpha);
            // The link type decides whether the link's label or its value is the visible text.
            if (cardList.get(index).getLinkThird() != null) {
                if (cardList.get(index).getLinkThird().getType().equals("website")) {
                    AppUtils.setClickableText( this.context, holder.valueThird, cardList.get(index).getLinkThird().getLabel(),
                            cardList.get(index).getLinkThird().getValue(), cardList.get(index).getLinkThird().getType(),linkColor(holder.valueThird));
                } else if (cardList.get(index).getLinkThird().getType().equals("phone")) {
                    AppUtils.setClickableText(context, holder.valueThird, cardList.get(index).getLinkThird().getLabel(),
                            cardList.get(index).getLinkThird().getValue(), cardList.get(index).getLinkThird().getType(), linkColor(holder.valueThird));
                } else {
                    AppUtils.setClickableText(context, holder.valueThird, cardList.get(index).getLinkThird().getValue(),
                            cardList.get(index).getLinkThird().getValue(), cardList.get(index).getLinkThird().getType(), linkColor(holder.valueThird));
                }
            } else {
                //set text directly
                holder.valueThird.setText(cardList.get(index).getValueThird());
                AppUtils.linkifyByContent(context, holder.valueThird, linkColor(holder.valueThird));
            }
        }else{
            // Hides the empty value and gives its label the shared bottom margin.
            holder.valueThird.setVisibility(View.GONE);
            // This reuses the same params object assigned to any earlier label.
            holder.labelThird.setLayoutParams(params);
        }

        // Same label rules as the first pair; this is the last field counted into exdDate.
        if(!AppUtils.isEmptyOrNull(cardList.get(index).getLabelFourth())) {
            holder.labelFourth.setAlpha(cardAlpha);
            holder.labelFourth.setText(cardList.get(index).getLabelFourth());
            AppUtils.setAccessibilityDescription(holder.labelFourth, cardList.get(index).getLabelFourth() + context.getString(R.string.Heading));

            //to register for accessibility audio
            if(cardList.get(index).getLabelFourth().equalsIgnoreCase("full name")) {
                holder.labelFourth.setText(AppUtils.getLocalizedResources(context, cardDetails.getCardConfig().getLanguage())
                        .getString(R.string.full_name));

                AppUtils.setAccessibilityDescription(holder.labelFourth, (AppUtils.getLocalizedResources(context, cardDetails
                        .getCardConfig().getLanguage()).getString(R.string.full_name) +
                        context.getString(R.string.Heading)));
            }
            //for vertical layout
            if(index == 0) exdDate += 1;
        }else
            holder.labelFourth.setVisibility(View.GONE);
        // Same link and plain-text rules as the first value. When this value is empty it is only
        // hidden, and labelFourth keeps its own layout params.
        if(!AppUtils.isEmptyOrNull(cardList.get(index).getValueFourth())) {
            //check if tap is enabled
            holder.valueFourth.setAlpha(cardAlpha);
            // With no link, the plain value is set and linkified.
            if (cardList.get(index).getLinkFourth() != null) {
                if (cardList.get(index).getLinkFourth().getType().equals("website")) {
                    AppUtils.setClickableText( this.context, holder.valueFourth, cardList.get(index).getLinkFourth().getLabel(),
                            cardList.get(index).getLinkFourth().getValue(), cardList.get(index).getLinkFourth().getType(),linkColor(holder.valueFourth));
                } else if (cardList.get(index).getLinkFourth().getType().equals("phone")) {
                    AppUtils.setClickableText(context, holder.valueFourth, cardList.get(index).getLinkFourth().getLabel(),
                            cardList.get(index).getLinkFourth().getValue(), cardList.get(index).getLinkFourth().getType(), linkColor(holder.valueFourth));
                } else {
                    AppUtils.setClickableText(context, holder.valueFourth, cardList.get(index).getLinkFourth().getValue(),
                            cardList.get(index).getLinkFourth().getValue(), cardList.get(index).getLinkFourth().getType(), linkColor(holder.valueFourth));
                }
            } else {
                //set text directly
                holder.valueFourth.setText(cardList.get(index).getValueFourth());
                // Without linkHex, links take the colour already applied from textColorHex or the
                // layout.
                AppUtils.linkifyByContent(context, holder.valueFourth, linkColor(holder.valueFourth));
            }
        }else
            holder.valueFourth.setVisibility(View.GONE);

        // The photo branch needs a photo URL on this entry, headingOnly off and cardDetails'
        // config enabled. It sets the placeholder first so something shows while the cache or
        // network is checked.
        if (!AppUtils.isEmptyOrNull(cardList.get(index).getPhotoUrl()) && !headingOnly && cardDetails.getCardConfig().isEnabled()) {
            //set image from drawable
            holder.profileImage.setImageResource(R.drawable.place_holder_profile_icon_gray_white_background);
            //expiration
            if (!AppUtils.isEmptyOrNull(firstValue) && index == 0 && isSignatureCard){
                // On page 0 of a signature card with a date, the horizontal block is used unless
                // all but one... more precisely, unless exactly three labels are set or
                // resumeEnabled is off. Example: two labels with resumeEnabled gives horizontal;
                // three labels gives vertical.
                if(exdDate != 3 && resumeEnabled){
                    holder.expirationCardVertical.setVisibility(View.GONE);
                    holder.expirationCard.setVisibility(View.VISIBLE);
                }else{
                    holder.expirationCardVertical.setVisibility(View.VISIBLE);
                    holder.expirationCard.setVisibility(View.GONE);
                }
            }
            else {
                // Pages other than 0, or cards without a date or signature flag, show neither
                // expiration block.
                holder.expirationCard.setVisibility(View.GONE);
                holder.expirationCardVertical.setVisibility(View.GONE); //vertical
            }
            //check for the cache
            String cachedImageUrl = accountStore.getCardPhotoUrl(cardId);
            // If the photo URL changes, this comparison fails and the new image is fetched and
            // then stored over the old one.
            if (cachedImageUrl.equalsIgnoreCase(cardList.get(index).getPhotoUrl())) {
                //set from cache
                holder.profileImage.setImageBitmap(AppUtils.decodeBitmap(accountStore.getCardImageBytes(cardId)));
            } else {
                // Faded cards, with fieldsHidden true, keep the placeholder and start no download.
                if (!fieldsHidden) {
                    // Posting defers the load until after layout, so getHeight and getWidth return
                    // the measured size used for scaling instead of 0.
                    holder.profileImage.post(new Runnable() {
                        @Override
                        public void run() {
                            // The entry is re-read from cardList when the task runs, so a setCards
                            // call in between changes which URL is loaded.
                            ImageLoader.getInstance().loadImage(cardList.get(index).getPhotoUrl(),
                                    holder.profileImage, holder.profileImage.getHeight(), holder.profileImage.getWidth(),
                                    R.drawable.place_holder_profile_icon_gray_white_background, new ImageLoader.ImageLoadCallback() {
                                        // On failure it retries with the URL stored for cardId,
                                        // which may be older. Any exception from that retry is
                                        // ignored.
                                        @Override
                                        public void onLoadFailed() {
                                            try {
                                                // This retry passes no callback, so a successful
                                                // fallback image is not saved again.
                                                ImageLoader.getInstance().loadImage(accountStore.getCardPhotoUrl(cardId),
                                                        holder.profileImage, holder.profileImage.getHeight(), holder.profileImage.getWidth(),
                                                        R.drawable.place_holder_profile_icon_gray_white_background);
                                            } catch (Exception ignored) {
                                            }
                                        }

                                        @Override
                                        public void onLoaded(Bitmap bitmap) {
                                            // The save is handed to the UI thread. It stores the
                                            // current URL with PNG bytes of the loaded bitmap, and
                                            // the next bind whose URL matches decodes these bytes.
                                            fragmentActivity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    try {
                                                        // Save errors are ignored, so a failed save only
                                                        // means the photo is downloaded again next time.
                                                        accountStore.saveCardImage(cardId, cardList.get(index).getPhotoUrl(),
                                                                AppUtils.bitmapToPngBytes(bitmap));
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                            });
                                        }
                                    });
                        }
                    });
                } else {
                    // Same placeholder as the pre-load default; it is kept here for faded cards.
                    holder.profileImage.setImageResource(R.drawable.place_holder_profile_icon_gray_white_background);
                }
            }
        } else if (!cardItems.get(position).getCardConfig().isEnabled()) {
            // Reached when the photo branch did not apply and the config of cardItems at this slot
            // is disabled. Only page 0 keeps the profile area.
            if(index == 0){
                // The expiration rule matches the photo branch: horizontal only when exdDate is
                // not 3 and resumeEnabled is on, otherwise vertical.
                if(!AppUtils.isEmptyOrNull(firstValue) && isSignatureCard){
                    // Example: four labels with resumeEnabled give horizontal, while resumeEnabled
                    // off always gives vertical.
                    if(exdDate != 3 && resumeEnabled){
                        holder.expirationCardVertical.setVisibility(View.GONE);
                        holder.expirationCard.setVisibility(View.VISIBLE);
                    }else{
                        holder.expirationCardVertical.setVisibility(View.VISIBLE);
                        holder.expirationCard.setVisibility(View.GONE);
                    }
                }else{
                    //hide the expiration cards
                    holder.expirationCard.setVisibility(View.GONE);
                    holder.expirationCardVertical.setVisibility(View.GONE);
                }

                // Without showPlaceholder, the profile image keeps its layout default here.
                if (showPlaceholder) {
                    //set to default
                    holder.profileImage.setImageResource(R.drawable.place_holder_profile_icon_gray_white_background);
                }
                //cardAlpha value
                holder.profileImage.setAlpha(cardAlpha);
                // The heading is faded with cardAlpha only on this branch and the headingOnly page
                // 0 branch.
                holder.cardName.setAlpha(cardAlpha);
            }else{
                // Non-first pages drop the whole profile section.
                holder.profileLayout.setVisibility(View.GONE);
            }
        } else {
            // Reached when the config is enabled but the photo branch failed, because there is no
            // photo URL, headingOnly is set or cardDetails' config is off. On a headingOnly page
            // 0, exactly three labels select the vertical block; any other count selects
            // horizontal, even without a date.
            if(index == 0 && headingOnly){
                // Example: exdDate 3 gives vertical; 0, 1, 2 or 4 give horizontal.
                if(exdDate == 3){
                    holder.expirationCardVertical.setVisibility(View.VISIBLE);
                    holder.expirationCard.setVisibility(View.GONE);
                }else{
                    holder.expirationCardVertical.setVisibility(View.GONE);
                    holder.expirationCard.setVisibility(View.VISIBLE);
                }
                //set to default
                holder.profileImage.setImageResource(R.drawable.place_holder_profile_icon_gray_white_background);
                //cardAlpha value
                holder.profileImage.setAlpha(cardAlpha);
                holder.cardName.setAlpha(cardAlpha);
            }else{
                //expiration
                if (!AppUtils.isEmptyOrNull(firstValue) && index == 0 && isSignatureCard){
                    // Counts 0, 1 and 3 select the vertical block, and 2 or 4 select horizontal.
                    // Example: two labels on page 0 of a dated signature card shows the horizontal
                    // block.
                    if(exdDate == 1 || exdDate == 3 || exdDate == 0){
                        holder.expirationCardVertical.setVisibility(View.VISIBLE);
                        holder.expirationCard.setVisibility(View.GONE);
                    }else{
                        holder.expirationCardVertical.setVisibility(View.GONE);
                        holder.expirationCard.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    holder.expirationCard.setVisibility(View.GONE);
                    holder.expirationCardVertical.setVisibility(View.GONE); //vertical
                }
            }
            // On non-first pages the profile, horizontal expiration and signature layer are
            // hidden. The vertical block was already hidden above, because the index is not 0.
            if (index != 0) {
                //hide every other profile card
                holder.profileLayout.setVisibility(View.GONE);
                holder.expirationCard.setVisibility(View.GONE);
                holder.digitalSigLayerVertical.setVisibility(View.GONE); //vertical
            }
            // Runs after the page checks, so the placeholder is set even on pages whose profile
            // layout was just hidden.
            if (showPlaceholder) {
                //set to default
                holder.profileImage.setImageResource(R.drawable.place_holder_profile_icon_gray_white_background);
            }
        }

        //to show the person name
        if (!AppUtils.isEmptyOrNull(cardList.get(index).getName())) {
            // The name takes cardAlpha, and its spoken description is a fixed "name" string rather
            // than the name itself.
            holder.primaryText.setVisibility(View.VISIBLE);
            holder.primaryText.setAlpha(cardAlpha);
            holder.primaryText.setText(cardList.get(index).getName());
            AppUtils.setAccessibilityDescription(holder.primaryText, (context.getString(R.string.name_capital)));
        } else {
            holder.primaryText.setVisibility(View.GONE);
        }

        // For the current slot, a quick card marks the session as opened and asks cardNavigator to
        // remove it. A linked card with a photo goes to handleCardTap. For any other slot,
        // progress moves one step toward this one. Example: size2() is 2 and this slot is 4, so
        // setProgress(3).
        holder.profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position == pageState.size2()) {
                    // The quick-card check reads cardItems at this adapter's slot, not the page
                    // index.
                    if(cardItems.get(position).isQuickCard()){
                        UserSession.getInstance().setCardOpened(true);
                        cardNavigator.onCardRemoved(cardItems.get(position));
                    }else {
                        // Without linkEnabled or a photo URL, a tap on the current slot's
                        // non-quick card has no effect.
                        if (linkEnabled && !AppUtils.isEmptyOrNull(cardList.get(index).getPhotoUrl())) {
                            // The value tested is the screen size class from screenLayout, not the
                            // rotation. Large and extra-large select the dialog path.
                            int orientation = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                            if (orientation == Configuration.SCREENLAYOUT_SIZE_LARGE || orientation == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                                handleCardTap(holder, index, true);
                            } else {
                                handleCardTap(holder, index, false);
                            }
                        }
                    }
                } else if (position > pageState.size2()) {
                        // The step is always one, so reaching a distant slot needs repeated taps.
                        pageController.setProgress(pageState.size2() + 1);
                } else {
                    pageController.setProgress(pageState.size2() - 1);
                }
            }
        });

        // A tap on the field area of a non-current slot steps progress one slot toward it.
        holder.fieldsParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position == pageState.size2()) {
                    if(canDelete){
                    }
                } else if (position > pageState.size2()) {
                    pageController.setProgress(pageState.size2() + 1);
                } else {
                    pageController.setProgress(pageState.size2() - 1);
                }
            }
        });

        // Same stepping rule as the field area, for the background view.
        holder.backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position == pageState.size2()) {
                    if(canDelete){
                    }
                } else if (position > pageState.size2()) {
                    pageController.setProgress(pageState.size2() + 1);
                } else {
                    pageController.setProgress(pageState.size2() - 1);
                }
            }
        });

        // Every gesture ends with the content snapping back: on ACTION_UP or ACTION_CANCEL any
        // fling is stopped and the view scrolls to the top. Each case returns false, so the scroll
        // view still handles the events itself.
        holder.scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.e("SCROLL","ACTION_DOWN");
                        return false;
                    case MotionEvent.ACTION_SCROLL:
                        Log.e("SCROLL","ACTION_SCROLL");
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        Log.e("SCROLL","ACTION_SCROLL");
                        return false;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        Log.e("SCROLL","SCROLL_STOP");
                        // A fling of 0 stops momentum before fullScroll, so the jump to the top is
                        // not overridden by a running fling.
                        holder.scrollView.fling(0);
                        holder.scrollView.fullScroll(View.FOCUS_UP);
                        return false;
                }
                return false;
            }
        });

        // On the current slot, the prompt records in UserSession that a signature is being added
        // for this card and opens the add-signature fragment with cardDetails and its template id.
        // Other slots step progress toward this one.
        holder.missingSignatureVertical.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //for sign tap receptor
                if(position == pageState.size2()){
                    // The card id comes from cardItems at this adapter's slot.
                    UserSession.getInstance().setAddingSignature(true);
                    UserSession.getInstance().setSignatureCardId(cardItems.get(position).getCardId());
                    Bundle bundle = new Bundle();
                    // The bundle is empty; the card travels in the extra arguments instead.
                    AppUtils.replaceFragmentWithCardExtras((new CreateCardAddSignatureFragment()), fragmentActivity,
                            CreateCardAddSignatureFragment.tag, bundle, 0,
                            null, cardDetails, cardDetails.getTemplateId(), false, false);
                }else if(position > pageState.size2()){
                    pageController.setProgress(pageState.size2() + 1);
                }else {
                    pageController.setProgress(pageState.size2() - 1);
                }
            }
        });
        // cardTapped is set before any check, so onOrientationChange stops reacting even if no
        // signature is cached. It changes only when onExpandChanged is called back.
        holder.digitalSigImageVertical.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //for sign tap receptor
                cardTapped = true;
                // Checked by the card id from cardItems at this slot.
                if (imageCache.hasCardSignature(context, cardItems.get(position).getCardId())) {
                    // With linkEnabled and not headingOnly, a snapshot bitmap of the signature
                    // view is passed to onCardLoaded together with this slot.
                    if(!headingOnly && linkEnabled) {
                        // The ChangeCallback lets the callee reset cardTapped, which re-enables
                        // orientation handling.
                        cardRefresher.onCardLoaded(cardData, AppUtils.getBitmapFromView(holder.digitalSigImageVertical),
                                position, false, cardItems, new ChangeCallback() {
                                    @Override
                                    public void onExpandChanged(boolean bool) {
                                        cardTapped = bool;
                                    }
                                });
                    }else{
                        // Otherwise the tap follows the same slot-stepping rule as the other
                        // views.
                        if(position == pageState.size2()){
                            if(canDelete){
                            }
                        } else if(position > pageState.size2()){
                            pageController.setProgress(pageState.size2() + 1);
                        }else {
                            pageController.setProgress(pageState.size2() - 1);
                        }
                    }
                }
            }
        });

        // && binds tighter than ||, so this reads (both flags and index 3) or (either flag and
        // index 1) or index 2. Index 2 always tries the media list. Example: only photoEnabled
        // gives media on pages 1 and 2 but not 3.
        if ((photoEnabled && signatureEnabled && index == 3) || (photoEnabled || signatureEnabled) && index == 1 || index == 2) {
            bindFieldList(holder, index);
        } else {
            // Pages without the media list show the fields layout and hide the recycler.
            holder.parentLayout.setVisibility(View.VISIBLE);
            holder.recycleLayout.setVisibility(View.GONE);
        }

        // A popup left open from an earlier page is closed whenever any page is bound.
        if (activeMenu != null)
            activeMenu.dismiss();
        // Long press opens the copy popup for the name. Returning false lets the view's own
        // long-click handling run too.
        holder.primaryText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                longPressed = true;
                showCopyMenu(view, hostActivity, holder.primaryText.getText().toString());
                return false;
            }
        });

        // Release handling for the name, paired with the long-press flag above.
        holder.primaryText.setOnTouchListener((view, event) -> onNameTouch(view, event));

        // Copies the first label's current text, which may be the localized "full name".
        holder.labelFirst.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                longPressed = true;
                showCopyMenu(view, hostActivity, holder.labelFirst.getText().toString());
                return false;
            }
        });

        // Same long-press release rule as onNameTouch, written inline.
        holder.labelFirst.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP && longPressed) {
                    longPressed = false;
                    return true;
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    longPressed = false;
                }
                return view.onTouchEvent(motionEvent);
            }
        });

        // Copies the value's displayed text, which for a website or phone link is the link's
        // label.
        holder.valueFirst.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                longPressed = true;
                showCopyMenu(view, hostActivity, holder.valueFirst.getText().toString());
                return false;
            }
        });

        // Release handling for the first value, so a long press does not also open its link.
        holder.valueFirst.setOnTouchListener((view, event) -> onValueTouch(view, event));

        // Copies the second label's current text.
        holder.labelSecond.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                longPressed = true;
                showCopyMenu(view, hostActivity, holder.labelSecond.getText().toString());
                return false;
            }
        });

        // Same long-press release rule, inline for the second label.
        holder.labelSecond.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP && longPressed) {
                    longPressed = false;
                    return true;
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    longPressed = false;
                }
                return view.onTouchEvent(motionEvent);
            }
        });

        // Copies the second value's displayed text.
        holder.valueSecond.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                longPressed = true;
                showCopyMenu(view, hostActivity, holder.valueSecond.getText().toString());
                return false;
            }
        });

        // Same long-press release rule, inline for the second value.
        holder.valueSecond.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP && longPressed) {
                    longPressed = false;
                    return true;
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    longPressed = false;
                }
                return view.onTouchEvent(motionEvent);
            }
        });

        // The third and fourth pairs use the helper methods; each helper copies the view it is
        // attached to here.
        holder.labelThird.setOnLongClickListener(view -> onLabelOneLongClick(holder, view));

        holder.labelThird.setOnTouchListener((view, motionEvent) ->
                onLabelOneTouch(view, motionEvent));

        // valueThird's long press copies its own text through the helper.
        holder.valueThird.setOnLongClickListener(view -> onLabelTwoLongClick(holder, view));

        holder.valueThird.setOnTouchListener((view, motionEvent) ->
                onLabelTwoTouch(view, motionEvent));

        // labelFourth's long press copies its own text through the helper.
        holder.labelFourth.setOnLongClickListener(view -> onLabelThreeLongClick(holder, view));

        holder.labelFourth.setOnTouchListener((view, motionEvent) ->
                onLabelThreeTouch(view, motionEvent));

        // valueFourth's long press copies its own text through the helper.
        holder.valueFourth.setOnLongClickListener(view -> onLabelFourLongClick(holder, view));

        holder.valueFourth.setOnTouchListener((view, motionEvent) ->
                onLabelFourTouch(view, motionEvent));
    }

    /**
     * Wraps bindCard so that any exception is only printed; the caller still adds the partly bound
     * view.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void safeBindCard(CardViewHolder holder, int index) {
        // A throw here leaves earlier bind steps applied and skips all later ones, including the
        // listeners.
        try {
            this.bindCard(holder, index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-empty media list swaps the fields layout for the media layout. One item shows only the
     * large image, with the recycler shrunk to 0 by 0. Two or more add a horizontal thumbnail list
     * that reports back through this listener. The first item is always loaded into the large
     * image.
     */
    private void bindFieldList(CardViewHolder holder, int index) {
        // Null or empty media keeps the fields layout, as the else branch shows.
        if (cardList.get(index).getMedia() != null && cardList.get(index).getMedia().size() != 0) {
            holder.parentLayout.setVisibility(View.GONE);
            holder.recycleLayout.setVisibility(View.VISIBLE);
            if (cardList.get(index).getMedia().size() == 1) {
                // Zero width, height and weight hide the thumbnail strip without changing its
                // visibility.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,
                        0, 0f);
                holder.recycleView.setLayoutParams(layoutParams);
            } else {
                //recycle view
                Context applicationContext = context.getApplicationContext();
                // The application context is used for the layout manager, while the item adapter
                // gets the activity context.
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(applicationContext,
                        LinearLayoutManager.HORIZONTAL, false);
                holder.recycleView.setLayoutManager(mLayoutManager);

                //media list
                MediaListAdapter mAdapter = new MediaListAdapter(context, cardList.get(index).getMedia(), holder, this);
                // Passing this lets MediaListAdapter call bindPrimaryImage to swap the large
                // image.
                holder.recycleView.setAdapter(mAdapter);
            }
            // Posted so the view's measured size is known when the loader reads getHeight and
            // getWidth.
            holder.imageMedia.post(new Runnable() {
                @Override
                public void run() {
                    // A resource id of 0 is passed where other loads pass a placeholder drawable.
                    ImageLoader.getInstance().loadImage(cardList.get(index).getMedia().get(0).getUrl(),
                            holder.imageMedia, holder.imageMedia.getHeight(), holder.imageMedia.getWidth(),
                            0, new ImageLoader.ImageLoadCallback() {
                                // On failure the backdrop and placeholder icon are shown over the
                                // empty image.
                                @Override
                                public void onLoadFailed() {
                                    holder.mediaBackgroundView.setVisibility(View.VISIBLE);
                                    holder.mediaPlaceholder.setVisibility(View.VISIBLE);
                                }

                                // On success both overlays are hidden.
                                @Override
                                public void onLoaded(Bitmap bitmap) {
                                    holder.mediaBackgroundView.setVisibility(View.GONE);
                                    holder.mediaPlaceholder.setVisibility(View.GONE);
                                }
                            });
                }
            });
        } else {
            // Without media, the fields layout is shown and the media layout hidden.
            holder.parentLayout.setVisibility(View.VISIBLE);
            holder.recycleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The last parameter shadows the cardItems field and is a single Card. The fade applies only
     * when design, access rules, settings and isActive are all non-null. An inactive card sets
     * fieldsHidden, fades the text views to the settings' opacity and swaps the photo for the
     * placeholder. Every other path ends with fieldsHidden false.
     */
    private void applyCardFade(TextView cardName, TextView labelFirst, TextView valueFirst,
                               TextView labelSecond, TextView valueSecond, TextView labelThird,
                               TextView valueThird, TextView labelFourth, TextView valueFourth,
                               TextView primaryText, ImageView profileImage, ImageView digitalSigImageVertical,
                               TextView missingSignatureVertical, Card cardItems) {

        // Each link of the chain is checked in order, so a missing design or rule skips the fade
        // and clears fieldsHidden.
        if (cardItems.getDesign() != null && cardItems.getDesign().getAccessRules() != null && cardItems.getDesign().getAccessRules().getSettings() != null
                && cardItems.getDesign().getAccessRules().getSettings().isActive() != null) {

            // Reads the settings object once for the visibility, opacity and active checks.
            CardSettings cardSettings = cardItems.getDesign().getAccessRules().getSettings();

            // isActive was checked non-null above, so unboxing it here is covered.
            boolean isEnabled = cardSettings.isActive();
            // Hiding the signature views applies even to active cards. The signature step later in
            // bindCard sets these visibilities again.
            if(!cardSettings.isSignatureVisible()){
                digitalSigImageVertical.setVisibility(View.GONE);
                missingSignatureVertical.setVisibility(View.GONE);
            }

            // Only an inactive card is faded; active ones fall through to clear fieldsHidden.
            if (!isEnabled) {
                // Set before the alpha changes so the later photo step in the same bind skips the
                // download.
                fieldsHidden = true;
                // Opacity is narrowed from double to float. For example, 0.4 becomes a 0.4 alpha
                // on each text view.
                float alpha = (float) cardSettings.getOpacity().doubleValue();
                // Set alpha for all fields
                cardName.setAlpha(alpha);
                labelFirst.setAlpha(alpha);
                valueFirst.setAlpha(alpha);
                labelSecond.setAlpha(alpha);
                valueSecond.setAlpha(alpha);
                labelThird.setAlpha(alpha);
                valueThird.setAlpha(alpha);
                labelFourth.setAlpha(alpha);
                valueFourth.setAlpha(alpha);
                primaryText.setAlpha(alpha);
                // Handling profile image
                profileImage.setImageBitmap(null);
                // The placeholder is set from a task posted 10 ms later on the current thread's
                // looper, after the rest of the bind has run.
                new Handler().postDelayed(() -> setPlaceholderImage(profileImage), 10);
                // Returning here skips the final reset, so an inactive card leaves fieldsHidden
                // true.
                return;
            }
        }
        // Reached for active cards and for cards without complete settings.
        fieldsHidden = false;
    }

    /**
     * With linkHex set, links use it. Otherwise they use the view's current text colour, which
     * depends on the colour steps having run first. Example: with linkHex empty and textColorHex
     * "#333333", links are drawn in #333333.
     */
    private int linkColor(TextView view) {
        return AppUtils.isEmptyOrNull(linkHex) ? view.getCurrentTextColor() : Color.parseColor(linkHex);
    }

    /**
     * Overrides the text colour of the name and all eight label and value views with linkHex. The
     * expiration views and the heading are left alone.
     */
    private void applyTextColor(CardViewHolder holder) {
        if (!AppUtils.isEmptyOrNull(linkHex)) {
            holder.primaryText.setTextColor(Color.parseColor(linkHex));
            holder.labelFirst.setTextColor(Color.parseColor(linkHex));
            holder.labelSecond.setTextColor(Color.parseColor(linkHex));
            holder.labelThird.setTextColor(Color.parseColor(linkHex));
            holder.labelFourth.setTextColor(Color.parseColor(linkHex));
            holder.valueFirst.setTextColor(Color.parseColor(linkHex));
            holder.valueSecond.setTextColor(Color.parseColor(linkHex));
            holder.valueThird.setTextColor(Color.parseColor(linkHex));
            holder.valueFourth.setTextColor(Color.parseColor(linkHex));
        }
    }

    /**
     * Holds the views of one inflated page, looked up once. A new holder is made in each
     * instantiateItem and not stored on the view.
     */
    static class CardViewHolder {
        /**
         * The photo view; it receives the placeholder, the cached bitmap or the downloaded image.
         */
        final ImageView profileImage;
        final TextView primaryText;
        final LinearLayout profileLayout;
        final TextView labelFirst;
        final TextView valueFirst;
        final TextView labelSecond;
        final TextView valueSecond;
        final TextView labelThird;
        final TextView valueThird;
        final TextView labelFourth;
        final TextView valueFourth;
        final TextView cardName;
        final TextView moderationText;
        final TextView expirationDate;
        final TextView expirationDateVertical;//Vertical
        final TextView expirationLabel;
        final TextView expirationLabelVertical;//Vertical
        /**
         * Looked up from bt_close.
         */
        final TextView closeButton;
        final LinearLayout expirationCard;
        final LinearLayout expirationCardVertical;
        final View backgroundView;
        final View lineView;
        final View lineViewVertical;//Vertical
        final LinearLayout fieldsParent;
        final LinearLayout digitalSigLayerVertical;
        final ImageView digitalSigImageVertical;
        final TextView missingSignatureVertical;
        final NestedScrollView scrollView;
        //media
        final LinearLayout parentLayout;
        final LinearLayout recycleLayout;
        final RecyclerView recycleView;
        final ImageView imageMedia;
        final View mediaBackgroundView;
        final ImageView mediaPlaceholder;

        /**
         * Every id must exist in item_card_field with the cast type, or the casts throw
         * ClassCastException. A missing id leaves the field null and fails later when bindCard
         * uses it.
         */
        CardViewHolder(View view) {

            // findViewById searches the whole page tree, so ids must be unique within the layout.
            profileImage = (ImageView) view.findViewById(R.id.profile_image);
            primaryText = (TextView) view.findViewById(R.id.primary);
            profileLayout = (LinearLayout) view.findViewById(R.id.profile_linear);
            labelFirst = (TextView) view.findViewById(R.id.label_first);
            valueFirst = (TextView) view.findViewById(R.id.value_first);
            labelSecond = (TextView) view.findViewById(R.id.label_second);
            valueSecond = (TextView) view.findViewById(R.id.value_second);
            labelThird = (TextView) view.findViewById(R.id.label_third);
            valueThird = (TextView) view.findViewById(R.id.value_third);
            labelFourth = (TextView) view.findViewById(R.id.label_fourth);
            valueFourth = (TextView) view.findViewById(R.id.value_fourth);
            cardName = (TextView) view.findViewById(R.id.card_name);
            moderationText = (TextView) view.findViewById(R.id.text_moderation);
            expirationDate = (TextView) view.findViewById(R.id.expiration_date);
            expirationDateVertical = (TextView) view.findViewById(R.id.expiration_date_vertical); //Vertical
            expirationLabel = (TextView) view.findViewById(R.id.expiration_label);
            expirationLabelVertical = (TextView) view.findViewById(R.id.expiration_label_vertical);//Vertical
            closeButton = (TextView) view.findViewById(R.id.bt_close);
            expirationCard = (LinearLayout) view.findViewById(R.id.linear_for_expiration_card);
            expirationCardVertical = (LinearLayout) view.findViewById(R.id.linear_for_expiration_card_vertical);//Vertical
            backgroundView = (View) view.findViewById(R.id.view_bg);
            lineView = (View) view.findViewById(R.id.view_line);
            lineViewVertical = (View) view.findViewById(R.id.view_line_vertical);//Vertical
            fieldsParent = (LinearLayout) view.findViewById(R.id.linear_fields_parent);
            digitalSigLayerVertical = (LinearLayout) view.findViewById(R.id.exp_digital_sig_layer_vertical);
            digitalSigImageVertical = (ImageView) view.findViewById(R.id.digital_sig_image_vertical);
            missingSignatureVertical = (TextView) view.findViewById(R.id.text_view_missing_signature_vertical);
            scrollView = (NestedScrollView) view.findViewById(R.id.nested_scroll_view_fields);
            //media
            parentLayout = (LinearLayout) view.findViewById(R.id.parent_layout);
            recycleLayout = (LinearLayout) view.findViewById(R.id.recycle_view_layout);
            recycleView = (RecyclerView) view.findViewById(R.id.recycle_view);
            imageMedia = (ImageView) view.findViewById(R.id.image_view_media);
            mediaBackgroundView = (View) view.findViewById(R.id.view_bg_image_media);
            mediaPlaceholder = (ImageView) view.findViewById(R.id.media_placeholder);
        }
    }

    /**
     * The cast requires the page object to be a RelativeLayout, which ties this adapter to the
     * root type of item_card_field.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison: the page object is the view returned by instantiateItem.
        return view == ((RelativeLayout) object);
    }

    /**
     * Removes the page view when the pager drops it. The same RelativeLayout cast applies.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removing the view ends its listeners' reachability through the pager, but not any posted
        // image load.
        container.removeView((RelativeLayout) object);
    }

    /**
     * Returning POSITION_NONE makes the pager destroy and re-instantiate every page after
     * notifyDataSetChanged, so each page is bound again from the current cardList.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * The context parameter shadows the field and anchors the popup to the Activity, while the
     * copy uses the adapter's context. The new popup replaces activeMenu. Its dismiss listener
     * clears activeMenu only when it still refers to this popup, so closing an older popup cannot
     * erase a newer one.
     */
    @SuppressLint("RestrictedApi")
    private void showCopyMenu(View itemView, Activity context, String textToCopy) {
        // A fresh menu is built on every long press from R.menu.activity_copy.
        MenuBuilder menuBuilder = new MenuBuilder(context);
        MenuInflater menuInflater = new MenuInflater(context);
        menuInflater.inflate(R.menu.activity_copy, menuBuilder);
        // Anchored to the long-pressed view and aligned to its end edge.
        activeMenu = new MenuPopupHelper(context, menuBuilder, itemView);
        // Captured so the dismiss listener can compare against the popup it belongs to.
        final MenuPopupHelper shownMenu = activeMenu;
        // Without this identity check, dismissing an old popup after a new one opened would set
        // activeMenu to null while the new popup is still shown.
        activeMenu.setOnDismissListener(() -> {
            if (activeMenu == shownMenu) {
                activeMenu = null;
            }
        });
        // Gravity and forced icons must be set before show() for them to take effect.
        activeMenu.setGravity(Gravity.END);
        activeMenu.setForceShowIcon(true);
        // Set each time a popup is shown; it is not cleared here.
        menuShowing = true;

        // The menu callback copies textToCopy, captured at long-press time, under the clip label
        // "Text".
        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                // Only the copy item is handled; returning false leaves other items to default
                // handling.
                if (item.getItemId() == R.id.menu_copy_item) {
                    // CardPagerAdapter2.this.context is the adapter's field, not the Activity
                    // parameter.
                    AppUtils.copyToClipboard(CardPagerAdapter2.this.context, textToCopy, "Text");
                    return true;
                }
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        });
        // Shown last, after all listeners and options are in place.
        activeMenu.show();
    }

    /**
     * Called by MediaListAdapter to swap the large media image to the chosen thumbnail's drawable.
     */
    @Override
    public void bindPrimaryImage(CardViewHolder holder, Drawable resource) {
        holder.imageMedia.setImageDrawable(resource);
    }

    /**
     * Receives a holder type from another adapter; nothing is done with it here.
     */
    @Override
    public void bindSecondaryImage(ExtendedCardAdapter.CardViewHolder holder, Drawable resource) {
    }

    /**
     * Reacts only when this adapter's slot is current, the screen is not large or extra-large, and
     * the signature image has not been tapped. Degrees map 0 to 0, 90 to 270, 180 to 0 and 270 to
     * 90, and other values are ignored. Example: a 90 event sets screenRotation to 270 and calls
     * onCardsUpdated with false and 270.
     */
    @Subscribe
    public void onOrientationChange(OrientationEvent orientationEvent) {
        // Every registered instance receives the event, and this check keeps all but the current
        // slot's adapter silent.
        if (position == pageState.size2()) {
            // Screen size class, not rotation; the rotation comes from the event's degrees.
            int orientation = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            // cardTapped blocks orientation handling while a signature view opened through
            // onCardLoaded has not reported back.
            if (!(orientation == Configuration.SCREENLAYOUT_SIZE_LARGE || orientation == Configuration.SCREENLAYOUT_SIZE_XLARGE) && !cardTapped) {
                // Only the four right angles are handled; any other degrees value falls through
                // without a call.
                switch (orientationEvent.getDegrees()) {
                    // Upright: rotation 0, with !transitioning passed so the callee sees whether a
                    // transition was under way.
                    case 0:
                        screenRotation = 0;
                        cardRefresher.onCardsUpdated(cardData, !transitioning, 0, cardItems, fieldsHidden, new FlagCheck() {
                            @Override
                            public boolean test(boolean bool) {
                                return transitioning = bool;
                            }
                        });
                        break;
                    // A 90 degree event is reported as rotation 270.
                    case 90:
                        screenRotation = 270;
                        cardRefresher.onCardsUpdated(cardData, false, 270, cardItems, fieldsHidden, new FlagCheck() {
                            @Override
                            public boolean test(boolean bool) {
                                return transitioning = bool;
                            }
                        });
                        break;
                    // Upside-down is treated like upright: rotation 0 and !transitioning.
                    case 180:
                        screenRotation = 0;
                        cardRefresher.onCardsUpdated(cardData, !transitioning, 0, cardItems, fieldsHidden, new FlagCheck() {
                            @Override
                            public boolean test(boolean bool) {
                                return transitioning = bool;
                            }
                        });
                        break;
                    // A 270 degree event is reported as rotation 90.
                    case 270:
                        screenRotation = 90;
                        cardRefresher.onCardsUpdated(cardData, false, 90, cardItems, fieldsHidden, new FlagCheck() {
                            @Override
                            public boolean test(boolean bool) {
                                return transitioning = bool;
                            }
                        });
                        break;
                }
            }
        }
    }

    /**
     * Replaces only the page list; cardItems and every styling field keep their constructor
     * values.
     */
    public void setCards(ArrayList<CardItem> cardList) {
        // A shallow copy, so later adds or removals on the caller's list do not change the pages,
        // though shared CardItem objects can still change.
        this.cardList = new ArrayList<>(cardList);
        // With getItemPosition returning POSITION_NONE, this rebuilds every page from the new
        // list.
        this.notifyDataSetChanged();
    }
}
