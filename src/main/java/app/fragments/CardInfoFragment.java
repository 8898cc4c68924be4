/*
 * Shows one card's stored details on a screen and lets the user start editing that card.
 * inflateView binds the views, reads a Card from the fragment arguments, fills the text, photo,
 * signature, expiration and media sections, and then sets up the toolbar. The card, the header
 * strings derived from it and the bound views are fields that all these steps share. Tapping the
 * edit menu item runs navigateToCardPhoto, which records in the user session whether photo
 * navigation is allowed and then either opens the photo upload step or asks CardDetailInteractor
 * to issue the card. Two Otto @Subscribe handlers react to issue results and errors: results open
 * the fragment named by the response's nextStepAction, and errors show a snackbar.
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

import io.id123.responderid.R;
import app.card.model.CardResponse;
import app.common.AppUtils;
import app.common.BooleanCallback;
import app.common.DateFormatter;
import app.db.DashboardDatabase;
import app.auth.AuthView;
import app.nav.CardDetailInteractor;
import app.nav.CardIssueError;
import app.nav.CardResult;
import adapters.CardInfoAdapter;
import adapters.MediaFileAdapter;
import session.UserSession;
import images.ImageLoader;
import prefs.SharedPreferenceData;
import fragments.PhotoUploadFragment;
import model.Card;
import model.CardField;
import signature.BitmapCache;
import com.squareup.otto.Subscribe;
import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Is the media adapter's selection listener, so a picked item reaches onImageSelected. Its
 * onPrimaryChanged and onSecondaryChanged overrides only store flags. navigateToCardPhoto also
 * passes the fragment itself as the AuthView argument of issueCard.
 */
public final class CardInfoFragment extends BaseFragment implements MediaFileAdapter.MediaSelectListener, BooleanCallback {
    /**
     * Gives Kotlin-style static access to getCardHeading. It is built through the marker
     * constructor, which ignores its null argument.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * The heading label that both getCardHeading methods return. The field is static and not
     * final, so assigning it would change the value for every instance.
     */
    private static String HEADING = "Card Information Heading";
    /**
     * Only bindViews assigns the view fields below. Every read checks for null first and throws
     * UninitializedPropertyAccessException with the view's name, so using a view before bindViews
     * fails at once with a named error.
     */
    private TextView templateNameView;
    private TextView stepNameView;
    private NestedScrollView nestedScrollView;
    private ImageView profileImageView;
    private RelativeLayout profileLayout;
    private ImageView digitalSignatureView;
    private TextView signatureLabelView;
    private RecyclerView confirmationFieldsView;
    private LinearLayout mediaListLayout;
    private RecyclerView mediaRecyclerView;
    private View mediaBackgroundView;
    private ImageView mediaPlaceholderView;
    private ImageView mediaImageView;
    private TextView expirationLabelView;
    private TextView expirationValueView;
    private TextView instituteLabelView;
    private Toolbar toolbarView;
    /**
     * Stores the flag passed to onSecondaryChanged; no method shown here reads it.
     */
    private boolean isPhotoPickerVisible;
    /**
     * Stores the flag passed to onPrimaryChanged.
     */
    private boolean isMediaPending;
    /**
     * loadCard sets this from the arguments, and issueCard replaces it with the card it is given.
     * Every read checks it for null and throws a named error if it is unset.
     */
    private Card card;
    /**
     * URL of the first field with type picture and subtype thumb, set in populateViews. If it
     * stays null or empty, loadProfileImage hides the profile section.
     */
    private String photoUrl;
    /**
     * loadCard sets this and the next two strings. populateViews writes a string into its view
     * only when it is not empty, so an empty value leaves the layout's own text in place.
     */
    private String instituteName;
    private String organisationType;
    private String templateName;
    private TextView instituteNameView;
    private TextView organisationTypeView;
    /**
     * populateSignature uses this to check for and load a stored signature bitmap by card id.
     */
    private BitmapCache signatureHelper = new BitmapCache();

    /**
     * issueCard replaces this with the instance it receives. navigateToCardPhoto reads the user
     * and device tokens from it.
     */
    private SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();


    /**
     * The anonymous callback in loadMediaImage reaches the private view fields through this
     * accessor and the next one. Both return null until bindViews has run.
     */
    public static final ImageView getMediaPlaceholderView(CardInfoFragment fragment) {
        return fragment.mediaPlaceholderView;
    }

    public static final View getMediaBackgroundView(CardInfoFragment fragment) {
        return fragment.mediaBackgroundView;
    }

    /**
     * Returns HEADING. Companion.getCardHeading delegates to this method.
     */
    public static final String getCardHeading() {
        return HEADING;
    }

    /**
     * Copies the CARD_MODEL parcelable from the arguments into card and derives the three header
     * strings from it. With no arguments nothing is set, and populateViews, which inflateView
     * calls next, then throws on its first read of card. inflateView ignores the returned
     * Unit.INSTANCE.
     */
    private final Unit loadCard() {
        if (getArguments() != null) {
            Parcelable parcelable = requireArguments().getParcelable("CARD_MODEL");
            // If the arguments exist but hold no CARD_MODEL, this check throws and the screen is
            // never built.
            Intrinsics.checkNotNull(parcelable);
            Intrinsics.checkNotNullExpressionValue(parcelable, "requireArguments().getPa…e(Constants.CARD_MODEL)!!");
            this.card = (Card) parcelable;
            Card card = this.card;
            // card was assigned a non-null value just above, so this branch cannot run. The same
            // guard repeats before each field read in this class.
            if (card == null) {
                Intrinsics.throwUninitializedPropertyAccessException("card");
                card = null;
            }
            String cardName = card.getCardName();
            Intrinsics.checkNotNullExpressionValue(cardName, "card.cardName");
            // Locale.ROOT makes the upper-casing the same on every device, so "Staff Badge" always
            // becomes "STAFF BADGE". A device locale with special rules, such as Turkish, would
            // otherwise change how "i" is capitalised.
            Locale locale = Locale.ROOT;
            Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
            String cardName1 = cardName.toUpperCase(locale);
            Intrinsics.checkNotNullExpressionValue(cardName1, "this as java.lang.String).toUpperCase(locale)");
            templateName = cardName1;

            Card card3 = this.card;
            if (card3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("card");
                card3 = null;
            }
            String cardTitle = card3.getCardTitle();
            // A null title, name or organization throws here instead of leaving a null header
            // string.
            Intrinsics.checkNotNullExpressionValue(cardTitle, "card.cardTitle");
            instituteName = cardTitle;

            Card card4 = this.card;
            if (card4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("card");
                card4 = null;
            }
            String organization = card4.getOrganization();
            Intrinsics.checkNotNullExpressionValue(organization, "card.organization");
            organisationType = organization;
        }
        return Unit.INSTANCE;
    }

