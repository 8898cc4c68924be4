/*
 * Turns a request's details map into two parallel label and value lists for a list of rows. It
 * also resolves the fields the request asks for and reports them once to the callback. While it
 * runs, array values are scanned item by item. Items containing "profile." are resolved through
 * FieldValueResolver. Items containing "card." are matched against the card fields stored for the
 * default region, keeping only cards with this adapter's region abbreviation. The resolved values
 * are collected in two maps and handed to the callback, along with whether any card item was seen
 * and whether every card item matched. Binding then reformats labels and strips prefixes and
 * brackets for display.
 */
package adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.id123.responderid.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import text.TextFormatter;

import app.common.FieldValueResolver;
import app.common.AppUtils;

import org.json.JSONArray;

import app.db.DashboardDatabase;

import app.login.EventCallback;



import model.Card;

import prefs.SharedPreferenceData;

import app.common.DateFormatter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class RequestDetailsAdapter extends RecyclerView.Adapter<RequestDetailsAdapter.RequestDetailsViewHolder> {
    private final Context context;
    private final EventCallback callback;
    /**
     * Used only to read the DEFAULT_REGION preference when loading stored card fields.
     */
    private SharedPreferenceData settings;
    private final String regionAbbr;
    /**
     * Parallel to values: index i of each list describes the same row. Both are filled in the
     * map's key iteration order.
     */
    private final ArrayList<String> keys = new ArrayList<>();
    private final ArrayList<String> values = new ArrayList<>();
    /**
     * Keyed by the item text for profile entries, by the stored field name for matched card
     * fields, and by the raw card key with an empty value for card items that matched nothing.
     */
    private final LinkedHashMap<String, Object> cardValues = new LinkedHashMap<>();
    /**
     * Keyed by the original item text, for both profile and card items.
     */
    private final LinkedHashMap<String, Object> profileValues = new LinkedHashMap<>();
    private final Map<String, Object> details;
    /**
     * Cleared as soon as any card item finds no matching card field.
     */
    private boolean complete = true;
    /**
     * Set when any array item contains "card.", whether or not it later matches.
     */
    private boolean hasCard = false;


    public RequestDetailsAdapter(Context context, String regionAbbr, Map<String, Object> details, EventCallback callback) {
        this.context = context;
        this.settings = new SharedPreferenceData();
        this.regionAbbr = regionAbbr;
        this.details = details;
        this.callback = callback;

        // Runs during construction, so the callback fires before any row is bound. An exception
        // escaping populateDetails is printed and swallowed. In that case the callback is not
        // invoked, and keys may hold one more entry than values.
        try {
            populateDetails(details, new DashboardDatabase(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void populateDetails(Map<String, Object> keys, DashboardDatabase db) {
        ArrayList<String> matchedKeyList = new ArrayList<>();
        ArrayList<String> cardKeyList = new ArrayList<>();
        String value;

        for (Object key : keys.keySet()) {

            this.keys.add(key.toString().toUpperCase() + ":");
            // Gson serializes each value to JSON text, so a list value becomes text such as
            // ["profile.first_name","card.badge"], which takes the array branch below.
            value = new Gson().toJson(keys.get(key.toString()));

            if (value.startsWith("[")) {
                ArrayList<String> list = new ArrayList<>();
                // After formatting, brackets and quotes are removed and the text is split on
                // commas, so the example above yields the items profile.first_name and card.badge.
                String[] temp = TextFormatter.format(value).replace("[", "").replace("]", "").replace("\"", "").split(",");

                for (String item : temp) {
                    if(item.contains( "profile." )) {
                        // Resolves the name after "profile." with a date pattern. An empty result
                        // is kept out of list but is still recorded in both maps.
                        String profileValue = FieldValueResolver.resolve("profile:user",
                                item.replace("profile.",""), "MMMM d, yyyy",
                                new DashboardDatabase(context));
                        if(!profileValue.isEmpty()) list.add(profileValue);
                        cardValues.put(item, profileValue);
                        profileValues.put(item, profileValue);

                    } else if(item.contains("card.")) {
                        cardKeyList.add(item);
                        hasCard = true;
                        try {
                            ArrayList<Card> cards;
                            // The stored card JSON is reloaded from the database for every card
                            // item, then deserialized into Card objects.
                            JSONArray array = db.getCardFieldsJson(settings.getString(context, "DEFAULT_REGION"));
                            cards = new Gson().fromJson(
                                    array.toString(),
                                    new TypeToken<ArrayList<Card>>() {}.getType()
                            );
                            // With no region abbreviation, the item is skipped after being added
                            // to cardKeyList. It therefore stays unmatched below and marks the
                            // request incomplete.
                            if (regionAbbr == null) continue;

                            // Reset for each item. A matched field whose value is null records an
                            // empty string, unless an earlier matching field for the same item
                            // already set cardValue.
                            String cardValue = "";

                            for (int i=0; i<cards.size(); i++) {
                                // The region compare ignores case. The field compare trims both
                                // sides and ignores case, so item "card. Badge No" matches a field
                                // named " badge no ".
                                if(cards.get(i).getRegionAbbr().equalsIgnoreCase(regionAbbr)) {
                                    if (item.contains("card.")) {
                                        for (int j=0; j<cards.get(i).getFields().size(); j++) {
                                            String field = cards.get(i).getFields().get(j).getName().trim().toLowerCase();
                                            String itemToCompareInput = item.replace("card.","").trim();
                                            if (field.equalsIgnoreCase(itemToCompareInput.toLowerCase())) {
                                                if (cards.get(i).getFields().get(j).getValue() != null) {
                                                    // Date and date-and-time fields are reformatted to
                                                    // "MMMM d, yyyy". If formatting fails, the error is
                                                    // printed and cardValue keeps its previous value.
                                                    if (cards.get(i).getFields().get(j).getType().equalsIgnoreCase("date and time") ||
                                                            cards.get(i).getFields().get(j).getType().equalsIgnoreCase("date")) {
                                                        try {
                                                            cardValue = new DateFormatter().format(cards.get(i).getFields().
                                                                    get(j).getValue(), "MMMM d, yyyy");
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    } else {
                                                        cardValue = cards.get(i).getFields().get(j).getValue();
                                                    }
                                                }
                                                // Stored trimmed and lower-cased so it can be
                                                // compared with the normalized card keys after the
                                                // loop.
                                                matchedKeyList.add(cards.get(i).getFields().get(j).getName().trim().toLowerCase());
                                                list.add(cardValue);
                                                cardValues.put(cards.get(i).getFields().get(j).getName(), cardValue);
                                                profileValues.put(item, cardValue);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        list.add(item);
                    }
                }

                // Row values keep the raw JSON text with quotes removed and brackets intact, for
                // example [profile.first_name,card.badge]. Binding strips the prefixes and
                // brackets later.
                this.values.add(value.replace("\"", ""));

            } else {
                // A scalar loses any brackets and quotes, so the JSON "Fire Dept" becomes Fire
                // Dept.
                value = value.replace("[", "").replace("]", "");
                this.values.add(value.replace("\"", ""));
            }
        }

        // The matched names are appended, but they always find themselves in matchedKeyList, so
        // only unmatched raw card items trigger the branch below.
        cardKeyList.addAll(matchedKeyList);

        for (int i=0; i < cardKeyList.size(); i++) {
            // Example: for items card.badge and card.rank where only badge matches, matchedKeyList
            // is [badge]. The item card.rank normalizes to rank, is not found, gets an empty entry
            // in cardValues, and clears complete.
            boolean ifNotRelated = !matchedKeyList.contains(cardKeyList.get(i).replace("card.", "").trim().toLowerCase());
            if(ifNotRelated) {
                cardValues.put(cardKeyList.get(i), "");
                complete = false;
            }
        }

        // Hand the collected values to the callback
        callback.onEvent(cardValues, profileValues, hasCard, complete);
    }

    @Override
    public int getItemCount() {
        // The row count covers only the entries for which both a key and a value were filled.
        return Math.min(this.keys.size(), this.values.size());
    }

    @Override
    public void onBindViewHolder(RequestDetailsAdapter.RequestDetailsViewHolder holder, @SuppressLint("RecyclerView") int i) {
        // The row still counts toward getItemCount but shows nothing. The else branch must restore
        // visibility because recycled holders may have been hidden.
        if (this.keys.get(i).equalsIgnoreCase("RESPONSEFORMAT:")) {
            holder.keyView.setVisibility(View.GONE);
            holder.valueView.setVisibility(View.GONE);
        } else {
            holder.keyView.setVisibility(View.VISIBLE);
            holder.valueView.setVisibility(View.VISIBLE);
            // Matches any key containing REQUESTED:, so FIELDSREQUESTED: becomes FIELDSREQUESTED
            // DATA:. This label is not title-cased.
            if(this.keys.get(i).contains("REQUESTED:")) {
                // adds space before DATA: string
                String newKey = this.keys.get(i).replace(":", "") + " DATA:";
                holder.keyView.setText(newKey);

            } else if(this.keys.get(i).contains("CALLBACKURL:")) {
                holder.keyView.setText(AppUtils.toTitleCase("CALLBACK URL:"));
            } else {
                holder.keyView.setText(AppUtils.toTitleCase(this.keys.get(i)));
            }

            String data = "";
            // Example: [profile.first_name,card.badge] loses "profile." and the brackets. Because
            // it still contains "card.", each comma-separated item loses "card.", giving
            // first_name,badge.
            if(this.values.get(i).contains("profile.") || this.values.get(i).contains("card.")) {
                String value = this.values.get(i).replace("profile.","")
                        .replace("[", "")
                        .replace("]", "");
                String[] temp = value.split(",");
                ArrayList<String> list = new ArrayList<>();
                if(value.contains("card.")) {
                    for (String item : temp) {
                        list.add(item.replace("card.", ""));
                    }
                } else {
                    list.addAll(Arrays.asList(temp));
                }

                data = TextUtils.join(",", list);
            } else {
                // An empty value clears the text and returns early, skipping TextFormatter.
                if (AppUtils.isEmptyOrNull(this.values.get(i))) {
                    holder.valueView.setText("");
                    return;
                } else {
                    data = this.values.get(i).replace("[", "").replace("]", "");
                }
            }

            holder.valueView.setText(TextFormatter.format(data));
        }
    }

    @Override
    public RequestDetailsAdapter.RequestDetailsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_request_details, parent, false);
        return new RequestDetailsAdapter.RequestDetailsViewHolder(view);
    }

    static class RequestDetailsViewHolder extends RecyclerView.ViewHolder {

        final TextView keyView;
        final TextView valueView;

        RequestDetailsViewHolder(View itemView) {
            super(itemView);
            this.keyView = itemView.findViewById(R.id.text_key_of_request_details);
            this.valueView = itemView.findViewById(R.id.text_value_of_request_details);
        }
    }
}
