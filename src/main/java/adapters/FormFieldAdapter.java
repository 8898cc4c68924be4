/*
 * Turns a list of card fields into form rows in a RecyclerView. Each row becomes an editable
 * input, a three-part day/month/year entry ordered by the device locale, or a read-only value
 * text, prefilled from the field's own value, from FieldValueResolver lookups, or from values
 * handed in through setSavedValues. onBindViewHolder records each row's input, error and header
 * views into arrays and lists that getInputViewList, getErrorViews, getDateFieldGroups and
 * showValidationErrors read later, so those calls reflect only rows already bound. Date rows open
 * a date picker whose result comes back to this adapter in onDateSet and is written to the input
 * for focusedIndex. dateFormatPattern, set by the first date row laid out, steers focus hops
 * between the day, month and year inputs.
 */
package adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.id123.responderid.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.card.model.CardResponse;
import app.common.AppUtils;
import app.common.DateFormatter;
import app.common.FieldValueResolver;
import app.common.ThemedDatePickerDialog;
import app.db.DashboardDatabase;

import model.CardField;

// Adapter that renders the card form rows. Each row has a header, an EditText (or a read-only
// value TextView), optional date fields split into day, month and year, and a mandatory marker.
public class FormFieldAdapter extends RecyclerView.Adapter<FormFieldAdapter.FieldViewHolder> implements DatePickerDialog.OnDateSetListener {
    /**
     * Form-wide switch. When false, every input is made unfocusable without a cursor, and
     * onFieldClick will not open the date picker even for editable fields.
     */
    private final boolean editable;
    /**
     * Language code passed to AppUtils.getLocalizedResources when the Expiration, full name and
     * Barcode headers are replaced by string resources.
     */
    private final String language;
    /**
     * Values keyed by adapter position. Non-empty entries overwrite the bound text near the end of
     * onBindViewHolder; while this is null, nothing is restored.
     */
    private SparseArray<String> savedValues;
    private final ArrayList<CardField> fields;
    /**
     * Chooses the first of three prefill branches for static rows. It is tested before
     * localLookup, so when both are true this one wins.
     */
    private final boolean networkLookup;
    /**
     * Chooses the second prefill branch, which tries a deep-link lookup for external:deeplink
     * sources. When neither flag is set, the third branch always calls FieldValueResolver.resolve.
     */
    private final boolean localLookup;
    private final Context context;
    /**
     * One slot per position, filled the first time that position is bound and null until then.
     * getInputViewList drops the nulls.
     */
    private final EditText[] inputViews;
    /**
     * Indexed by position like inputViews. onFieldClick clears the entry for its row, and
     * showValidationErrors writes messages into it.
     */
    private final TextView[] errorViews;
    /**
     * For date rows, the entry is the day, month and year inputs in that fixed order, whatever the
     * on-screen order. Other rows get an empty list, and unbound positions stay null.
     */
    private final ArrayList<EditText>[] dateFieldGroups;

    /**
     * Appended to on every bind, so its order is bind order and the same holder's input can appear
     * more than once after rows are rebound. onEditorAction and onDateSet index it with an adapter
     * position.
     */
    private final ArrayList<EditText> editTexts = new ArrayList<>();
    /**
     * Appended to on every bind, in bind order, like editTexts.
     */
    private final ArrayList<TextView> headerViews = new ArrayList<>();
    /**
     * Three entries from DateFormatter.getDateOrder, compared with == against DAY, MONTH and YEAR.
     * setupDateFields lays the date inputs out in this order.
     */
    private String[] dateOrder;
    /**
     * Position of the row whose date picker was opened last. onDateSet writes the picked date
     * there, and it starts at 0.
     */
    private int focusedIndex = 0;
    /**
     * Counts binds of rows whose tag is null, "thumb" or "logo". It only grows, and it decides in
     * onEditorAction which positions hide the keyboard.
     */
    private int skippedCount = 0;
    /**
     * Lower-cased format hint such as "(dd/mm/yyyy)". It stays empty until the first date row is
     * set up, and the date watchers treat empty the same as "(mm/dd/yyyy)".
     */
    private String dateFormatPattern = "";

    /**
     * The fields list is kept by reference, and the three per-position arrays are sized from it
     * once. A list that later grows beyond its starting size would outrun inputViews, errorViews
     * and dateFieldGroups.
     */
    public FormFieldAdapter(Context context, boolean editable, ArrayList<CardField> data, boolean netLookup, boolean localLookup, String lang) {
        this.context = context;
        this.language = lang;
        this.editable = editable;
        this.fields = data;
        this.networkLookup = netLookup;
        this.localLookup = localLookup;

        this.inputViews = new EditText[data.size()];

        this.errorViews = new TextView[data.size()];

        this.dateFieldGroups = new ArrayList[data.size()];
        // Resources.getSystem() gives the system-wide configuration, so the date order follows the
        // device locale, not the language passed in.
        dateOrder = DateFormatter.getDateOrder(Resources.getSystem().getConfiguration().locale);
    }