    /**
     * Fills every bound view from this.card. It needs bindViews and loadCard to have run.
     * Sections whose data is missing are hidden or keep the layout's own text.
     */
    private final void populateViews() {
        TextView textView;
        Card card;
        TextView textView2 = stepNameView;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTextViewStepName");
            textView = null;
        } else {
            textView = textView2;
        }
        // The step heading comes from the app's own resources. The three labels set at the end of
        // this method come from resources localized to the card's language instead.
        textView.setText(requireContext().getResources().getString(R.string.your_card_information));
        TextView textView3 = stepNameView;
        if (textView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTextViewStepName");
            textView3 = null;
        }
        // Marks the step name as a heading so screen readers can jump to it.
        ViewCompat.setAccessibilityHeading(textView3, true);
        setScrollBarEnabled();
        Card card2 = this.card;
        if (card2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("card");
            card2 = null;
        }
        card2.getFields();
        Card card3 = this.card;
        if (card3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("card");
            card3 = null;
        }
        // Walks the fields in order and stops at the first one whose type is "picture" and subtype
        // is "thumb", comparing both without regard to case. A field with a null or empty type is
        // skipped. For example, the fields [text, picture/full, Picture/THUMB] give the URL of the
        // third field. If nothing matches, photoUrl keeps its earlier value, which is null on
        // first display.
        Iterator<CardField> it = card3.getFields().iterator();
        while (it.hasNext()) {
            CardField next = it.next();
            if (!AppUtils.isEmptyOrNull(next.getFieldType()) && StringsKt.equals(next.getFieldType(), "picture", true) && StringsKt.equals(next.getFieldSubType(), "thumb", true)) {
                this.photoUrl = next.getFieldUrl();
                break;
            }
        }
        // This must come after the scan above, because loadProfileImage decides visibility from
        // photoUrl.
        loadProfileImage();
        populateSignature();
        Card card4 = this.card;
        if (card4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("card");
            card4 = null;
        }
        // Expiration is shown only when the date is non-empty and showExpiration is true. In every
        // other case the label and value keep the visibility set in the layout.
        if (!AppUtils.isEmptyOrNull(card4.getExpirationDate())) {
            Card card5 = this.card;
            if (card5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("card");
                card5 = null;
            }
            if (card5.getShowExpiration().booleanValue()) {
                try {
                    StringBuilder sb = new StringBuilder();
                    Card card6 = this.card;
                    if (card6 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("card");
                        card6 = null;
                    }
                    String upperCase;
                    // hideTimeZone is a string. Boolean.parseBoolean returns true only for "true"
                    // in any letter case, so null, empty or any other text takes this first
                    // branch.
                    if (!Boolean.parseBoolean(card6.getHideTimeZone())) {
                        Card cardForZone = this.card;
                        if (cardForZone == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("card");
                            cardForZone = null;
                        }
                        // The first branch builds "<date as MMMM dd, yyyy> at <formatDateWithZone
                        // text in upper case>". MMMM gives the full month name, dd a two-digit day
                        // and yyyy a four-digit year.
                        String formatDateWithZone = new DateFormatter().formatDateWithZone(cardForZone.getExpirationDate());
                        Card cardForDate = this.card;
                        if (cardForDate == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("card");
                            cardForDate = null;
                        }
                        sb.append(new DateFormatter().formatDate(cardForDate.getExpirationDate(), "MMMM dd, yyyy"));
                        sb.append(" at ");
                        Intrinsics.checkNotNullExpressionValue(formatDateWithZone, "mDateWithTimeZone");
                        // toUpperCase with no argument uses the device's default locale, unlike
                        // the ROOT upper-casing in loadCard.
                        upperCase = formatDateWithZone.toUpperCase();
                        Intrinsics.checkNotNullExpressionValue(upperCase, "this as java.lang.String).toUpperCase()");
                    } else {
                        Card cardForZone = this.card;
                        if (cardForZone == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("card");
                            cardForZone = null;
                        }
                        // The second branch appends the GMT offset in parentheses to the date-time
                        // text. The whole value then reads "<formatDisplayDate> at <date-time>
                        // (<offset>)", and everything after "at" is upper-cased.
                        String formatDateWithZone = new StringBuilder().append(new DateFormatter().formatDateTimeWithZone(cardForZone.getExpirationDate())).append(" (").append((Object) AppUtils.getGmtOffsetString()).append(')').toString();
                        Card cardForDate = this.card;
                        if (cardForDate == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("card");
                            cardForDate = null;
                        }
                        sb.append(new DateFormatter().formatDisplayDate(cardForDate.getExpirationDate()));
                        sb.append(" at ");
                        upperCase = formatDateWithZone.toUpperCase();
                        Intrinsics.checkNotNullExpressionValue(upperCase, "this as java.lang.String).toUpperCase()");
                    }
                    // Joins the date part, already in sb, with the upper-cased time part.
                    StringBuilder append2 = sb.append(upperCase);
                    TextView textView4 = expirationLabelView;
                    if (textView4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mTvExpirationLabel");
                        textView4 = null;
                    }
                    // The label and value are made visible (0 is View.VISIBLE) only after the
                    // string has been built. If formatting throws, they stay as the layout set
                    // them, and the exception is only printed.
                    textView4.setVisibility(0);
                    TextView textView5 = expirationValueView;
                    if (textView5 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mTvExpirationValue");
                        textView5 = null;
                    }
                    textView5.setVisibility(0);
                    TextView textView6 = expirationValueView;
                    if (textView6 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mTvExpirationValue");
                        textView6 = null;
                    }
                    textView6.setText(append2.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        String str = this.instituteName;
        if (str == null) {
            Intrinsics.throwUninitializedPropertyAccessException("instituteName");
            str = null;
        }
        // A non-empty title replaces the layout text of instituteNameView; an empty one leaves it
        // unchanged. The organisation and template name below follow the same rule.
        if (!Intrinsics.areEqual(str, "")) {
            TextView textView7 = instituteNameView;
            if (textView7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvInstituteName");
                textView7 = null;
            }
            String str2 = this.instituteName;
            if (str2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("instituteName");
                str2 = null;
            }
            textView7.setText(str2);
        }
        String str3 = this.organisationType;
        if (str3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("organisationType");
            str3 = null;
        }
        if (!Intrinsics.areEqual(str3, "")) {
            TextView textView8 = organisationTypeView;
            if (textView8 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvOrganisationType");
                textView8 = null;
            }
            String str4 = this.organisationType;
            if (str4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("organisationType");
                str4 = null;
            }
            textView8.setText(str4);
        }
        String str5 = this.templateName;
        if (str5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("templateName");
            str5 = null;
        }
        // templateName is already upper-cased by loadCard.
        if (!Intrinsics.areEqual(str5, "")) {
            TextView textView9 = templateNameView;
            if (textView9 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvTemplateName");
                textView9 = null;
            }
            String str6 = this.templateName;
            if (str6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("templateName");
                str6 = null;
            }
            textView9.setText(str6);
        }
        Context f0 = getContext();
        // The card's fields are listed vertically, one row per field.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(f0);
        RecyclerView recyclerView = confirmationFieldsView;
        if (recyclerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRvConfirmationFields");
            recyclerView = null;
        }
        recyclerView.setLayoutManager(linearLayoutManager);

        Card card7 = this.card;
        if (card7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("card");
            card7 = null;
        }
        ArrayList<CardField> fields = card7.getFields();

        // The adapter receives both the field list and the whole card. With a null list no adapter
        // is set, and the list shows nothing.
        if (fields != null) {
            Context f02 = getContext();
            Card card8 = this.card;
            if (card8 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("card");
                card8 = null;
            }

            CardInfoAdapter mAdapter = new CardInfoAdapter(f02, fields, card8);
            RecyclerView recyclerView2 = confirmationFieldsView;
            if (recyclerView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mRvConfirmationFields");
                recyclerView2 = null;
            }
            recyclerView2.setAdapter(mAdapter);
        }
        // Media is filled after the field list. Any failure inside populateMedia is swallowed, so
        // the steps after it always run.
        populateMedia();

        TextView textView10 = instituteLabelView;
        if (textView10 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mLabelInstitute");
            textView10 = null;
        }
        Context f03 = getContext();
        Card card9 = this.card;
        if (card9 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("card");
            card9 = null;
        }
        // These labels use resources localized to the card design's language, so they can differ
        // from the app's language. They are set even when their sections are hidden.
        textView10.setText(AppUtils.getLocalizedResources(f03, card9.getCardDesign().getLanguage()).getString(R.string.institution));
        TextView textView11 = signatureLabelView;
        if (textView11 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSignatureLabel");
            textView11 = null;
        }
        Context f04 = getContext();
        Card card10 = this.card;
        if (card10 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("card");
            card10 = null;
        }
        textView11.setText(AppUtils.getLocalizedResources(f04, card10.getCardDesign().getLanguage()).getString(R.string.digital_signature));
        TextView textView12 = expirationLabelView;
        if (textView12 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTvExpirationLabel");
            textView12 = null;
        }
        Context f05 = getContext();
        Card card11 = this.card;
        if (card11 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("card");
            card = null;
        } else {
            card = card11;
        }
        textView12.setText(AppUtils.getLocalizedResources(f05, card.getCardDesign().getLanguage()).getString(R.string.card_expiration));
    }

    /**
     * With no photo URL the whole profile layout is hidden (8 is View.GONE). Otherwise the load is
     * posted to the image view. View.post runs after the pending layout pass, so the height and
     * width read in loadProfileBitmap are measured values and not 0.
     */
    private final void loadProfileImage() {
        if (AppUtils.isEmptyOrNull(photoUrl)) {
            RelativeLayout relativeLayout = profileLayout;
            if (relativeLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mRelativeProfile");
                relativeLayout = null;
            }
            relativeLayout.setVisibility(8);
            return;
        }
        ImageView imageView = profileImageView;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mImageViewProfileImage");
            imageView = null;
        }
        imageView.post(() -> loadProfileBitmap(this));
    }

    /**
     * Passes the URL, the profile view and that view's current height and width to the shared
     * ImageLoader. Neither callback changes any view, so after a failure the profile view keeps
     * what the layout shows.
     */
    private static final void loadProfileBitmap(CardInfoFragment fragment) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        ImageLoader instance = ImageLoader.getInstance();
        String str = fragment.photoUrl;
        ImageView imageView = fragment.profileImageView;
        ImageView imageView2 = null;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mImageViewProfileImage");
            imageView = null;
        }
        ImageView imageView3 = fragment.profileImageView;
        if (imageView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mImageViewProfileImage");
            imageView3 = null;
        }
        int height = imageView3.getHeight();
        ImageView imageView4 = fragment.profileImageView;
        if (imageView4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mImageViewProfileImage");
        } else {
            imageView2 = imageView4;
        }
        // The height is passed before the width, in the order loadImage takes them.
        instance.loadImage(str, imageView, height, imageView2.getWidth(), 0, new ImageLoader.ImageLoadCallback() {
            @Override
            public void onLoadFailed() {
            }

            @Override
            public void onLoaded(Bitmap bitmap) {
                Intrinsics.checkNotNullParameter(bitmap, "bitmap");
            }
        });
    }

