/*
 * Builds and shows the app's modal UI: each public constructor creates one kind of prompt (text
 * entry, photo action sheets, full-size photo viewer, confirm and info alerts, list picker,
 * notification prompt) and reports the user's choice through DialogCallback, CardFormCallback or
 * ProfilePhotoCallback. Creating an instance is what shows a dialog; the object itself keeps only
 * the open action sheet and the last list pick. Most paths call show() before colouring buttons or
 * setting fonts, and many then pass the dialog to DialogGuard.guard unless the app runs under the
 * staging package name. The rating flow starts at showRatingDialog, records the answer in
 * SharedPreferenceData and chains to a follow-up dialog that opens the store page or a feedback
 * fragment. Several dialogs only show when DashboardNativeActivity's saved flag is clear, and
 * toggle its active flag while they are up.
 */
package app.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import adapters.SelectPickerAdapter;

import app.fragments.InfoWebViewFragment;

import analytics.Analytics;

import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.Id123Application;

import io.id123.responderid.R;

import security.DialogGuard;



import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import organizations.Organization;
import prefs.SharedPreferenceData;

@SuppressWarnings("unused")
public class AppDialogs
{
 /**
  * Holds the photo action sheet opened by the two picker constructors, so that the item click
  * handlers can dismiss and clean it up; it stays null for every other kind of dialog.
  */
 private ActionSheet actionSheet = null;