    // Adds the default time zone's offset to the given timestamp.
    public static long toLocalMillis(long utcMillis) {
        // getOffset includes any daylight-saving shift at that instant. In a zone two hours ahead
        // of UTC, 7,200,000 ms are added.
        return utcMillis + TimeZone.getDefault().getOffset(utcMillis);
    }
    /**
     * Handles the soft-keyboard action for a row's input and returns false, so the action is not
     * consumed and the default handling still runs.
     */
    private boolean onEditorAction(int position, FieldViewHolder holder, final TextView view, int actionId, KeyEvent keyEvent) {
        // When skippedCount is 1, only the last position in editTexts hides the keyboard. When it
        // is 2, only the second-to-last does. At 0 or 3 and above, the expression is true for
        // every position.
        boolean hideAfterRemove = skippedCount == 1
                ? position == editTexts.size() - 1
                : skippedCount != 2 || position == editTexts.size() - 2;
        if (hideAfterRemove) AppUtils.hideKeyboardFromActivity(context);
        // Date rows always hide the keyboard. Unlike onFieldClick, the picker opens whenever the
        // field itself is editable, without checking the form-wide flag.
        if (fields.get(position).getType() != null && (fields.get(position).getType().equalsIgnoreCase("date and time") || fields.get(position).getType().equalsIgnoreCase("date"))) {
            AppUtils.hideKeyboardFromActivity(context);
            if (fields.get(position).isEditable()) {
                holder.errorText.setText("");
                holder.errorText.setVisibility(View.GONE);
                showDatePicker(fields.get(position).getLabel());
                // Recorded so that onDateSet knows which row the picked date belongs to.
                focusedIndex = position;
            }
        }
        // Read-only rows hide the keyboard regardless of the skippedCount result above.
        if (!fields.get(position).isEditable()) {
            AppUtils.hideKeyboardFromActivity(context);
        }
        return false;
    }
    /**
     * Click handler for a row's input. It always clears that row's error text through errorViews,
     * and for date rows it opens the picker only when both the field and the form are editable.
     */
    private void onFieldClick(int position, FieldViewHolder holder, final View view) {
        errorViews[position].setText("");
        errorViews[position].setVisibility(View.GONE);
        // The type test is case-insensitive, so "Date" and "DATE AND TIME" also count as date
        // rows, as they do everywhere else in this adapter.
        if (fields.get(position).getType() != null && (fields.get(position).getType().equalsIgnoreCase("date and time") || fields.get(position).getType().equalsIgnoreCase("date"))) {
            AppUtils.hideKeyboardFromActivity(context);
            if (fields.get(position).isEditable() && editable) {
                holder.errorText.setText("");
                holder.errorText.setVisibility(View.GONE);
                showDatePicker(fields.get(position).getLabel());
                this.focusedIndex = position;
            }
        }
    }