    /**
     * Shows the horizontal media list when the card has a media container with at least one item,
     * and hides it (View.GONE) when the container is null or empty. Every exception is swallowed
     * without a log. For example, a null item list throws before either branch runs, so the
     * section keeps its layout visibility.
     */
    private final void populateMedia() {
        try {
            Card card = this.card;
            if (card == null) {
                Intrinsics.throwUninitializedPropertyAccessException("card");
                card = null;
            }
            if (card.getMediaContainer() != null) {
                Card card3 = this.card;
                if (card3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("card");
                    card3 = null;
                }
                if (card3.getMediaContainer().getItems().size() != 0) {
                    LinearLayout linearLayout = mediaListLayout;
                    if (linearLayout == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mLinearLayoutParentRecyclerView");
                        linearLayout = null;
                    }
                    linearLayout.setVisibility(0);
                    Context f0 = getContext();
                    Context f02 = getContext();
                    // 0 is LinearLayoutManager.HORIZONTAL, and false means the items are not shown
                    // in reverse order.
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(f02, 0, false);
                    RecyclerView recyclerView = mediaRecyclerView;
                    if (recyclerView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
                        recyclerView = null;
                    }
                    recyclerView.setLayoutManager(linearLayoutManager);
                    // The check throws if the fragment has no context. The surrounding catch
                    // swallows that, and the media adapter is then never set.
                    Intrinsics.checkNotNull(f0);
                    Card card4 = this.card;
                    if (card4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("card");
                        card4 = null;
                    }
                    // Passing this fragment as the listener routes each tapped media item to
                    // onImageSelected.
                    MediaFileAdapter mediaFileAdapter = new MediaFileAdapter(f0, card4.getMediaContainer().getItems(), this);
                    RecyclerView recyclerView2 = mediaRecyclerView;
                    if (recyclerView2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
                        recyclerView2 = null;
                    }
                    recyclerView2.setAdapter(mediaFileAdapter);
                    ImageView imageView = mediaImageView;
                    if (imageView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mImageViewMedia");
                        imageView = null;
                    }
                    // The large media view gets the first item's image. The load is posted so the
                    // view's measured size is known before loadMediaImage reads it.
                    imageView.post(() -> loadMediaImage(this));
                    return;
                }
            }
            // Reached when the container is null or holds no items.
            LinearLayout linearLayout2 = mediaListLayout;
            if (linearLayout2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mLinearLayoutParentRecyclerView");
                linearLayout2 = null;
            }
            linearLayout2.setVisibility(8);
        } catch (Exception unused) {
        }
    }

