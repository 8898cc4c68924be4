/*
 * Supplies one dashboard page per card to a ViewPager. instantiateItem inflates a page, wraps its
 * views in a CardHolder and runs bindCardHolder, which fills the invitation text and menu rows and
 * then calls bindCardView for the card's colors, logo, status label, activation banner, barcode or
 * QR image and the field panels built by buildCardItems. QR pages keep two generated bitmaps in
 * the holder and flip between them every 500 ms on a java.util.Timer. Tapping a code opens a
 * full-screen view, which a 30-second CountDownTimer closes again. selectCard must be called when
 * the visible card changes, because the currentPosition, thumbUrl and cardActive it sets decide
 * whether taps act or scroll and whether onCardsUpdated opens the photo panel. The timers, the
 * handler and the expanded and fullViewShown flags are fields shared by every page, so starting or
 * cancelling one from a page changes what other pages see.
 */
package adapters;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ScaleXSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.AutoSizeableTextView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.utilities.FirstPageHeightViewPager;

import app.fragments.CreateCardAddSignatureFragment;
import app.fragments.MyDevicesFragment;

import io.id123.responderid.R;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import app.common.AppUtils;
import app.common.DateFormatter;


import app.auth.AppUrls;
import app.auth.BusProvider;

import app.auth2.CardListCallback;
import app.auth2.ChangeCallback;
import app.auth2.FlagCheck;
import app.auth2.ProgressView;
import app.auth2.Sized;

import w1.CardSettings;

import app.nav.CardListener;
import v1.CardItem;
import w1.FieldImage;
import app.db.DashboardDatabase;
import com.google.zxing.BarcodeFormat;
import ma.ImageEncoder;
import y0.FadeAnimator;
import kc.CardFlags;
import analytics.Analytics;
import app.util.SchemeMatcher;
import barcode.BarcodeGenerator;
import images.ImageLoader;
import model.Card;
import model.LinkItem;
import prefs.SharedPreferenceData;
import session.UserSession;
import signature.BitmapCache;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

/**
 * Besides paging, this instance is handed to both nested adapters alongside hostCallback.
 * onCardLoaded, onCardsUpdated and size2 are the entry points its CardListCallback and Sized
 * interfaces expose.
 */