    /**
     * Attaches a watcher to one of a date row's three inputs. onTextChanged rebuilds the hidden
     * inputField text from all three inputs, and afterTextChanged moves focus to the next input
     * once the edited one is full.
     */
    private void addDateTextWatchers(final EditText editText, final FieldViewHolder holder) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // All three inputs are read on every change, so editing any one of them refreshes
                // the combined text.
                String day = holder.dayInput.getText().toString();
                String month = holder.monthInput.getText().toString();
                String year = holder.yearInput.getText().toString();
                String myDay, myYear, formattedString = "";
                // An empty month, or one outside 1 to 12, writes the placeholder "00/00/0000". A
                // month that is not digits would make Integer.parseInt throw here.
                if (month.isEmpty() || Integer.parseInt(month) > 12 || Integer.parseInt(month) <= 0) {
                    holder.inputField.setText("00/00/0000");
                } else {
                    myDay = day;
                    myYear = year;
                    // The month is 1-based, so it is shifted to index the 0-based short-month
                    // array. For month "03", index 2 gives "Mar" in an English default locale, and
                    // the text becomes "Mar " + day + ", " + year.
                    formattedString = new DateFormatSymbols().getShortMonths()[Integer.parseInt(month) - 1] + " " + myDay + ", " + myYear;
                    holder.inputField.setText(formattedString);
                }
                // When all three inputs are empty, this overrides the placeholder set just above
                // and leaves the input blank.
                if (day.isEmpty() && month.isEmpty() && year.isEmpty()) {
                    holder.inputField.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Focus jumps only when the edited input (s) is at full length: 2 for day and
                // month, 4 for year. The cursor in the next input is moved to its end in either
                // case. Month-first order goes month, then day, then year.
                if (dateFormatPattern.equals("") || dateFormatPattern.equals("(mm/dd/yyyy)")) {
                    // In month-first order, a full day moves on to the year.
                    if (holder.dayInput.hasFocus() && holder.dayInput.getText().length() == 2) {
                        if ((s.length() == 2)) {
                            holder.yearInput.requestFocus();
                        }
                        holder.yearInput.setSelection(holder.yearInput.length());
                    }

                    if (holder.monthInput.hasFocus() && holder.monthInput.getText().length() == 2) {
                        if ((s.length() == 2)) {
                            holder.dayInput.requestFocus();
                        }
                        holder.dayInput.setSelection(holder.dayInput.length());
                    }
                } else if (dateFormatPattern.equals("(dd/mm/yyyy)")) {
                    if (holder.monthInput.hasFocus() && holder.monthInput.getText().length() == 2) {
                        if ((s.length() == 2)) {
                            holder.yearInput.requestFocus();
                        }
                        holder.yearInput.setSelection(holder.yearInput.length());
                    }

                    if (holder.dayInput.hasFocus() && holder.dayInput.getText().length() == 2) {
                        if ((s.length() == 2)) {
                            holder.monthInput.requestFocus();
                        }
                        holder.monthInput.setSelection(holder.monthInput.length());
                    }
                } else if (dateFormatPattern.equals("(yyyy/dd/mm)")) {
                    if (holder.dayInput.hasFocus() && holder.dayInput.getText().length() == 2) {
                        if ((s.length() == 2)) {
                            holder.monthInput.requestFocus();
                        }
                        holder.monthInput.setSelection(holder.monthInput.length());
                    }

                    if (holder.yearInput.hasFocus() && holder.yearInput.getText().length() == 4) {
                        if ((s.length() == 4)) {
                            holder.dayInput.requestFocus();
                        }
                        holder.dayInput.setSelection(holder.dayInput.length());
                    }
                } else if (dateFormatPattern.equals("(yyyy/mm/dd)")) {
                    if (holder.monthInput.hasFocus() && holder.monthInput.getText().length() == 2) {
                        if ((s.length() == 2)) {
                            holder.dayInput.requestFocus();
                        }
                        holder.dayInput.setSelection(holder.dayInput.length());
                    }

                    if (holder.yearInput.hasFocus() && holder.yearInput.getText().length() == 4) {

                        if ((s.length() == 4)) {
                            holder.monthInput.requestFocus();
                        }
                        holder.monthInput.setSelection(holder.monthInput.length());
                    }
                }
            }
        });
    }

    /**
     * Shows or hides the date layout for a row. For date rows it rebuilds the layout's children in
     * dateOrder and writes the matching hint. For example, the order DAY, MONTH, YEAR yields day,
     * separator, month, separator, year with the hint "(dd/MM/yyyy)".
     */
    private void setupDateFields(FieldViewHolder holder, int position) {
        if (AppUtils.isEmptyOrNull(fields.get(position).getType())) {
            // A row without a type is laid out as a plain input, like any non-date row.
            holder.inputField.setVisibility(View.VISIBLE);
            holder.dateFieldsLayout.setVisibility(View.GONE);
            holder.dateHint.setVisibility(View.GONE);
            return;
        }
        // Every other type shares the plain-input layout with the untyped case handled above.
        if (fields.get(position).getType().equalsIgnoreCase("date and time") || fields.get(position).getType().equalsIgnoreCase("date")) {
            holder.inputField.setVisibility(View.GONE);
            holder.dateFieldsLayout.setVisibility(View.VISIBLE);
            // The same holder's inputs and separators are added again on every call. Android
            // throws IllegalStateException when a view that already has a parent is added, so the
            // layout is emptied first.
            holder.dateFieldsLayout.removeAllViews();
            ArrayList<EditText> dateFields = new ArrayList<>();
            StringBuilder dateFormat = new StringBuilder("(");

            // Each of the three slots is tested against all three constants, and the matching
            // input is appended both to the layout and to dateFields.
            if (dateOrder[0] == DateFormatter.DAY) {
                holder.dateFieldsLayout.addView(holder.dayInput);
                dateFields.add(holder.dayInput);
                dateFormat.append("dd");
            }
            if (dateOrder[0] == DateFormatter.MONTH) {
                holder.dateFieldsLayout.addView(holder.monthInput);
                dateFields.add(holder.monthInput);
                dateFormat.append("MM");
            }
            if (dateOrder[0] == DateFormatter.YEAR) {
                holder.dateFieldsLayout.addView(holder.yearInput);
                dateFields.add(holder.yearInput);
                dateFormat.append("yyyy");
            }

            // The separators sit between the slots, and the hint gets a matching "/" after the
            // first and second parts.
            holder.dateFieldsLayout.addView(holder.firstSeparator);
            dateFormat.append("/");
            if (dateOrder[1] == DateFormatter.DAY) {
                dateFormat.append("dd");
                dateFields.add(holder.dayInput);
                holder.dateFieldsLayout.addView(holder.dayInput);
            }
            if (dateOrder[1] == DateFormatter.MONTH) {
                dateFormat.append("MM");
                dateFields.add(holder.monthInput);
                holder.dateFieldsLayout.addView(holder.monthInput);
            }
            if (dateOrder[1] == DateFormatter.YEAR) {
                holder.dateFieldsLayout.addView(holder.yearInput);
                dateFields.add(holder.yearInput);
                dateFormat.append("yyyy");
            }

            holder.dateFieldsLayout.addView(holder.secondSeparator);
            dateFormat.append("/");
            if (dateOrder[2] == DateFormatter.DAY) {
                holder.dateFieldsLayout.addView(holder.dayInput);
                dateFields.add(holder.dayInput);
                dateFormat.append("dd");
            }
            if (dateOrder[2] == DateFormatter.MONTH) {
                holder.dateFieldsLayout.addView(holder.monthInput);
                dateFields.add(holder.monthInput);
                dateFormat.append("MM");
            }
            if (dateOrder[2] == DateFormatter.YEAR) {
                holder.dateFieldsLayout.addView(holder.yearInput);
                dateFields.add(holder.yearInput);
                dateFormat.append("yyyy");
            }
            dateFormat.append(")");
            // Only the first date row sets the pattern. dateOrder is fixed for the adapter's
            // lifetime, so later rows would build the same string anyway.
            if (dateFormatPattern.equals("")) {
                dateFormatPattern = dateFormat.toString().toLowerCase(Locale.ROOT);
            }
            // The visible hint keeps "MM" in upper case, while the stored pattern is lower-cased
            // for the comparisons in afterTextChanged.
            holder.dateHint.setText(dateFormat.toString());
            holder.dateHint.setVisibility(View.VISIBLE);
            // With three inputs the bound size() - 2 is 1, so only the first on-screen input gets
            // a next-focus-down target, which is the second.
            for (int i = 0; i < dateFields.size() - 2; i++) {
                dateFields.get(i).setNextFocusDownId(dateFields.get(i + 1).getId());
            }
        } else {
            holder.inputField.setVisibility(View.VISIBLE);
            holder.dateFieldsLayout.setVisibility(View.GONE);
            holder.dateHint.setVisibility(View.GONE);
        }
    }

    /**
     * Writes a Date into the day, month and year inputs, zero-padding day and month to two digits
     * and leaving the year unpadded. For example, day 7 and Calendar.MONTH 8 give "07" and "09".
     * These setText calls fire the date watchers, which then rebuild inputField.
     */
    @SuppressLint("SetTextI18n")
    private void fillDateFields(FieldViewHolder holder, Date value) {
        // Day, month and year are read in UTC.
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.setTime(value);

        // The trailing + "" turns the int into a String so that setText receives text, not a
        // resource id.
        holder.dayInput.setText((c.get(Calendar.DATE) <=9 ? "0":"")+c.get(Calendar.DATE) + "");
        // Calendar.MONTH is 0-based, so 1 is added before padding.
        holder.monthInput.setText((c.get(Calendar.MONTH) + 1 <= 9 ? "0" : "") +(c.get(Calendar.MONTH) + 1));
        holder.yearInput.setText(c.get(Calendar.YEAR) + "");

    }

    /**
     * Fills dateFieldGroups for this position and attaches the date watchers before the layout is
     * built. onBindViewHolder calls it before prefilling, so values written later by
     * fillDateFields already pass through the watchers.
     */
    @SuppressLint("SetTextI18n")
    private void bindDateFields(FieldViewHolder holder, int position) {
        if (AppUtils.isEmptyOrNull(fields.get(position).getType())) {
            // A row without a type is not a date row.
            dateFieldGroups[position] = new ArrayList<>();
            setupDateFields(holder, position);
            return;
        }
        // The group list is always day, month, year, independent of the on-screen order chosen in
        // setupDateFields.
        if (fields.get(position).getType().equalsIgnoreCase("date and time") || fields.get(position).getType().equalsIgnoreCase("date")) {
            ArrayList<EditText> dateFields = new ArrayList<>();
            dateFields.add(holder.dayInput);
            dateFields.add(holder.monthInput);
            dateFields.add(holder.yearInput);
            // The list is stored before any prefill, so getDateFieldGroups can return it even when
            // a later parse fails.
            dateFieldGroups[position] = dateFields;

            // All three inputs get a watcher, because a change to any one of them refreshes the
            // combined text and may move focus.
            addDateTextWatchers(holder.dayInput, holder);
            addDateTextWatchers(holder.monthInput, holder);
            addDateTextWatchers(holder.yearInput, holder);
        } else {
            // Non-date rows store an empty list rather than null, so bound positions never hold
            // null.
            dateFieldGroups[position] = new ArrayList<>();
        }
        setupDateFields(holder, position);
    }

    /**
     * Replaces every filter on the input with a single LengthFilter. Any earlier filters are
     * dropped, not merged.
     */
    private void setMaxLength(EditText editText, int length) {
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(length);
        editText.setFilters(filters);
    }

    /**
     * Opens a date picker preset to today and registers this adapter as the OnDateSetListener, so
     * the result arrives in onDateSet. Callers set focusedIndex right after calling this.
     */
    private void showDatePicker(String title) {
        // Calendar.getInstance() uses the default time zone and locale, so "today" is the device's
        // local date.
        Calendar today = Calendar.getInstance();
        ThemedDatePickerDialog datePicker;

        // Screens other than large and extra large get the Material light dialog theme on M and later
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // From API level M, the context is cast to Activity, so it must be an Activity there
            // or a ClassCastException is thrown.
            switch (((Activity) (this.context)).getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK) {
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    datePicker = new ThemedDatePickerDialog(this.context, this, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
                    break;
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    datePicker = new ThemedDatePickerDialog(this.context, this, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
                    break;
                default:
                    datePicker = new ThemedDatePickerDialog((this.context), this, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), android.R.style.Theme_Material_Light_Dialog_MinWidth);
                    break;
            }
        } else {
            // Below API level M, every screen size uses the dialog's constructor without an
            // explicit theme.
            datePicker = new ThemedDatePickerDialog(this.context, this, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        }


        // The title is the field's label, as passed in by both callers.
        datePicker.setTitle(title);
        datePicker.show();
    }

    /**
     * Returns the live array, not a copy. Entries for positions not yet bound are null.
     */
    public ArrayList<EditText>[] getDateFieldGroups() {
        return dateFieldGroups;
    }

    /**
     * Builds a new list on each call, with unbound positions left out. Its indexes match adapter
     * positions only while every earlier position has been bound.
     */
    public ArrayList<EditText> getInputViewList() {
        ArrayList<EditText> originalList = new ArrayList<>(Arrays.asList(inputViews));
        // Collections.singleton(null) is how removeAll is told to drop every null entry.
        originalList.removeAll(Collections.singleton(null));
        return originalList;
    }

    /**
     * Returns the live list, which is in bind order and grows with each bind.
     */
    public ArrayList<TextView> getHeaderViews() {
        return headerViews;
    }

    /**
     * Returns the live array, indexed by adapter position, with null for positions not yet bound.
     */
    public TextView[] getErrorViews() {
        return errorViews;
    }

    /**
     * Binds one row. It registers the row's views, resets state left over from a recycled row,
     * lays out the date inputs, fills the text from lookups or the field's value, applies the
     * read-only or editable look, restores a saved value, and finally mirrors the text into
     * valueText with an optional link. Later steps overwrite earlier ones, so the order of these
     * blocks decides what the row finally shows.
     */
    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(final FieldViewHolder holder, @SuppressLint("RecyclerView") final int position) {

        // The mandatory star follows isShown(): it is visible when that returns true.
        if (fields.get(position).isShown()) {
            holder.requiredStar.setVisibility(View.VISIBLE);
        } else {
            holder.requiredStar.setVisibility(View.GONE);
        }
        // These registrations happen on every bind, before any early decision, so hidden rows are
        // recorded too.
        editTexts.add(holder.inputField);
        errorViews[position] = holder.errorText;
        inputViews[position] = holder.inputField;
        headerViews.add(holder.headerText);
        // A recycled holder drops the watcher and the length limit of the row it showed before,
        // and that row's text.
        holder.inputField.removeTextChangedListener(holder.inputWatcher);
        holder.inputField.setFilters(new InputFilter[0]);
        holder.inputField.setText("");

        // Runs before the text prefill below, so the date watchers are attached when
        // fillDateFields writes the day, month and year.
        bindDateFields(holder, position);

        // This first focus setting only reflects the form-wide flag. Later blocks change it per
        // field type and per field editability.
        if (!editable) {
            holder.inputField.setCursorVisible(false);
            holder.inputField.setFocusable(false);
        } else {
            holder.inputField.setCursorVisible(true);
            holder.inputField.setFocusable(true);
        }
        // The tag is the key that showValidationErrors compares with each error's field key.
        holder.inputField.setTag(fields.get(position).getTag());
        // The lambda captures this bind's position. Rebinding sets a new listener, so a recycled
        // holder reports its current row.
        holder.inputField.setOnEditorActionListener((v, actionId, event) -> onEditorAction(position, holder, v, actionId, event));
        // Added before the text is prefilled, so the setText calls below also pass through this
        // watcher.
        holder.inputField.addTextChangedListener(new TextWatcher() {
            {
                // Kept on the holder, so that its next bind takes this watcher off.
                holder.inputWatcher = this;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // The identity check confirms that the changed Editable belongs to inputField
                // before spaces are cleared from whitespace-only text.
                if (s == holder.inputField.getEditableText()) {
                    if (holder.inputField.getText().toString().trim().isEmpty()) {
                        AppUtils.removeSpaces(s, holder.inputField);
                    }
                }

                // The limit is installed only once the text reaches it. For example, with a
                // maximum of 10, typing the 10th character adds LengthFilter(10), and further
                // input is blocked. Rows without a positive maximum get no filter.
                if ((fields.get(position).getMaxLength() > 0 && holder.inputField.getText().toString().length() >= fields.get(position).getMaxLength())) {

                    setMaxLength(holder.inputField, fields.get(position).getMaxLength());

                }
            }
        });
        // Rows tagged "thumb" or "logo", or with no tag, are hidden here and counted in
        // skippedCount. Tagged rows that are not static are hidden as well.
        if (fields.get(position).getTag() != null && !fields.get(position).getTag().equalsIgnoreCase("thumb") && !fields.get(position).getTag().equalsIgnoreCase("logo")) {
            // Only static rows get a header, content description and prefilled value.
            if (fields.get(position).isStatic()) {
                holder.cardDetailLayout.setVisibility(View.VISIBLE);
                holder.headerText.setText(fields.get(position).getLabel());
                // Three labels, matched case-insensitively, are swapped for strings in the
                // adapter's language. Any other label is shown as given.
                if (holder.headerText.getText().toString().equalsIgnoreCase("Expiration")) {
                    holder.headerText.setText(AppUtils.getLocalizedResources(context, language).getString(R.string.expiration_text).toString());
                } else if (holder.headerText.getText().toString().equalsIgnoreCase("full name")) {
                    holder.headerText.setText(AppUtils.getLocalizedResources(context, language).getString(R.string.full_name).toString());
                } else if (holder.headerText.getText().toString().equalsIgnoreCase("Barcode")) {
                    holder.headerText.setText(AppUtils.getLocalizedResources(context, language).getString(R.string.barcode).toString());
                }
                // The content description uses the raw label, even when the visible header was
                // replaced above.
                holder.inputField.setContentDescription(fields.get(position).getLabel());
                // In the network-lookup branch, a date row takes its field value formatted for
                // display, and that value is parsed into the date inputs. Other rows use the field
                // value or hint, except profile:user and external:deeplink sources, which try the
                // resolver first.
                if (networkLookup) {
                    if (!AppUtils.isEmptyOrNull(fields.get(position).getType())) {
                        if (fields.get(position).getType().equalsIgnoreCase("date and time") || fields.get(position).getType().equalsIgnoreCase("date")) {
                            try {
                                // If formatting or parsing throws, the exception is logged and the
                                // date inputs keep whatever they held before.
                                holder.inputField.setText(new DateFormatter().formatDate(fields.get(position).getValue(), fields.get(position).getFormat()));
                                Date date = new DateFormatter().parseDate(fields.get(position).getValue(), fields.get(position).getFormat());
                                fillDateFields(holder, date);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // An empty source type means the field's own value is shown, or its
                            // hint when the value is empty.
                            if (AppUtils.isEmptyOrNull(fields.get(position).getSourceType())) {
                                if (AppUtils.isEmptyOrNull(fields.get(position).getValue())) {
                                    holder.inputField.setHint(fields.get(position).getHint());
                                } else {
                                    holder.inputField.setText(fields.get(position).getValue());
                                }
                            } else if (fields.get(position).getSourceType().equalsIgnoreCase("profile:user") || fields.get(position).getSourceType().equalsIgnoreCase("external:deeplink")) {
                                // A non-empty resolved value wins. An empty one falls back to the
                                // field's own value.
                                String fieldValue = FieldValueResolver.resolve(fields.get(position).getSourceType(), fields.get(position).getSourceKey(), fields.get(position).getFormat(), new DashboardDatabase(context));
                                if (fieldValue.isEmpty()) {
                                    holder.inputField.setText(fields.get(position).getValue());
                                } else {
                                    holder.inputField.setText(fieldValue);
                                }
                            } else {
                                if (AppUtils.isEmptyOrNull(fields.get(position).getValue())) {
                                    holder.inputField.setHint(fields.get(position).getHint());
                                } else {
                                    holder.inputField.setText(fields.get(position).getValue());
                                }
                            }
                        }
                    } else {
                        // For rows without a type, the source handling is the same as for non-date
                        // rows just above.
                        if (AppUtils.isEmptyOrNull(fields.get(position).getSourceType())) {
                            if (AppUtils.isEmptyOrNull(fields.get(position).getValue())) {
                                holder.inputField.setHint(fields.get(position).getHint());
                            } else {
                                holder.inputField.setText(fields.get(position).getValue());
                            }
                        } else if (fields.get(position).getSourceType().equalsIgnoreCase("profile:user") || fields.get(position).getSourceType().equalsIgnoreCase("external:deeplink")) {
                            String fieldValue = FieldValueResolver.resolve(fields.get(position).getSourceType(), fields.get(position).getSourceKey(), fields.get(position).getFormat(), new DashboardDatabase(context));
                            if (fieldValue.isEmpty()) {
                                holder.inputField.setText(fields.get(position).getValue());
                            } else {
                                holder.inputField.setText(fieldValue);
                            }
                        } else {
                            if (AppUtils.isEmptyOrNull(fields.get(position).getValue())) {
                                holder.inputField.setHint(fields.get(position).getHint());
                            } else {
                                holder.inputField.setText(fields.get(position).getValue());
                            }
                        }
                    }
                } else if (localLookup) {
                    String fieldValue;
                    // The null check keeps equalsIgnoreCase from being called on a null source
                    // type.
                    if (fields.get(position).getSourceType() != null) {
                        if (fields.get(position).getSourceType().equalsIgnoreCase("external:deeplink")) {
                            fieldValue = FieldValueResolver.resolveDeepLink(fields.get(position).getSourceKey());
                        } else {
                            fieldValue = FieldValueResolver.resolve(fields.get(position).getSourceType(), fields.get(position).getSourceKey(), fields.get(position).getFormat(), new DashboardDatabase(context));
                        }
                    } else {
                        fieldValue = FieldValueResolver.resolve(fields.get(position).getSourceType(), fields.get(position).getSourceKey(), fields.get(position).getFormat(), new DashboardDatabase(context));
                    }
                    // Only an empty resolved value falls through to the field's own value or hint.
                    // A non-empty one is set as-is, even on a date row, and then the date inputs
                    // are not filled.
                    if (fieldValue.isEmpty()) {
                        if (!AppUtils.isEmptyOrNull(fields.get(position).getType())) {
                            if (fields.get(position).getType().equalsIgnoreCase("date and time") || fields.get(position).getType().equalsIgnoreCase("date")) {
                                try {
                                    holder.inputField.setHint(fields.get(position).getHint());
                                    holder.inputField.setText(new DateFormatter().formatDate(fields.get(position).getValue(), fields.get(position).getFormat()));
                                    Date date = new DateFormatter().parseDate(fields.get(position).getValue(), fields.get(position).getFormat());
                                    fillDateFields(holder, date);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                if (AppUtils.isEmptyOrNull(fields.get(position).getValue())) {
                                    holder.inputField.setHint(fields.get(position).getHint());
                                } else {
                                    holder.inputField.setText(fields.get(position).getValue());
                                }
                            }
                        } else {
                            if (AppUtils.isEmptyOrNull(fields.get(position).getValue())) {
                                holder.inputField.setHint(fields.get(position).getHint());
                            } else {
                                holder.inputField.setText(fields.get(position).getValue());
                            }
                        }
                    } else {
                        // The resolved value replaces any hint or field value.
                        holder.inputField.setText(fieldValue);
                    }
                } else {
                    // With neither lookup flag set, resolve is always called, and an empty result
                    // falls back as in the local branch.
                    String fieldVal = FieldValueResolver.resolve(fields.get(position).getSourceType(), fields.get(position).getSourceKey(), fields.get(position).getFormat(), new DashboardDatabase(context));
                    if (fieldVal.isEmpty()) {
                        if (!AppUtils.isEmptyOrNull(fields.get(position).getType())) {
                            if (fields.get(position).getType().equalsIgnoreCase("date and time") || fields.get(position).getType().equalsIgnoreCase("date")) {
                                try {
                                    holder.inputField.setHint(fields.get(position).getHint());
                                    holder.inputField.setText(new DateFormatter().formatDate(fields.get(position).getValue(), fields.get(position).getFormat()));
                                    Date date = new DateFormatter().parseDate(fields.get(position).getValue(), fields.get(position).getFormat());
                                    fillDateFields(holder, date);
                                    // In this branch only, a date row that is static and not
                                    // editable switches to the read-only valueText after its
                                    // inputs are filled. Otherwise the date layout is rebuilt and
                                    // the edit line is kept invisible.
                                    if (!fields.get(position).isEditable() && fields.get(position).isStatic()) {
                                        holder.inputField.setVisibility(View.GONE);
                                        holder.dateFieldsLayout.setVisibility(View.GONE);
                                        holder.dateHint.setVisibility(View.GONE);
                                        holder.editLine.setVisibility(View.GONE);
                                        holder.valueText.setVisibility(View.VISIBLE);
                                    } else {
                                        setupDateFields(holder, position);
                                        holder.editLine.setVisibility(View.INVISIBLE);
                                        holder.valueText.setVisibility(View.GONE);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                if (AppUtils.isEmptyOrNull(fields.get(position).getValue())) {
                                    holder.inputField.setHint(fields.get(position).getHint());
                                } else {
                                    holder.inputField.setText(fields.get(position).getValue());
                                }
                            }
                        } else {
                            if (AppUtils.isEmptyOrNull(fields.get(position).getValue())) {
                                holder.inputField.setHint(fields.get(position).getHint());
                            } else {
                                holder.inputField.setText(fields.get(position).getValue());
                            }
                        }


                    } else {
                        holder.inputField.setText(fieldVal);
                    }
                }

            } else {
                // A static flag of false hides the row's whole detail layout.
                holder.cardDetailLayout.setVisibility(View.GONE);
            }
        } else {
            // The counter rises on each bind of such a row, so rebinding the same row counts it
            // again.
            skippedCount = skippedCount + 1;
            holder.cardDetailLayout.setVisibility(View.GONE);
        }

        // Rows with a type get this pass. Date rows lose focus and cursor here, because input goes
        // through the picker or the date inputs, not the combined field.
        if (!AppUtils.isEmptyOrNull(fields.get(position).getType())) {
            if ((fields.get(position).getType().equalsIgnoreCase("date and time") || fields.get(position).getType().equalsIgnoreCase("date"))) {
                holder.inputField.setCursorVisible(false);
                holder.inputField.setFocusable(false);
            }
            // Non-editable typed rows pick one of three looks here, and the block below repeats
            // the same choice for every non-editable row.
            if (!fields.get(position).isEditable()) {
                holder.inputField.setCursorVisible(false);
                holder.inputField.setFocusable(false);

                try {
                    // The last position always shows the read-only valueText with the input
                    // disabled, whatever its static flag.
                    if (fields.size() > 0) {
                        if (position == fields.size() - 1) {
                            holder.inputField.setEnabled(false);
                            holder.inputField.setVisibility(View.GONE);
                            holder.dateFieldsLayout.setVisibility(View.GONE);
                            holder.dateHint.setVisibility(View.GONE);
                            holder.editLine.setVisibility(View.GONE);
                            holder.valueText.setVisibility(View.VISIBLE);
                        } else if (!fields.get(position).isEditable() && fields.get(position).isStatic()) {
                            holder.inputField.setVisibility(View.GONE);
                            holder.dateFieldsLayout.setVisibility(View.GONE);
                            holder.dateHint.setVisibility(View.GONE);
                            holder.editLine.setVisibility(View.GONE);
                            holder.valueText.setVisibility(View.VISIBLE);
                            holder.inputField.setEnabled(false);
                            holder.inputField.setSingleLine(false);
                        } else {
                            // A non-editable, non-static row keeps the input look. It stays
                            // enabled and single-line but unfocusable, and setupDateFields runs
                            // again to restore the date layout.
                            setupDateFields(holder, position);
                            holder.editLine.setVisibility(View.INVISIBLE);
                            holder.valueText.setVisibility(View.GONE);
                            holder.inputField.setEnabled(true);
                            holder.inputField.setSingleLine(true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Applies the same three-way choice to every non-editable row, including rows without a
        // type.
        if (!fields.get(position).isEditable()) {
            holder.inputField.setCursorVisible(false);
            holder.inputField.setFocusable(false);
            try {
                if (fields.size() > 0) {
                    if (position == fields.size() - 1) {
                        holder.inputField.setEnabled(false);
                        holder.inputField.setVisibility(View.GONE);
                        holder.dateFieldsLayout.setVisibility(View.GONE);
                        holder.dateHint.setVisibility(View.GONE);
                        holder.editLine.setVisibility(View.GONE);
                        holder.valueText.setVisibility(View.VISIBLE);
                    } else if (!fields.get(position).isEditable() && fields.get(position).isStatic()) {
                        holder.inputField.setVisibility(View.GONE);
                        holder.dateFieldsLayout.setVisibility(View.GONE);
                        holder.dateHint.setVisibility(View.GONE);
                        holder.editLine.setVisibility(View.GONE);
                        holder.valueText.setVisibility(View.VISIBLE);
                        holder.inputField.setEnabled(false);
                        holder.inputField.setSingleLine(false);
                    } else {
                        setupDateFields(holder, position);
                        holder.editLine.setVisibility(View.INVISIBLE);
                        holder.valueText.setVisibility(View.GONE);
                        holder.inputField.setEnabled(true);
                        holder.inputField.setSingleLine(true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            // Editable rows get focus and cursor back, which undoes the non-editable settings of a
            // recycled holder. For date rows, this also undoes the settings made in the typed-row
            // pass above.
            holder.inputField.setCursorVisible(true);
            holder.inputField.setFocusable(true);

            if (fields.get(position).getType() != null) {
                // Number, currency and numeric types switch the keyboard to digits. Other types
                // leave the input type as it was.
                if (fields.get(position).getType().equalsIgnoreCase("number") || fields.get(position).getType().equalsIgnoreCase("currency") || fields.get(position).getType().equalsIgnoreCase("numeric")) {
                    holder.inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
            }
        }

        // Set on every bind so the click handler sees this row's position and holder.
        holder.inputField.setOnClickListener(v -> onFieldClick(position, holder, v));
        try {

            // A saved value applies only when the key is present and non-null. It overrides all
            // prefilled text from above.
            if (savedValues != null && savedValues.get(position, null) != null) {
                // An empty saved string leaves the prefilled text in place, but date rows still
                // try to parse it below.
                if (!savedValues.get(position).equals("")) {
                    holder.inputField.setText(savedValues.get(position));
                }
                // Any exception in this block, from a missing type or a failed parse, ends the
                // restore silently and keeps the text set so far.
                if (fields.get(position).getType().equalsIgnoreCase("date and time") || fields.get(position).getType().equalsIgnoreCase("date")) {
                    // The stored instant is shifted by the local offset and then read in UTC by
                    // fillDateFields. For example, 00:00 UTC in a zone two hours ahead becomes
                    // 02:00 UTC and keeps the same day.
                    long localMillis = toLocalMillis(new DateFormatter().parseStoredDate(savedValues.get(position)).getTime());
                    fillDateFields(holder, new Date(localMillis));
                }
            }
        } catch (Exception e) {
        }
        // valueText mirrors the input's final text. It is only visible for the read-only looks
        // chosen above.
        holder.valueText.setText(holder.inputField.getText());
        try {
            // Links are applied only when valueText is visible. Website and phone links use the
            // link's URL, and the type names are compared case-sensitively.
            if (fields.get(position).getLinkInfo() != null && holder.valueText.getVisibility() == View.VISIBLE) {
                if (fields.get(position).getLinkInfo().getType().equals("website")) {
                    AppUtils.setTextWithLink(context, holder.valueText, fields.get(position).getLinkInfo().getUrl(), fields.get(position).getLinkInfo().getText(), fields.get(position).getLinkInfo().getType());
                    AppUtils.setAccessibilityDescription(holder.valueText, holder.valueText.getText().toString() + " Link");
                } else if (fields.get(position).getLinkInfo().getType().equals("phone")) {
                    AppUtils.setTextWithLink(context, holder.valueText, fields.get(position).getLinkInfo().getUrl(), fields.get(position).getLinkInfo().getText(), fields.get(position).getLinkInfo().getType());
                    AppUtils.setAccessibilityDescription(holder.valueText, holder.valueText.getText().toString() + " Phone Number");
                } else {
                    // Other link types pass the link text as both target and label. Any exception
                    // from the link or accessibility calls is ignored.
                    AppUtils.setTextWithLink(context, holder.valueText, fields.get(position).getLinkInfo().getText(), fields.get(position).getLinkInfo().getText(), fields.get(position).getLinkInfo().getType());
                    AppUtils.setAccessibilityDescription(holder.valueText, holder.valueText.getText().toString() + " Link");
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public FieldViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout. attachToRoot is false because RecyclerView adds the item
        // view itself.
        View item = LayoutInflater.from(context).inflate(R.layout.list_item_card_detail_fill_form, parent, false);
        return new FieldViewHolder(item);
    }

    /**
     * Caches one row's views. setupDateFields moves the day, month and year inputs and the two
     * separators into dateFieldsLayout on each date bind.
     */
    static class FieldViewHolder extends RecyclerView.ViewHolder {
        final TextView headerText;
        final EditText inputField;
        final TextView errorText;
        final LinearLayout cardDetailLayout;
        final View editLine;
        final TextView valueText;
        final TextView dateHint;
        final LinearLayout dateFieldsLayout;
        final EditText dayInput;
        final EditText monthInput;
        final EditText yearInput;
        final TextView firstSeparator;
        final TextView secondSeparator;
        final TextView requiredStar;
        /**
         * Null until the first bind. It holds the input watcher that the next bind must remove.
         */
        TextWatcher inputWatcher;

        /**
         * The fields are looked up once per holder, so later binds only change their state.
         */
        FieldViewHolder(View view) {
            super(view);

            this.cardDetailLayout = view.findViewById(R.id.card_detail_linear);
            this.headerText = view.findViewById(R.id.edit_text_header);
            this.errorText = view.findViewById(R.id.tv_error_text);
            this.inputField = view.findViewById(R.id.edit_text_input);
            this.editLine = view.findViewById(R.id.view_edit_line);
            this.valueText = view.findViewById(R.id.tv_field_value);
            this.dateHint = view.findViewById(R.id.tv_date_format_hint);
            this.dateFieldsLayout = view.findViewById(R.id.layout_date_fields);
            this.dayInput = view.findViewById(R.id.et_dd);
            this.monthInput = view.findViewById(R.id.et_mm);
            this.yearInput = view.findViewById(R.id.et_yyyy);
            this.requiredStar = view.findViewById(R.id.text_view_name_mandatory_star);
            this.firstSeparator = view.findViewById(R.id.tv_date_first_separator);
            this.secondSeparator = view.findViewById(R.id.tv_date_second_separator);
        }
    }

    // Shows each error message under the input whose tag matches the error's field key.
    public void showValidationErrors(List<CardResponse.ErrorInfo> errors) {
        // Each error goes to the first input whose tag equals its field key, and the inner break
        // stops the search after that match. Errors whose key matches no tag are skipped.
        for (CardResponse.ErrorInfo error : errors) {
            // The index counts the null-free input list but also indexes errorViews, which is by
            // position. The two line up only while every row up to that index has been bound.
            for (int i = 0; i < getInputViewList().size(); i++) {
                if (getInputViewList().get(i).getTag() == null) {
                    // An input without a tag matches no error.
                    continue;
                }
                // The tag is cast to String. Tags set in onBindViewHolder come from the field's
                // getTag().
                if (((String) getInputViewList().get(i).getTag()).equals(error.getFieldKey())) {
                    errorViews[i].setText(error.getErrorMessage());
                    errorViews[i].setVisibility(View.VISIBLE);
                    // A matched input gets the red bottom-line background and black text. Neither
                    // is reset here when its error goes away.
                    getInputViewList().get(i).setBackground(context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                    getInputViewList().get(i).setTextColor(context.getResources().getColor(R.color.black_color));
                    break;
                }
            }
        }
    }

    /**
     * Only stores the values and does not trigger a rebind. They take effect on the next
     * onBindViewHolder for each position.
     */
    public void setSavedValues(SparseArray<String> savedValues) {
        this.savedValues = savedValues;
    }

    @Override
    public int getItemCount() {
        // Counts every field, including rows that are bound but hidden.
        return fields.size();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // DatePicker months are 0-based, so the third month arrives as 2 and becomes 3.
        month += 1;
        // Builds an unpadded day-month-year string such as "9-3-" followed by the year, for
        // DateFormatter.toDate to parse.
        StringBuilder selectedDate = new StringBuilder().append(day).append("-").append(month).append("-").append(year);
        Date dateToSet = null;
        try {
            dateToSet = new DateFormatter().toDate(selectedDate.toString());
            // The date is formatted with the focused field's own format and written to the
            // editTexts entry at focusedIndex, which is in bind order.
            editTexts.get(focusedIndex).setText(new DateFormatter().formatDate(dateToSet, fields.get(focusedIndex).getFormat()));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