    /**
     * Loads the first media item's URL into the large media view. It depends on populateMedia
     * posting it only when the list has at least one item, since get(0) on an empty list would
     * throw. On failure the background view and placeholder are shown; on success both are hidden,
     * so the loaded image is not covered.
     */
    private static final void loadMediaImage(CardInfoFragment fragment) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        ImageLoader instance = ImageLoader.getInstance();
        Card card = fragment.card;
        ImageView imageView = null;
        if (card == null) {
            Intrinsics.throwUninitializedPropertyAccessException("card");
            card = null;
        }
        String url = card.getMediaContainer().getItems().get(0).getUrl();
        ImageView imageView2 = fragment.mediaImageView;
        if (imageView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mImageViewMedia");
            imageView2 = null;
        }
        ImageView imageView3 = fragment.mediaImageView;
        if (imageView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mImageViewMedia");
            imageView3 = null;
        }
        int height = imageView3.getHeight();
        ImageView imageView4 = fragment.mediaImageView;
        if (imageView4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mImageViewMedia");
        } else {
            imageView = imageView4;
        }
        // As in loadProfileBitmap, height comes before width.
        instance.loadImage(url, imageView2, height, imageView.getWidth(), 0, new ImageLoader.ImageLoadCallback() {
            @Override
            public void onLoadFailed() {
                View backgroundView = CardInfoFragment.getMediaBackgroundView(fragment);
                ImageView placeholderView = null;
                if (backgroundView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mViewBgMedia");
                    backgroundView = null;
                }
                backgroundView.setVisibility(0);
                ImageView placeholder = CardInfoFragment.getMediaPlaceholderView(fragment);
                if (placeholder == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mImageViewMediaPlaceholder");
                } else {
                    placeholderView = placeholder;
                }
                placeholderView.setVisibility(0);
            }

            @Override
            public void onLoaded(Bitmap bitmap) {
                Intrinsics.checkNotNullParameter(bitmap, "bitmap");
                View backgroundView = CardInfoFragment.getMediaBackgroundView(fragment);
                ImageView placeholderView = null;
                if (backgroundView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mViewBgMedia");
                    backgroundView = null;
                }
                backgroundView.setVisibility(8);
                ImageView placeholder = CardInfoFragment.getMediaPlaceholderView(fragment);
                if (placeholder == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mImageViewMediaPlaceholder");
                } else {
                    placeholderView = placeholder;
                }
                placeholderView.setVisibility(8);
            }
        });
    }


    /**
     * Sets the signature image's accessibility description first, in every case. It then shows the
     * image and its label only when the cache has a signature for this card id, the card design's
     * signature flag is true and the loaded bitmap is non-null. Any other outcome hides both
     * views. An exception is printed and leaves the visibility as it was.
     */
    private final void populateSignature() {
        try {
            ImageView imageView = digitalSignatureView;
            if (imageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mImageViewDigitalSignatureVertical");
                imageView = null;
            }
            // stringPlus joins the two strings exactly as they are, with no separator added.
            AppUtils.setAccessibilityDescription(imageView, Intrinsics.stringPlus(getString(R.string.signature), getString(R.string.image)));

            // The cache is checked before the design flag, and the bitmap is loaded only when both
            // conditions hold.
            if (signatureHelper.hasCardSignature(getContext(), card.getCardId()) && card.getCardDesign().getSignature().booleanValue()) {
                Bitmap bitmap = signatureHelper.loadCardSignature(getContext(), 2, card.getCardId());
                if (bitmap != null) {
                    ImageView imageView2 = digitalSignatureView;
                    if (imageView2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mImageViewDigitalSignatureVertical");
                        imageView2 = null;
                    }
                    imageView2.setVisibility(0);
                    TextView textView = signatureLabelView;
                    if (textView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mSignatureLabel");
                        textView = null;
                    }
                    textView.setVisibility(0);
                    ImageView imageView3 = digitalSignatureView;
                    if (imageView3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mImageViewDigitalSignatureVertical");
                        imageView3 = null;
                    }
                    imageView3.setImageBitmap(bitmap);
                    return;
                }
                ImageView imageView4 = digitalSignatureView;
                if (imageView4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mImageViewDigitalSignatureVertical");
                    imageView4 = null;
                }
                imageView4.setVisibility(8);
                TextView textView2 = signatureLabelView;
                if (textView2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mSignatureLabel");
                    textView2 = null;
                }
                textView2.setVisibility(8);
                return;
            }
            ImageView imageView5 = digitalSignatureView;
            if (imageView5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mImageViewDigitalSignatureVertical");
                imageView5 = null;
            }
            imageView5.setVisibility(8);
            TextView textView3 = signatureLabelView;
            if (textView3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mSignatureLabel");
                textView3 = null;
            }
            textView3.setVisibility(8);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The host must be an AppCompatActivity that has a support action bar. The cast throws
     * ClassCastException for any other activity, and the checkNotNull calls throw when there is no
     * activity or no action bar. Besides the up arrow and the title, the toolbar gets the title as
     * its content description and is marked as a heading, so screen readers announce the screen
     * name.
     */
    private final void setupToolbar(String screenTitle) {
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        Intrinsics.checkNotNull(appCompatActivity);
        ActionBar actionBar = appCompatActivity.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        AppCompatActivity appCompatActivity2 = (AppCompatActivity) getActivity();
        Intrinsics.checkNotNull(appCompatActivity2);
        ActionBar actionBar2 = appCompatActivity2.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar2);
        actionBar2.setDisplayShowHomeEnabled(true);
        AppCompatActivity appCompatActivity3 = (AppCompatActivity) getActivity();
        Intrinsics.checkNotNull(appCompatActivity3);
        ActionBar actionBar3 = appCompatActivity3.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar3);
        actionBar3.setTitle(screenTitle);
        Toolbar toolbar = null;

        Toolbar toolbar2 = toolbarView;
        if (toolbar2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbar2 = null;
        }
        toolbar2.setContentDescription(screenTitle);
        Toolbar toolbar3 = toolbarView;
        if (toolbar3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
        } else {
            toolbar = toolbar3;
        }
        ViewCompat.setAccessibilityHeading(toolbar, true);
    }


    /**
     * Turns on the vertical scroll bar of the nested scroll view. Any exception is swallowed,
     * including the one requireActivity throws when the fragment is detached and an unbound scroll
     * view.
     */
    private final void setScrollBarEnabled() {

        try {
            NestedScrollView nestedScrollView2;
            NestedScrollView nestedScrollView3;
            if (AppUtils.isSmallScreen(requireActivity())) {
                nestedScrollView2 = nestedScrollView;
                if (nestedScrollView2 != null) {
                    nestedScrollView3 = nestedScrollView2;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mNestedScrollView");
                    nestedScrollView3 = null;
                }
            } else {
                nestedScrollView2 = nestedScrollView;
                if (nestedScrollView2 != null) {
                    nestedScrollView3 = nestedScrollView2;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mNestedScrollView");
                    nestedScrollView3 = null;
                }
            }
            nestedScrollView3.setVerticalScrollBarEnabled(true);
        } catch (Exception unused) {
        }
    }


    /**
     * Stores the given preferences and card in this fragment's fields, replacing the card read
     * from the arguments. It then calls cardDetailInteractor.issueCard with the step "initialize",
     * the value 0, the card's type, id, URL and template id, and the region saved under
     * DEFAULT_REGION. The two calls differ only in their next-to-last argument: "upload-photo"
     * when the session's pending flag is set, and null otherwise.
     */
    public final void issueCard(Context context, SharedPreferenceData sharedPreferenceData, CardDetailInteractor cardDetailInteractor, String xmIdm, String appVersion, String appType, Card card, String userToken, String deviceToken, AuthView authView) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(cardDetailInteractor, "cardDetailInteractor");
        // A null preferences object or null card throws here, before any field changes.
        Intrinsics.checkNotNull(sharedPreferenceData);
        this.sharedPreferenceData = sharedPreferenceData;
        Intrinsics.checkNotNull(card);
        this.card = card;
        Card templateCard = null;
        if (UserSession.instance.getCurrent().isPhotoUploadPending()) {
            // The pending flag is cleared before the request, so only this one issue carries the
            // upload-photo step.
            UserSession.instance.getCurrent().setPhotoUploadPending(false);
            FragmentActivity fragment = getActivity();
            Card card2 = this.card;
            if (card2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("card");
                card2 = null;
            }
            String cardType2 = card2.getCardType();
            Card card3 = this.card;
            if (card3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("card");
                card3 = null;
            }
            String cardId2 = card3.getCardId();
            Card card4 = this.card;
            if (card4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("card");
                card4 = null;
            }
            String cardUrl = card4.getCardUrl();
            Card card5 = this.card;
            if (card5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("card");
            } else {
                templateCard = card5;
            }
            String templateId = templateCard.getTemplateId();
            String preference = sharedPreferenceData.getPreference(context, "DEFAULT_REGION");

            String defaultRegion = preference;
            // The null arguments are the fifth and eleventh parameters. authView is passed through
            // unchanged.
            cardDetailInteractor.issueCard(fragment, xmIdm, appVersion, appType, null, cardType2, cardId2, cardUrl, userToken, deviceToken, null, authView, "initialize", 0, templateId, "upload-photo", defaultRegion);
            return;
        }
        FragmentActivity fragment2 = getActivity();
        Card card6 = this.card;
        if (card6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("card");
            card6 = null;
        }
        String cardType3 = card6.getCardType();
        Card card7 = this.card;
        if (card7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("card");
            card7 = null;
        }
        String cardId3 = card7.getCardId();
        Card card8 = this.card;
        if (card8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("card");
            card8 = null;
        }
        String cardUrl2 = card8.getCardUrl();
        Card card9 = this.card;
        if (card9 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("card");
        } else {
            templateCard = card9;
        }
        String templateId2 = templateCard.getTemplateId();
        String preference2 = sharedPreferenceData.getPreference(context, "DEFAULT_REGION");

        String defaultRegion2 = preference2;
        // Same call as in the pending branch, but with null in place of "upload-photo".
        cardDetailInteractor.issueCard(fragment2, xmIdm, appVersion, appType, null, cardType3, cardId3, cardUrl2, userToken, deviceToken, null, authView, "initialize", 0, templateId2, null, defaultRegion2);
    }

    @Override
    public void onPrimaryChanged(boolean isMediaPending) {
        this.isMediaPending = isMediaPending;
    }

    /**
     * First records in the user session whether photo navigation is allowed, then either opens the
     * photo upload step or issues the card. The session value is false when the SSO token list
     * contains the token for the card's template id. Otherwise it takes the card's SSO photo
     * restriction "allowed" value when every link in that chain is non-null, and false if any link
     * is null. Any exception also gives false. Each write is skipped when there is no current
     * session.
     */
    public final void navigateToCardPhoto(Card cardCreate) {
        DashboardDatabase dashboardDatabase = new DashboardDatabase(getActivity());
        try {
            // For a null card, getTokenByIid receives null. The checkNotNull below then throws
            // inside the try, and the catch stores false.
            if ((dashboardDatabase.getSsoTokens().contains(dashboardDatabase.getTokenByIid(cardCreate == null ? null : cardCreate.getTemplateId())))) {
                if (UserSession.instance.getCurrent() != null) {
                    UserSession.instance.getCurrent().setPhotoNavigationAllowed(false);
                }

            } else {
                Intrinsics.checkNotNull(cardCreate);
                if (cardCreate.getRestrictions() != null && cardCreate.getRestrictions().getSsoRestrictions() != null && cardCreate.getRestrictions().getSsoRestrictions().getPhotoRestrictions() != null &&
                        cardCreate.getRestrictions().getSsoRestrictions().getPhotoRestrictions().getAllowed() != null) {
                    // The value stored is the restriction's getAllowed result, passed on
                    // unchanged.
                    Boolean isPhotoRestricted = (cardCreate.getRestrictions().getSsoRestrictions().getPhotoRestrictions().getAllowed());

                    if (UserSession.instance.getCurrent() != null) {
                        UserSession.instance.getCurrent().setPhotoNavigationAllowed(isPhotoRestricted);
                    }

                } else {
                    if (UserSession.instance.getCurrent() != null) {
                        UserSession.instance.getCurrent().setPhotoNavigationAllowed(false);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            if (UserSession.instance.getCurrent() != null) {
                UserSession.instance.getCurrent().setPhotoNavigationAllowed(false);
            }
        }

        // cardCreate must be non-null from here on. A null card throws here, outside the try.
        Intrinsics.checkNotNull(cardCreate);
        String screenTitle;
        PhotoUploadFragment fragment;
        // The upload screen opens directly only when the card allows photo navigation and the
        // session has a pending upload. The flag is cleared, so this happens once. If the card
        // forbids photo navigation while an upload is pending, the flag stays set, and issueCard
        // then clears it and sends the upload-photo step.
        if (cardCreate.getAllowPhotoNavigation()) {
            if (UserSession.instance.getCurrent().isPhotoUploadPending()) {
                UserSession.instance.getCurrent().setPhotoUploadPending(false);
                fragment = new PhotoUploadFragment();
                FragmentActivity activity = requireActivity();
                Objects.requireNonNull(activity);
                String str = PhotoUploadFragment.stepName2;
                Bundle bundle = new Bundle();
                String cardType3 = cardCreate.getCardType();
                screenTitle = cardCreate.getCardName();

                // The card's name is used as the new screen's title.
                AppUtils.replaceFragmentWithOrgCardDeep(fragment, activity, str, bundle, 0, null, null, cardCreate, cardType3, false, screenTitle, true);
                return;
            }
        }


        // Each call creates a fresh interactor.
        CardDetailInteractor detailInteractor = new CardDetailInteractor();

        FragmentActivity hostActivity = requireActivity();
        Intrinsics.checkNotNull(hostActivity);
        Intrinsics.checkNotNullExpressionValue(hostActivity, "requireActivity()!!");
        // The user and device tokens come from the stored preferences, the version string and app
        // type come from this app, and the fragment passes itself as the AuthView.
        issueCard(hostActivity, sharedPreferenceData, detailInteractor, "YOUR_APP_ID", AppUtils.getVersionString(getActivity(), false), getResources().getString(R.string.app_type), cardCreate, sharedPreferenceData.getPreference(getActivity(), "USER_TOKEN"), sharedPreferenceData.getPreference(getActivity(), "DEVICE_TOKEN"), CardInfoFragment.this);

    }

    @Override
    public void onImageSelected(Drawable bp) {
        try {
            ImageView imageView = mediaImageView;
            if (imageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mImageViewMedia");
                imageView = null;
            }
            imageView.setImageDrawable(bp);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onSecondaryChanged(boolean isScanQRPending) {
        this.isPhotoPickerVisible = isScanQRPending;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        menu.clear();
        inflater.inflate(R.menu.menu_edit, menu);
        super.onCreateOptionsMenu(menu, inflater);
        MenuItemCompat.setContentDescription(menu.findItem(R.id.menu_item_edit), Intrinsics.stringPlus(getString(R.string.edit), getString(R.string.button)));
        AppUtils.style_menu_items(getActivity(), menu);
    }

    @Subscribe
    public final void onIssueCardServerErrorEvent(CardIssueError issueCardErrorEvent) {
        Intrinsics.checkNotNullParameter(issueCardErrorEvent, "issueCardErrorEvent");
        try {
            AppUtils.showSnackbarOnLayout(null, ((CardResponse.ErrorInfo) issueCardErrorEvent.getErrors().get(0)).getErrorMessage(), true);
        } catch (Exception unused) {
        }
    }

    @Subscribe
    public final void onIssueCardServerEvent(CardResult issueCardResponseEvent) {
        Intrinsics.checkNotNullParameter(issueCardResponseEvent, "issueCardResponseEvent");
        if (StringsKt.equals(issueCardResponseEvent.getCard().getStatus(), "success", true)) {
            UserSession currentUserSession = UserSession.instance.getCurrent();
            if (currentUserSession != null) {
                String str = issueCardResponseEvent.getCard().getCard().getCardId();
                Intrinsics.checkNotNullExpressionValue(str, "issueCardResponseEvent.i…eCardResponse.card.cardId");
                currentUserSession.setCurrentCardId(str);
            }
            AbstractCardFragment cardRawFragment;
            FragmentActivity activity;
            String screenTitle3;
            Bundle args2;
            // This branch only fills the local variables. The shared call after the if-chain opens
            // the fragment.
            if (StringsKt.equals(issueCardResponseEvent.getCard().getNextStepAction(), "check-card-exists", true)) {
                cardRawFragment = new CreateCardSecurityQuestionsFragment();
                activity = requireActivity();
                Objects.requireNonNull(activity);
                screenTitle3 = CreateCardSecurityQuestionsFragment.TAG;
                args2 = new Bundle();
            } else if (StringsKt.equals(issueCardResponseEvent.getCard().getNextStepAction(), "create-card", true) || StringsKt.equals(issueCardResponseEvent.getCard().getNextStepAction(), "update-card", true)) {
                CardCreateFragment cardCreateFragment = new CardCreateFragment();
                FragmentActivity createActivity = requireActivity();
                Objects.requireNonNull(createActivity);
                String screenTitle = CardCreateFragment.screenName;
                String screenTitle2 = issueCardResponseEvent.getCard().getCard().getCardName();
                AppUtils.replaceFragmentWithFirstStep(cardCreateFragment, createActivity, screenTitle, new Bundle(), 0, null, null, issueCardResponseEvent.getCard().getCard(), issueCardResponseEvent.getCard().getCard().getCardType(), false, screenTitle2, true, true);
                return;
            } else {
                // Like check-card-exists, this falls through to the shared call after the
                // if-chain.
                if (StringsKt.equals(issueCardResponseEvent.getCard().getNextStepAction(), "upload-photo", true)) {
                    cardRawFragment = new PhotoUploadFragment();
                    activity = requireActivity();
                    Objects.requireNonNull(activity);
                    screenTitle3 = PhotoUploadFragment.stepName2;
                    args2 = new Bundle();
                } else if (StringsKt.equals(issueCardResponseEvent.getCard().getNextStepAction(), "confirm-update", true)) {
                    // The signature step opens only when the card is editable and its design's
                    // signature flag is true. The card id is stored in the session again before
                    // the fragment opens. In every other case the confirm-info step opens.
                    if (issueCardResponseEvent.getCard().getCard().isCardEditable()) {
                        if (issueCardResponseEvent.getCard().getCard().getCardDesign().getSignature().booleanValue()) {
                            UserSession currentUserSession2 = UserSession.instance.getCurrent();
                            if (currentUserSession2 != null) {
                                String str2 = issueCardResponseEvent.getCard().getCard().getCardId();
                                Intrinsics.checkNotNullExpressionValue(str2, "issueCardResponseEvent.i…eCardResponse.card.cardId");
                                currentUserSession2.setCurrentCardId(str2);
                            }
                            CreateCardAddSignatureFragment createCardAddSignatureFragment = new CreateCardAddSignatureFragment();
                            FragmentActivity signatureActivity = requireActivity();
                            Objects.requireNonNull(signatureActivity);
                            String stepTag = CreateCardAddSignatureFragment.tag;
                            Bundle args = new Bundle();
                            String cardType = issueCardResponseEvent.getCard().getCard().getCardType();
                            AppUtils.replaceFragmentWithDeep(createCardAddSignatureFragment, signatureActivity, stepTag, args, 0, null, null, issueCardResponseEvent.getCard().getCard(), cardType, false, false, true);
                            return;
                        }
                    }
                    CreateCardConfirmInfoFragment createCardConfirmInfoFragment = new CreateCardConfirmInfoFragment();
                    FragmentActivity confirmActivity = requireActivity();
                    Objects.requireNonNull(confirmActivity);
                    String tag = CreateCardConfirmInfoFragment.TAG;
                    Bundle args3 = new Bundle();
                    String name = issueCardResponseEvent.getCard().getCard().getCardName();
                    AppUtils.replaceFragmentWithFirstStep(createCardConfirmInfoFragment, confirmActivity, tag, args3, 0, null, null, issueCardResponseEvent.getCard().getCard(), issueCardResponseEvent.getCard().getCard().getCardType(), false, name, true, true);
                    return;
                } else {
                    // Any other nextStepAction value leaves the screen unchanged.
                    return;
                }
            }
            // The shared call for check-card-exists and upload-photo. It passes the issued card,
            // its type and its name as the title.
            AppUtils.replaceFragmentWithFirstStep(cardRawFragment, activity, screenTitle3, args2, 0, null, null, issueCardResponseEvent.getCard().getCard(), issueCardResponseEvent.getCard().getCard().getCardType(), false, issueCardResponseEvent.getCard().getCard().getCardName(), true, true);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        Card card = this.card;
        if (card == null) {
            Intrinsics.throwUninitializedPropertyAccessException("card");
            card = null;
        }
        if (item.getItemId() == R.id.menu_item_edit) {
            CardInfoFragment.this.navigateToCardPhoto(card);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void bindViews(View view) {
        Object findViewById = requireActivity().findViewById(R.id.toolbar);
        Intrinsics.checkNotNullExpressionValue(findViewById, "requireActivity().findViewById(R.id.toolbar)");
        toolbarView = (Toolbar) findViewById;

        Toolbar toolbar2 = toolbarView;
        if (toolbar2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbar2 = null;
        }
        // 1 is View.IMPORTANT_FOR_ACCESSIBILITY_YES, so accessibility services always consider the
        // toolbar.
        toolbar2.setImportantForAccessibility(1);
        Intrinsics.checkNotNull(view);
        View findViewById2 = view.findViewById(R.id.nested_scrollview);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "view!!.findViewById(R.id.nested_scrollview)");
        nestedScrollView = (NestedScrollView) findViewById2;
        View findViewById3 = view.findViewById(R.id.institute_name);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "view.findViewById(R.id.institute_name)");
        instituteNameView = (TextView) findViewById3;
        View findViewById4 = view.findViewById(R.id.tv_step_name);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "view.findViewById(R.id.tv_step_name)");
        stepNameView = (TextView) findViewById4;
        View findViewById5 = view.findViewById(R.id.tv_organisation_type);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "view.findViewById(R.id.tv_organisation_type)");
        organisationTypeView = (TextView) findViewById5;
        View findViewById6 = view.findViewById(R.id.tv_template_name);
        Intrinsics.checkNotNullExpressionValue(findViewById6, "view.findViewById(R.id.tv_template_name)");
        templateNameView = (TextView) findViewById6;
        View findViewById7 = view.findViewById(R.id.iv_profile_image);
        Intrinsics.checkNotNullExpressionValue(findViewById7, "view.findViewById(R.id.iv_profile_image)");
        profileImageView = (ImageView) findViewById7;
        View findViewById8 = view.findViewById(R.id.layout_confirm_page_card_image);
        Intrinsics.checkNotNullExpressionValue(findViewById8, "view.findViewById(R.id.l…_confirm_page_card_image)");
        profileLayout = (RelativeLayout) findViewById8;
        View findViewById9 = view.findViewById(R.id.rv_confirmation_fields);
        Intrinsics.checkNotNullExpressionValue(findViewById9, "view.findViewById(R.id.rv_confirmation_fields)");
        confirmationFieldsView = (RecyclerView) findViewById9;
        View findViewById10 = view.findViewById(R.id.txt_signature_label);
        Intrinsics.checkNotNullExpressionValue(findViewById10, "view.findViewById(R.id.txt_signature_label)");
        signatureLabelView = (TextView) findViewById10;
        View findViewById11 = view.findViewById(R.id.digital_sig_image_vertical);
        Intrinsics.checkNotNullExpressionValue(findViewById11, "view.findViewById(R.id.digital_sig_image_vertical)");
        digitalSignatureView = (ImageView) findViewById11;
        View findViewById12 = view.findViewById(R.id.recycle_view_layout);
        Intrinsics.checkNotNullExpressionValue(findViewById12, "view.findViewById(R.id.recycle_view_layout)");
        mediaListLayout = (LinearLayout) findViewById12;
        View findViewById13 = view.findViewById(R.id.recycle_view);
        Intrinsics.checkNotNullExpressionValue(findViewById13, "view.findViewById(R.id.recycle_view)");
        mediaRecyclerView = (RecyclerView) findViewById13;
        View findViewById14 = view.findViewById(R.id.image_view_media);
        Intrinsics.checkNotNullExpressionValue(findViewById14, "view.findViewById(R.id.image_view_media)");
        mediaImageView = (ImageView) findViewById14;
        View findViewById15 = view.findViewById(R.id.view_bg_image_media);
        Intrinsics.checkNotNullExpressionValue(findViewById15, "view.findViewById(R.id.view_bg_image_media)");
        mediaBackgroundView = findViewById15;
        View findViewById16 = view.findViewById(R.id.media_placeholder);
        Intrinsics.checkNotNullExpressionValue(findViewById16, "view.findViewById(R.id.media_placeholder)");
        mediaPlaceholderView = (ImageView) findViewById16;
        View findViewById17 = view.findViewById(R.id.tv_expiration_label);
        Intrinsics.checkNotNullExpressionValue(findViewById17, "view.findViewById(R.id.tv_expiration_label)");
        expirationLabelView = (TextView) findViewById17;
        View findViewById18 = view.findViewById(R.id.tv_expiration_value);
        Intrinsics.checkNotNullExpressionValue(findViewById18, "view.findViewById(R.id.tv_expiration_value)");
        expirationValueView = (TextView) findViewById18;
        ImageView imageView = profileImageView;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mImageViewProfileImage");
            imageView = null;
        }
        // If the fragment has no activity, the profile image's content description is set to null.
        Activity activity = getActivity();
        String str = null;
        if (activity != null) {
            Resources resources = activity.getResources();
            if (resources != null) {
                str = resources.getString(R.string.id123_double_tap_to_card_photo);
            }
        }
        imageView.setContentDescription(str);
        View findViewById19 = view.findViewById(R.id.label_institution);
        Intrinsics.checkNotNullExpressionValue(findViewById19, "view.findViewById(R.id.label_institution)");
        instituteLabelView = (TextView) findViewById19;
    }

    /**
     * Builds the screen in a fixed order: bind views, read the card from the arguments, fill the
     * views, then set the toolbar. populateViews reads both the bound view fields and the card
     * fields, so it must come after bindViews and loadCard.
     */
    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNull(inflater);
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View inflate = inflater.inflate(R.layout.fragment_card_info, container, false);
        bindViews(inflate);
        // Without this call onCreateOptionsMenu is not invoked, and the edit item never appears.
        setHasOptionsMenu(true);
        loadCard();
        populateViews();

        // The toolbar is set up after the content is filled. Its title comes from the app's
        // resources, not the card's language.
        String string = getResources().getString(R.string.card_information);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.string.card_information)");
        setupToolbar(string);
        return inflate;
    }

    /**
     * Holder for Kotlin-style static access. The public constructor takes a
     * DefaultConstructorMarker that it ignores and calls the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Delegates to the static getCardHeading, which returns HEADING.
         */
        public final String getCardHeading() {
            return CardInfoFragment.getCardHeading();
        }
    }
}