 //edit dialog
 @SuppressLint("SetTextI18n")
 public AppDialogs(Context context, String editText, int from, DialogCallback callback)
 {

  // Text entry dialog. The layout is inflated with a null parent because the builder, not a view
  // group, becomes its owner.
  View view = LayoutInflater.from(context).inflate(R.layout.dialog_zip_code, null);
  AlertDialog.Builder af = new AlertDialog.Builder(context, R.style.DialogTheme);
  af.setView(view);

  EditText edit_text_dialog_input_box = (EditText) view.findViewById(R.id.edit_text_dialog_input_box);
  TextView tv_character_count = (TextView) view.findViewById(R.id.tv_character_count);
  // Hard cap of 15 characters; the counter below uses the same 15, so the two must be changed
  // together.
  edit_text_dialog_input_box.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});

  // The caller's int goes straight to setInputType, so it must be an InputType value such as a
  // number or text class, not an arbitrary code.
  edit_text_dialog_input_box.setInputType(from);
  tv_character_count.setText("0/"+15);
  edit_text_dialog_input_box.addTextChangedListener(new TextWatcher() {
   @SuppressLint("SetTextI18n")
   @Override
   public void onTextChanged(CharSequence s, int start, int before, int count) {
    // s is the whole current text, so its length is the total count; typing "12345" shows "5/15".
    int wordsLength = s.length();
    tv_character_count.setText(wordsLength+"/"+15);
   }

   @Override
   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
   }

   @Override
   public void afterTextChanged(Editable s) {

   }
  });
  // Setting the initial text fires onTextChanged, so the counter already shows the prefilled
  // length when the dialog opens.
  edit_text_dialog_input_box.setText(editText);
  Selection.setSelection(edit_text_dialog_input_box.getEditableText(), selectedIndex);

  // The builder's setCancelable(false) is overridden by alert.setCancelable(true) further down, so
  // back press and outside taps still cancel the dialog.
  af.setCancelable(false)
    .setPositiveButton(context.getResources().getString(R.string.yes_continue), (dialog, which) -> {

     // Hands over the raw text, with no trimming or empty check; an empty box yields "".
     callback.onTextEntered(edit_text_dialog_input_box.getText().toString());
    })
    .setNegativeButton(context.getResources().getString(android.R.string.cancel), (dialog, which) -> {
     // The keyboard is hidden explicitly because dismissing the dialog does not lower the soft
     // keyboard that the EditText raised.
     AppUtils.hideKeyboardFromActivity(context);
     dialog.dismiss();
    });

  AlertDialog alert = af.create();
  alert.setCanceledOnTouchOutside(true);
  alert.setCancelable(true);
  // Cancel by back press or outside touch skips the negative button, so this listener hides the
  // keyboard on that path too.
  alert.setOnCancelListener(dialog -> AppUtils.hideKeyboardFromActivity(context));

  // AlertDialog only creates its buttons during show(), so getButton before this line would return
  // null.
  alert.show();
  // Finally, set the text color
  alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.ada_blue_color_contrast_4_5));

  alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.ada_blue_color_contrast_4_5));
  if (!Id123Application.Companion.getInstance().getPackageName().equals("com.staging.id123.app")) DialogGuard.guard(alert);
 }


 /**
  * Profile photo action sheet. Context must be an Activity, or the cast throws ClassCastException.
  */
 public AppDialogs(Context context, String fullName, Bitmap bitmap, boolean fromListTop,
                   CardFormCallback cardFormCallback,
                   ProfilePhotoCallback profilePhotoCallback)
 {
  SharedPreferenceData preferenceData = new SharedPreferenceData();
  Activity activity = (Activity) context;
  ArrayList<PickerItem> pickerItems = new ArrayList<>();
  pickerItems.add(new PickerItem(context.getResources().getString(R.string.take_photo), context.getResources().getDrawable(R.drawable.ic_camera_black), context.getResources().getColor(R.color.white_invert_gray)));
  pickerItems.add(new PickerItem(context.getResources().getString(R.string.choose_from_library), context.getResources().getDrawable(R.drawable.ic_gallery_icon), context.getResources().getColor(R.color.white_invert_gray)));
  // View and remove entries are added only when a profile photo path is stored under
  // USER_PROFILE_PHOTO and a bitmap was passed, giving either 2 or 4 rows.
  if (!AppUtils.isEmptyOrNull(preferenceData.getString(activity, "USER_PROFILE_PHOTO")) && bitmap!=null)
  {
   pickerItems.add(new PickerItem(context.getResources().getString(R.string.view_photo), context.getResources().getDrawable(R.drawable.ic_view_photo), context.getResources().getColor(R.color.white_invert_gray)));
   pickerItems.add(new PickerItem(context.getResources().getString(R.string.remove_profile_photo), context.getResources().getDrawable(R.drawable.ic_unlink_icon), context.getResources().getColor(R.color.white_invert_gray)));
  }

  SelectPickerAdapter pickerAdapter = new SelectPickerAdapter(context, pickerItems);
  // The click handler routes on each row's label, not its position, so the 2-row and 4-row lists
  // share one handler.
  actionSheet = new ActionSheet(activity, pickerAdapter, ((parent, view, position, id) -> {
   onPhotoMenuItemSelected(activity, pickerItems, context, cardFormCallback, fullName, bitmap, fromListTop, profilePhotoCallback, parent, view, position, id);
  }));
  actionSheet.show();
  if (!Id123Application.Companion.getInstance().getPackageName().equals("com.staging.id123.app"))
   DialogGuard.guard(actionSheet);


 }

 //view full photodialog
 public AppDialogs(Context context, String fullName, Bitmap bmp, boolean fromList, boolean isFromDashboard, boolean isImageSpecificHeight, DialogCallback callback)
 {
  // Full-size photo viewer built on a plain Dialog with a transparent window so the layout's
  // rounded background shows.
  Dialog dialog = new Dialog(context, R.style.DialogTheme);

  Activity activity = (Activity) context;

  dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
  dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
  // Not cancelable, so the close button is the only way out.
  dialog.setCancelable(false);
  dialog.setContentView(R.layout.dialog_photo_view);

  LinearLayout linear_parent = (LinearLayout) dialog.findViewById(R.id.linear_parent);
  ImageView dialog_photo = (ImageView) dialog.findViewById(R.id.dialog_photo);
  TextView userNameView = (TextView) dialog.findViewById(R.id.photo_user_name);
  View line_horizontal = dialog.findViewById(R.id.line_horizontal);
  View line_vertical = dialog.findViewById(R.id.line_vertical);
  TextView btnClose = (TextView) dialog.findViewById(R.id.bt_close);
  // Callback runs first, then the dialog is dismissed only while the activity is alive, since
  // dismissing after the activity finishes can throw.
  btnClose.setOnClickListener(view -> {
   callback.onNegativeButton();
   if (activity!=null && !activity.isFinishing()) dialog.dismiss();
  });
  // Fixes the image height to 210dp converted to pixels; otherwise the layout's own height
  // applies.
  if (isImageSpecificHeight) dialog_photo.getLayoutParams().height = AppUtils.dpToPx(context,  210);


  // fromList picks a blue header with white text and lines; otherwise a light header with red
  // name, dark lines and extra image padding on left, right and bottom.
  if (fromList)
  {
   linear_parent.setBackgroundResource(R.drawable.bg_top_round_corner_blue);
   userNameView.setTextColor(context.getResources().getColor(R.color.white_non_invert));
   line_horizontal.setBackgroundColor(context.getResources().getColor(R.color.white_non_invert));
   line_vertical.setBackgroundColor(context.getResources().getColor(R.color.white_non_invert));
   btnClose.setTextColor(context.getResources().getColor(R.color.white_non_invert));
  } else
  {
   linear_parent.setBackgroundResource(R.drawable.bg_top_round_corner_dark_white);
   userNameView.setTextColor(context.getResources().getColor(R.color.red));
   line_horizontal.setBackgroundColor(context.getResources().getColor(R.color.non_invertible_black_color));
   line_vertical.setBackgroundColor(context.getResources().getColor(R.color.black_color));
   btnClose.setTextColor(context.getResources().getColor(R.color.black_color));
   dialog_photo.setPadding(20, 0, 20, 20);
  }

  if (isFromDashboard)
  {
   // screen readers spell the name letter by letter
   StringBuilder ada_focus = new StringBuilder();
   for (int i = 0; i < fullName.length(); i++)
   {
    ada_focus.append(fullName.charAt(i));
    ada_focus.append("\u00a0");
   }
   userNameView.setContentDescription(ada_focus);
  }
  userNameView.setText(fullName);

  dialog_photo.setImageBitmap(bmp);
  dialog.show();
  if (!Id123Application.Companion.getInstance().getPackageName().equals("com.staging.id123.app"))
   DialogGuard.guard(dialog);

 }

 //check your email sheet
 public AppDialogs(Context context, String title, String sentMail, RelativeLayout shadowLayout, LinearLayout bottomToTopLayout)
 {
  Activity activity = (Activity) context;

  ((TextView) activity.findViewById(R.id.text_title)).setText(title);
  TextView textSentEmail = ((TextView) activity.findViewById(R.id.text_sent_email));
  // Three parts: prompt, address, full stop; index 1 passed below points at the address element.
  String[] stringList = {context.getResources().getText(R.string.check_your_email) + " ", sentMail, "."};
  AppUtils.appendHighlighted(textSentEmail, 1, stringList,"#354352");

  TextView buttonOpenOutlook = (TextView) activity.findViewById(R.id.button_open_outlook);
  TextView buttonOpenEmail = (TextView) activity.findViewById(R.id.button_open_email);
  TextView buttonOpenYahoo = (TextView) activity.findViewById(R.id.button_open_gmail);
  TextView buttonCancel = (TextView) activity.findViewById(R.id.button_cancel);

  // Every button, and the shadow tap below, hides both the shadow and the sheet before any action,
  // so the sheet never stays over the opened app.
  buttonOpenEmail.setOnClickListener(view -> {
   shadowLayout.setVisibility(View.GONE);
   bottomToTopLayout.setVisibility(View.GONE);

   AppUtils.openEmailChooser(context);
  });

  buttonOpenOutlook.setOnClickListener(v -> {
   shadowLayout.setVisibility(View.GONE);
   bottomToTopLayout.setVisibility(View.GONE);
   AppUtils.openOutlook(context);

  });

  buttonOpenYahoo.setOnClickListener(v -> {
   shadowLayout.setVisibility(View.GONE);
   bottomToTopLayout.setVisibility(View.GONE);
   AppUtils.openGmail(context);
  });

  buttonCancel.setOnClickListener(v -> {
   shadowLayout.setVisibility(View.GONE);
   bottomToTopLayout.setVisibility(View.GONE);
  });


  // Shadow is shown first, then the animation is started before the sheet becomes visible so it
  // slides in rather than popping up.
  shadowLayout.setVisibility(View.VISIBLE);
  bottomToTopLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.push_in_to_bottom_up));
  bottomToTopLayout.setVisibility(View.VISIBLE);

  shadowLayout.setOnClickListener(view -> {
   shadowLayout.setVisibility(View.GONE);
   bottomToTopLayout.setVisibility(View.GONE);
  });


 }

 //general dialog with custom button colors
 public AppDialogs(Context context, String title, String message, String acceptText, String rejectText, int acceptColor, int rejectColor, DialogCallback callback)
 {
  AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.DialogTheme);
  alert.setTitle(AppUtils.applyRobotoFont(title));
  // Not cancelable, so every close goes through one of the two buttons and one callback always
  // fires.
  alert.setCancelable(false);
  alert.setMessage(message);
  alert.setPositiveButton(acceptText, (dialog, which) -> {
   callback.onPositiveButton();
  });
  alert.setNegativeButton(rejectText, (dialog, which) -> callback.onNegativeButton());
  AlertDialog alertDialog = alert.create();

  Application application =  Objects.requireNonNull(Id123Application.Companion.getInstance());
  Id123Application id123Application = (Id123Application) application;
  // FLAG_SECURE keeps the window out of screenshots and non-secure displays; it is set before
  // show() so the first frame is already protected.
  if (!application.getPackageName().equals("com.staging.id123.app"))
   Objects.requireNonNull(alertDialog.getWindow()).setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
  alertDialog.show();
  applyMessageFont(alertDialog, context);
  // Colours are applied after show(), since the buttons do not exist before it.
  alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(acceptColor);
  alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(rejectColor);
  if (!Id123Application.Companion.getInstance().getPackageName().equals("com.staging.id123.app")) DialogGuard.guard(alertDialog);
 }

 //general dialog with two button
 public AppDialogs(Context context, String title, String message, String acceptText, String rejectText, DialogCallback callback)
 {
  AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.DialogTheme);
  alert.setTitle(AppUtils.applyRobotoFont(title));
  alert.setCancelable(false);
  alert.setMessage(message);
  alert.setPositiveButton(acceptText, (dialog, which) -> callback.onPositiveButton());
  alert.setNegativeButton(rejectText, (dialog, which) -> callback.onNegativeButton());

  AlertDialog dialog = alert.create();
  // An empty title removes the title area; a null title throws NullPointerException here.
  if (title.equals("")) dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
  if (!dialog.isShowing()) {
   dialog.show();
   dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.ada_blue_color_contrast_4_5));
   dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.ada_blue_color_contrast_4_5));
  }

  // Runs after show() because the message TextView is only found once the dialog content is
  // installed.
  applyMessageFont(dialog, context);

  Application application =  Objects.requireNonNull(Id123Application.Companion.getInstance());
  Id123Application id123Application = (Id123Application) application;
  if (!application.getPackageName().equals("com.staging.id123.app")) DialogGuard.guard(dialog);

 }

 // General Dialog with customized title
 public AppDialogs(Context context, String title, String message, String acceptText, String rejectText, DialogCallback callback, boolean customizeTitle)
 {
  AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.DialogTheme);
  if (!customizeTitle) alert.setTitle(AppUtils.applyRobotoFont(title));
  alert.setCancelable(false);
  alert.setMessage(message);
  alert.setPositiveButton(acceptText, (dialog, which) -> callback.onPositiveButton());
  alert.setNegativeButton(rejectText, (dialog, which) -> callback.onNegativeButton());

  AlertDialog dialog = alert.create();
  // Window features must be requested before show() installs the content, or the call throws.
  if (customizeTitle) dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
  dialog.show();
  applyMessageFont(dialog, context);
  dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.ada_blue_color_contrast_4_5));
  dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.ada_blue_color_contrast_4_5));

  Application application =  Objects.requireNonNull(Id123Application.Companion.getInstance());
  Id123Application id123Application = (Id123Application) application;

  if (!application.getPackageName().equals("com.staging.id123.app")) DialogGuard.guard(dialog);

 }

 //dialog with true and false accept reject callback
 public AppDialogs(Context context, String title, String message, String acceptText, String rejectText, boolean isAccept, DialogCallback callback)
 {
  AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.DialogTheme);
  alert.setTitle(AppUtils.applyRobotoFont(title));
  alert.setCancelable(false);
  alert.setMessage(message);
  alert.setPositiveButton(acceptText, (dialog, which) -> {
   callback.onPositiveButton();
  });
  alert.setNegativeButton(rejectText, (dialog, which) -> callback.onNegativeButton());
  AlertDialog alertDialog = alert.create();

  Application application =  Objects.requireNonNull(Id123Application.Companion.getInstance());
  Id123Application id123Application = (Id123Application) application;
  if (!application.getPackageName().equals("com.staging.id123.app"))
   Objects.requireNonNull(alertDialog.getWindow()).setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
  alertDialog.show();
  applyMessageFont(alertDialog, context);
  alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.red_light));
  alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.ada_blue_color_contrast_4_5));
  if (!Id123Application.Companion.getInstance().getPackageName().equals("com.staging.id123.app")) DialogGuard.guard(alertDialog);
 }

 //simple dialog with dismiss button
 public AppDialogs(Context context, String addContent, String message,String btnText, DialogCallback callback)
 {
  AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.DialogTheme);
  alert.setTitle(addContent);
  alert.setCancelable(false);
  alert.setMessage(message);
  alert.setPositiveButton(btnText, (dialog, which) -> callback.onNegativeButton());
  // Nothing is built or shown once the activity is finishing, which avoids attaching a window to a
  // dead activity; context must be an Activity.
  if (!((Activity) context).isFinishing()) {
   AlertDialog alertDialog = alert.create();
   Application application =  Objects.requireNonNull(Id123Application.Companion.getInstance());
   Id123Application id123Application = (Id123Application) application;
   if (!application.getPackageName().equals("com.staging.id123.app"))
    Objects.requireNonNull(alertDialog.getWindow()).setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
   if (alertDialog.isShowing()) {
    alertDialog.dismiss();
   } else
    alertDialog.show();

   applyMessageFont(alertDialog, context);
   alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.ada_blue_color_contrast_4_5));
   if (!Id123Application.Companion.getInstance().getPackageName().equals("com.staging.id123.app")) DialogGuard.guard(alertDialog);
  }
 }

 //simple dialog with dismiss button
 public AppDialogs(Context context,
                   String titleMessage,
                   String btnText,
                   DialogCallback callback) {
  AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.DialogTheme);
  alert.setCancelable(false);
  alert.setMessage(titleMessage);
  alert.setPositiveButton(btnText, (dialog, which) -> callback.onPositiveButton());

  AlertDialog alertDialog = alert.create();
  // Title removed before show(), as window features cannot be requested afterwards.
  alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
  alertDialog.show();
  applyMessageFont(alertDialog, context);
  alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.ada_blue_color_contrast_4_5));

  Application application =  Objects.requireNonNull(Id123Application.Companion.getInstance());
  Id123Application id123Application = (Id123Application) application;
  if (!application.getPackageName().equals("com.staging.id123.app")) DialogGuard.guard(alertDialog);

 }

 // push notification dialog
 public AppDialogs(Context context, String title, DialogCallback callback)
 {
  Activity activity = (Activity) context;
  Dialog dialog = new Dialog(context);
  dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
  dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
  dialog.setCancelable(false);
  dialog.setContentView(R.layout.dialog_push_notification);

  TextView yes_button = (TextView) dialog.findViewById(R.id.yes_button);
  TextView no_button = (TextView) dialog.findViewById(R.id.no_button);
  // Each button calls the callback, dismisses while the activity is alive, then clears
  // DashboardNativeActivity's active flag set when the dialog was shown.
  yes_button.setOnClickListener(v -> {
   callback.onPositiveButton();
   if (activity!=null && !activity.isFinishing()) dialog.dismiss();
   DashboardNativeActivity.Companion.setActive(false);
  });
  no_button.setOnClickListener(v -> {
   callback.onNegativeButton();
   if (activity!=null && !activity.isFinishing()) dialog.dismiss();
   DashboardNativeActivity.Companion.setActive(false);
  });

  // Shows only when DashboardNativeActivity's saved flag is clear; if skipped, the active flag is
  // left untouched and the dialog is still passed to DialogGuard below.
  if (!dialog.isShowing() && !DashboardNativeActivity.Companion.getSavedFlag()) {
   dialog.show();
   DashboardNativeActivity.Companion.setActive(true);
  }

  if (!Id123Application.Companion.getInstance().getPackageName().equals("com.staging.id123.app")) DialogGuard.guard(dialog);
 }

 // picture Select dialog
 public AppDialogs(Context context, CardFormCallback cardFormCallback)
 {
  Activity activity = (Activity) context;
  ArrayList<PickerItem> pickerItems = new ArrayList<>();
  pickerItems.add(new PickerItem(context.getResources().getString(R.string.take_photo), context.getResources().getDrawable(R.drawable.ic_camera_black), -1));
  pickerItems.add(new PickerItem(context.getResources().getString(R.string.choose_from_library), context.getResources().getDrawable(R.drawable.ic_gallery_icon), -1));

  SelectPickerAdapter pickerAdapter = new SelectPickerAdapter(context, pickerItems);
  actionSheet = new ActionSheet(activity, pickerAdapter, ((parent, view, position, id) -> {
   onPhotoOptionSelected( activity, pickerItems, context, cardFormCallback, parent, view, position, id);
  }));
  actionSheet.show();

 }

 /**
  * Shared pattern with onPhotoMenuItemSelected: close the sheet, then match the row's label
  * case-insensitively against the same string resources used to build the rows. A label with no
  * match does nothing.
  */
 private void onPhotoOptionSelected(Activity activity, ArrayList<PickerItem> pickerItems, Context context, CardFormCallback cardFormCallback, AdapterView parent, View view, int position, long id) {
  // Dismiss and cleanup are skipped when the activity is finishing; the callback below still runs.
  if (!activity.isFinishing()) if (actionSheet != null) {
   actionSheet.dismiss();
   actionSheet.cleanup();
  }
  if (pickerItems.get(position).getLabel().equalsIgnoreCase(context.getResources().getString(R.string.take_photo))) cardFormCallback.takePhoto();
  else if (pickerItems.get(position).getLabel().equalsIgnoreCase(context.getResources().getString(R.string.choose_from_library))) cardFormCallback.chooseFromLibrary();
 }

 /**
  * Also takes fullName, bitmap and fromListTop, forwarding them to the photo viewer opened for the
  * view row.
  */
 private void onPhotoMenuItemSelected( Activity activity, ArrayList<PickerItem> pickerItems, Context context, CardFormCallback cardFormCallback, String fullName, Bitmap bitmap, boolean fromListTop, ProfilePhotoCallback profilePhotoCallback, AdapterView parent, View view, int position, long id) {
  if (activity!=null && !activity.isFinishing()) if (actionSheet != null) {
   actionSheet.dismiss();
   actionSheet.cleanup();
  }

  if (pickerItems.get(position).getLabel().equalsIgnoreCase(context.getResources().getString(R.string.take_photo))) cardFormCallback.takePhoto();
  else if (pickerItems.get(position).getLabel().equalsIgnoreCase(context.getResources().getString(R.string.choose_from_library))) cardFormCallback.chooseFromLibrary();
  else if (pickerItems.get(position).getLabel().equalsIgnoreCase(context.getResources().getString(R.string.view_photo))) {
   // Opens the viewer with the dashboard spelling and fixed height both off; its callback ignores
   // every event, so closing it reports nothing.
   new AppDialogs(context, fullName, bitmap, fromListTop, false, false, new DialogCallback() {
    @Override
    public void onTextEntered(CharSequence text) {
    }

    @Override
    public void onOptionSelected(int index, String value, String extra, Organization organization) {
    }

    @Override
    public void onPositiveButton() {
    }

    @Override
    public void onNegativeButton() {

    }
   });

  } else if (pickerItems.get(position).getLabel().equalsIgnoreCase(context.getResources().getString(R.string.remove_profile_photo))) {
   // Confirmation runs through the red-accept constructor; only the accept button reaches
   // onUnlinkPhoto, and cancel does nothing.
   new AppDialogs(activity, context.getString(R.string.remove_profile_photo), context.getString(R.string.are_you_remove_your_profile_photo), context.getString(R.string.remove), context.getString(R.string.cancel), true, new DialogCallback() {
    @Override
    public void onTextEntered(CharSequence text) {
    }

    @Override
    public void onOptionSelected(int index, String value, String extra, Organization organization) {
    }

    @Override
    public void onPositiveButton() {
     profilePhotoCallback.onUnlinkPhoto();
    }

    @Override
    public void onNegativeButton() {
    }
   });
  }
 }

 /**
  * Last pick from this instance's list dialog, written by onListItemSelected; empty string and 0
  * until an item is tapped.
  */
 private String selectedValue = "";
 private int selectedIndex = 0;

 // select dialog
 public AppDialogs(Context context, String dialogTitle, String[] list, DialogCallback callback) {
  AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.DialogTheme);
  // which is the tapped row's index into list, so onListItemSelected can read list[which].
  alert.setItems(list, (dialog, which) -> onListItemSelected(list, callback, dialog, which));
  alert.setTitle(dialogTitle);
  AlertDialog alertDialog = alert.create();

  Application application =  Objects.requireNonNull(Id123Application.Companion.getInstance());
  Id123Application id123Application = (Id123Application) application;
  if (!application.getPackageName().equals("com.staging.id123.app"))
   Objects.requireNonNull(alertDialog.getWindow()).setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
  alertDialog.show();

  applyMessageFont(alertDialog, context);

  if (!Id123Application.Companion.getInstance().getPackageName().equals("com.staging.id123.app")) DialogGuard.guard(alertDialog);

 }

 /**
  * Stores the pick on this instance, then reports index and text with null extra and organization;
  * tapping "B" in {"A","B"} sends 1 and "B".
  */
 private void onListItemSelected(CharSequence[] charArray, DialogCallback callback, DialogInterface dialog, int which) {
  selectedValue = charArray[which].toString();
  selectedIndex = which;
  callback.onOptionSelected(which, selectedValue, null,null);
 }

 /**
  * Builds no dialog; gives callers an instance for showRatingDialog or applyMessageFont.
  */
 public AppDialogs() {
 }

 /**
  * Swaps the body text of an already shown dialog to Roboto Regular. Any exception, such as a null
  * cast when the dialog has no message view, is ignored and the dialog keeps its default font.
  */
 public void applyMessageFont(Dialog dialog, Context context){
  try {
   ((TextView) dialog.findViewById(android.R.id.message)).setTypeface(ResourcesCompat.getFont(context,R.font.roboto_regular));
  } catch (Exception e) { }
 }


 /*************  Rating Dialog Methods *****************/
 void showRatingDialog(Context context) {
  SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
  Dialog dialogRating = new Dialog(context);
  dialogRating.requestWindowFeature(Window.FEATURE_NO_TITLE);
  dialogRating.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
  dialogRating.setCancelable(false);
  dialogRating.setContentView(R.layout.dialog_app_rating);

  TextView tv_cancel = dialogRating.findViewById(R.id.tv_cancel);
  ImageView image_view_good_feedback = dialogRating.findViewById(R.id.image_view_good_feedback);
  ImageView image_view_bad_feedback = dialogRating.findViewById(R.id.image_view_bad_feedback);
  image_view_bad_feedback.setOnClickListener(v -> onRatingBadFeedback(sharedPreferenceData, context, dialogRating, v));
  image_view_good_feedback.setOnClickListener(v -> onRatingGoodFeedback(sharedPreferenceData, context, dialogRating, v));
  tv_cancel.setOnClickListener(v -> onRatingLater(sharedPreferenceData, context, dialogRating, v));

  // Shows only while DashboardNativeActivity's saved flag is clear, marks the dashboard active and
  // logs the display; when skipped, nothing is logged.
  if (!dialogRating.isShowing() && !DashboardNativeActivity.Companion.getSavedFlag()) {
   dialogRating.show();
   DashboardNativeActivity.Companion.setActive(true);
   Analytics.logEvent(Analytics.RATING_SHOWN, "null", "null");
  }

  if (!Id123Application.Companion.getInstance().getPackageName().equals("com.staging.id123.app")) DialogGuard.guard(dialogRating);

 }

 /**
  * Every answer writes the same three preferences: a formatted date under LAST_LAUNCH_RESPONDS,
  * epoch millis under LAST_POPUP_DISPLAY_TIMESTAMP and the canceled flag set to true.
  */
 private void onRatingBadFeedback(SharedPreferenceData sharedPreferenceData, Context context, Dialog dialogRating, View v) {

  Analytics.logEvent(Analytics.RATING_BAD, "null", "null");
  sharedPreferenceData.putString(context, "LAST_LAUNCH_RESPONDS", new DateFormatter().getFormatted());
  sharedPreferenceData.putLong(context, "LAST_POPUP_DISPLAY_TIMESTAMP", new Date().getTime());
  sharedPreferenceData.putBoolean(context, "IS_RATE_APP_POPUP_CANCELED", true);
  // Active is cleared before the follow-up dialog runs, so if that dialog shows, its own
  // setActive(true) is the value left.
  DashboardNativeActivity.Companion.setActive(false);
  showBadRatingDialog(context);
  dialogRating.dismiss();


 }

 /**
  * Same as onRatingBadFeedback, but logs the good event and chains to the good follow-up dialog.
  */
 private void onRatingGoodFeedback(SharedPreferenceData sharedPreferenceData, Context context, Dialog dialogRating, View v) {


  Analytics.logEvent(Analytics.RATING_GOOD, "null", "null");
  sharedPreferenceData.putString(context, "LAST_LAUNCH_RESPONDS", new DateFormatter().getFormatted());
  sharedPreferenceData.putLong(context, "LAST_POPUP_DISPLAY_TIMESTAMP", new Date().getTime());
  sharedPreferenceData.putBoolean(context, "IS_RATE_APP_POPUP_CANCELED", true);
  DashboardNativeActivity.Companion.setActive(false);
  showGoodRatingDialog(context);
  dialogRating.dismiss();


 }

 /**
  * Static because it needs no instance state; stores the answer and closes without any follow-up
  * dialog.
  */
 private static void onRatingLater(SharedPreferenceData sharedPreferenceData, Context context, Dialog dialogRating, View v) {

  Analytics.logEvent(Analytics.RATING_LATER, "null", "null");
  sharedPreferenceData.putString(context, "LAST_LAUNCH_RESPONDS", new DateFormatter().getFormatted());
  sharedPreferenceData.putLong(context, "LAST_POPUP_DISPLAY_TIMESTAMP", new Date().getTime());
  sharedPreferenceData.putBoolean(context, "IS_RATE_APP_POPUP_CANCELED", true);
  dialogRating.dismiss();
  DashboardNativeActivity.Companion.setActive(false);

 }

 /**
  * Follow-up to a bad rating: not now only logs and closes, while yes logs and opens the feedback
  * page.
  */
 private void showBadRatingDialog(Context context) {
  Dialog dialogRating = new Dialog(context);
  dialogRating.requestWindowFeature(Window.FEATURE_NO_TITLE);
  dialogRating.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
  dialogRating.setCancelable(false);
  dialogRating.setContentView(R.layout.dialog_app_bad_rating);

  TextView tv_not_now = dialogRating.findViewById(R.id.tv_not_now);
  TextView yes_button = dialogRating.findViewById(R.id.yes_button);
  tv_not_now.setOnClickListener(v -> onBadRatingDismissed(dialogRating, v));
  yes_button.setOnClickListener(v -> onBadRatingFeedback(dialogRating, context, v));

  if (!dialogRating.isShowing() && !DashboardNativeActivity.Companion.getSavedFlag()) {
   dialogRating.show();
   DashboardNativeActivity.Companion.setActive(true);
  }

  if (!Id123Application.Companion.getInstance().getPackageName().equals("com.staging.id123.app")) DialogGuard.guard(dialogRating);

 }

 /**
  * Logs the sad answer with "false" meaning feedback declined.
  */
 private static void onBadRatingDismissed(Dialog dialogRating, View v) {
  Analytics.logEvent(Analytics.RATING_FEEDBACK, "sad", "false");
  dialogRating.dismiss();
  DashboardNativeActivity.Companion.setActive(false);

 }

 /**
  * context must be a FragmentActivity for the cast and the fragment transaction to work.
  */
 private void onBadRatingFeedback(Dialog dialogRating, Context context, View v) {
  Analytics.logEvent(Analytics.RATING_FEEDBACK, "sad", "true");
  dialogRating.dismiss();
  DashboardNativeActivity.Companion.setActive(false);
  navigateToFragment(((FragmentActivity) context), new InfoWebViewFragment(), InfoWebViewFragment.infoWebViewTag, new Bundle(), context.getResources().getString(R.string.feedback), null);
 }

 /**
  * Follow-up to a good rating: not now only logs and closes, while yes logs and opens the store
  * listing.
  */
 private void showGoodRatingDialog(Context context) {
  Dialog dialogRating = new Dialog(context);
  dialogRating.requestWindowFeature(Window.FEATURE_NO_TITLE);
  dialogRating.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
  dialogRating.setCancelable(false);
  dialogRating.setContentView(R.layout.dialog_app_good_rating);

  TextView tv_not_now = dialogRating.findViewById(R.id.tv_not_now);
  TextView yes_button = dialogRating.findViewById(R.id.yes_button);
  tv_not_now.setOnClickListener(v -> onGoodRatingDismissed(dialogRating, v));
  yes_button.setOnClickListener(v -> onGoodRatingRate(dialogRating, context, "market://details?id=com.example.app", v));

  if (!dialogRating.isShowing() && !DashboardNativeActivity.Companion.getSavedFlag()) {
   dialogRating.show();
   DashboardNativeActivity.Companion.setActive(true);
  }

  if (!Id123Application.Companion.getInstance().getPackageName().equals("com.staging.id123.app")) DialogGuard.guard(dialogRating);

 }

 private static void onGoodRatingDismissed(Dialog dialogRating, View v) {
  Analytics.logEvent(Analytics.RATING_FEEDBACK, "happy", "false");
  dialogRating.dismiss();
  DashboardNativeActivity.Companion.setActive(false);

 }

 /**
  * Logs the happy answer with "true", closes and clears the active flag before handing the uri to
  * AppUtils.openUrl.
  */
 private static void onGoodRatingRate(Dialog dialogRating, Context context, String uri, View v) {

  Analytics.logEvent(Analytics.RATING_FEEDBACK, "happy", "true");
  dialogRating.dismiss();
  DashboardNativeActivity.Companion.setActive(false);
  AppUtils.openUrl(context, uri);

 }

 /**
  * Replaces the fragment in R.id.FragmentContainer and adds it to the back stack under the name in
  * noBackStack, so back returns to the previous screen.
  */
 private void navigateToFragment(FragmentActivity activity, Fragment fragment,
                                 String noBackStack, Bundle bundle, String infoKey, String institutePurposeRequest) {
  FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
  bundle.putString("INFO_KEY", infoKey);
  // The institution type goes into the bundle only when infoKey matches that request string,
  // ignoring case; any other key leaves it out.
  if ((infoKey.equalsIgnoreCase(Objects.requireNonNull(Id123Application.Companion.getInstance()).getResources().getString(R.string.request_to_add_an_institution)))) {
   bundle.putString("INSTITUTE_TYPE_REQUEST", institutePurposeRequest);
  }

  fragment.setArguments(bundle);
  transaction.addToBackStack(noBackStack);
  transaction.replace(R.id.FragmentContainer, fragment);
  // commit() runs asynchronously and throws IllegalStateException if the activity has already
  // saved its state.
  transaction.commit();
 }
}