public class CardPagerAdapter extends PagerAdapter
        implements AppUrls, CardListCallback, Sized {

    /**
     * Sets the full-view image size in showBarcodeFull: QR gives a 300 by 300 dp square, and
     * BARCODE gives a full-width strip 150 dp high. Only QR alternates between the two generated
     * bitmaps while animating.
     */
    private enum CodeType {BARCODE, QR}

    /**
     * True while a panel over the card is open: the photo or signature panel (bindImageView,
     * onCardLoaded) or the full barcode view. selectCard reads it to decide whether pages must be
     * rebuilt, and the hide and close handlers clear it.
     */
    private boolean expanded = false;
    /**
     * Set only by the three barcode click handlers and cleared by resetBarcodeView and selectCard.
     * While it is true onCardsUpdated returns at once, so the photo panel cannot open over a full
     * barcode view.
     */
    private boolean fullViewShown = false;
    /**
     * The added flag of the selected card, captured by loadThumbUrl. onCardsUpdated returns early
     * while it is false, and it keeps its last value when the card has no design.
     */
    private boolean cardActive = false;
    /**
     * Thumb flag of the thumb field most recently read by buildCardItems. It is passed to both
     * nested adapters when a page is bound.
     */
    private boolean thumbFlag = false;
    /**
     * Index of the selected card, written only by selectCard. The click handlers compare it with a
     * page's position: equal means the tap acts on that page, otherwise the outer pager scrolls
     * one card toward it.
     */
    private int currentPosition = 0;
    /**
     * Page of the nested pager the user is on. The page change listener writes it, and each bind
     * and selectCard reset it to 0. onCardsUpdated does nothing unless it is 0.
     */
    private int pageIndex = 0;
    /**
     * Counts onTick calls of the current countdown. startCountdown sets it back to 0 before
     * building the timer.
     */
    private int countdownTicks = 0;
    /**
     * Set by onRefreshBarcodeClick when it takes over barcodeTimer. resetBarcodeView cancels
     * barcodeTimer only while this is true and then clears it, so an ordinary QR page's timer
     * keeps running when the full view closes.
     */
    private boolean timerRunning = false;
    /**
     * Timer that flips the small QR image. bindCardView and onRefreshBarcodeClick each assign a
     * new Timer, so the field holds whichever was created last, while earlier pages keep their own
     * timer through the local pageTimer. A java.util.Timer cannot be scheduled again once
     * cancelled, which is why every start creates a new one.
     */
    public Timer barcodeTimer;
    /**
     * Countdown of the full barcode view. startCountdown replaces it and resetBarcodeView cancels
     * it.
     */
    private CountDownTimer countDownTimer;
    /**
     * Drives the full barcode view: clock text every 500 ms and, when animated, the alternating QR
     * image. showBarcodeFull, onBarcodeRefreshClick and onShowClick replace it. It is cancelled
     * before a QR bind, when any page is destroyed, and when the view closes.
     */
    public Timer animationTimer;
    final Context context;
    /**
     * Created on first use by the hologram replay handlers, which run on the UI thread. Calling
     * removeCallbacksAndMessages(null) on it drops every pending delayed refresh or reset in one
     * call.
     */
    Handler handler;
    /**
     * The card list this adapter pages through. getCount returns its size, and the same list goes
     * to the nested adapters and is read by showMenuDialog.
     */
    private final ArrayList<Card> cards;
    /**
     * Host callback that scrolls the outer pager through scrollToCard and learns whether an inner
     * page other than the first is open on the first card.
     */
    private final ProgressView hostCallback;
    /**
     * Receives the card actions chosen from the menu rows, the FABs, the links dialog and the
     * activation banner.
     */
    private final CardListener cardActions;
    /**
     * When true, scroll bars and the empty last page are left as they are, onCardLoaded does not
     * open the expiration panel in reduce mode, and inner page changes are not reported to the
     * host.
     */
    private final boolean compactMode;
    private final boolean useAltLayout;
    /**
     * Replaced on every bindCardHolder with the stored preference value, so the constructor
     * argument holds only until the first page is bound.
     */
    private String invitationCount;
    /**
     * Value of the card's thumb field, reset to null just before buildCardItems runs and written
     * by it. onCardLoaded reads it later, so it describes the page bound last, which need not be
     * the selected card.
     */
    private String profileImageUrl;
    /**
     * Thumb URL of the selected card as found by loadThumbUrl. onCardsUpdated will not open the
     * photo panel while it is empty.
     */
    private String thumbUrl;
    /**
     * Listener handed in by onCardLoaded. It is told false whenever the panel or the barcode view
     * closes.
     */
    private ChangeCallback expandListener;
    /**
     * Listener handed in by onCardsUpdated once that method's guards pass. It is told false when
     * panels close, so the host can restore its scrolling state.
     */
    private FlagCheck scrollListener;
    /**
     * Looks up a card's stored signature when bindCardView decides whether the signature banner is
     * still needed.
     */
    private final BitmapCache cardHelper;
    /**
     * The constructor's context cast to FragmentActivity. Timer threads and loader callbacks reach
     * the UI thread through it, and fragments are replaced with it.
     */
    final FragmentActivity activity;
    /**
     * Preference access for the invitation count and for the id of the card being activated.
     */
    private SharedPreferenceData sharedPrefs;
    /**
     * Local store of logo, barcode and profile image bytes keyed by card id. It also holds the SSO
     * tokens that decide whether a card still needs activation.
     */
    DashboardDatabase cardDb;
    /**
     * Built in the constructor. Each page's recycler is given its own layout manager during the
     * bind.
     */
    private RecyclerView.LayoutManager layoutManager;

    /**
     * context must be a FragmentActivity, because it is cast and later used to replace fragments
     * and to run code on the UI thread; any other Context fails in the cast. currentPosition is 0
     * here, so thumbUrl and cardActive describe the first card until selectCard is called.
     */
    public CardPagerAdapter(Context context, ArrayList<Card> cards,
                            ProgressView hostCallback, CardListener cardActions,
                            boolean compactMode, boolean useAltLayout,
                            String invitationCount) {
        this.context = context;
        this.cards = cards;
        this.hostCallback = hostCallback;
        this.cardActions = cardActions;
        this.compactMode = compactMode;
        this.useAltLayout = useAltLayout;
        this.invitationCount = invitationCount;
        this.cardHelper = new BitmapCache();
        this.activity = (FragmentActivity) context;
        this.sharedPrefs = new SharedPreferenceData();

        // Runs before cardDb exists. loadThumbUrl reads only the card list, so it does not need
        // the database yet.
        loadThumbUrl(currentPosition, cards);
        cardDb = new DashboardDatabase(context);
        layoutManager = new LinearLayoutManager(context);
    }

    /**
     * Dismiss listener for the menu dialog. The more FAB hidden by onMoreClick comes back however
     * the dialog closes: by its close button, by a row or by a tap outside.
     */
    private static void showMoreButton(FloatingActionButton fl, DialogInterface dialog) {
        fl.setVisibility(View.VISIBLE);
    }

    /**
     * Fits a status label on the API levels where auto-size is not used here. It measures the text
     * already in the view, not the new text, against the width the view asks for when
     * unconstrained, and only then sets the new text. When the text is too wide it is made 2 sp
     * smaller and a second pass is posted. On API 21 and below the letters are also spread, with
     * half-width gaps when too wide and full-width gaps when the text fits.
     */
    private void shrinkTextToFit(TextView tv, String text) {
        TextPaint testPaint = tv.getPaint();
        Rect bounds = new Rect();
        String textString = String.valueOf(tv.getText());
        testPaint.getTextBounds(textString, 0, textString.length(), bounds);
        // measure(0, 0) passes UNSPECIFIED specs, so the measured width is what the view would
        // take for its content, not the width it has in the layout.
        tv.measure(0, 0);
        int height = tv.getMeasuredHeight();
        int width = tv.getMeasuredWidth();
        float widthTextView = (float) bounds.width();
        final float widthFinal = (float) tv.getMeasuredWidth();
        tv.setText(text);
        if (widthTextView > widthFinal) {
            // Both branches shrink the current size by 2 sp after converting it back to sp. Only
            // the older API also swaps in the spaced text.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                tv.setTextSize(AppUtils.pxToSp(tv.getTextSize(), context) - 2);
            } else {
                tv.setTextSize(AppUtils.pxToSp(tv.getTextSize(), context) - 2);
                tv.setText(spreadText(text, 5), TextView.BufferType.SPANNABLE);
            }
            // Posted so that shrinkTextFurther sees the line count after the smaller size has been
            // laid out.
            tv.post(() -> shrinkTextFurther(tv, text));
        } else {
            // Text that fits still gets spacing on API 21 and below, with each gap at full width.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
                tv.setText(spreadText(text, 10), TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * Puts a no-break space between every pair of characters and squeezes each space horizontally
     * by spread / 10. For "AB" with spread 5 the result is "A", space, "B", with a 0.5 scale on
     * index 1. Characters sit at even indices, so the odd-index loop touches only the inserted
     * spaces. Strings of length 0 or 1 come back with no spans.
     */
    private SpannableString spreadText(String txt, float spread) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < txt.length(); i++) {
            sb.append(txt.charAt(i));
            if (i + 1 < txt.length()) {
                sb.append("\u00A0");
            }
        }
        SpannableString finalText = new SpannableString(sb.toString());
        if (sb.toString().length() > 1) {
            for (int i = 1; i < sb.toString().length(); i += 2) {
                finalText.setSpan(new ScaleXSpan(spread / 10), i, i + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return finalText;
    }

    /**
     * Binds every part of one page that depends on its card: activation banner, expiry texts,
     * colors, hologram, logo and title, status label, barcode or QR area, field panels for the
     * recycler and the nested pager, and all click listeners. Exceptions not caught here, such as
     * a malformed color string passed to Color.parseColor, propagate to bindCardHolder. It prints
     * them and leaves the rest of the page unbound.
     */
    @SuppressLint("StaticFieldLeak")
    private void bindCardView(CardHolder holder, final int position, ArrayList<Card> cards)
            throws Settings.SettingNotFoundException {

        // Chooses the banner source in priority order: app actions, then web actions, then a
        // required signature. Only the first action of a list is read. With none of these the
        // banner keeps its layout state, and the activation block further down may still overwrite
        // it.
        if (cards.get(position).design().actions().getAppActions() != null) {
            holder.activateMessage.setText(cards.get(position).design().actions().getAppActions().
                    get(0).getMessage());
            holder.activateText.setText(cards.get(position).design().actions().getAppActions().
                    get(0).getButtonText());
            holder.activateLayout.setVisibility(VISIBLE);
        } else if (cards.get(position).design().actions().getWebActions() != null) {

            holder.activateMessage.setText(cards.get(position).design().actions().getWebActions().
                    get(0).getMessage());
            holder.activateText.setText(cards.get(position).design().actions().getWebActions().
                    get(0).getButtonText());
            holder.activateLayout.setVisibility(VISIBLE);

        } else if (cards.get(position).design().isSignatureRequired()) {
            // The message text also selects the click path. The banner listener compares its
            // current text with this string to start the signature flow.
            holder.activateMessage.setText(context.getResources().getString(R.string.this_card_requires__signature));

            // A signature already stored for the card hides the banner. Otherwise the "add
            // signature" button is shown, but only on cards that are added.
            if (cardHelper.loadCardSignature(context, 2,
                    cards.get(position).getCardId()) != null) {
                holder.activateLayout.setVisibility(GONE);
            } else {
                if (cards.get(position).design().isAdded()) {
                    holder.activateText.setText(context.getResources().getString(R.string.add_signature));
                    holder.activateLayout.setVisibility(VISIBLE);
                } else {
                    holder.activateLayout.setVisibility(GONE);
                }
            }
        }
        // The listener reads the card and the banner text at tap time, not at bind time, so any
        // later change to this banner's text changes what a tap does.
        holder.activateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cards that need no activation branch four ways. The My Devices card opens that
                // fragment, the signature message opens the signature flow, the literal "Activate
                // your card" message opens the first web action URL, and any other message falls
                // through to action URL handling.
                if (!isActivatable(cards.get(position))) {
                    if (isMyDevicesCard(cards.get(position))) {
                        MyDevicesFragment myDevicesFragment = new MyDevicesFragment();
                        AppUtils.replaceFragment(myDevicesFragment,
                                (FragmentActivity) Objects.requireNonNull(context), "MyDevices");
                    } else {
                        if (holder.activateMessage.getText().toString().equalsIgnoreCase(context
                                .getResources().getString(R.string.this_card_requires__signature))) {
                            // The session flags are set before the fragment is replaced, so
                            // CreateCardAddSignatureFragment can find the card id when it starts.
                            UserSession.getInstance().setAddSignatureFlow(true);
                            UserSession.getInstance().setSignatureCardId(cards.get(position).getCardId());
                            AppUtils.replaceFragmentWithCardExtras(new CreateCardAddSignatureFragment(),
                                    (FragmentActivity) context,
                                    CreateCardAddSignatureFragment.tag,
                                    new Bundle(), 0, null, cards.get(position), cards.get(position).getCardData(),
                                    false, false);
                        } else if (holder.activateMessage.getText().toString().equalsIgnoreCase("Activate your card")) {
                            if (cards.get(position).design().actions().getWebActions() != null)
                                AppUtils.openUrl(activity, cards.get(position).design().actions().getWebActions().get(0).getUrl());
                        } else {
                            String url = null;
                            if (cards.get(position).design().actions().getWebActions() != null) {
                                url = cards.get(position).design().actions().getWebActions().get(0).getUrl();
                                if (!url.startsWith("http://") && !url.startsWith("https://"))
                                    url = "http://" + url;
                            } else if (cards.get(position).design().actions().getAppActions() != null) {
                                // Of the app actions, only URLs containing "upload-photo" are
                                // opened. They are URL-decoded as UTF-8 first, and the raw URL is
                                // kept if decoding throws.
                                if (cards.get(position).design().actions().getAppActions().get(0).getUrl().contains("upload-photo")) {

                                    try {
                                        url = URLDecoder.decode(cards.get(position).design().actions().getAppActions().get(0).getUrl(), "UTF-8");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        url = cards.get(position).design().actions().getAppActions().get(0).getUrl();
                                    }

                                    if (!SchemeMatcher.matches(cards.get(position).design().actions().getAppActions().get(0).getUrl() +
                                                    "://",
                                            context.getResources().getString(R.string.app_type_for_deep_link) +
                                                    "://")) {

                                        url = url.replace("walletapp://", context.getResources()
                                                .getString(R.string.app_type_for_deep_link) +
                                                "://");
                                    }

                                } else {

                                    // Any other app action is not opened as a URL. The card is
                                    // handed to onCardSelected and the listener returns before
                                    // openUrl.
                                    cardActions.onCardSelected(cards.get(position));
                                    return;
                                }
                            } else {
                                // With neither a web nor an app action, the tap does nothing.
                                return;
                            }
                            AppUtils.openUrl(activity, url);
                        }
                    }
                } else {
                    // Activatable cards store their id under CARD_ID_FOR_ACTIVATE_CARD before the
                    // activation URL opens, so the id can be read back from preferences later. Any
                    // exception, such as a card without an activation URL, is printed and the tap
                    // does nothing.
                    try {
                        sharedPrefs.putString(context, "CARD_ID_FOR_ACTIVATE_CARD", cards.get(position).getCardId());
                        AppUtils.openUrl(context, AppUtils.buildCardActivationUrl(context,
                                cards.get(position).getActivation().getUrl().toString(), sharedPrefs));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Exact, case-insensitive match on "#ffffff": "#FFFFFF" counts as white but "#fff" does
        // not. White cards get a black accent fallback instead of a white one.
        boolean isWhite = cards.get(position).design().getBackgroundColor().equalsIgnoreCase("#ffffff");
        try {
            // showTime is a string. Only "true", in any case, selects the date-and-time form with
            // the GMT offset; anything else, null included, shows the date alone. Formatting
            // errors are printed and both texts keep their previous values.
            if (!Boolean.parseBoolean(cards.get(position).getShowTime())) {
                String nameOfCard = new DateFormatter().getExpiryTitle(cards.get(position).getExpirationDate());
                holder.timeStandard.setText(nameOfCard.toUpperCase());
                holder.expirationDateValue.setText(new DateFormatter().formatDate(
                        cards.get(position).getExpirationDate(), "EEEE, MMMM dd, yyyy"));

            } else {
                String nameOfCard = new DateFormatter().getExpiryTimeTitle(cards.get(position).getExpirationDate())
                        + " " + AppUtils.getGmtOffsetString();

                holder.timeStandard.setText(nameOfCard.toUpperCase());
                holder.expirationDateValue.setText(new DateFormatter().formatDateTime(
                        cards.get(position).getExpirationDate()));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without an accent color the strip falls back to black on white cards and to white on all
        // others, so it stays visible against the card.
        if (!AppUtils.isEmptyOrNull(cards.get(position).design().getAccentColor())) {

            holder.additionalLayout.setBackgroundColor(Color.parseColor(cards.get(position).design().getAccentColor()));
            holder.additionalLayout.setAlpha(1f);
        } else {
            holder.additionalLayout.setBackgroundColor(isWhite ? context.getResources().getColor(R.color.black_color)
                    : context.getResources().getColor(R.color.white));
        }

        if (!AppUtils.isEmptyOrNull(cards.get(position).design().getAccentColor())) {
            holder.backgroundView.setBackgroundColor(Color.parseColor(cards.get(position).design().getAccentColor()));
            holder.backgroundView.setAlpha(1f);
        } else {
            holder.backgroundView.setBackgroundColor(isWhite ? context.getResources().getColor(R.color.black_color)
                    : context.getResources().getColor(R.color.white));
        }

        // The background color must be a parseable string. It fills both the card and its parent
        // layout, so the page edges match the card.
        holder.cardView.setCardBackgroundColor(Color.parseColor(cards.get(position).design().getBackgroundColor()));
        holder.parentViewPagerLayout.setBackgroundColor(Color.parseColor(cards.get(position).design().getBackgroundColor()));
        // All text colors, the tab indicator and the close button stroke follow the card's text
        // color, but only when one is set; otherwise they keep the layout defaults.
        if (!AppUtils.isEmptyOrNull(cards.get(position).design().getTextColor())) {

            holder.cardTitle.setTextColor(Color.parseColor(cards.get(position).design().getTextColor()));
            holder.title.setTextColor(Color.parseColor(cards.get(position).design().getTextColor()));

            holder.barcodeValue.setTextColor(Color.parseColor(cards.get(position).design().getTextColor()));
            holder.barcodeValueAztec.setTextColor(Color.parseColor(cards.get(position).design().getTextColor()));
            holder.currentTimer.setTextColor(Color.parseColor(cards.get(position).design().getTextColor()));
            holder.currentDate.setTextColor(Color.parseColor(cards.get(position).design().getTextColor()));
            holder.timerForBarcode.setTextColor(Color.parseColor(cards.get(position).design().getTextColor()));
            holder.dateForBarcode.setTextColor(Color.parseColor(cards.get(position).design().getTextColor()));
            holder.tabLayout.setSelectedTabIndicatorColor(Color.parseColor(cards.get(position).design().getTextColor()));
            holder.timeStandard.setTextColor(Color.parseColor(cards.get(position).design().getTextColor()));
            holder.expirationDateValue.setTextColor(Color.parseColor(cards.get(position).design().getTextColor()));
            holder.expirationLabel.setTextColor(Color.parseColor(cards.get(position).design().getTextColor()));
            // The expiration label comes from resources localized to the card's language, not the
            // device locale.
            String label = AppUtils.getLocalizedResources(context, cards.get(position).design().getLanguage())
                    .getString(R.string.expiration_text).toString();
            holder.expirationLabel.setText(label);
            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
            gd.setStroke(1, Color.parseColor(cards.get(position).design().getTextColor()));
            holder.closeButton.setBackground(gd);
            holder.closeButton.setTextColor(Color.parseColor(cards.get(position).design().getTextColor()));
        }
        // There are three hologram states. Enabled with system animations on starts the glow and
        // the frame animation now. Enabled with animations off shows the replay controls through
        // the refreshOnly path. Disabled hides both animations. getHologramEnabled may be null,
        // which Boolean.TRUE.equals treats as disabled.
        if (Boolean.TRUE.equals(cards.get(position).design().getHologramEnabled()) && isAnimationEnabled()) {
            holder.playHologramLayout.setVisibility(GONE);
            startBarcodeAnimation(holder, position, cards, false);
            updateBarcodeAnimation(holder, position, cards, false);
        } else {
            if (!Boolean.TRUE.equals(cards.get(position).design().getHologramEnabled())) {
                holder.playHologramLayout.setVisibility(GONE);
                holder.hologramAnimation.setVisibility(GONE);
            } else {
                holder.playHologramLayout.setVisibility(GONE);
                updateBarcodeAnimation(holder, position, cards, true);
            }
        }
        // onRefreshBarcodeClick and onBarcodeRefreshClick act only while system animations are
        // off, which is the state in which these controls are shown.
        holder.playHologramLayout.setOnClickListener(v -> onRefreshBarcodeClick(holder, position, cards, v));
        holder.enlargeHologramLayout.setOnClickListener(v -> onBarcodeRefreshClick(holder, position, cards, v));
        holder.hologramAnimation.setOnClickListener(v -> onHideClick(cards, position, holder, v));
        holder.hologramImage.setOnClickListener(v -> onShowClick(cards, position, holder, v));
        holder.closeButton.setOnClickListener(v -> onCloseClick(holder, cards, v));

        // There are three logo modes. No shape or no URL shows the plain text title. RECTANGLE
        // shows the logo as the title image. Any other shape shows a small logo beside the smaller
        // title.
        if (AppUtils.isEmptyOrNull(String.valueOf(cards.get(position).design().getLogoShape())) ||
                AppUtils.isEmptyOrNull(String.valueOf(cards.get(position).design().getLogoUrl()))) {
            holder.titleImage.setVisibility(GONE);
            holder.smallLogoLayout.setVisibility(GONE);
            holder.cardTitle.setVisibility(VISIBLE);
            holder.cardTitle.setText(cards.get(position).getTitle());

        } else if (String.valueOf(cards.get(position).design().getLogoShape()).equalsIgnoreCase("RECTANGLE")) {
            holder.titleImage.setVisibility(VISIBLE);
            holder.smallLogoLayout.setVisibility(GONE);
            holder.cardTitle.setVisibility(GONE);
            // A failed load shows the same media placeholder as loading does.
            Picasso.get().load(cards.get(position).design().getLogoUrl())
                    .placeholder(R.drawable.ic_ph_media).error(R.drawable.ic_ph_media).into(holder.titleImage);
        } else {
            String url = String.valueOf(cards.get(position).design().getLogoUrl());
            holder.smallLogoLayout.setVisibility(VISIBLE);
            holder.cardTitle.setVisibility(GONE);

            // Reuse the stored logo when its URL has not changed
            if (!cardDb.getLogoPhotoUrl(cards.get(position).getCardId())
                    .equalsIgnoreCase(url)) {

                // Deferred with post, so the logo view's height and width that loadLogoImage
                // passes to the loader are read after binding instead of during it.
                holder.smallLogo.post(() -> loadLogoImage(url, holder, cards, position));
            } else {
                // The stored logo bytes are decoded and passed through ImageEncoder.transform on
                // every bind.
                holder.smallLogo.setImageBitmap(new ImageEncoder()
                        .transform(AppUtils.decodeBitmap(cardDb.getLogoPhotoBytes(cards.get(position).getCardId()))));
            }

            holder.title.setText(cards.get(position).getTitle());
        }

        // Line counts are known only after layout, so the auto-size checks for both title views
        // are posted.
        holder.cardTitle.post(new TitleLineCountRunnable(this, holder));
        holder.title.post(new LineCountRunnable(this, holder));

        // Deactivated cards take the label's colors and text from the status override; other cards
        // take them from the design's status fields. Both paths fall back to a holo orange
        // background and black text when a color is empty.
        if (cards.get(position).design().getStatusOverride().isDeactivated()) {
            holder.expiredLabel.setBackgroundColor(!AppUtils.isEmptyOrNull(String.valueOf(cards.get(position).design().getStatusOverride().getBackgroundColor()))
                    ? Color.parseColor(String.valueOf(cards.get(position).design().getStatusOverride().getBackgroundColor()))
                    : context.getResources().getColor(android.R.color.holo_orange_dark));
            holder.expiredLabel.setTextColor(!AppUtils.isEmptyOrNull(String.valueOf(cards.get(position).design().getStatusOverride().getTextColor()))
                    ? Color.parseColor(String.valueOf(cards.get(position).design().getStatusOverride().getTextColor()))
                    : context.getResources().getColor(android.R.color.black));
            // An empty override text hides the label entirely.
            if (AppUtils.isEmptyOrNull(String.valueOf(cards.get(position).design().getStatusOverride().getText()))) {
                holder.expiredLabel.setVisibility(GONE);
            } else {
                holder.expiredLabel.setText(String.valueOf(cards.get(position).design().getStatusOverride().getText()));
                String label = String.valueOf(cards.get(position).design().getStatusOverride().getText());
                // Known status words are enlarged. Above API 21 the size grows by 7 sp; on 21 and
                // below shrinkTextToFit is used instead, and it is given the design's status text.
                if (label.equalsIgnoreCase(context.getString(R.string.deactivated))) {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        shrinkTextToFit(holder.expiredLabel, String.valueOf(cards.get(position).design().getStatusText()));
                    } else {
                        holder.expiredLabel.setTextSize(AppUtils.pxToSp(holder.expiredLabel.getTextSize(), context) +
                                7);
                    }
                } else if (label.equalsIgnoreCase(context.getString(R.string.expired_caps).trim())) {

                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        shrinkTextToFit(holder.expiredLabel, String.valueOf(cards.get(position).design().getStatusText()));
                    } else {
                        holder.expiredLabel.setTextSize(AppUtils.pxToSp(holder.expiredLabel.getTextSize(), context) +
                                7);
                    }
                }
            }
        } else {
            holder.expiredLabel.setBackgroundColor(!AppUtils.isEmptyOrNull(String.valueOf(cards.get(position).design().getStatusBackground()))
                    ? Color.parseColor(String.valueOf(cards.get(position).design().getStatusBackground()))
                    : context.getResources().getColor(android.R.color.holo_orange_dark));
            holder.expiredLabel.setTextColor(!AppUtils.isEmptyOrNull(String.valueOf(cards.get(position).design().getStatusTextColor()))
                    ? Color.parseColor(String.valueOf(cards.get(position).design().getStatusTextColor()))
                    : context.getResources().getColor(android.R.color.black));
            // An empty status text hides the label. Otherwise the label is shown, even if an
            // earlier step had hidden it.
            if (AppUtils.isEmptyOrNull(String.valueOf(cards.get(position).design().getStatusText()))) {
                holder.expiredLabel.setVisibility(GONE);
            } else {
                holder.expiredLabel.setVisibility(View.VISIBLE);

                holder.expiredLabel.setText(String.valueOf(cards.get(position).design().getStatusText()));
                String label = String.valueOf(cards.get(position).design().getStatusText());

                // The labels that get the larger size are the localized deactivated text,
                // "SELF-ISSUED", "NEW TEST" and, below, the trimmed localized expired text.
                // Matching ignores case.
                if (label.equalsIgnoreCase(context.getString(R.string.deactivated))
                        || label.equalsIgnoreCase("SELF-ISSUED")
                        || label.equalsIgnoreCase("NEW TEST")) {


                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        shrinkTextToFit(holder.expiredLabel, String.valueOf(cards.get(position).design().getStatusText()));
                    } else {
                        holder.expiredLabel.setTextSize(AppUtils.pxToSp(holder.expiredLabel.getTextSize(), context) +
                                7);
                    }
                } else if (label.equalsIgnoreCase(context.getString(R.string.expired_caps).trim())) {

                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        shrinkTextToFit(holder.expiredLabel, String.valueOf(cards.get(position).design().getStatusText()));
                    } else {
                        holder.expiredLabel.setTextSize(AppUtils.pxToSp(holder.expiredLabel.getTextSize(), context) +
                                7);
                    }
                }
            }
        }

        // Runs after the status block, so for a card that still needs activation its label, colors
        // and banner replace whatever was set above. The barcode clock and date are hidden, and
        // both bars are dimmed to the design's bar opacity.
        if (isActivatable(cards.get(position))) {
            holder.expiredLabel.setVisibility(View.VISIBLE);
            holder.expiredLabel.setText(cards.get(position).getActivation().getStatus().getSettings().getLabel());
            holder.expiredLabel.setTextColor(Color.parseColor(cards.get(position).getActivation().getStatus().getSettings().getLabelColor()));
            holder.activateMessage.setText(cards.get(position).getActivation().getActions().get(0).getMessage());
            holder.activateText.setText(cards.get(position).getActivation().getActions().get(0).getButtonText());
            holder.activateLayout.setVisibility(View.VISIBLE);
            holder.expiredLabel.setBackgroundColor(Color.parseColor(cards.get(position).getActivation().getStatus().getSettings().getLabelBackground()));
            holder.expiredIcon.setVisibility(View.VISIBLE);
            if (cards.get(position).design().getStatusOverride().isDeactivated()) {
                // The icon follows the override: deactivated cards show the deactivated icon and
                // others the pending lock.
                holder.expiredIcon.setBackgroundResource(R.drawable.ic_deactivated_card);
            } else {
                holder.expiredIcon.setBackgroundResource(R.drawable.ic_pending_lock);
            }
            holder.expiredIcon.setContentDescription("Barcode Deactivated");

            holder.noExpiredLayout.setVisibility(GONE);
            holder.timerForBarcode.setVisibility(GONE);
            holder.dateForBarcode.setVisibility(GONE);

            holder.topBar.setAlpha(cards.get(position).design().getBarOpacity());
            holder.bottomBar.setAlpha(cards.get(position).design().getBarOpacity());
        } else {
            // Added cards show a code; others show the expired or pending icon. Among added cards,
            // a linear type or an empty barcode id takes the barcode image path, and QR or Aztec
            // with an id takes the QR path. For example, type "qrcode" with id "" takes the image
            // path, where both images are hidden and ThumbnailLoadTask decides what to show.
            if (cards.get(position).design().isAdded()) {
                if (!(cards.get(position).getBarcodeType().equalsIgnoreCase("qrcode")
                        || cards.get(position).getBarcodeType().equalsIgnoreCase("aztec"))
                        || AppUtils.isEmptyOrNull(getBarcodeId(position, cards))) {

                    holder.barcodeValueAztec.setVisibility(GONE);
                    holder.barcodeValue.setVisibility(VISIBLE);
                    holder.barcodeImage.setVisibility(VISIBLE);
                    holder.timerForBarcode.setVisibility(GONE);
                    holder.dateForBarcode.setVisibility(GONE);
                    holder.currentTimer.setVisibility(View.VISIBLE);
                    holder.currentDate.setVisibility(View.VISIBLE);
                    // The running clock and date mark the code as live. Linear codes use
                    // currentTimer and currentDate.
                    new DateFormatter().startClock(context, holder.currentTimer);
                    holder.currentDate.setText(new DateFormatter().getCurrentDate());
                    String cardId = cards.get(position).getCardId();
                    // The barcode image is cached in cardDb by card id. It is reused only while
                    // the stored URL equals the card's barcode URL, and getBarCodePhotoUrl must not
                    // return null.
                    if (cardDb.getBarCodePhotoUrl(cardId).equalsIgnoreCase(cards.get(position).getBarcodeUrl())) {
                        // On a cache hit the stored PNG is decoded and shown at once, without
                        // generating the code again.
                        holder.qrCodeImage.setVisibility(GONE);
                        holder.barcodeImage.setVisibility(View.VISIBLE);
                        holder.barcodePlaceholder.setVisibility(View.GONE);
                        holder.barcodeImage.setImageBitmap(AppUtils.decodeBitmap(cardDb.getBarCodeImageBytes(cardId)));

                        // Called on both paths so that pending cards swap the barcode for their
                        // footer image.
                        bindFooter(holder, cards.get(position));
                    } else {
                        try {

                            // With no barcode id both images are hidden before the task runs, so
                            // neither shows until the task decides.
                            if (AppUtils.isEmptyOrNull(getBarcodeId(position, cards))) {

                                holder.qrCodeImage.setVisibility(GONE);
                                holder.barcodeImage.setVisibility(GONE);
                            }

                            // Generation and caching run off the UI thread. onPostExecute shows
                            // the result or falls back to the barcode URL.
                            new ThumbnailLoadTask(this, position, cards, cardId, holder).execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if (!cards.get(position).design().isAdded()) {
                        holder.timerForBarcode.setVisibility(GONE);
                        holder.dateForBarcode.setVisibility(GONE);
                    }
                    // Stops any running full-view timer before this page starts its own QR cycle.
                    cancelTimer(animationTimer);
                    holder.qrCodeImage.setVisibility(View.VISIBLE);

                    holder.currentTimer.setVisibility(GONE);
                    holder.currentDate.setVisibility(GONE);
                    // Pending cards keep the text value hidden, because their footer image
                    // replaces the code.
                    if (!isPendingBarcode(cards.get(position))) {

                        holder.barcodeValueAztec.setVisibility(View.VISIBLE);
                    }
                    holder.barcodeValue.setVisibility(GONE);
                    // QR and Aztec pages use timerForBarcode and dateForBarcode instead of
                    // currentTimer and currentDate, which are hidden here.
                    new DateFormatter().startClock(context, holder.timerForBarcode);
                    holder.activateText.setVisibility(VISIBLE);
                    holder.dateForBarcode.setText(new DateFormatter().getCurrentDate());
                    String cardId = cards.get(position).getCardId();

                    // The type and id are read once here and captured by the timer tasks below.
                    BarcodeFormat barcodeType = new BarcodeGenerator()
                            .getType(cards.get(position).getBarcodeType());
                    final String barcodeString = getBarcodeId(position, cards);

                    // The static path is taken when the hologram is explicitly disabled or system
                    // animations are off. A null hologram flag with animations on takes the
                    // animated path, because && binds tighter than ||.
                    if (cards.get(position).design().getHologramEnabled() != null
                            && !cards.get(position).design().getHologramEnabled()
                            || !isAnimationEnabled()) {
                        if (!isPendingBarcode(cards.get(position))) {
                            holder.qrCodeImage.setVisibility(VISIBLE);
                            holder.barcodeImage.setVisibility(GONE);
                            holder.barcodePlaceholder.setVisibility(View.GONE);
                        } else {
                            bindFooter(holder, cards.get(position));
                        }

                        // The barcode URL download only decides what is shown. Before it finishes
                        // and on failure the placeholder is shown. On success a QR generated
                        // locally from the barcode id is shown, and the downloaded bitmap itself
                        // is not used.
                        Picasso.get()
                                .load(cards.get(position).getBarcodeUrl())
                                .into(new Target() {
                                    @Override
                                    public void onPrepareLoad(Drawable errorDrawable) {
                                        holder.qrCodeImage.setImageDrawable(context.getDrawable(R.drawable.ph_barcode_and_qrcode));
                                    }

                                    @Override
                                    public void onBitmapFailed(Exception e, Drawable placeHolderDrawable) {
                                        holder.qrCodeImage.setImageDrawable(context.getDrawable(R.drawable.ph_barcode_and_qrcode));
                                    }

                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                        holder.qrCodeImage.setImageBitmap(new BarcodeGenerator()
                                                .generate(getBarcodeId(position, cards),
                                                        new BarcodeGenerator().getType(cards.get(position).getBarcodeType())));
                                    }
                                });
                    } else {

                        // Each bound QR page creates its own Timer and stores it in the shared
                        // field. pageTimer keeps this page's handle, so the detach listener
                        // cancels the right timer even after another page has replaced the field.
                        barcodeTimer = new Timer();
                        final Timer pageTimer = barcodeTimer;
                        // The page's own timer stops when its view leaves the window.
                        holder.qrCodeImage.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                            @Override
                            public void onViewAttachedToWindow(View v) {
                            }

                            @Override
                            public void onViewDetachedFromWindow(View v) {
                                pageTimer.cancel();
                            }
                        });
                        // Index into codeBitmaps, stepping 0, 1, 0, 1 on successive ticks.
                        final AtomicInteger counter = new AtomicInteger();
                        Picasso.get()
                                .load(cards.get(position).getBarcodeUrl())
                                .into(new Target() {
                                    @Override
                                    public void onPrepareLoad(Drawable errorDrawable) {
                                        holder.qrCodeImage.setImageDrawable(context.getDrawable(R.drawable.ph_barcode_and_qrcode));
                                    }

                                    @Override
                                    public void onBitmapFailed(Exception e, Drawable placeHolderDrawable) {

                                        holder.qrCodeImage.setImageDrawable(context.getDrawable(R.drawable.ph_barcode_and_qrcode));
                                    }

                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                        holder.qrCodeImage.setImageBitmap(new BarcodeGenerator()
                                                .generate(getBarcodeId(position, cards),
                                                        new BarcodeGenerator().getType(cards.get(position).getBarcodeType())));
                                    }
                                });
                        // Runs every 500 ms on barcodeTimer's thread. When slot counter holds a
                        // bitmap, that slot is shown on the UI thread and the counter advances.
                        // When the slot is empty the task falls back to the barcode URL, and
                        // without a URL to the plain clock layout. The branch is chosen again on
                        // every tick.
                        TimerTask updateTask = new TimerTask() {

                            // Runs on the UI thread and reads counter at that moment, so it shows
                            // whichever index the counter holds when the runnable executes.
                            private static void d(CardHolder y_, AtomicInteger integer) {
                                y_.qrCodeImage.setImageBitmap(y_.codeBitmaps[integer.get()]);
                            }

                            // Fallback loader that downloads the barcode URL into the QR view at
                            // 400 by 400, with the barcode placeholder. Failure hides the code and
                            // shows the placeholder; success sets the bitmap. Both skip pending
                            // cards, whose footer already replaced the code.
                            private void e(ArrayList a, int b, CardHolder c) {
                                ImageLoader.getInstance().loadImage(((Card) a.get(b)).getBarcodeUrl(), c.qrCodeImage, 400, 400,
                                        R.drawable.ph_barcode_and_qrcode, new ImageLoader
                                                .ImageLoadCallback() {
                                            @Override
                                            public void onLoadFailed() {
                                                if (!isPendingBarcode((Card) a.get(b)))
                                                    activity.runOnUiThread(() -> e(c));
                                            }

                                            private void e(CardHolder y_) {
                                                setBarcodeVisibility(y_, false);
                                            }

                                            @Override
                                            public void onLoaded(Bitmap bitmap) {
                                                if (!isPendingBarcode((Card) a.get(b)))
                                                    activity.runOnUiThread(() -> f(c, bitmap));
                                            }

                                            private static void f(CardHolder y_, Bitmap bitmap) {
                                                y_.qrCodeImage.setImageBitmap(bitmap);
                                            }
                                        });
                            }

                            @Override
                            public void run() {
                                if (holder.codeBitmaps[counter.get()] != null) {
                                    activity.runOnUiThread(() ->
                                            d(holder, counter));
                                    // There are two slots, so after 1 the counter returns to 0.
                                    // With slots L and M the image goes L, M, L, M every half
                                    // second.
                                    if (counter.get() == 1) {
                                        counter.set(0);
                                    } else {
                                        counter.getAndIncrement();
                                    }
                                } else if (!AppUtils.isEmptyOrNull(cards.get(position).getBarcodeUrl())) {

                                    // Logged on each tick that lands here, and the fallback load
                                    // is posted to the barcode view each time.
                                    Analytics.log(Analytics.BARCODE_FALLBACK, null, null);
                                    holder.barcodeImage.post(() -> e(cards, position, holder));

                                } else {
                                    activity.runOnUiThread(() -> f(holder));
                                }
                            }

                            // With no bitmap and no URL, every code view is hidden and the running
                            // clock and date are shown instead.
                            private void f(CardHolder y_) {
                                y_.qrCodeImage.setVisibility(GONE);
                                y_.barcodeImage.setVisibility(GONE);
                                y_.barcodePlaceholder.setVisibility(GONE);
                                y_.timerForBarcode.setVisibility(GONE);
                                y_.dateForBarcode.setVisibility(GONE);
                                y_.currentTimer.setVisibility(VISIBLE);
                                y_.currentDate.setVisibility(VISIBLE);
                                new DateFormatter().startClock(context, y_.currentTimer);

                                y_.currentDate.setText(new DateFormatter().getCurrentDate());
                            }
                        };

                        // Generates both bitmaps, starts the 500 ms cycle on barcodeTimer, then
                        // fixes visibility. It is called directly below rather than scheduled, so
                        // generation happens on the binding thread, and barcodeTimer still refers
                        // to this page's timer when scheduleAtFixedRate runs.
                        TimerTask time = new TimerTask() {
                            @Override
                            public void run() {

                                // The holder's bitmaps are replaced before the cycle starts, so
                                // the first tick already sees this card's codes. A failed first
                                // level leaves both slots null, and the cycle falls back.
                                holder.codeBitmaps = buildQrBitmaps(barcodeString, barcodeType);

                                barcodeTimer.scheduleAtFixedRate(updateTask, 0, 500);
                                ((Activity) context).runOnUiThread(() -> {
                                    if (!isPendingBarcode(cards.get(position))) {
                                        holder.qrCodeImage.setVisibility(VISIBLE);
                                        holder.barcodeImage.setVisibility(GONE);
                                        holder.barcodePlaceholder.setVisibility(View.GONE);
                                    } else {
                                        bindFooter(holder, cards.get(position));
                                    }
                                });
                            }
                        };

                        time.run();
                    }
                }
            } else {
                // For cards that are not added, expired ones show the deactivated or expired icon.
                // Others show the deactivated icon or the pending lock, depending on the override
                // flag.
                if (Boolean.valueOf(cards.get(position).getIsExpired())) {
                    holder.expiredLabel.setVisibility(VISIBLE);
                    holder.expiredIcon.setVisibility(View.VISIBLE);

                    // When the override is not deactivated, its text must be non-null, because
                    // equalsIgnoreCase is called on it.
                    if (cards.get(position).design().getStatusOverride().isDeactivated()
                            || cards.get(position).design().getStatusOverride().getText().equalsIgnoreCase("Deactivated")) {

                        holder.expiredIcon.setBackgroundResource(R.drawable.ic_deactivated_card);
                        holder.expiredIcon.setContentDescription("Barcode Deactivated");
                    } else {

                        holder.expiredIcon.setBackgroundResource(R.drawable.ic_expired);
                        holder.expiredIcon.setContentDescription("Barcode Expired");
                    }
                } else {
                    holder.expiredLabel.setVisibility(VISIBLE);
                    holder.expiredIcon.setVisibility(View.VISIBLE);
                    if (cards.get(position).design().getStatusOverride().isDeactivated()) {
                        holder.expiredIcon.setBackgroundResource(R.drawable.ic_deactivated_card);
                    } else {
                        holder.expiredIcon.setBackgroundResource(R.drawable.ic_pending_lock);
                    }
                    holder.expiredIcon.setContentDescription("Barcode Deactivated");
                }

                // The clock block and the barcode timer and date are hidden, and the top and
                // bottom bars are dimmed, as for cards awaiting activation.
                holder.noExpiredLayout.setVisibility(GONE);
                holder.timerForBarcode.setVisibility(GONE);
                holder.dateForBarcode.setVisibility(GONE);

                holder.topBar.setAlpha(cards.get(position).design().getBarOpacity());
                holder.bottomBar.setAlpha(cards.get(position).design().getBarOpacity());
            }
        }
        // Setting any listener makes the label clickable, so taps on it are taken by the label
        // instead of reaching the views beneath it.
        holder.expiredLabel.setOnClickListener(v -> {

        });

        // Out-parameters for buildCardItems: isCardRead receives whether a front panel exists, and
        // isCardReadFront whether an aux panel exists.
        CardFlags isCardRead = new CardFlags();
        CardFlags isCardReadFront = new CardFlags();
        profileImageUrl = null;
        ArrayList<CardItem> fieldItems = buildCardItems(holder, position, isCardRead,
                isCardReadFront, cards);

        // profileImageUrl is set by buildCardItems only when a "thumb" field exists, so it is
        // copied here before the posted load runs. A card without a thumb field gets null.
        String url = profileImageUrl;
        String cardId = cards.get(position).getCardId();
        // The card id is captured so that a failed download can fall back to this card's stored
        // image bytes.
        holder.profileImage.post(() -> loadProfileImage(url, holder, cardId));

        // Added cards pass true; other cards pass true only when they need no activation. For
        // example, a card that is not added, with activation required and no matching SSO token,
        // passes false.
        boolean cardNotAddedNormal = cards.get(position).design().isAdded() ?
                cards.get(position).design().isAdded() : !(isActivatable(cards.get(position)));

        try {
            holder.recyclerView.setLayoutManager(new LinearLayoutManager(context,
                    RecyclerView.VERTICAL, false) {
                @Override
                public boolean canScrollHorizontally() {
                    return false;
                }

                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
            holder.recyclerView.setHasFixedSize(false);
            holder.recyclerView.setLayoutManager(new LinearLayoutManager(context));

            // Field panels in list form for the recycler. This adapter receives the card, the
            // built items and the same flags as the nested pager adapter below.
            ExtendedCardAdapter adapter3 = new ExtendedCardAdapter(this.context,
                    this.cards, fieldItems, cards.get(position), cards.get(position).getCardId(),
                    cards.get(position).getCardName(),
                    Boolean.parseBoolean(cards.get(position).getIsExpired()),
                    cards.get(position).isVerified(),
                    cards.get(position).getExpirationDate(),
                    cards.get(
                            position).getIssueDate(),
                    cards.get(position).getIssuerName(),
                    isWhite,
                    cardNotAddedNormal, Boolean.parseBoolean(
                    cards.get(position).getShowTime()),
                    thumbFlag,
                    cards.get(position).design().getModerationText(),
                    cards.get(position).design().getTextColor(),
                    String.valueOf(cards.get(position).design().getTitleFont()),
                    String.valueOf(cards.get(
                            position).design().getBodyFont()),
                    cards.get(position).design().getBackgroundColor(),
                    compactMode,
                    Boolean.valueOf(cards.get(position).getShowTime()),
                    holder, position,
                    cards.get(position).design().isSignatureRequired(),
                    hostCallback, this, this,
                    isCardRead.getValue(),
                    isCardReadFront.getValue(), cards.get(position).design().getStatusOverride().isDeactivated(),
                    cards.get(position).design().getBarOpacity(),
                    cards.get(position).design().getAccentColor(),
                    cards.get(position).design().getSecondaryColor(), cardActions);
            adapter3.updateItems(new ArrayList<>(fieldItems));
            holder.recyclerView.setAdapter(adapter3);
            // The field adapter registered itself on the bus; it leaves the bus when its page's
            // view leaves the window, as the page is destroyed or the screen closes.
            unregisterWhenDetached(holder.recyclerView, adapter3);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Takes the same arguments as the recycler adapter, for the swipeable panel pager under
        // the tabs.
        CardPagerAdapter2 adapter2 = new CardPagerAdapter2(this.context, this.cards, fieldItems,
                cards.get(position), cards.get(position).getCardId(),
                cards.get(position).getCardName(),
                Boolean.parseBoolean(cards.get(position).getIsExpired()),
                cards.get(position).isVerified(),
                cards.get(position).getExpirationDate(),
                cards.get(
                        position).getIssueDate(),
                cards.get(position).getIssuerName(),
                isWhite,
                cardNotAddedNormal, Boolean.parseBoolean(
                cards.get(position).getShowTime()),
                thumbFlag,
                cards.get(position).design().getModerationText(),
                cards.get(position).design().getTextColor(),
                String.valueOf(cards.get(position).design().getTitleFont()),
                String.valueOf(cards.get(
                        position).design().getBodyFont()),
                cards.get(position).design().getBackgroundColor(),
                compactMode,
                Boolean.valueOf(cards.get(position).getShowTime()),
                holder, position,
                cards.get(position).design().isSignatureRequired(),
                hostCallback, this, this,
                isCardRead.getValue(),
                isCardReadFront.getValue(), cards.get(position).design().getStatusOverride().isDeactivated(),
                cards.get(position).design().getBarOpacity(),
                cards.get(position).design().getAccentColor(),
                cards.get(position).design().getSecondaryColor(), cardActions);
        adapter2.setCards(new ArrayList<>(fieldItems));
        holder.viewPager.setAdapter(adapter2);
        // The page adapter registered itself on the bus too; it leaves it with its page's view.
        unregisterWhenDetached(holder.viewPager, adapter2);

        // In night mode on API 29 and above, the four FAB icons are tinted black.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (AppUtils.isNightModeActive(context)) {
                holder.helpFab.setImageTintList(ColorStateList.valueOf(Color.BLACK));
                holder.cardInfoFab.setImageTintList(ColorStateList.valueOf(Color.BLACK));
                holder.sendDataFab.setImageTintList(ColorStateList.valueOf(Color.BLACK));
                holder.editFab.setImageTintList(ColorStateList.valueOf(Color.BLACK));
            }
        }

        // A single panel needs no tabs and no details toggle. With several panels, accessibility
        // users get a details button in place of the tabs, and everyone else gets tabs linked to
        // the nested pager.
        if (fieldItems.size() == 1) {
            holder.tabLayout.setVisibility(GONE);
            holder.additionalLayout.setVisibility(GONE);
            holder.additionalDataLayout.setVisibility(GONE);
        } else {
            if (AppUtils.isAccessibilityEnabled(context)) {
                holder.additionalLayout.setVisibility(View.VISIBLE);
                holder.tabLayout.setVisibility(GONE);
                holder.additionalDataLayout.setVisibility(View.VISIBLE);
                AppUtils.setAccessibilityDescription(holder.additionalDataLayout, cards.get(position).getTitle()
                        + context.getString(R.string.additional_card_details)
                        + context.getString(R.string.button));

            } else {
                holder.additionalLayout.setVisibility(GONE);
                holder.tabLayout.setVisibility(View.VISIBLE);
                holder.additionalDataLayout.setVisibility(GONE);
            }

            holder.tabLayout.setupWithViewPager(holder.viewPager);
        }
        pageIndex = 0;
        // Tracks the nested pager's page for onCardsUpdated. On the first card in full mode the
        // host also learns whether a page past the first is open.
        holder.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int page) {
                pageIndex = page;
                if (!compactMode && position == 0) {
                    hostCallback.setInnerPageOpen(page != 0);
                }
            }
        });

        // The additional details area starts collapsed on every bind. onTermsClickDetails toggles
        // it.
        holder.additionalLayout.setVisibility(GONE);

        holder.additionalDataLayout.setOnClickListener(v -> onTermsClickDetails(holder, cards, position, v));
        // Tapping a card other than the selected one scrolls one step toward it.
        holder.cardView.setOnClickListener(v -> movePageTo(position, v));
        // With more than one panel, the full barcode view animates the QR frames and brings the
        // details button back when it closes.
        boolean canAnimate = fieldItems.size() > 1;
        holder.qrCodeImage.setOnClickListener(v -> onQrCodeClick(position, holder,
                cards, canAnimate, v));

        // Taps on the bottom bar open the full view only for pending cards that have a barcode
        // URL; onBarcodeImageClick checks this.
        holder.bottomBar.setOnClickListener(v -> onBarcodeImageClick(cards, position, holder, canAnimate
                , v));
        AppUtils.setAccessibilityDescription(holder.barcodeImage, context.getString(R.string.barcode)
                + context.getString(R.string.button_image));
        AppUtils.setAccessibilityDescription(holder.qrCodeImage, context.getString(R.string.qr_code)
                + context.getString(R.string.button_image));
        holder.barcodeImage.setOnClickListener(view -> onBarcodeClick(position, holder, cards,
                canAnimate, view));
        // Tapping the signature closes the signature panel. Tapping the photo also tells
        // scrollListener.
        holder.signatureImage.setOnClickListener(v -> hideInfoPanel(holder, v));

        holder.photoPopup.setOnClickListener(v -> hideInfoPanelWithCallback(holder, v));

        // The help row shows when a help URL or email is set, or when a phone number is set. With
        // no help links object it is hidden.
        if (cards.get(position).getHelpLinks() != null) {
            if (!(AppUtils.isEmptyOrNull(cards.get(position).getHelpLinks().getHelpUrl()) &&
                    AppUtils.isEmptyOrNull(cards.get(position).getHelpLinks().getHelpEmail()))
                    || (!AppUtils.isEmptyOrNull(cards.get(position).getHelpLinks().getHelpPhone()))) {
                holder.getHelpRow.setVisibility(VISIBLE);
            } else {
                holder.getHelpRow.setVisibility(GONE);
            }
        } else {
            holder.getHelpRow.setVisibility(GONE);
        }
        holder.helpLayout.setVisibility(GONE);

        // Row handlers do not all share their row's name. Each tap ends in this call: card info
        // row onCardInfo, edit row onCardSelected, help row onGetHelp, feedback row
        // onGiveFeedback, terms row onTermsOfUse, delete row onDeleteCard, send data row
        // onSendData.
        holder.cardInfoRow.setOnClickListener(v -> onInfoClick
                (cards, position, v));

        holder.editCardRow.setOnClickListener(v -> onSendClick(cards, position, v));

        holder.getHelpRow.setOnClickListener(v -> onHelpClick(cards, position, v));

        holder.feedbackRow.setOnClickListener(v -> onEditClick(cards, position, v));

        holder.termsRow.setOnClickListener(v -> onDeleteClick(cards, position, v));

        holder.deleteCardRow.setOnClickListener(v -> onTermsClick(cards, position, v));

        holder.sendDataRow.setOnClickListener(v -> onFeedbackClick(cards, position, v));

        // The FABs forward the card too: the info FAB to onCardInfo, the edit FAB to
        // onCardSelected, the help FAB to onGetHelp and the send data FAB to onSendData.
        holder.cardInfoFab.setOnClickListener(v -> onCardInfoClick(cards, position, v));

        AppUtils.setAccessibilityDescription(holder.moreFab, cards.get(position).getTitle()
                + cards.get(position).getSubtitle()
                + context.getResources().getString(R.string.more_menu));

        // Opens the links dialog and hides this FAB until the dialog is dismissed.
        holder.moreFab.setOnClickListener(v -> onMoreClick(position, cards, holder, v));

        holder.editFab.setOnClickListener(v -> onCardEditAction(cards, position, v));

        holder.helpFab.setOnClickListener(v -> onCardSendAction(cards, position, v));

        holder.sendDataFab.setOnClickListener(v -> onCardRemoveAction(cards, position, v));

        try {
            // When no stored SSO token matches the card's issuer, the activation settings may dim
            // the titles, hide the tabs and lock the nested pager. Cards with a matching token
            // keep the layout set above.
            if (!(cardDb.getSsoTokens().contains(cardDb.getTokenByIid(cards.get(position).getIssuerId())))) {
                showActivationDetails(holder.cardTitle, holder.title, holder.tabLayout, holder.viewPager,
                        holder.glowView, holder.hologramAnimation
                        , holder.hologramImage, cards.get(position));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Entry point for each new page from instantiateItem. It sets the invitation text, then the
     * scroll view or the empty last page, then menu row visibility, then calls bindCardView, and
     * finally sets the photo panel height. Any exception from these steps, including from
     * bindCardView, is printed and the page stays partly bound.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindCardHolder(CardHolder holder, final int position, ArrayList<Card> cards) {
        holder.hologramAnimation.setContentDescription(context.getString(R.string.card_hologram));
        try {
            // Pending cards hide the QR date line. Errors while checking are ignored.
            if (isPendingBarcode(cards.get(position))) {
                holder.dateForBarcode.setVisibility(GONE);
            } else {
                holder.dateForBarcode.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }


        // Read fresh on each bind, so every page shows the latest count. The "" prefix turns a
        // null preference value into the string "null", which goes to the last branch.
        invitationCount = "" +
                sharedPrefs.getString(context, "NEW_CARD_INVITATION_COUNT");

        // "0" and "1" get their own sentences. Any other value is placed between the "you have"
        // text and the invitation count text.
        if (invitationCount.equalsIgnoreCase("0")) {
            holder.invitationCountText.setText(context.getResources().getString(R.string.you_have_no_pending_card_invitations));
        } else if (invitationCount.equalsIgnoreCase("1")) {
            holder.invitationCountText.setText(context.getResources().getString(R.string.you_have_pending_card_invitation));
        } else {
            holder.invitationCountText.setText(context.getResources().getString(R.string.you_have) + " "
                    + invitationCount + " " +
                    context.getResources().getString(R.string.card_invitations_count) + ".");
        }

        try {
            if (!compactMode) {
                holder.scrollView.setVerticalScrollBarEnabled(false);
            }
            if (!compactMode) {

                // position >= 1 keeps a one-card list from replacing its only card with the empty
                // layout. On large and extra-large screens the empty layout is set to 480 dp high;
                // other screen sizes keep the layout's height.
                if (position >= 1 && position == cards.size() - 1) {
                    holder.scrollView.setVisibility(GONE);
                    holder.noAddedCardLayout.setVisibility(View.VISIBLE);

                    switch (context.getResources().getConfiguration().screenLayout &
                            Configuration.SCREENLAYOUT_SIZE_MASK) {
                        case Configuration.SCREENLAYOUT_SIZE_LARGE:
                            holder.noAddedCardLayout.getLayoutParams().height = (int) context
                                    .getResources().getDimension(R.dimen.dp_480);
                            break;
                        case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                            holder.noAddedCardLayout.getLayoutParams().height = (int) context
                                    .getResources().getDimension(R.dimen.dp_480);

                            break;
                    }
                } else {
                    holder.scrollView.setVisibility(View.VISIBLE);
                    holder.noAddedCardLayout.setVisibility(GONE);
                }
            }

            holder.detailMenu.setVisibility(View.VISIBLE);

            if (AppUtils.isEmptyOrNull(cards.get(position).getEditUrl())
                    && !Boolean.getBoolean(cards.get(position).getIsExpired())) {
                holder.deleteCardRow.setVisibility(View.GONE);
                holder.termsRow.setVisibility(GONE);
                holder.feedbackRow.setVisibility(View.GONE);
            } else if (cards.get(position).getIsExpired().equalsIgnoreCase("true")) {
                holder.deleteCardRow.setVisibility(View.GONE);
                holder.termsRow.setVisibility(GONE);
                holder.feedbackRow.setVisibility(View.GONE);
            }
            // The card itself goes unbound only when this is the last of two or more pages and the
            // card has no help links.
            if (!(hasNoLinks(cards.get(position)) &&
                    (position >= 1 &&
                            position == cards.size() - 1))) {
                bindCardView(holder, position, cards);
            }
            bindExtras(holder);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Posted until after layout, so the photo and signature panel takes the nested pager's
        // measured height.
        holder.viewPager.post(new Runnable() {
            @Override
            public void run() {
                holder.profileSignatureLayout.getLayoutParams().height = holder.viewPager.getHeight();
            }
        });
    }

    /* Start countdown */
    private void startCountdown(final CardHolder holder, final boolean toCaps) {
        countdownTicks = 0;
        countDownTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countdownTicks++;
                long seconds = millisUntilFinished / 1000;
                holder.timerProgress.setProgress((int) (30 - seconds));
                holder.percentageText.setText((seconds < 10 ? "0" : "") + seconds);
            }

            @Override
            public void onFinish() {
                resetBarcodeView(holder, null, "",
                        toCaps);
                holder.layerLayout.setVisibility(View.VISIBLE);
                holder.profileImage.setVisibility(View.VISIBLE);
            }
        };
        countDownTimer.cancel();

        countDownTimer.start();
    }

    /**
     * The My Devices card is recognised by the exact, case-sensitive button text of its first web
     * action, and only when the card is not added.
     */
    private boolean isMyDevicesCard(Card card) {
        return !(card.design().isAdded())
                && card.design().actions() != null
                && card.design().actions().getWebActions() != null
                && card.design().actions().getWebActions()
                .get(0).getButtonText().equals("My Devices");
    }

    /**
     * Both hologram views must have AnimationDrawable backgrounds, which CardHolder sets. Both
     * animations are started first, then one of three outcomes follows. refreshOnly hides and
     * stops them and shows the replay and enlarge controls when the hologram is enabled.
     * showAnimation together with the hologram on an added, unexpired card keeps them running and
     * visible. Anything else hides them.
     */
    private void updateBarcodeAnimation(CardHolder holder, final int position, ArrayList<Card> cards, boolean refreshOnly) {
        AnimationDrawable frameAnimation = (AnimationDrawable) holder.hologramAnimation.getBackground();
        AnimationDrawable frameAnimationLarge = (AnimationDrawable) holder.hologramImage.getBackground();
        frameAnimation.start();
        frameAnimationLarge.start();
        if (refreshOnly) {
            holder.hologramAnimation.setVisibility(GONE);
            frameAnimation.stop();
            holder.hologramImage.setVisibility(GONE);
            frameAnimationLarge.stop();

            // getHologramEnabled is unboxed here, so it must be non-null on the refresh path.
            if (cards.get(position).design().getHologramEnabled()) {
                holder.playHologramLayout.setVisibility(View.VISIBLE);
                holder.enlargeHologramLayout.setVisibility(View.VISIBLE);
            } else {
                holder.playHologramLayout.setVisibility(GONE);
                holder.enlargeHologramLayout.setVisibility(GONE);
            }
            return;

        } else if (cards.get(position).design().getShowAnimation() != null
                && cards.get(position).design().getHologramEnabled() != null) {
            if (cards.get(position).design().getShowAnimation() && cards.get(position).design().getHologramEnabled()
                    && !Boolean.parseBoolean(cards.get(position).getIsExpired())
                    && cards.get(position).design().isAdded()) {
                holder.hologramAnimation.setVisibility(View.VISIBLE);
                frameAnimation.start();
                holder.hologramImage.setVisibility(View.VISIBLE);
                frameAnimationLarge.start();
                // Returns so the large animation keeps running; every other path stops it below.
                return;
            } else {
                holder.hologramAnimation.setVisibility(GONE);
                frameAnimation.stop();
                holder.hologramImage.setVisibility(GONE);
                holder.playHologramLayout.setVisibility(GONE);
                holder.enlargeHologramLayout.setVisibility(GONE);
            }

        } else {
            holder.hologramAnimation.setVisibility(GONE);
            frameAnimation.stop();
            holder.hologramImage.setVisibility(GONE);
        }
        frameAnimationLarge.stop();
    }

    private void bindExtras(CardHolder holder) {
    }

    /**
     * Closes the full barcode view and undoes what showBarcodeFull started: the countdown, posted
     * handler work, the timer passed in and, after a replay, barcodeTimer. Listeners are told that
     * nothing is expanded. With system animations off the hologram stays stopped and the glow fade
     * runs once more.
     */
    private void resetBarcodeView(CardHolder holder, Timer timer, String cardId, boolean toCaps) {
        if (!toCaps) {
            // toCaps carries canAnimate from the bind, so pages with several panels get their
            // details button back.
            holder.additionalDataLayout.setVisibility(View.GONE);
        } else {
            holder.additionalDataLayout.setVisibility(View.VISIBLE);
        }
        // The close control's listener is cleared so a second tap cannot reset again;
        // showBarcodeFull sets it anew.
        holder.closeBarcodeView.setOnClickListener(null);

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (timer != null) {
            timer.cancel();
        }

        if (barcodeTimer != null && timerRunning) {
            barcodeTimer.cancel();
            timerRunning = false;
        }

        holder.barcodeFullView.setVisibility(View.GONE);

        expanded = false;
        fullViewShown = false;

        if (expandListener != null) {
            expandListener.onExpandChanged(false);
        }
        if (scrollListener != null) {
            scrollListener.test(false);
        }
        if (!isAnimationEnabled()) {
            AnimationDrawable frameAnimation = (AnimationDrawable) holder.hologramAnimation.getBackground();
            AnimationDrawable frameAnimationLarge = (AnimationDrawable) holder.hologramImage.getBackground();
            holder.hologramAnimation.setVisibility(GONE);
            frameAnimation.stop();
            holder.hologramImage.setVisibility(GONE);
            frameAnimationLarge.stop();

            holder.glowView.setVisibility(GONE);
            FadeAnimator amn = new FadeAnimator();
            amn.animate(holder.glowView, holder.cardView, 3500, true);
        }
    }

    /** Takes subscriber off the bus when view, which shows it, leaves the window. */
    private static void unregisterWhenDetached(View view, Object subscriber) {
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Removing the listener first means a later attach and detach of the same view
                // does not unregister the subscriber a second time.
                v.removeOnAttachStateChangeListener(this);
                BusProvider.getBus().unregister(subscriber);
            }
        });
    }

    /**
     * Turns on uniform auto-size for a title. API 27 and above use TextView's own method. Older
     * versions do so only for views that implement AutoSizeableTextView, and a plain TextView is
     * left unchanged.
     */
    public static void setAutoSizeText(TextView tv_p, int minTextSizze, int maxTextSizze, int maxTextStepp, int unitt) throws IllegalArgumentException {
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentapiVersion >= Build.VERSION_CODES.O_MR1) {
            tv_p.setAutoSizeTextTypeUniformWithConfiguration(
                    minTextSizze,
                    maxTextSizze,
                    maxTextStepp,
                    unitt);
        } else if (tv_p instanceof AutoSizeableTextView) {
            ((AutoSizeableTextView) tv_p).
                    setAutoSizeTextTypeUniformWithConfiguration
                            (minTextSizze,
                                    maxTextSizze,
                                    maxTextStepp,
                                    unitt);
        }
    }

    /**
     * Returns the value of the first field tagged "barcode-id". It returns "" when there is no
     * such field, when the list is empty, or when reading throws, for example on a position past
     * the end, so callers can test the result with isEmptyOrNull.
     */
    final String getBarcodeId(final int position, ArrayList<Card> cards) {
        try {
            if (cards.size() > 0) {
                for (int i = 0; i < cards.get(position).getFields().size(); i++) {
                    if (cards.get(position).getFields().get(i).getTag() != null
                            && "barcode-id".equals(cards.get(position).getFields().get(i).getTag())) {
                        return cards.get(position).getFields().get(i).getValue();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * For pending cards the footer image replaces the code: the code views and icons are hidden,
     * the clock shows, and the footer URL is loaded. Non-pending cards only hide the footer and
     * its QR icon. Any exception is ignored.
     */
    final void bindFooter(CardHolder holder, Card card) {
        try {
            if (isPendingBarcode(card)) {
                // A value text left INVISIBLE is shrunk to 0 by 0 instead of hidden. The click
                // handlers read INVISIBLE as the "hide value" flag for the full view, and GONE
                // would lose that state.
                if (holder.barcodeValueAztec.getVisibility() == View.INVISIBLE) {
                    @SuppressLint("DrawAllocation") LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);
                    holder.barcodeValueAztec.setLayoutParams(layoutParams);
                } else {
                    holder.barcodeValueAztec.setVisibility(GONE);
                }
                if (holder.barcodeValue.getVisibility() == View.INVISIBLE) {
                    @SuppressLint("DrawAllocation") LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);
                    holder.barcodeValue.setLayoutParams(layoutParams);
                } else {
                    holder.barcodeValue.setVisibility(GONE);
                }

                holder.expiredIcon.setVisibility(GONE);
                holder.timerForBarcode.setVisibility(GONE);
                holder.dateForBarcode.setVisibility(GONE);

                holder.qrCodeImage.setVisibility(GONE);
                holder.barcodeImage.setVisibility(GONE);
                holder.barcodePlaceholder.setVisibility(GONE);

                holder.footerImage.setVisibility(View.VISIBLE);
                holder.currentDate.setVisibility(View.VISIBLE);
                holder.currentTimer.setVisibility(View.VISIBLE);

                // The QR icon marks a footer card whose code can still be opened from the bottom
                // bar, which requires a barcode URL.
                if (!AppUtils.isEmptyOrNull(card.getBarcodeUrl())) {

                    holder.qrCodeIcon.setVisibility(VISIBLE);

                } else {

                    holder.qrCodeIcon.setVisibility(GONE);
                }

                // Only QR and Aztec cards start the clock here; linear cards started it during the
                // bind.
                if (card.getBarcodeType().equalsIgnoreCase("qrcode") ||
                        card.getBarcodeType().equalsIgnoreCase("aztec")) {
                    new DateFormatter().startClock(context, holder.currentTimer);
                    holder.currentDate.setText(new DateFormatter().getCurrentDate());
                }

                // getFooterImage is non-empty here because isPendingBarcode checked it.
                Log.i("footer_img", card.design().getFooterImage().toString());

                Picasso.get()
                        .load(card.design().getFooterImage().toString())
                        .into(new Target() {
                            @Override
                            public void onPrepareLoad(Drawable errorDrawable) {

                                holder.footerImage.setImageDrawable(context
                                        .getDrawable(R.drawable.ic_ph_media));
                            }

                            @Override
                            public void onBitmapFailed(Exception e, Drawable placeHolderDrawable) {

                                holder.footerImage.setImageDrawable(context
                                        .getDrawable(R.drawable.ic_ph_media));
                            }

                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                holder.footerImage.setImageBitmap(bitmap);
                            }
                        });
            } else {
                holder.qrCodeIcon.setVisibility(GONE);
                holder.footerImage.setVisibility(GONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Turns a card's tagged fields into panel items in a fixed order: front, aux, back, then
     * attachments. Each panel has eight slots, with labels at even indices and values after them,
     * and a repeated tag overwrites the earlier field. Aux and back panels count only for added,
     * unexpired cards. For example, thumb, primary-1 and aux-1 on an added card give two items,
     * and on the same card expired give one. It also writes the barcode text into the holder and
     * sets profileImageUrl and thumbFlag.
     */
    private ArrayList<CardItem> buildCardItems(CardHolder holder, int position, CardFlags isCardRead, CardFlags isCardReadFront, ArrayList<Card> cards) {
        final String[] frontItems = new String[8];
        final String[] auxItems = new String[8];
        final String[] backItems = new String[8];
        final FieldImage[] frontImages = new FieldImage[8];
        final FieldImage[] auxImages = new FieldImage[8];
        final FieldImage[] backImages = new FieldImage[8];
        ArrayList<CardItem> cardItems = new ArrayList<>();
        new ArrayList<>().clear();
        cardItems.clear();
        boolean hasFront = false;
        boolean hasAux = false;
        boolean hasBack = false;
        if (cards.get(position).getFields().size() > 0) {
            for (int x = 0; x < cards.get(position).getFields().size(); x++) {
                if (cards.get(position).getFields().get(x).getTag() != null) {
                    String tag = cards.get(position).getFields().get(x).getTag();
                    switch (tag) {
                        case "barcode-id": {
                            // Cleared first, because the holder's barcode text becomes the value
                            // shown in the full barcode view.
                            holder.barcodeText.setLength(0);
                            holder.barcodeText.append(cards.get(position).getFields().get(x).getValue());
                            holder.barcodeValue.setText(cards.get(position).getFields().get(x).getValue());
                            holder.barcodeValueAztec.setText(cards.get(position).getFields().get(x).getValue());
                            // A null showValue leaves both value views as the layout or an earlier
                            // step left them.
                            if (cards.get(position).getFields().get(x).getShowValue() != null) {
                                boolean visibleCaps = cards.get(position).getFields().get(x).getShowValue();
                                if (cards.get(position).getBarcodeType()
                                        .equalsIgnoreCase("qrcode") ||
                                        cards.get(position).getBarcodeType().equalsIgnoreCase("aztec")) {
                                    if (visibleCaps) {

                                        if (isPendingBarcode(cards.get(position))) {
                                            holder.barcodeValueAztec.setVisibility(GONE);
                                        } else {

                                            holder.barcodeValueAztec.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        // INVISIBLE rather than GONE when the value is hidden: the
                                        // row keeps its height, and the click handlers treat
                                        // INVISIBLE as the signal to hide the value in the full
                                        // view.
                                        holder.barcodeValueAztec.setVisibility(View.INVISIBLE);
                                    }
                                    holder.barcodeValue.setVisibility(GONE);
                                } else {
                                    if (visibleCaps) {
                                        holder.barcodeValue.setVisibility(View.VISIBLE);
                                    } else {
                                        holder.barcodeValue.setVisibility(View.INVISIBLE);
                                    }
                                    holder.barcodeValueAztec.setVisibility(GONE);
                                }

                            }
                            // Values of 17 characters or more are cut to the first 17 followed by
                            // "...", so a value of exactly 17 characters also gains "...".
                            // barcodeText keeps the full value for the full view. Shorter values
                            // are set back unchanged.
                            if (holder.barcodeValueAztec.getText().length() >= 17) {
                                holder.barcodeValueAztec.setText(holder.barcodeValueAztec.getText().
                                        toString().substring(0, 17) + "...");
                            } else {
                                holder.barcodeValueAztec.setText(holder.barcodeValueAztec.getText());
                            }
                            break;
                        }
                        case "primary-1": {
                            // Date fields are formatted with the field's own date format. If
                            // formatting throws, the slot stays null.
                            if (cards.get(position).getFields().get(x).getType().equalsIgnoreCase("date")) {
                                try {
                                    frontItems[1] = new DateFormatter().
                                            formatFieldDate(cards.get(position).getFields().get(x).getValue(),
                                                    cards.get(position).getFields().get(x).getDateFormat());
                                    frontImages[1] = cards.get(position).getFields().get(x).getImage();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                frontItems[1] = cards.get(position).getFields().get(x).getValue();
                                frontImages[1] = cards.get(position).getFields().get(x).getImage();
                            }
                            hasFront = true;
                            break;
                        }
                        case "thumb": {
                            // The thumb value also serves as the profile photo URL that
                            // bindCardView loads after this method returns.
                            frontItems[0] = cards.get(position).getFields().get(x).getValue();
                            profileImageUrl = cards.get(position).getFields().get(x).getValue();
                            thumbFlag = cards.get(position).getFields().get(x).isThumbFlag();
                            frontImages[0] = cards.get(position).getFields().get(x).getImage();
                            hasFront = true;
                            break;
                        }
                        /*
                         * Front panel
                         */
                        case "sec-1": {
                            // Secondary front fields fill the slot pairs 2-3, 4-5 and 6-7, with
                            // each label's image stored next to the label.
                            frontItems[2] = cards.get(position).getFields().get(x).getLabel();
                            frontImages[2] = cards.get(position).getFields().get(x).getImage();
                            if (cards.get(position).getFields().get(x).getType().
                                    equalsIgnoreCase("date")) {
                                try {
                                    frontItems[3] = new DateFormatter().
                                            formatFieldDate(cards.get(position).getFields().get(x).getValue(),
                                                    cards.get(position).getFields().get(x).getDateFormat());
                                    frontImages[3] = cards.get(position).getFields().get(x).getImage();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                frontItems[3] = cards.get(position).getFields().get(x).getValue();
                                frontImages[3] = cards.get(position).getFields().get(x).getImage();
                            }
                            hasFront = true;
                            break;
                        }
                        case "sec-2": {
                            frontItems[4] = cards.get(position).getFields().get(x).getLabel();
                            frontImages[4] = cards.get(position).getFields().get(x).getImage();
                            if (cards.get(position).getFields().get(x).getType().
                                    equalsIgnoreCase("date")) {
                                try {
                                    frontItems[5] = new DateFormatter().
                                            formatFieldDate(cards.get(position).getFields().get(x).getValue(),
                                                    cards.get(position).getFields().get(x).getDateFormat());
                                    frontImages[5] = cards.get(position).getFields().get(x).getImage();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                frontItems[5] = cards.get(position).getFields().get(x).getValue();
                                frontImages[5] = cards.get(position).getFields().get(x).getImage();
                            }
                            hasFront = true;
                            break;
                        }
                        case "sec-3": {
                            frontItems[6] = cards.get(position).getFields().get(x).getLabel();
                            frontImages[6] = cards.get(position).getFields().get(x).getImage();
                            if (cards.get(position).getFields().get(x).getType().
                                    equalsIgnoreCase("date")) {
                                try {
                                    frontItems[7] = new DateFormatter().
                                            formatFieldDate(cards.get(position).getFields().get(x).getValue(),
                                                    cards.get(position).getFields().get(x).getDateFormat());
                                    frontImages[7] = cards.get(position).getFields().get(x).getImage();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                frontItems[7] = cards.get(position).getFields().get(x).getValue();
                                frontImages[7] = cards.get(position).getFields().get(x).getImage();
                            }
                            hasFront = true;
                            break;
                        }
                        /*
                         * Back panel
                         */
                        case "back-1": {
                            // The slots are filled either way; the flag only decides whether the
                            // back panel becomes an item.
                            if (!Boolean.valueOf(cards.get(position).getIsExpired())
                                    && cards.get(position).design().isAdded()) {
                                hasBack = true;
                            }
                            backItems[0] = cards.get(position).getFields().get(x).getLabel();
                            backImages[0] = cards.get(position).getFields().get(x).getImage();
                            if (cards.get(position).getFields().get(x).getType().
                                    equalsIgnoreCase("date")) {
                                try {
                                    backItems[1] = new DateFormatter().
                                            formatFieldDate(cards.get(position).getFields().get(x).getValue(),
                                                    cards.get(position).getFields().get(x).getDateFormat());
                                    backImages[1] = cards.get(position).getFields().get(x).getImage();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                backItems[1] = cards.get(position).getFields().get(x).getValue();
                                backImages[1] = cards.get(position).getFields().get(x).getImage();
                            }
                            break;
                        }
                        case "back-2": {
                            if (!Boolean.valueOf(cards.get(position).getIsExpired())
                                    && cards.get(position).design().isAdded()) {
                                hasBack = true;
                            }
                            backItems[2] = cards.get(position).getFields().get(x).getLabel();
                            backImages[2] = cards.get(position).getFields().get(x).getImage();
                            if (cards.get(position).getFields().get(x).getType().
                                    equalsIgnoreCase("date")) {
                                try {
                                    backItems[3] = new DateFormatter().
                                            formatFieldDate(cards.get(position).getFields().get(x).getValue(),
                                                    cards.get(position).getFields().get(x).getDateFormat());
                                    backImages[3] = cards.get(position).getFields().get(x).getImage();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                backImages[3] = cards.get(position).getFields().get(x).getImage();
                                backItems[3] = cards.get(position).getFields().get(x).getValue();
                            }
                            break;
                        }
                        case "back-3": {
                            if (!Boolean.valueOf(cards.get(position).getIsExpired())
                                    && cards.get(position).design().isAdded()) {
                                hasBack = true;
                            }
                            backItems[4] = cards.get(position).getFields().get(x).getLabel();
                            backImages[4] = cards.get(position).getFields().get(x).getImage();
                            if (cards.get(position).getFields().get(x).getType().
                                    equalsIgnoreCase("date")) {
                                try {
                                    backItems[5] = new DateFormatter().
                                            formatFieldDate(cards.get(position).getFields().get(x).getValue(),
                                                    cards.get(position).getFields().get(x).getDateFormat());
                                    backImages[5] = cards.get(position).getFields().get(x).getImage();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                backItems[5] = cards.get(position).getFields().get(x).getValue();
                                backImages[5] = cards.get(position).getFields().get(x).getImage();
                            }
                            break;
                        }
                        case "back-4": {
                            if (!Boolean.valueOf(cards.get(position).getIsExpired())
                                    && cards.get(position).design().isAdded()) {
                                hasBack = true;
                            }
                            backItems[6] = cards.get(position).getFields().get(x).getLabel();
                            backImages[6] = cards.get(position).getFields().get(x).getImage();
                            if (cards.get(position).getFields().get(x).getType().
                                    equalsIgnoreCase("date")) {
                                try {
                                    backItems[7] = new DateFormatter().
                                            formatFieldDate(cards.get(position).getFields().get(x).getValue(),
                                                    cards.get(position).getFields().get(x).getDateFormat());
                                    backImages[7] = cards.get(position).getFields().get(x).getImage();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                backItems[7] = cards.get(position).getFields().get(x).getValue();
                                backImages[7] = cards.get(position).getFields().get(x).getImage();
                            }
                            break;
                        }
                        // Aux fields fill the same eight slots as back fields and follow the same
                        // added-and-unexpired rule.
                        case "aux-1": {
                            if (!Boolean.valueOf(cards.get(position).getIsExpired())
                                    && cards.get(position).design().isAdded()) {
                                hasAux = true;
                            }
                            auxItems[0] = cards.get(position).getFields().get(x).getLabel();
                            auxImages[0] = cards.get(position).getFields().get(x).getImage();
                            if (cards.get(position).getFields().get(x).getType().equalsIgnoreCase("date")) {
                                try {
                                    auxItems[1] = new DateFormatter().
                                            formatFieldDate(cards.get(position).getFields().get(x).getValue(),
                                                    cards.get(position).getFields().get(x).getDateFormat());
                                    auxImages[1] = cards.get(position).getFields().get(x).getImage();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                auxItems[1] = cards.get(position).getFields().get(x).getValue();
                                auxImages[1] = cards.get(position).getFields().get(x).getImage();
                            }
                            break;
                        }
                        case "aux-2": {
                            if (!Boolean.valueOf(cards.get(position).getIsExpired())
                                    && cards.get(position).design().isAdded()) {
                                hasAux = true;
                            }
                            auxItems[2] = cards.get(position).getFields().get(x).getLabel();
                            auxImages[2] = cards.get(position).getFields().get(x).getImage();
                            if (cards.get(position).getFields().get(x).getType().equalsIgnoreCase("date")) {
                                try {
                                    auxItems[3] = new DateFormatter().
                                            formatFieldDate(cards.get(position).getFields().get(x).getValue(),
                                                    cards.get(position).getFields().get(x).getDateFormat());
                                    auxImages[3] = cards.get(position).getFields().get(x).getImage();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                auxItems[3] = cards.get(position).getFields().get(x).getValue();
                                auxImages[3] = cards.get(position).getFields().get(x).getImage();
                            }
                            break;
                        }
                        case "aux-3": {
                            if (!Boolean.valueOf(cards.get(position).getIsExpired())
                                    && cards.get(position).design().isAdded()) {
                                hasAux = true;
                            }
                            auxItems[4] = cards.get(position).getFields().get(x).getLabel();
                            auxImages[4] = cards.get(position).getFields().get(x).getImage();
                            if (cards.get(position).getFields().get(x).getType().equalsIgnoreCase("date")) {
                                try {
                                    auxItems[5] = new DateFormatter().
                                            formatFieldDate(cards.get(position).getFields().get(x).getValue(),
                                                    cards.get(position).getFields().get(x).getDateFormat());
                                    auxImages[5] = cards.get(position).getFields().get(x).getImage();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                auxItems[5] = cards.get(position).getFields().get(x).getValue();
                                auxImages[5] = cards.get(position).getFields().get(x).getImage();
                            }
                            break;
                        }
                        case "aux-4": {
                            if (!Boolean.valueOf(cards.get(position).getIsExpired())
                                    && cards.get(position).design().isAdded()) {
                                hasAux = true;
                            }
                            auxItems[6] = cards.get(position).getFields().get(x).getLabel();
                            auxImages[6] = cards.get(position).getFields().get(x).getImage();
                            if (cards.get(position).getFields().get(x).getType().equalsIgnoreCase("date")) {
                                try {
                                    auxItems[7] = new DateFormatter().
                                            formatFieldDate(cards.get(position).getFields().get(x).getValue(),
                                                    cards.get(position).getFields().get(x).getDateFormat());
                                    auxImages[7] = cards.get(position).getFields().get(x).getImage();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                auxItems[7] = cards.get(position).getFields().get(x).getValue();
                                auxImages[7] = cards.get(position).getFields().get(x).getImage();
                            }
                            break;
                        }
                    }
                }
            }
        }
        // The front item holds the thumb, the primary value and three label-value pairs. Only the
        // images stored at label slots are attached; images at value slots, and the thumb and
        // primary images, are not.
        if (hasFront) {
            CardItem cardItem2 = new CardItem();
            cardItem2.setThumb(frontItems[0]);
            cardItem2.setPrimary(frontItems[1]);
            cardItem2.setLabel1(frontItems[2]);
            cardItem2.setImage1(frontImages[2]);
            cardItem2.setValue1(frontItems[3]);
            cardItem2.setLabel2(frontItems[4]);
            cardItem2.setImage2(frontImages[4]);
            cardItem2.setValue2(frontItems[5]);
            cardItem2.setLabel3(frontItems[6]);
            cardItem2.setImage3(frontImages[6]);
            cardItem2.setValue3(frontItems[7]);
            cardItems.add(cardItem2);
        }
        if (hasAux) {
            CardItem cardItem1 = new CardItem();
            cardItem1.setLabel1(auxItems[0]);
            cardItem1.setImage1(auxImages[0]);
            cardItem1.setValue1(auxItems[1]);
            cardItem1.setLabel2(auxItems[2]);
            cardItem1.setImage2(auxImages[2]);
            cardItem1.setValue2(auxItems[3]);
            cardItem1.setLabel3(auxItems[4]);
            cardItem1.setImage3(auxImages[4]);
            cardItem1.setValue3(auxItems[5]);
            cardItem1.setLabel4(auxItems[6]);
            cardItem1.setImage4(auxImages[6]);
            cardItem1.setValue4(auxItems[7]);
            cardItems.add(cardItem1);
        }
        if (hasBack) {
            CardItem cardItem = new CardItem();
            cardItem.setLabel1(backItems[0]);
            cardItem.setImage1(backImages[0]);
            cardItem.setValue1(backItems[1]);
            cardItem.setLabel2(backItems[2]);
            cardItem.setImage2(backImages[2]);
            cardItem.setValue2(backItems[3]);
            cardItem.setLabel3(backItems[4]);
            cardItem.setImage3(backImages[4]);
            cardItem.setValue3(backItems[5]);
            cardItem.setLabel4(backItems[6]);
            cardItem.setImage4(backImages[6]);
            cardItem.setValue4(backItems[7]);
            cardItems.add(cardItem);
        }
        // Attachments become their own last item, but only for added, unexpired cards with at
        // least one attachment.
        if (!Boolean.valueOf(cards.get(position).getIsExpired())
                && cards.get(position).design().isAdded() && cards.get(position).getAttachments() != null
                && cards.get(position).getAttachments().getItems().size() != 0) {
            CardItem item = new CardItem();
            item.setAttachments(cards.get(position).getAttachments().getItems());
            cardItems.add(item);
        }
        // isCardRead receives hasFront and isCardReadFront receives hasAux, and the nested
        // adapters get them in that order.
        isCardReadFront.setValue(hasAux);
        isCardRead.setValue(hasFront);
        return cardItems;
    }

    /**
     * Finds the selected card's thumb value and its added flag. thumbUrl is overwritten by each
     * thumb field while isEmptyOrNull still reports it empty, and the loop stops at the next
     * tagged field once it does not. Errors leave thumbUrl null.
     */
    private void loadThumbUrl(int position, ArrayList<Card> cards) {
        try {
            thumbUrl = null;
            if (cards != null && cards.size() > 0) {
                if (cards.get(position).design() != null) {
                    cardActive = cards.get(position).design().isAdded();
                }
                for (int x = 0; x < cards.get(position).getFields().size(); x++) {
                    if (cards.get(position).getFields().get(x).getTag() != null) {
                        if (!AppUtils.isEmptyOrNull(thumbUrl)) {
                            break;
                        }
                        if ("thumb".equals(cards.get(position).getFields().get(x).getTag())) {
                            thumbUrl = cards.get(position).getFields().get(x).getValue();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens or closes the photo panel on a page. Colors come from the selected card at
     * currentPosition, not from the page's own card. Opening copies the profile photo, rotates it
     * by rotateDegree and places the close button for that rotation: bottom end for 90, start for
     * 270, top end for anything else.
     */
    private void bindImageView(final CardHolder holder, boolean hideMode, int rotateDegree, ArrayList<Card> cards) throws Exception {
        holder.expirationLayout.setBackgroundColor(!AppUtils.isEmptyOrNull(cards.get(currentPosition).design().getAccentColor())
                ? Color.parseColor(cards.get(currentPosition).design().getAccentColor())
                : (cards.get(currentPosition).design().getBackgroundColor().equalsIgnoreCase("#ffffff") ? context.getResources().getColor(R.color.black_color) : context.getResources().getColor(R.color.white)));
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Closing restores the card pager and styles the close button from the card's text color,
        // which must be set.
        if (hideMode) {
            expanded = false;
            holder.expirationLayout.setVisibility(GONE);
            holder.backgroundView.setVisibility(GONE);
            holder.viewPagerLayout.setVisibility(View.VISIBLE);
            holder.photoPopup.setVisibility(GONE);
            holder.expirationLabelLayout.setVisibility(GONE);
            holder.signatureLabelLayout.setVisibility(GONE);

            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
            gd.setStroke(1, Color.parseColor(cards.get(currentPosition).design().getTextColor()));
            holder.closeButton.setBackground(gd);
            holder.closeButton.setTextColor(Color.parseColor(cards.get(currentPosition).design().getTextColor()));

            params.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
            params.setMargins(0, 2, 0, 0);
            holder.closeButton.setRotation(0);
            holder.closeButton.setLayoutParams(params);
        } else {
            expanded = true;
            holder.expirationLayout.setVisibility(View.VISIBLE);
            holder.backgroundView.setVisibility(View.VISIBLE);
            holder.viewPagerLayout.setVisibility(GONE);
            holder.photoPopup.setVisibility(View.VISIBLE);
            holder.expirationLabelLayout.setVisibility(GONE);
            holder.signatureLabelLayout.setVisibility(GONE);
            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
            gd.setStroke(1, Color.parseColor("#000000"));
            gd.setColor(Color.parseColor("#FFFFFF"));
            holder.closeButton.setBackground(gd);
            holder.closeButton.setTextColor(Color.parseColor("#000000"));


            // 14 dp, made negative on one side so a rotated button sits partly outside the panel
            // edge. For example, at 90 degrees the right margin is -14 dp and the bottom margin
            // +14 dp.
            int margin1 = AppUtils.dpToPx(context, 14);
            switch (rotateDegree) {
                case 90:
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
                    params.setMargins(0, 0, -margin1, margin1);
                    holder.closeButton.setRotation(90);
                    break;
                case 270:
                    params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                    params.setMargins(-margin1, margin1, 0, 0);
                    holder.closeButton.setRotation(270);
                    break;
                default:
                    params.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
                    params.setMargins(0, 2, 0, 0);
                    holder.closeButton.setRotation(0);
                    break;
            }
            holder.closeButton.setLayoutParams(params);
            // The photo is taken from what the profile view currently shows. If no bitmap can be
            // made, the popup keeps its earlier image.
            Bitmap bitmap = AppUtils.getBitmapFromView(holder.profileImage);
            if (bitmap != null) {
                try {
                    holder.photoPopup.setImageBitmap(
                            AppUtils.rotateBitmap(bitmap, rotateDegree));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Makes a 700 by 700 glow: a radial gradient from color at the center to transparent at radius
     * 350, blurred with RenderScript's intrinsic blur at radius 5 and copied back into the same
     * bitmap. A RenderScript context is created and destroyed on every call.
     */
    private Bitmap createGlowBitmap(int color) {
        final Paint glowPaint = new Paint();
        glowPaint.setDither(true);
        int r = 350;
        final RadialGradient glowGradient =
                new RadialGradient(r, r, r, color, Color.TRANSPARENT, Shader.TileMode.CLAMP);
        glowPaint.setShader(glowGradient);
        Bitmap b = Bitmap.createBitmap(2 * r, 2 * r, Bitmap.Config.ARGB_8888);
        if (b != null) {
            Canvas frontCanvas = new Canvas(b);
            frontCanvas.drawCircle(r, r, r, glowPaint);

            RenderScript rs = RenderScript.create(context);
            Allocation input = Allocation.createFromBitmap(rs, b);
            Allocation output = Allocation.createFromBitmap(rs, b);
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            script.setInput(input);
            script.setRadius(5);
            script.forEach(output);
            output.copyTo(b);
            rs.destroy();
        }
        return b;
    }

    /**
     * Applies activation settings when the card has a settings object with isActive set. Settings
     * that hide the hologram fade the glow and hide both hologram views. An inactive card dims
     * both titles to the settings' opacity, hides the tabs and disables paging of the nested
     * pager. Active cards, and cards without settings, show tabs unless accessibility is on and
     * allow paging.
     */
    private void showActivationDetails(TextView cardTitle, TextView title, TabLayout tabLayout, FirstPageHeightViewPager pager,
                                       ImageView glow, ImageView hologram, ImageView hologramLarge, Card card) {
        Boolean showDetails;


        if (card.getActivation() != null && card.getActivation().getStatus() != null &&
                card.getActivation().getStatus().getSettings() != null
                && card.getActivation().getStatus().getSettings().getIsActive() != null) {
            CardSettings cardSettings = card.getActivation().getStatus().getSettings();
            boolean activate = cardSettings.getIsActive();

            if (!cardSettings.isHologramVisible()) {
                glow.setAlpha(0);
                hologram.setVisibility(GONE);
                hologramLarge.setVisibility(GONE);
            }

            if (!activate) {
                // getOpacity must be non-null for inactive cards.
                float opacity = cardSettings.getOpacity().floatValue();
                title.setAlpha(opacity);
                cardTitle.setAlpha(opacity);
                tabLayout.setVisibility(GONE);
                showDetails = true;
            } else {

                if (!(AppUtils.isAccessibilityEnabled(context))) {
                    tabLayout.setVisibility(View.VISIBLE);
                } else {
                    tabLayout.setVisibility(GONE);
                }
                showDetails = false;
            }
        } else {
            if (!(AppUtils.isAccessibilityEnabled(context))) {
                tabLayout.setVisibility(View.VISIBLE);
            } else {
                tabLayout.setVisibility(GONE);
            }

            showDetails = false;
        }
        pager.setPagingDisabled(showDetails);

    }

    /**
     * There are two slots, and only the first two ErrorCorrectionLevel entries are filled. When i reaches 2
     * the store throws and the loop exits, so at most two bitmaps come back. If the first level
     * fails, both slots stay null, and the bind path then falls back to loading the barcode URL.
     */
    private Bitmap[] buildQrBitmaps(String id, BarcodeFormat barcodeType) {
        Bitmap[] bitmaps = new Bitmap[2];
        ErrorCorrectionLevel[] as = new ErrorCorrectionLevel[4];
        as[0] = ErrorCorrectionLevel.L;
        as[1] = ErrorCorrectionLevel.M;
        int i = 0;
        // Stops at the first level that cannot be rendered or stored
        while (i < 4) {
            try {
                bitmaps[i] = new BarcodeGenerator().generateWithLevel(id, barcodeType, as[i]);
                i++;
            } catch (Exception e) {
                break;
            }
        }
        return bitmaps;
    }

    /* methods for complete barcode view */
    private void setBarcodeVisibility(CardHolder holder, boolean isQr) {
        holder.barcodeImage.setVisibility(GONE);
        if (isQr) {
            holder.qrCodeImage.setVisibility(View.VISIBLE);
            holder.barcodePlaceholder.setVisibility(GONE);

        } else {
            holder.qrCodeImage.setVisibility(GONE);
            holder.barcodePlaceholder.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Opens the full barcode view with a snapshot bitmap of the small code. Pending handler work
     * and any earlier full-view timer are stopped first, the 30-second countdown starts, and a new
     * animationTimer updates the time and date every 500 ms. Only QR codes on cards with an active
     * hologram, and with system animations on, also alternate between the two bitmaps. Both the
     * close control and a tap on the view close it.
     */
    private void showBarcodeFull(CardHolder holder, Bitmap bitmap, String cardNumber, boolean
            caps, CodeType codeType, String status, boolean codeanimation, Boolean active) {

        cancelTimer(animationTimer);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        holder.additionalDataLayout.setVisibility(View.GONE);
        startCountdown(holder, codeanimation);
        holder.profileImage.setVisibility(GONE);
        holder.barcodeFullView.setVisibility(View.VISIBLE);

        holder.barcodeValueText.setText(cardNumber);
        // caps hides the value but keeps its space. It comes from the small value view being
        // INVISIBLE.
        if (caps) {
            holder.barcodeValueText.setVisibility(View.INVISIBLE);
        } else {
            holder.barcodeValueText.setVisibility(View.VISIBLE);
        }

        holder.layerLayout.setVisibility(GONE);
        if (codeType == CodeType.QR) {
            holder.fullBarcodeImage.getLayoutParams().height = AppUtils.dpToPx(context, 300);
            holder.fullBarcodeImage.getLayoutParams().width = AppUtils.dpToPx(context, 300);
        } else {
            // MATCH_PARENT lets the linear code span the width while its height stays 150 dp, and
            // FIT_XY below stretches the snapshot to fill that box.
            holder.fullBarcodeImage.getLayoutParams().width =
                    (int) RelativeLayout.LayoutParams.MATCH_PARENT;
            holder.fullBarcodeImage.getLayoutParams().height = AppUtils.dpToPx(context, 150);

        }
        holder.fullBarcodeImage.setScaleType(ImageView.ScaleType.FIT_XY);
        holder.fullBarcodeImage.setImageBitmap(bitmap);

        if (isAnimationEnabled() && Boolean.TRUE.equals(active)) {

            animationTimer = new Timer();
            final AtomicInteger counter = new AtomicInteger();

            TimerTask updateTask = new TimerTask() {
                // Refreshes the time and date and, for QR, shows slot integer and steps it 0, 1,
                // 0. It runs on the UI thread through runOnUiThread.
                private static void b(CardHolder y_, CodeType x_, AtomicInteger integer) {
                    y_.currentTimeText.setText(new DateFormatter().getCurrentTime());
                    y_.currentDateText.setText(new DateFormatter().getCurrentDate());
                    if (x_ == CodeType.QR) {
                        y_.fullBarcodeImage.setImageBitmap(y_.codeBitmaps[integer.get()]);
                        if (integer.get() == 1) {
                            integer.set(0);
                        } else {
                            integer.getAndIncrement();
                        }
                    }
                }

                @Override
                public void run() {
                    ((Activity) context).runOnUiThread(() -> b(holder, codeType, counter));
                }
            };
            animationTimer.scheduleAtFixedRate(updateTask, 0, 500);
        } else {
            // Without animation only the clock updates. The hologram is stopped, the replay
            // controls appear for an active hologram, and the glow fade runs.
            animationTimer = new Timer();
            TimerTask updateTaskMinimum = new TimerTask() {
                @Override
                public void run() {
                    ((Activity) context).runOnUiThread(() -> b(holder));
                }

                private static void b(CardHolder y_) {
                    y_.currentTimeText.setText(new DateFormatter().getCurrentTime());
                    y_.currentDateText.setText(new DateFormatter().getCurrentDate());

                }
            };
            animationTimer.scheduleAtFixedRate(updateTaskMinimum, 0, 500);
            AnimationDrawable frameAnimation = (AnimationDrawable) holder.hologramAnimation.getBackground();
            AnimationDrawable frameAnimationLarge = (AnimationDrawable) holder.hologramImage.getBackground();
            holder.hologramAnimation.setVisibility(GONE);
            frameAnimation.stop();
            holder.hologramImage.setVisibility(GONE);
            frameAnimationLarge.stop();
            if (Boolean.TRUE.equals(active)) {
                holder.playHologramLayout.setVisibility(View.VISIBLE);
                holder.enlargeHologramLayout.setVisibility(View.VISIBLE);
            } else {
                holder.playHologramLayout.setVisibility(GONE);
                holder.enlargeHologramLayout.setVisibility(GONE);
            }
            holder.glowView.setVisibility(GONE);
            FadeAnimator amn = new FadeAnimator();
            amn.animate(holder.glowView, holder.cardView, 3500, true);
        }
        holder.closeBarcodeView.setOnClickListener(v -> {
            onCloseBarcodeClick(holder, status, codeanimation, v);

        });

        holder.barcodeViewLayout.setOnClickListener(v -> {
            onCloseBarcodeClickAlt(holder, status, codeanimation, v);
        });
    }

    /**
     * Reads the system animator_duration_scale setting. Only exactly 0.0 counts as disabled, and a
     * missing setting counts as enabled.
     */
    private boolean isAnimationEnabled() {

        String whichAnimationScale = "animator_duration_scale";
        boolean enabled = true;

        try {
            if (Settings.System.getFloat(context.getContentResolver(),
                    whichAnimationScale) == 0.0f) {
                enabled = false;
            }
        } catch (Settings.SettingNotFoundException e) {
        }
        return enabled;
    }


    /**
     * When show is false and the hologram is enabled, the glow is built from the hologram color at
     * 50% alpha and the shimmer starts after layout, with a replay 2 s later when the session asks
     * for one. A disabled hologram hides the glow. When show is true or the flag is null, the glow
     * is hidden and the fade runs with true.
     */
    private void startBarcodeAnimation(final CardHolder holder, final int
            position, ArrayList<Card> cards, boolean show) {

        if (cards.get(position).design().getHologramEnabled() != null && !show) {

            if (cards.get(position).design().getHologramEnabled()) {
                // The hologram color must be a parseable color string.
                Bitmap resultGlow = createGlowBitmap(Color.parseColor(
                        String.valueOf(cards.get(position).design().getHologramColor())));
                if (resultGlow != null) {
                    holder.glowView.setImageBitmap(resultGlow);
                }
                holder.glowView.setAlpha(.5f);

                // Posted so the shimmer starts after the new glow bitmap has been set on the view.
                holder.glowView.post(() -> startShimmer(holder));

                // The shimmer plays again 2 s later when the session's replay flag is set.
                if (UserSession.getInstance().shouldReplayHologram()) {
                    holder.glowView.postDelayed(() -> startShimmerDelayed(holder), 2000);
                }

            } else {
                holder.glowView.setVisibility(GONE);
            }

        } else {

            holder.glowView.setVisibility(GONE);
            FadeAnimator amn = new FadeAnimator();
            amn.animate(holder.glowView, holder.cardView, 3500, true);
        }
    }

    /* Returns true when the card has no help links */
    private boolean hasNoLinks(Card mCard) {
        // Only null checks are made, so an empty string counts as a link here, although the help
        // row uses isEmptyOrNull. A card with helpUrl "" is therefore not linkless, and a last
        // page with such a card is still bound.
        return !(mCard != null && mCard.getHelpLinks() != null &&
                ((mCard.getHelpLinks().getHelpUrl() != null &&
                        mCard.getHelpLinks().getHelpPhone() != null
                        && mCard.getHelpLinks().getHelpEmail() != null) ||
                        (mCard.getHelpLinks().getHelpUrl() != null) || (mCard.getHelpLinks().getHelpPhone() != null)
                        || (mCard.getHelpLinks().getHelpEmail() != null)));
    }

    /**
     * Shows a full-screen translucent dialog with the card's link list and three action rows.
     * Links are read from the adapter's own card list, the same list bindCardHolder passes in. The
     * list and its background appear whenever links is non-null, even if it is empty. Each row
     * calls its action and dismisses the dialog, and dismissal brings back the more FAB.
     */
    private void showMenuDialog(final int position, ArrayList<Card> cards,
                                FloatingActionButton fl) {
        final Dialog dialog =
                new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.dialog_custom_links);
        FloatingActionButton fab_close = dialog.findViewById(R.id.fab_cancel);
        RecyclerView itemsRecyclerView =
                dialog.findViewById(R.id.recycle_view);
        View viewBG = dialog.findViewById(R.id.view_menu);
        TableRow menuCardInfo = dialog.findViewById(R.id.menu_card_info);
        TableRow menu_send_data = dialog.findViewById(R.id.menu_send_data);
        TableRow menu_get_help = dialog.findViewById(R.id.menu_get_help);

        AppUtils.setAccessibilityDescription(menuCardInfo, context.getString(R.string.card_information)
                + context.getString(R.string.button));
        AppUtils.setAccessibilityDescription(menu_send_data,
                context.getString(R.string.send_data)
                        + context.getString(R.string.button));
        AppUtils.setAccessibilityDescription(menu_get_help,
                context.getString(R.string.get_help)
                        + context.getString(R.string.button));

        List<LinkItem> links = this.cards.get(position).getLinks();
        int visibility = View.GONE;
        if (links != null) {
            itemsRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            itemsRecyclerView.setAdapter(new LinkAdapter(context, links));
            visibility = View.VISIBLE;
        }
        viewBG.setVisibility(visibility);

        fab_close.setOnClickListener(v -> {
            onDialogClose(dialog, fl, v);

        });

        menuCardInfo.setOnClickListener(v -> {
            onDialogInfo(cards, position, dialog, v);
        });

        menu_send_data.setOnClickListener((View v) -> {
            onDialogSend(cards, position, dialog, v);
        });

        menu_get_help.setOnClickListener(v -> {
            onDialogHelp(cards, position, dialog, v);
        });

        dialog.setOnDismissListener(dialog1 -> {
            showMoreButton(fl, dialog1);
        });

        // Window animations are set just before show, so the dialog opens and closes with
        // DialogStyle.
        dialog.getWindow().setWindowAnimations(R.style.DialogStyle);
        dialog.show();
    }

    /**
     * A pending card is added, not expired and has a footer image. Its footer replaces the live
     * code, and its full view opens from the bottom bar. The footer image value is cast to String.
     */
    final boolean isPendingBarcode(Card card) {
        return (!Boolean.valueOf(card.getIsExpired())
                && card.design().isAdded() && !AppUtils.isEmptyOrNull((String) card.design().getFooterImage()));
    }

    /**
     * A card needs activation when activation is required, meaning its value's text parses as
     * "true" in any case, and no stored SSO token matches the issuer's token. A required card
     * whose issuer token is stored counts as activated.
     */
    private boolean isActivatable(Card card) {
        return (card.getActivation() != null && Boolean.parseBoolean(card.getActivation().getRequired().toString())) &&
                !cardDb.getSsoTokens().contains(cardDb.getTokenByIid(card.getIssuerId()));
    }

    /**
     * Second pass after layout. Two or more lines means the plain text is restored, which drops
     * any spacing spans, and shrunk again: by 3 sp above API 21, and by 2.3 sp at or below it.
     */
    private void shrinkTextFurther(TextView tv, String text) {
        if (tv.getLineCount() >= 2) {
            tv.setText(text);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                tv.setTextSize(AppUtils.pxToSp(tv.getTextSize(), context) - 3);
            } else {
                tv.setTextSize(AppUtils.pxToSp(tv.getTextSize(), context) - 2.3f);
            }
        }
    }

    /**
     * Hologram replay when system animations are off. It starts the animations, regenerates both
     * QR bitmaps and alternates them on the small QR view every 500 ms, replacing any earlier
     * barcodeTimer. After 15 s notifyDataSetChanged rebuilds every page from scratch. Exceptions
     * are printed and ignored.
     */
    private void onRefreshBarcodeClick(final CardHolder holder,
                                       final int position, final ArrayList cards,
                                       View view) {
        try {
            if (!isAnimationEnabled()) {
                // Lets resetBarcodeView cancel this timer if the full view is closed during the
                // replay.
                timerRunning = true;
                holder.playHologramLayout.setVisibility(GONE);
                startBarcodeAnimation(holder, position, cards, false);
                updateBarcodeAnimation(holder, position, cards, false);
                if (handler == null) {
                    handler = new Handler();
                }
                handler.postDelayed(this::notifyDataSetChanged, 15000);
                BarcodeFormat barcodeType = new BarcodeGenerator()
                        .getType(((Card) cards.get(position)).getBarcodeType());
                final String barcodeString = getBarcodeId(position, cards);
                if (barcodeTimer != null) {
                    barcodeTimer.cancel();
                }
                barcodeTimer = new Timer();
                final AtomicInteger counter = new AtomicInteger();
                TimerTask updateTimerB = new TimerTask() {

                    private static void b(CardHolder y_, AtomicInteger integer) {
                        y_.qrCodeImage.setImageBitmap(y_.codeBitmaps[integer.get()]);
                    }

                    @Override
                    public void run() {
                        if (holder.codeBitmaps[counter.get()] != null) {
                            activity.runOnUiThread(() -> b(holder, counter));
                            if (counter.get() == 1) {
                                counter.set(0);
                            } else {
                                counter.getAndIncrement();
                            }
                        }
                    }
                };

                // Run directly, not scheduled: the bitmaps are built on the UI thread before the
                // 500 ms cycle starts on the new timer.
                TimerTask barcodeFetchTask = new TimerTask() {
                    @Override
                    public void run() {
                        holder.codeBitmaps = buildQrBitmaps(barcodeString, barcodeType);
                        barcodeTimer.scheduleAtFixedRate(updateTimerB, 0, 500);
                    }
                };
                barcodeFetchTask.run();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends an enlarged replay 15 s after it starts: hides the hologram, shows the controls again,
     * fades the glow and stops the full-view timer.
     */
    private void resetCardAnimation(CardHolder holder, int position, ArrayList cards) {
        updateBarcodeAnimation(holder, position, cards,
                true);
        startBarcodeAnimation(holder, position, cards,
                true);
        cancelTimer(animationTimer);
    }

    /**
     * Moves one card toward the tapped one, not straight to it, and tapping the selected card does
     * nothing. For example, with card 2 selected, a tap on card 5 scrolls to 3.
     */
    private void movePageTo(int position, View v) {
        if (currentPosition != position) {
            if (currentPosition < position) {

                hostCallback.scrollToCard(currentPosition + 1);
            } else {
                hostCallback.scrollToCard(currentPosition - 1);
            }
        }

    }

    /**
     * On the selected card this opens the full view with a snapshot of the small QR; on another
     * card it scrolls one step toward that card.
     */
    private void onQrCodeClick(int position, CardHolder holder,
                               ArrayList cards, boolean canAnimate,
                               View view) {
        if (currentPosition == position) {
            expanded = true;
            fullViewShown = true;
            // The value is hidden in the full view when either small value view is INVISIBLE.
            boolean capsOn = holder.barcodeValueAztec.getVisibility() == View.INVISIBLE ||
                    holder.barcodeValue.getVisibility() == View.INVISIBLE;

            showBarcodeFull(holder, AppUtils.getBitmapFromView(holder.qrCodeImage),
                    holder.barcodeText.toString(), capsOn, CodeType.QR,
                    String.valueOf(((Card) cards.get(position)).design().getStatusText()), canAnimate,
                    ((Card) cards.get(position)).design().getHologramEnabled());
        } else if (currentPosition < position) {
            hostCallback.scrollToCard(currentPosition + 1);
        } else {
            hostCallback.scrollToCard(currentPosition - 1);
        }
    }

    /**
     * Taps on the bottom bar count only on pending cards that have a barcode URL and need no
     * activation. The snapshot comes from the QR view for QR and Aztec codes and from the linear
     * image otherwise.
     */
    private void onBarcodeImageClick(ArrayList cards, int position, CardHolder holder,
                                     boolean canAnimate, View view) {
        if (isPendingBarcode
                ((Card) cards.get(position)) && !AppUtils.isEmptyOrNull(((Card) cards.get(position)).getBarcodeUrl())
                && !isActivatable((Card) cards.get(position))) {
            if (currentPosition == position) {
                expanded = true;
                fullViewShown = true;
                final boolean capsOn = holder.barcodeValueAztec.getVisibility() == View.INVISIBLE ||
                        holder.barcodeValue.getVisibility() == View.INVISIBLE;
                Bitmap topImage;
                String cardType;
                CodeType codeType;
                if (((Card) cards.get(position)).getBarcodeType().equalsIgnoreCase("qrcode") ||
                        ((Card) cards.get(position)).getBarcodeType().equalsIgnoreCase("aztec")) {
                    topImage = AppUtils.getBitmapFromView(holder.qrCodeImage);
                    cardType = holder.barcodeText.toString();
                    codeType = CodeType.QR;
                } else {
                    topImage = AppUtils.getBitmapFromView(holder.barcodeImage);
                    cardType = holder.barcodeText.toString();
                    codeType = CodeType.BARCODE;
                }
                showBarcodeFull(holder, topImage, cardType, capsOn,
                        codeType, String.valueOf(((Card) cards.get(position)).design().getStatusText()),
                        canAnimate, ((Card) cards.get(position)).design().getHologramEnabled());
            } else if (currentPosition < position) {
                hostCallback.scrollToCard(currentPosition + 1);
            } else {
                hostCallback.scrollToCard(currentPosition - 1);
            }
        }
    }

    /**
     * Works like onQrCodeClick for the linear image, and the full view uses the BARCODE size.
     */
    private void onBarcodeClick(int position, CardHolder holder, ArrayList cards,
                                boolean canAnimate, View view) {
        if (currentPosition == position) {
            expanded = true;
            fullViewShown = true;
            boolean capsOn = holder.barcodeValueAztec.getVisibility() == View.INVISIBLE ||
                    holder.barcodeValue.getVisibility() == View.INVISIBLE;

            showBarcodeFull(holder, AppUtils.getBitmapFromView(holder.barcodeImage),
                    holder.barcodeText.toString(), capsOn, CodeType.BARCODE,
                    String.valueOf(((Card) cards.get(position)).design().getStatusText()),
                    canAnimate, ((Card) cards.get(position)).design().getHologramEnabled());
        } else if (currentPosition < position) {
            hostCallback.scrollToCard(currentPosition + 1);
        } else {
            hostCallback.scrollToCard(currentPosition - 1);
        }
    }

    /**
     * Signature tap: returns to the expiration label and photo and shows the card pager again.
     * Unlike the photo handler below, it does not tell scrollListener.
     */
    private void hideInfoPanel(CardHolder holder, View view) {
        holder.expirationLabelLayout.setVisibility(View.VISIBLE);
        holder.photoPopup.setVisibility(View.VISIBLE);
        holder.signatureLabelLayout.setVisibility(GONE);
        holder.expirationLayout.setVisibility(GONE);
        holder.backgroundView.setVisibility(GONE);
        holder.viewPagerLayout.setVisibility(View.VISIBLE);
        expanded = false;
    }

    private void hideInfoPanelWithCallback(CardHolder holder, View view) {
        holder.expirationLabelLayout.setVisibility(View.VISIBLE);
        holder.photoPopup.setVisibility(View.VISIBLE);
        holder.signatureLabelLayout.setVisibility(GONE);
        holder.expirationLayout.setVisibility(GONE);
        holder.backgroundView.setVisibility(GONE);
        holder.viewPagerLayout.setVisibility(View.VISIBLE);
        expanded = false;
        if (scrollListener != null) {
            scrollListener.test(false);
        }
    }

    /**
     * This handler and those below forward the tapped card to one CardListener call each. The call
     * made, not the handler's name, is what the row does.
     */
    private void onInfoClick(ArrayList<Card> cards, int position, View view) {
        cardActions.onCardInfo(cards.get(position));
    }

    private void onSendClick(ArrayList<Card> cards, int position, View view) {
        cardActions.onCardSelected(cards.get(position));
    }

    private void onHelpClick(ArrayList<Card> cards, int position, View view) {
        cardActions.onGetHelp(cards.get(position));
    }

    private void onEditClick(ArrayList<Card> cards, int position, View view) {
        cardActions.onGiveFeedback(cards.get(position));
    }

    /**
     * Null-safe cancel. A cancelled java.util.Timer cannot be scheduled again, so every restart
     * elsewhere creates a new Timer.
     */
    private static void cancelTimer(Timer tim) {
        if (tim != null) {
            tim.cancel();
        }
    }

    /**
     * Terms row handler: asks the host to show the terms of use.
     */
    private void onDeleteClick(ArrayList<Card> cards, int position, View view) {
        cardActions.onTermsOfUse(cards.get(position));
    }

    /**
     * Delete row handler: asks the host to delete the card.
     */
    private void onTermsClick(ArrayList<Card> cards, int position, View view) {
        cardActions.onDeleteCard(cards.get(position));
    }

    /**
     * Send data row handler.
     */
    private void onFeedbackClick(ArrayList<Card> cards, int position, View view) {
        cardActions.onSendData(cards.get(position));
    }

    private void onCardInfoClick(ArrayList<Card> cards, int position, View view) {

        cardActions.onCardInfo(cards.get(position));

    }

    /**
     * Hides the keyboard, opens the menu dialog and hides the more FAB; the dialog's dismiss
     * listener shows the FAB again.
     */
    private void onMoreClick(int position, ArrayList<Card> cards, CardHolder holder, View view) {
        AppUtils.hideKeyboardForView(context, view);
        showMenuDialog(position, cards, holder.moreFab);
        holder.moreFab.setVisibility(GONE);
    }

    private void onCardEditAction(ArrayList<Card> cards, int position, View view) {
        cardActions.onCardSelected(cards.get(position));
    }

    private void onCardSendAction(ArrayList<Card> cards, int position, View view) {
        cardActions.onGetHelp(cards.get(position));
    }

    private void onCardRemoveAction(ArrayList<Card> cards, int position, View view) {

        cardActions.onSendData(cards.get(position));
    }

    /**
     * Enlarged hologram replay when system animations are off. It starts the animations,
     * alternates the two regenerated bitmaps on the full barcode image every 500 ms, and updates
     * the time and date every second on a separate timer. The animation resets after 15 s, and the
     * clock timer is cancelled after 30 s, the countdown's length.
     */
    private void onBarcodeRefreshClick(CardHolder holder, int position, ArrayList cards, View view) {
        if (!isAnimationEnabled()) {
            holder.enlargeHologramLayout.setVisibility(GONE);
            startBarcodeAnimation(holder, position, cards, false);
            updateBarcodeAnimation(holder, position, cards, false);
            if (handler == null) {
                handler = new Handler();
            }
            handler.postDelayed(() -> resetCardAnimation(holder, position, cards), 15000);

            BarcodeFormat barcodeType =
                    new BarcodeGenerator().getType(((Card) cards.get(position)).getBarcodeType());
            final String barcodeString = getBarcodeId(position, cards);
            if (animationTimer != null) {
                animationTimer.cancel();
            }
            animationTimer = new Timer();
            final AtomicInteger counter = new AtomicInteger();
            // Built on the UI thread before the cycle starts, so the first tick finds filled slots
            // unless generation failed.
            holder.codeBitmaps = buildQrBitmaps(barcodeString, barcodeType);
            TimerTask updateTask = new TimerTask() {
                private static void b(CardHolder y_, AtomicInteger integer) {
                    y_.fullBarcodeImage.setImageBitmap(y_.codeBitmaps[integer.get()]);
                    if (integer.get() == 1) {
                        integer.set(0);
                    } else {
                        integer.getAndIncrement();
                    }
                }

                @Override
                public void run() {
                    ((Activity) context).runOnUiThread(() -> b(holder, counter));
                }
            };
            animationTimer.scheduleAtFixedRate(updateTask, 0, 500);
            //updating date and time
            Timer updateTimer = new Timer();
            updateTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {

                    ((Activity) context).runOnUiThread(() -> b(holder));
                }

                private static void b(CardHolder y_) {
                    y_.currentTimeText.setText(new DateFormatter().getCurrentTime());
                    y_.currentDateText.setText
                            (new DateFormatter().getCurrentDate());

                }
            }, 0, 1000);
            // A new Handler on the UI thread cancels this clock timer after 30 s. The timer is
            // local, so this is the only code that stops it.
            Handler cardHidingHandler = new Handler();
            cardHidingHandler.postDelayed(() -> cancelTimer(updateTimer), 30000);
        }
    }

    /**
     * Tap on the small hologram. It acts only when system animations are off or the hologram is
     * disabled, and then hides the hologram, cancels barcodeTimer and drops pending handler work.
     * The hologram flag is unboxed and must be non-null.
     */
    private void onHideClick(ArrayList cards, int position, CardHolder holder, View view) {
        if (!isAnimationEnabled() || !((Card) cards.get(position)).design().getHologramEnabled()) {
            updateBarcodeAnimation(holder, position, cards, true);
            startBarcodeAnimation(holder, position, cards, true);

            if (barcodeTimer != null) {
                barcodeTimer.cancel();
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * Tap on the large hologram, under the same condition. It also cancels the full-view timer and
     * starts a clock-only timer at 500 ms.
     */
    private void onShowClick(ArrayList cards, int position, CardHolder holder, View view) {

        if (!isAnimationEnabled() || !((Card) cards.get(position)).design().getHologramEnabled()) {
            updateBarcodeAnimation(holder, position, cards, true);

            startBarcodeAnimation(holder, position, cards, true);

            cancelTimer(animationTimer);

            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }

            animationTimer = new Timer();
            TimerTask updateTaskMinimum = new TimerTask() {
                @Override
                public void run() {
                    ((Activity) context).runOnUiThread(() -> b(holder));
                }

                private static void b(CardHolder y_) {
                    y_.currentTimeText.setText(new DateFormatter().getCurrentTime());
                    y_.currentDateText.setText(new DateFormatter().getCurrentDate());

                }
            };
            animationTimer.scheduleAtFixedRate(updateTaskMinimum, 0, 500);
        }

    }

    /**
     * Closes the expiration or photo panel. The close button goes back to the top end, unrotated,
     * and takes the selected card's text color when it has one. Listeners are told that nothing is
     * expanded.
     */
    private void onCloseClick(CardHolder holder, ArrayList cards, View view) {
        holder.expirationLayout.setVisibility(GONE);
        holder.backgroundView.setVisibility(GONE);
        holder.viewPagerLayout.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
        if (!AppUtils.isEmptyOrNull(((Card) cards.get(currentPosition)).design().getTextColor())) {
            gd.setStroke(1, Color.parseColor(((Card) cards.get(currentPosition)).design().getTextColor()));
            holder.closeButton.setBackground(gd);
            holder.closeButton.setTextColor(Color.parseColor(((Card) cards.get(currentPosition)).design().getTextColor()));
        }

        params.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        params.setMargins(0, 2, 0, 0);
        holder.closeButton.setRotation(0);
        holder.closeButton.setLayoutParams(params);
        if (expandListener != null) {
            expandListener.onExpandChanged(false);
        }
        if (scrollListener != null) {
            scrollListener.test(false);
        }
        expanded = false;
    }


    /**
     * Loads a logo into the small logo view. On success it saves the PNG bytes with the URL under
     * the card id, on the UI thread, so the next bind finds the same URL and reuses the stored
     * bytes. Load failures and save errors are ignored.
     */
    private void loadLogoImage(final String logoUrl, final CardHolder holder, final ArrayList<Card> cards, final int position) {
        ImageLoader.getInstance().loadImage(logoUrl, holder.smallLogo, holder.smallLogo.getHeight(), holder.smallLogo.getWidth(), 0, new ImageLoader.ImageLoadCallback() {
            @Override
            public void onLoadFailed() {

            }

            @Override
            public void onLoaded(Bitmap bitmap) {

                activity.runOnUiThread(() -> d(cards, position, logoUrl, bitmap));
            }

            private void d(ArrayList<Card> cards, int position, String logoUrl, Bitmap bitmap) {
                try {

                    cardDb.saveCardLogoImage(cards.get(position).getCardId(),
                            logoUrl, AppUtils.bitmapToPngBytes(bitmap));
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Loads the card's photo with the frame placeholder. When the download fails, the bytes stored
     * for cardId are shown with the gray profile placeholder, and errors there are ignored. url
     * may be null when the card has no thumb field.
     */
    private void loadProfileImage(String url, final CardHolder holder, final String cardId) {
        ImageLoader.getInstance().loadImage(url,
                holder.profileImage, holder.profileImage.getHeight(),
                holder.profileImage.getWidth(), R.drawable.placeholder_frame, new ImageLoader.ImageLoadCallback() {
                    @Override
                    public void onLoadFailed() {
                        try {

                            ImageLoader.getInstance().loadStored(cardDb.getCardImageBytes(cardId),
                                    holder.profileImage, holder.profileImage.getHeight(), holder.profileImage.getWidth(),
                                    R.drawable.place_holder_profile_icon_gray_white_background);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onLoaded(Bitmap bitmap) {
                    }
                });
    }

    /**
     * Toggles the additional details area. The arrow turns between 360 and 180 degrees, and the
     * text and accessibility description switch between more and fewer details.
     */
    private void onTermsClickDetails(CardHolder holder, ArrayList<Card> cards, int position, View v) {

        if (holder.additionalLayout.getVisibility() == View.VISIBLE) {
            holder.additionalLayout.setVisibility(View.GONE);
            holder.detailsText.setText(R.string.additional_card_details);
            AppUtils.setAccessibilityDescription(holder.additionalDataLayout, cards.get(position).getTitle()
                    + context.getString(R.string.additional_card_details)
                    + context.getString(R.string.button));
            holder.arrowImage.setRotation(360);
        } else {
            holder.additionalLayout.setVisibility(View.VISIBLE);
            holder.arrowImage.setRotation(180);
            holder.detailsText.setText(R.string.less_card_details);
            AppUtils.setAccessibilityDescription(holder.additionalDataLayout, cards.get(position).getTitle()
                    + context.getString(R.string.less_card_details)
                    + context.getString(R.string.button));
        }

    }

    /**
     * Close control of the full barcode view: resets the view with the full-view timer, then shows
     * the card layer and photo again.
     */
    private void onCloseBarcodeClick(CardHolder holder, String status, boolean toCaps, View view) {
        resetBarcodeView(holder, animationTimer, status, toCaps);
        holder.layerLayout.setVisibility(View.VISIBLE);
        holder.profileImage.setVisibility(View.VISIBLE);
    }

    /**
     * Same as onCloseBarcodeClick, for taps on the barcode view's background.
     */
    private void onCloseBarcodeClickAlt(CardHolder holder, String status, boolean toCaps, View view) {
        resetBarcodeView(holder, animationTimer, status, toCaps);
        holder.layerLayout.setVisibility(View.VISIBLE);
        holder.profileImage.setVisibility(View.VISIBLE);
    }

    /**
     * Shimmer run posted after the glow is set. startShimmerDelayed below is the same run, posted
     * 2 s later.
     */
    private static void startShimmer(CardHolder holder) {
        FadeAnimator amn = new FadeAnimator();
        amn.animate(holder.glowView, holder.cardView, 3500, false);
    }

    private static void startShimmerDelayed(CardHolder holder) {
        FadeAnimator amn = new FadeAnimator();
        amn.animate(holder.glowView, holder.cardView, 3500, false);
    }

    /**
     * Plays the slide-down animation on the dialog's window, restores the more FAB and dismisses
     * the dialog; the dismiss listener restores the FAB as well.
     */
    private void onDialogClose(Dialog dialog, FloatingActionButton fl, View v) {
        Animation slideDown = AnimationUtils.loadAnimation
                (context, R.anim.slide_down);
        dialog.getWindow().
                getDecorView().startAnimation(slideDown);
        dialog.getWindow().setWindowAnimations(R.style.DialogStyle);
        fl.setVisibility(View.VISIBLE);
        dialog.dismiss();
    }

    /**
     * Dialog rows: each forwards the card and then dismisses the dialog.
     */
    private void onDialogInfo(ArrayList<Card> cards, int position, Dialog dialog, View v) {
        cardActions.
                onCardInfo(cards.get(position));
        dialog.dismiss();
    }

    private void onDialogSend(ArrayList<Card> cards, int position, Dialog dialog, View v) {
        cardActions.onSendData
                (cards.get(position));
        dialog.dismiss();
    }

    private void onDialogHelp(ArrayList<Card> cards, int position, Dialog dialog, View v) {
        cardActions.
                onGetHelp(cards.get(position));
        dialog.dismiss();
    }

    /**
     * Rebuilds every page, because getItemPosition returns POSITION_NONE.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Called when another card becomes current. It moves currentPosition, resets the inner page
     * and reloads thumbUrl and cardActive for the new card. If a panel was open, it rebuilds all
     * pages and tells both listeners that nothing is expanded. expanded is cleared both before and
     * after the refresh.
     */
    public void selectCard(int position, ArrayList<Card> cards) {
        currentPosition = position;
        pageIndex = 0;
        loadThumbUrl(position, cards);
        if (expanded) {
            expanded = false;
            refresh();
            expanded = false;
            fullViewShown = false;

            if (expandListener != null) {
                expandListener.onExpandChanged(false);
            }
            if (scrollListener != null) {
                scrollListener.test(false);
            }
        }
    }

    /*
     * Callbacks
     */
    @Override
    public void onCardLoaded(CardHolder holder, Bitmap bitmap, int positionOffsetPixels, boolean reduceMode, ArrayList<Card> cards, ChangeCallback listener) {
        expandListener = listener;
        if (!reduceMode) {
            holder.profileSignatureLayout.getLayoutParams().height = holder.viewPager.getHeight();
            expanded = true;

            holder.expirationLabelLayout.setVisibility(GONE);
            holder.photoPopup.setVisibility(GONE);
            holder.signatureLabelLayout.setVisibility(View.VISIBLE);
            holder.signatureImage.setImageBitmap(bitmap);
            holder.expirationLayout.setVisibility(View.VISIBLE);
            holder.backgroundView.setVisibility(View.VISIBLE);
            holder.viewPagerLayout.setVisibility(GONE);

            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);

            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});

            gd.setStroke(1, context.getResources().getColor(R.color.non_invertible_black_color));
            gd.setColor(context.getResources().getColor(R.color.white_non_invert));

            holder.closeButton.setBackground(gd);
            holder.closeButton.setTextColor(context.getResources().getColor(R.color.non_invertible_black_color));

            params.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
            params.setMargins(0, 2, 0, 0);
            holder.closeButton.setRotation(0);
            holder.closeButton.setLayoutParams(params);
        } else {
            holder.expirationLayout.setBackgroundColor(Color.parseColor(cards.get(positionOffsetPixels).design().getBackgroundColor()));

            if (!compactMode) {
                holder.expirationLabelLayout.setVisibility(View.VISIBLE);
                holder.signatureLabelLayout.setVisibility(GONE);
                holder.photoPopup.setVisibility(GONE);

                // With a photo and an unexpired card, the close button takes the card's colors,
                // provided both colors are set.
                if (!AppUtils.isEmptyOrNull(profileImageUrl)
                        && !Boolean.valueOf(cards.get(positionOffsetPixels).getIsExpired())) {
                    if (AppUtils.isEmptyOrNull(cards.get(positionOffsetPixels).getExpirationDate())) {
                        return;
                    }
                    if (!AppUtils.isEmptyOrNull(cards.get(positionOffsetPixels).design().getBackgroundColor())) {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
                        gd.setColor(Color.parseColor(cards.get(positionOffsetPixels).design().getBackgroundColor()));

                        if (!AppUtils.isEmptyOrNull(cards.get(positionOffsetPixels).design().getTextColor())) {
                            gd.setStroke(1, Color.parseColor(cards.get(positionOffsetPixels).design().getTextColor()));

                            holder.closeButton.setBackground(gd);
                            holder.closeButton.setTextColor(Color.parseColor(cards.get(positionOffsetPixels).design().getTextColor()));
                        }
                    }
                } else if (AppUtils.isEmptyOrNull(cards.get(positionOffsetPixels).getExpirationDate())
                        && !Boolean.valueOf(cards.get(positionOffsetPixels).getIsExpired())) {
                    return;
                }
                holder.expirationLayout.setVisibility(View.VISIBLE);
                holder.backgroundView.setVisibility(View.VISIBLE);
                holder.viewPagerLayout.setVisibility(GONE);
            }
        }
    }

    /**
     * Reports currentPosition, the index of the selected card.
     */
    @Override
    public int size2() {
        return currentPosition;
    }

    /**
     * Opens or closes the photo panel for the selected page. Calls are ignored unless the nested
     * pager is on its first page, no full barcode view is open, and the selected card is added and
     * has a thumb. Once those checks pass, flagListener is kept, even in reduce mode, which then
     * returns before changing anything.
     */
    @Override
    public void onCardsUpdated(CardHolder holder, boolean hideMode, int rotateDegree, ArrayList<Card> cards,
                               boolean reduceMode, FlagCheck flagListener) {
        if (pageIndex != 0 || fullViewShown || !cardActive || AppUtils.isEmptyOrNull(thumbUrl)) {
            return;
        }
        scrollListener = flagListener;
        if (reduceMode) {
            return;
        }
        try {
            bindImageView(holder, hideMode, rotateDegree, cards);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Overrides
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((RelativeLayout) object);
        cancelTimer(animationTimer);
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Every existing page is treated as stale, so notifyDataSetChanged destroys and rebuilds
        // all of them.
        return POSITION_NONE;
    }

    /**
     * The view is inflated without attaching, bound, then added. The returned view is the key that
     * isViewFromObject compares against.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View viewItem = LayoutInflater.from(context)
                .inflate(R.layout.item_dashboard_card, container, false);
        bindCardHolder(new CardHolder(viewItem), position, cards);
        container.addView(viewItem);
        return viewItem;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /**
     * Runs after the title is laid out. Four or more lines turn on uniform auto-size from 12 to 22
     * sp, converted to pixels, in steps of 1, and a second check is posted for after the resize.
     */
    static class TitleLineCountRunnable implements Runnable {
        final CardPagerAdapter cardPagerAdapter;
        final CardPagerAdapter.CardHolder holder;

        TitleLineCountRunnable(CardPagerAdapter cardPagerAdapter, CardPagerAdapter.CardHolder cardHolder) {
            this.cardPagerAdapter = cardPagerAdapter;
            this.holder = cardHolder;
        }

        @Override
        public void run() {
            if (this.holder.cardTitle.getLineCount() >= 4) {
                CardPagerAdapter.setAutoSizeText(this.holder.cardTitle, AppUtils.spToPx(this.cardPagerAdapter.context, 12.0f), AppUtils.spToPx(this.cardPagerAdapter.context, 22.0f), 1, 1);
                this.holder.cardTitle.post(new TitleEllipsizeRunnable(this));
            }
        }

        static class TitleEllipsizeRunnable implements Runnable {
            final TitleLineCountRunnable titleLineCountRunnable;

            TitleEllipsizeRunnable(TitleLineCountRunnable cardPagerAdapter$TitleLineCountRunnable) {
                this.titleLineCountRunnable = cardPagerAdapter$TitleLineCountRunnable;
            }

            @Override
            public void run() {
                // Second pass after the posted auto-size: if cardTitle still wraps past four lines, a
                // trailing ellipsis truncates it. This check is strict >, where the first pass uses >=.
                if (this.titleLineCountRunnable.holder.cardTitle.getLineCount() > 4) {
                    CardPagerAdapter.setAutoSizeText(this.titleLineCountRunnable.holder.cardTitle, AppUtils.spToPx(this.titleLineCountRunnable.cardPagerAdapter.context, 12.0f), AppUtils.spToPx(this.titleLineCountRunnable.cardPagerAdapter.context, 22.0f), 1, 1);
                    this.titleLineCountRunnable.holder.cardTitle.setEllipsize(TextUtils.TruncateAt.END);
                }
            }
        }
    }

    /**
     * The same two-pass check, for the title beside the small logo.
     */
    static class LineCountRunnable implements Runnable {
        final CardPagerAdapter cardPagerAdapter;
        final CardPagerAdapter.CardHolder holder;

        LineCountRunnable(CardPagerAdapter cardPagerAdapter, CardPagerAdapter.CardHolder cardHolder) {
            this.cardPagerAdapter = cardPagerAdapter;
            this.holder = cardHolder;
        }

        @Override
        public void run() {
            if (this.holder.title.getLineCount() >= 4) {
                CardPagerAdapter.setAutoSizeText(this.holder.title, AppUtils.spToPx(this.cardPagerAdapter.context, 12.0f), AppUtils.spToPx(this.cardPagerAdapter.context, 22.0f), 1, 1);
                this.holder.title.post(new EllipsizeRunnable(this));
            }
        }

        /**
         * Second pass for the small-logo title: more than four lines after auto-size gets an end
         * ellipsis.
         */
        static class EllipsizeRunnable implements Runnable {
            final LineCountRunnable lineCountRunnable;

            EllipsizeRunnable(LineCountRunnable lineCountRunnable) {
                this.lineCountRunnable = lineCountRunnable;
            }

            @Override
            public void run() {
                if (this.lineCountRunnable.holder.title.getLineCount() > 4) {
                    CardPagerAdapter.setAutoSizeText(this.lineCountRunnable.holder.title, AppUtils.spToPx(this.lineCountRunnable.cardPagerAdapter.context, 12.0f), AppUtils.spToPx(this.lineCountRunnable.cardPagerAdapter.context, 22.0f), 1, 1);
                    this.lineCountRunnable.holder.title.setEllipsize(TextUtils.TruncateAt.END);
                }
            }
        }
    }

    /**
     * Generates a card's barcode off the UI thread and caches it as PNG. It then shows it, or falls
     * back to downloading the card's image by its barcode URL.
     */
    static class ThumbnailLoadTask extends AsyncTask<String, Bitmap, Bitmap> {
        /**
         * The card id, under which the generated or downloaded image is cached.
         */
        final String val$barcodeKey;
        final ArrayList val$cards;
        final CardPagerAdapter.CardHolder val$holder;
        final int val$position;
        final CardPagerAdapter this$0;

        ThumbnailLoadTask(CardPagerAdapter cardPagerAdapter, int i, ArrayList arrayList, String str, CardPagerAdapter.CardHolder cardHolder) {
            this.this$0 = cardPagerAdapter;
            this.val$position = i;
            this.val$cards = arrayList;
            this.val$barcodeKey = str;
            this.val$holder = cardHolder;
        }

        /**
         * Generates the code from the barcode-id field and the card's barcode type. When that
         * succeeds, the PNG is saved under the card id with the current barcode URL, which is what
         * the bind's cache check compares. A null result saves nothing.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap codeBitmap = new BarcodeGenerator().generate(this.this$0.getBarcodeId(this.val$position, this.val$cards), new BarcodeGenerator().getType(((Card) this.val$cards.get(this.val$position)).getBarcodeType()));
            if (codeBitmap != null) {
                this.this$0.cardDb.saveBarCodeImage(this.val$barcodeKey, ((Card) this.val$cards.get(this.val$position)).getBarcodeUrl(), AppUtils.bitmapToPngBytes(codeBitmap));
            }
            return codeBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            try {
                super.onPostExecute(bitmap);
                if (bitmap != null) {
                    this.val$holder.qrCodeImage.setVisibility(8);
                    this.val$holder.barcodeImage.setVisibility(0);
                    this.val$holder.barcodePlaceholder.setVisibility(8);
                    // The just-saved bytes are decoded and preferred; if decoding yields null, the
                    // fresh bitmap is shown.
                    if (AppUtils.decodeBitmap(this.this$0.cardDb.getBarCodeImageBytes(this.val$barcodeKey)) != null) {
                        this.val$holder.barcodeImage.setImageBitmap(AppUtils.decodeBitmap(this.this$0.cardDb.getBarCodeImageBytes(this.val$barcodeKey)));
                    } else {
                        this.val$holder.barcodeImage.setImageBitmap(bitmap);
                    }
                } else if (!AppUtils.isEmptyOrNull(((Card) this.val$cards.get(this.val$position)).getBarcodeUrl())) {
                    // No barcode could be generated locally, so load the image instead
                    Analytics.logEvent(Analytics.BARCODE_IMAGE_DOWNLOAD, null, null);
                    this.val$holder.qrCodeImage.setVisibility(8);
                    this.val$holder.barcodeImage.setVisibility(0);
                    this.val$holder.barcodePlaceholder.setVisibility(8);
                    this.val$holder.barcodeImage.post(() -> loadBarcodeImage(this.val$cards, this.val$position, this.val$holder, this.val$barcodeKey));
                } else {
                    this.val$holder.qrCodeImage.setVisibility(8);
                    this.val$holder.barcodeImage.setVisibility(8);
                    this.val$holder.barcodePlaceholder.setVisibility(8);
                }
                // Runs after every outcome, so pending cards get their footer.
                this.this$0.bindFooter(this.val$holder, (Card) this.val$cards.get(this.val$position));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Downloads the barcode URL at the image view's size, and BitmapLoadCallback handles the
         * result.
         */
        private void loadBarcodeImage(ArrayList cards, int position, CardPagerAdapter.CardHolder holder, String barcodeKey) {
            ImageLoader.getInstance().loadImage(((Card) cards.get(position)).getBarcodeUrl(), holder.barcodeImage, holder.barcodeImage.getHeight(), holder.barcodeImage.getWidth(), 0, new BitmapLoadCallback(this, cards, position, holder, barcodeKey));
        }

        /**
         * Result handler for the barcode URL download. Pending cards are left alone in both
         * outcomes.
         */
        static class BitmapLoadCallback implements ImageLoader.ImageLoadCallback {
            final String val$barcodeKey;
            final ArrayList val$cards;
            final CardPagerAdapter.CardHolder val$holder;
            final int val$position;
            final ThumbnailLoadTask task;

            BitmapLoadCallback(ThumbnailLoadTask thumbnailLoadTask, ArrayList arrayList, int i, CardPagerAdapter.CardHolder cardHolder, String str) {
                this.task = thumbnailLoadTask;
                this.val$cards = arrayList;
                this.val$position = i;
                this.val$holder = cardHolder;
                this.val$barcodeKey = str;
            }

            @Override
            public void onLoaded(Bitmap bitmap) {
                if (!this.task.this$0.isPendingBarcode((Card) this.val$cards.get(this.val$position))) {
                    this.val$holder.qrCodeImage.setVisibility(8);
                    this.val$holder.barcodeImage.setVisibility(0);
                    this.val$holder.barcodePlaceholder.setVisibility(8);
                    this.val$holder.timerForBarcode.setVisibility(8);
                    this.val$holder.dateForBarcode.setVisibility(8);
                    // FIT_XY stretches the downloaded code to the view. The runnable posted next
                    // only writes the cache.
                    this.val$holder.barcodeImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    this.task.this$0.activity.runOnUiThread(new BitmapShowRunnable(this, bitmap));
                }
            }

            @Override
            public void onLoadFailed() {
                if (!this.task.this$0.isPendingBarcode((Card) this.val$cards.get(this.val$position))) {
                    this.val$holder.qrCodeImage.setVisibility(8);
                    this.val$holder.barcodeImage.setVisibility(8);
                    this.val$holder.barcodePlaceholder.setVisibility(0);
                    this.val$holder.timerForBarcode.setVisibility(4);
                    this.val$holder.dateForBarcode.setVisibility(4);
                }
            }

            static class BitmapShowRunnable implements Runnable {
                final Bitmap val$bitmap;
                final BitmapLoadCallback this$2;

                BitmapShowRunnable(BitmapLoadCallback bitmapLoadCallback, Bitmap bitmap) {
                    this.this$2 = bitmapLoadCallback;
                    this.val$bitmap = bitmap;
                }

                @Override
                public void run() {
                    // Caches the downloaded bitmap as PNG under the barcode key and the card's barcode URL; a
                    // failed save is ignored.
                    try {
                        this.this$2.task.this$0.cardDb.saveBarCodeImage(this.this$2.val$barcodeKey, ((Card) this.this$2.val$cards.get(this.this$2.val$position)).getBarcodeUrl(), AppUtils.bitmapToPngBytes(this.val$bitmap));
                    } catch (Exception e) {
                    }
                }
            }
        }
    }


    /**
     * Looks up every view of one page once, in the constructor. codeBitmaps holds the two QR
     * frames shared by the bind cycle, the replay and the full view, and barcodeText holds the
     * full barcode value for the full view.
     */
    public static class CardHolder {

        /**
         * Two slots, filled by buildQrBitmaps. An empty slot sends the bind cycle to the URL
         * fallback.
         */
        Bitmap[] codeBitmaps = new Bitmap[2];
        final TextView cardTitle;
        final TextView activateMessage;
        final TextView activateText;
        final TextView invitationCountText;
        final TextView detailsText;
        final RelativeLayout activateLayout;
        final ImageView barcodeImage;
        final ImageView qrCodeImage;
        final ImageView barcodePlaceholder;
        final ImageView titleImage;
        final TabLayout tabLayout;
        final FirstPageHeightViewPager viewPager;
        final TextView barcodeValue;
        final TextView barcodeValueAztec;
        final TextView currentTimer;
        final TextView currentDate;
        final TextView expiredLabel;
        final TextView timerForBarcode;
        final TextView dateForBarcode;
        final LinearLayout topBar;
        final LinearLayout bottomBar;
        final LinearLayout noExpiredLayout;
        final ImageView expiredIcon;
        final AppCompatImageView hologramAnimation;
        final ImageView qrCodeIcon;
        final RelativeLayout childCardView;
        final LinearLayout additionalDataLayout;
        final ImageView arrowImage;
        final CardView cardView;
        final ImageView glowView;
        final RelativeLayout smallLogoLayout;
        final TextView title;
        final ImageView smallLogo;
        final TextView closeButton;
        final RelativeLayout expirationLayout;
        final View backgroundView;
        final RelativeLayout viewPagerLayout;
        final RelativeLayout parentViewPagerLayout;
        final RelativeLayout additionalLayout;
        final TextView timeStandard;
        final TextView expirationDateValue;
        final TextView expirationLabel;
        final RecyclerView recyclerView;
        final LinearLayout expirationLabelLayout;
        final LinearLayout signatureLabelLayout;
        final ImageView signatureImage;
        final ImageView photoPopup;
        final ImageView profileImage;
        final TextView currentTimeText;
        final TextView currentDateText;
        final TextView barcodeValueText;
        final ImageView fullBarcodeImage;
        final TextView closeBarcodeView;
        final LinearLayout barcodeFullView;
        final ImageView hologramImage;
        final RelativeLayout playHologramLayout;
        final RelativeLayout enlargeHologramLayout;
        final ConstraintLayout barcodeViewLayout;
        final LinearLayout noAddedCardLayout;
        final NestedScrollView scrollView;
        final LinearLayout detailViewMenu;
        final LinearLayout detailMenu;
        final ConstraintLayout layerLayout;
        final TextView percentageText;
        final ProgressBar timerProgress;
        final ImageView footerImage;
        final StringBuilder barcodeText;
        final ConstraintLayout profileSignatureLayout;
        final TableRow menuCardInfo;
        final TableRow menuSendData;
        final TableRow menuGetHelp;
        final TableRow getHelpRow;
        final TableRow feedbackRow;
        final TableRow termsRow;
        final TableRow deleteCardRow;
        final LinearLayout barcodeDateTimeLayout;
        final TableRow editCardRow;
        final TableRow cardInfoRow;
        final TableRow sendDataRow;
        final FloatingActionButton cardInfoFab;
        final FloatingActionButton editFab;
        final FloatingActionButton helpFab;
        final LinearLayout helpLayout;
        final FloatingActionButton moreFab;
        final LinearLayout moreLayout;
        final FloatingActionButton sendDataFab;

        CardHolder(View view) {
            // The add-card row is hidden on every page, so the layout must contain it.
            View viewNull = view.findViewById(R.id.linear_add_card);
            viewNull.setVisibility(View.GONE);
            cardTitle = view.findViewById(R.id.card_title);
            barcodeImage = view.findViewById(R.id.barcode_image);
            qrCodeImage = view.findViewById(R.id.qrcode_image);
            barcodePlaceholder = view.findViewById(R.id.bar_code_place_holder);
            titleImage = view.findViewById(R.id.title_image);
            tabLayout = view.findViewById(R.id.tab_layout_square);
            viewPager = view.findViewById(R.id.view_pager);
            // Keeps three pages on each side alive, enough for all four possible panels (front,
            // aux, back and attachments) without re-creating any of them.
            viewPager.setOffscreenPageLimit(3);
            barcodeValue = view.findViewById(R.id.barcode_value);
            barcodeValueAztec = view.findViewById(R.id.barcode_value_bar_code_aztech);
            currentTimer = view.findViewById(R.id.current_timer);
            currentDate = view.findViewById(R.id.current_date);
            expiredLabel = view.findViewById(R.id.expired_card_label);
            timerForBarcode = view.findViewById(R.id.timer_for_barcode);
            dateForBarcode = view.findViewById(R.id.date_for_barcode);
            topBar = view.findViewById(R.id.linear_top_bar);
            bottomBar = view.findViewById(R.id.linear_bottom_bar);
            noExpiredLayout = view.findViewById(R.id.linear_no_expired_card);
            expiredIcon = view.findViewById(R.id.expired_icon_place_holder);
            hologramAnimation = view.findViewById(R.id.image_animation);
            qrCodeIcon = view.findViewById(R.id.image_qr_code);
            //Setting animation on background
            hologramAnimation.setBackgroundResource(R.drawable.animation_list);
            childCardView = view.findViewById(R.id.relative_child_card_view);
            additionalDataLayout = view.findViewById(R.id.relData);
            arrowImage = view.findViewById(R.id.imgArrow);
            cardView = view.findViewById(R.id.card_view);
            glowView = view.findViewById(R.id.view_object);
            smallLogoLayout = view.findViewById(R.id.linear_small_logo__with_title);
            title = view.findViewById(R.id.title);
            smallLogo = view.findViewById(R.id.small_logo);
            expirationLayout = view.findViewById(R.id.expiration_relative);
            menuCardInfo = view.findViewById(R.id.menu_card_info);
            menuSendData = view.findViewById(R.id.menu_send_data);
            menuGetHelp = view.findViewById(R.id.menu_get_help);
            backgroundView = view.findViewById(R.id.view_bg);
            viewPagerLayout = view.findViewById(R.id.relative_view_pager);
            parentViewPagerLayout = view.findViewById(R.id.relative_parent_view_pager);
            additionalLayout = view.findViewById(R.id.relAdditional);
            closeButton = view.findViewById(R.id.bt_close);
            timeStandard = view.findViewById(R.id.time_standard);
            expirationDateValue = view.findViewById(R.id.expiration_date_value);
            expirationLabel = view.findViewById(R.id.expiration_label);
            expirationLabelLayout = view.findViewById(R.id.expiration_label_layout);
            signatureLabelLayout = view.findViewById(R.id.signature_label_layout);
            signatureImage = view.findViewById(R.id.digital_signature_image_view);
            photoPopup = view.findViewById(R.id.dialog_photo_popup);
            profileImage = view.findViewById(R.id.profile_image_with_view_pager);
            currentDateText = view.findViewById(R.id.tv_current_date);
            currentTimeText = view.findViewById(R.id.tv_current_time);
            barcodeValueText = view.findViewById(R.id.tv_barcode_value);
            fullBarcodeImage = view.findViewById(R.id.img_barcode);
            closeBarcodeView = view.findViewById(R.id.bt_close_barcode_view);
            barcodeFullView = view.findViewById(R.id.layout_barcode_full_view);
            hologramImage = view.findViewById(R.id.img_hologram);
            playHologramLayout = view.findViewById(R.id.relative_img_play_hologram);
            enlargeHologramLayout = view.findViewById(R.id.relative_img_enlarge_hologram);
            barcodeViewLayout = view.findViewById(R.id.constraint_laycout_barcode_view);
            layerLayout = view.findViewById(R.id.constraint_layer);
            // Uses the same frame list as the small hologram, since updateBarcodeAnimation casts
            // both backgrounds to AnimationDrawable.
            hologramImage.setBackgroundResource(R.drawable.animation_list);
            noAddedCardLayout = view.findViewById(R.id.no_added_card_layout);
            scrollView = view.findViewById(R.id.scroll_view_card_parent);
            detailViewMenu = view.findViewById(R.id.card_detail_view_menu);
            detailMenu = view.findViewById(R.id.card_detail_menu);
            getHelpRow = view.findViewById(R.id.table_get_help);
            feedbackRow = view.findViewById(R.id.table_give_feed_back);
            termsRow = view.findViewById(R.id.table_terms_of_use);
            deleteCardRow = view.findViewById(R.id.table_delete_card);
            barcodeDateTimeLayout = view.findViewById(R.id.ll_barcode_date_time);
            profileSignatureLayout = view.findViewById(R.id.layout_profile_signature_expiration);
            percentageText = view.findViewById(R.id.tv_percentage);
            timerProgress = view.findViewById(R.id.pb_timer);
            footerImage = view.findViewById(R.id.iv_footer_image);
            // Filled by buildCardItems and read when a full view opens.
            barcodeText = new StringBuilder();
            editCardRow = view.findViewById(R.id.table_edit_card);
            cardInfoRow = view.findViewById(R.id.table_card_info);
            sendDataRow = view.findViewById(R.id.table_send_data);
            cardInfoFab = view.findViewById(R.id.fab_card_info);
            editFab = view.findViewById(R.id.fab_edit);
            helpFab = view.findViewById(R.id.fab_help);
            helpLayout = view.findViewById(R.id.lnrHelp);
            moreFab = view.findViewById(R.id.fab_more);
            moreLayout = view.findViewById(R.id.lnrMore);
            sendDataFab = view.findViewById(R.id.fab_send_data);
            activateLayout = view.findViewById(R.id.relative_parent_activate);
            activateMessage = view.findViewById(R.id.activate_message);
            activateText = view.findViewById(R.id.text_activate);
            invitationCountText = view.findViewById(R.id.card_invitation_count);
            recyclerView = view.findViewById(R.id.recyclerView);
            detailsText = view.findViewById(R.id.txtDetails);
            // The recycler does not scroll on its own; the page's NestedScrollView scrolls it.
            recyclerView.setNestedScrollingEnabled(false);
        }
    }
}
