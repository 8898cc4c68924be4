/*
 * Keeps a local SQLite cache of per-region user profiles, cards, card field JSON, devices,
 * notifications, card invitations, image bytes, sign-on tokens and region endpoints, and reads it
 * back as model objects. Writers turn model objects into ContentValues rows, most of them tagged
 * with a region string, and readers run a query, walk the cursor, copy columns into fresh objects
 * and close the cursor. Several readers take the region from the DEFAULT_REGION shared preference
 * rather than from a parameter, so they follow whatever region is stored there at call time.
 * onCreate defines the tables, and raising the version passed to the constructor makes onUpgrade
 * drop them all and rebuild them empty. Card rows are appended with no uniqueness rule on card_id,
 * so the card readers sort and then drop repeated ids through filterSameIds.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import region.RegionDomains;

import com.dorbedex.dorbedex.Id123Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import app.common.AppUtils;
import app.common.TextUtils2;


import org.json.JSONArray;

import model.Card;
import model.Device;
import model.UserInfo;


import invitation.CardInvitation;

import prefs.SharedPreferenceData;

import app.notification.model.Notification;
import app.regions.Region;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

public class DashboardDatabase extends SQLiteOpenHelper {

    /**
     * The framework opens the file lazily, on the first getReadableDatabase or getWritableDatabase
     * call, creating it through onCreate if it is missing; raising the version number given here
     * makes that open call onUpgrade, which wipes and recreates every table.
     */
    public DashboardDatabase(Context context){
        super(context, "iDee.db", null, 36);
    }


    /**
     * Returns the stored regions whose abbreviation is in the list. A null or empty list skips the
     * query entirely and returns an empty list, which also avoids building an empty IN clause.
     * Results follow the table's row order, not the input order, and abbreviations with no stored
     * row are simply absent from the result.
     */
    public ArrayList<Region> findRegionsByAbbrs(ArrayList<String> regions) {
        ArrayList<Region> paramRegions = new ArrayList<>();
        if(regions != null && !regions.isEmpty()) {
            StringBuilder in = new StringBuilder();
            ArrayList<String> args = new ArrayList<>();
            // One placeholder is written per abbreviation so the values are bound rather than
            // pasted into the SQL: for US and CA the clause becomes (?,?) with the arguments US
            // and CA.
            in.append("(");
            for (String r: regions) {
                in.append("?,");
                args.add(String.valueOf(r));
            }

            // Removes the trailing comma the loop leaves behind, turning "(?,?," into "(?,?"
            // before the closing parenthesis is added.
            in.deleteCharAt(in.length()-1);
            in.append(")");
            SQLiteDatabase db = getReadableDatabase();
            Cursor c= db.rawQuery("select * from iDeeRegion where abbr in " + in, args.toArray(new String[0]));
            // moveToFirst returns false on an empty result, so the loop body runs only when rows
            // exist; this guard-then-walk pattern repeats in every reader below.
            if(c.moveToFirst()){
                while(!c.isAfterLast()){
                    Region row = new Region();
                    row.setAbbr(c.getString(c.getColumnIndex("abbr")));
                    row.setName(c.getString(c.getColumnIndex("name")));
                    // RegionDomains takes the web domain first and the API domain second, the
                    // reverse of the column order in the region table.
                    RegionDomains d = new RegionDomains(
                            c.getString(c.getColumnIndex("web_domain")),
                            c.getString(c.getColumnIndex("api_domain")));
                    row.setDomains(d);
                    row.setAbbr(c.getString(c.getColumnIndex("abbr")));
                    paramRegions.add(row);
                    c.moveToNext();
                }
            }
            // Closing releases the cursor's window; the database connection itself stays open for
            // later calls on this helper.
            if (!c.isClosed()) {
                c.close();
            }
        }
        return paramRegions;
    }

    /**
     * Returns each stored token once, ordered while ignoring case. Tokens that differ only in case
     * count as one, and the TreeSet keeps whichever arrived first from the cursor: beta, Alpha,
     * ALPHA gives [Alpha, beta]. Exceptions are printed rather than thrown; if one occurs before
     * the set exists, the result is an empty list.
     */
    public ArrayList<String> getSsoTokens(){
        Set<String> sortedSet = null;
        try {
            ArrayList<String> tokens = new ArrayList<>();
            SQLiteDatabase db = getReadableDatabase();
            Cursor c= db.rawQuery("select token from iDeeSSODetails", null);
            if(c.moveToFirst()){
                while(!c.isAfterLast()){
                    tokens.add(c.getString(0));
                    c.moveToNext();
                }
            }
            if (!c.isClosed()) {
                c.close();
            }
            sortedSet = new TreeSet<>((o1, o2) ->
            {
                String a = o1;
                String b = o2;
                return a.compareToIgnoreCase(b);
            });
            sortedSet.addAll(tokens);
        }catch (Exception e){
            e.printStackTrace();
        }
        return sortedSet == null ? new ArrayList<>() : new ArrayList<>(sortedSet);
    }

    /**
     * Counts every row of the named table. The name is pasted into the SQL text, so it must be one
     * of the tables created in onCreate, or rawQuery throws. count(*) always yields exactly one
     * row, so the loop assigns once and an empty table gives 0. The synchronized block only
     * excludes other blocks that lock this same helper instance.
     */
    public int countRows(String tableName){
        int count = 0;
        synchronized(this) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c= db.rawQuery("select count(*) from "+tableName, null);
            if(c.moveToFirst()){
                while(!c.isAfterLast()){
                    count = c.getInt(0);
                    c.moveToNext();
                }
            }
            if (!c.isClosed()) {
                c.close();
            }
        }
        return count;
    }

    /**
     * Rebuilds the cards of a region from the field JSON stored by saveCardFieldsJson instead of
     * from the card table; Gson fills one Card per array element by field name. When the region
     * has no JSON, getCardFieldsJson returns null and the toString call throws, which, like a
     * parse error, is printed and leaves an empty list.
     */
    public ArrayList<Card> getCardsFromJson(String region){
        ArrayList<Card> cardList = new ArrayList<>();
        try {
            JSONArray jsonArray = getCardFieldsJson(region);
            Gson gson = new Gson();
            ArrayList<Card> cardListJson = gson.fromJson(jsonArray.toString(), new TypeToken<ArrayList<Card>>() {
            }.getType());
            cardList.clear();
            cardList.addAll(cardListJson);

            //Let's Filter same card ID'S
            ArrayList<Card> uniqueCards = filterSameIds(cardList);
            // Replaces the parsed list with its filtered copy, so for repeated ids the first card
            // in array order is the one returned.
            cardList.clear();
            cardList.addAll(uniqueCards);
        }catch (Exception e){
            e.printStackTrace();
        }
        return cardList;
    }


    /**
     * Reads one column of the SSO row whose token matches. The column name is concatenated into
     * the query, so it must be one of iid, token, email, token_status, token_time_stamp or state;
     * only the token is bound. Returns null when no row matches, and if several rows share the
     * token the last one read wins.
     */
    public String  getSsoField(String token, String field){
        SQLiteDatabase db = getReadableDatabase();
        String ret = null;
        Cursor c= db.rawQuery("select "+field+" from iDeeSSODetails WHERE token = ?", new String[]{token});
        if(c.moveToFirst()){
            while(!c.isAfterLast()){
                ret = c.getString(0);
                c.moveToNext();
            }
        }
        if (!c.isClosed()) {
            c.close();
        }
        return ret;
    }


    /**
     * iid is the primary key of the SSO table, so at most one row matches and null means none did.
     * The iid is passed as a bind argument, and Android rejects a null bind argument with an
     * IllegalArgumentException, so callers have to pass a non-null value.
     */
    public String  getTokenByIid(String iid){
        SQLiteDatabase db = getReadableDatabase();
        String token = null;
        Cursor c= db.rawQuery("select token from iDeeSSODetails WHERE iid = ?", new String[]{iid});
        if(c.moveToFirst()){
            while(!c.isAfterLast()){
                token = c.getString(0);
                c.moveToNext();
            }
        }
        if (!c.isClosed()) {
            c.close();
        }
        return token;
    }

    /**
     * Region is UNIQUE in the profile table, so this gives that region's primary e-mail, or ""
     * when the region has no profile; a row holding a null e-mail returns null. String.valueOf
     * turns a null region into the text "null", which avoids the null-bind exception and normally
     * matches nothing.
     */
    public String getUserEmail(String region){
        SQLiteDatabase db = getReadableDatabase();
        String email = "";
        Cursor c= db.rawQuery("select * from iDeeDashboardUserInfo where region = ?", new String[]{String.valueOf(region)});
        if(c.moveToFirst()){
            while(!c.isAfterLast()){
                email = c.getString(c.getColumnIndex("user_email"));
                c.moveToNext();
            }
        }
        if (!c.isClosed()) {
            c.close();
        }
        return email;
    }


    /**
     * Maps every card row stored for the region, barcode and expiration columns included, orders
     * them by card_last_update descending and only then drops repeated ids. Because filterSameIds
     * keeps the first occurrence, sorting first means the copy with the largest last-update string
     * survives: rows c1 with "b" and c1 with "a" leave only the c1 row with "b".
     */
    public ArrayList<Card> getCardsByRegion(String region){
        ArrayList<Card> cardList = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c= db.rawQuery("select * from iDeeDashboardCardInfo where region = ?", new String[]{String.valueOf(region)});
        if(c.moveToFirst()){
            while(!c.isAfterLast()){
                Card row = new Card();
                row.setName(c.getString(c.getColumnIndex("card_name")));
                row.setTempId(c.getString(c.getColumnIndex("card_tempId")));
                row.setApiToken(c.getString(c.getColumnIndex("card_apiToken")));
                row.setId(c.getString(c.getColumnIndex("card_id")));
                row.setType(c.getString(c.getColumnIndex("card_type")));
                row.setOrganization(c.getString(c.getColumnIndex("card_organization")));
                row.setTitle(c.getString(c.getColumnIndex("card_title")));
                row.setUrl(c.getString(c.getColumnIndex("card_url")));
                row.setFeedBack(c.getString(c.getColumnIndex("card_feed_back")));
                row.setBarCodeImageUrl(c.getString(c.getColumnIndex("card_bar_code_image_url")));
                row.setBarCodeType(c.getString(c.getColumnIndex("card_bar_code_type")));
                row.setTermsUrl(c.getString(c.getColumnIndex("card_terms_url")));
                row.setCredential(c.getString(c.getColumnIndex("card_credential")));
                row.setCreatedAt(c.getString(c.getColumnIndex("card_created_at")));
                row.setExpired(c.getString(c.getColumnIndex("card_expired")));
                row.setExpirationDate(c.getString(c.getColumnIndex("card_expiration_date")));
                row.setExpirationTimeZone(c.getString(c.getColumnIndex("card_expiration_time_zone")));
                row.setLastUpdate(c.getString(c.getColumnIndex("card_last_update")));
                // Boolean.parseBoolean returns true only for the text "true" in any letter case;
                // null or any other stored text gives false.
                row.setEditable(Boolean.parseBoolean(c.getString(c.getColumnIndex("card_editable"))));
                cardList.add(row);
                c.moveToNext();
            }
        }
        if (!c.isClosed()) {
            c.close();
        }

        //Let's Sort list by last update date
        Collections.sort(cardList, (v1, v2) -> {
            // Compares last-update strings lexically with the larger one first; if either card
            // lacks a value, the pair counts as equal. Collections.sort is stable, so cards that
            // compare equal keep their cursor order.
            if(v2.getLastUpdate() != null && v1.getLastUpdate() != null) {
                return v2.getLastUpdate().compareTo(v1.getLastUpdate());
            }
            return 0;
        });

        //Let's Filter Duplicates
        return filterSameIds(cardList);
    }

    /**
     * Keeps the first card for each id, ignoring case, in list order. Cards without an id are kept.
     */
    public static ArrayList<Card> filterSameIds(List<Card> cards) {
        // CASE_INSENSITIVE_ORDER makes "A1" and "a1" the same key, and add returns false on a
        // repeat, so for ids a1, A1, null, b the result keeps the a1 card, the null-id card and
        // the b card.
        Set<String> seenIds = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        ArrayList<Card> unique = new ArrayList<>();
        for (Card card : cards) {
            if (card.getId() == null || seenIds.add(card.getId())) {
                unique.add(card);
            }
        }
        return unique;
    }

    /**
     * Reads a blob column from the profile row of the region named by the DEFAULT_REGION
     * preference, not from a caller-chosen region. The column name comes from the caller and must
     * exist in the profile table, since getColumnIndex gives -1 for an unknown name. Returns null
     * when that region has no row or the column holds null.
     */
    public byte[] getUserInfoBlob(String column){
        SQLiteDatabase db = getReadableDatabase();
        String region = new SharedPreferenceData().getString(Id123Application.Companion.getInstance(), "DEFAULT_REGION");
        byte[] blob = null;
        Cursor c= db.rawQuery("select * from iDeeDashboardUserInfo where region = ?", new String[]{String.valueOf(region)});
        if(c.moveToFirst()){
            while(!c.isAfterLast()){
                blob = c.getBlob(c.getColumnIndex(column));
                c.moveToNext();
            }
        }
        if (!c.isClosed()) {
            c.close();
        }
        return blob;
    }

    /**
     * Counts the card rows stored for one region, repeats included, since saveCards only appends;
     * the count can therefore exceed the size of the deduplicated list from getCardsByRegion. A
     * null region is bound as the text "null".
     */
    public int countCardsInRegion(String region) {
        int count = 0;
        synchronized(this) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c= db.rawQuery("select count(*) from iDeeDashboardCardInfo where region = ?", new String[]{String.valueOf(region)});
            if(c.moveToFirst()){
                while(!c.isAfterLast()){
                    count = c.getInt(0);
                    c.moveToNext();
                }
            }
            if (!c.isClosed()) {
                c.close();
            }
        }
        return count;
    }


    /**
     * Same preference-driven lookup as getUserInfoBlob but returning text: "" means the preferred
     * region has no profile row, while null means the row exists and the column is null.
     */
    public String getUserInfoString(String column) {
        SQLiteDatabase db = getReadableDatabase();
        String region = new SharedPreferenceData().getString(Id123Application.Companion.getInstance(), "DEFAULT_REGION");
        String output = "";
        Cursor c= db.rawQuery("select * from iDeeDashboardUserInfo where region = ?", new String[]{String.valueOf(region)});
        if(c.moveToFirst()){
            while(!c.isAfterLast()){
                output = c.getString(c.getColumnIndex(column));
                c.moveToNext();
            }
        }
        if (!c.isClosed()) {
            c.close();
        }
        return output;
    }

    /**
     * Builds a UserInfo from the profile row of the region stored in the given preference object
     * under DEFAULT_REGION, or returns null when that region has no row. Gender, country name and
     * photo bytes, which saveUserInfo writes, are not read back here. Because region is UNIQUE at
     * most one row matches; a new object is made per row, so the last row would win if more
     * existed.
     */
    public UserInfo getUserInfo(SharedPreferenceData sharedPreferenceData) {
        SQLiteDatabase db = getReadableDatabase();
        Context appContext = Id123Application.Companion.getAppContext();
        String region = sharedPreferenceData.getString(appContext, "DEFAULT_REGION");
        UserInfo userInfo = null;
        Cursor c= db.rawQuery("select * from iDeeDashboardUserInfo where region = ?", new String[]{String.valueOf(region)});
        if(c.moveToFirst()){
            while(!c.isAfterLast()){
                userInfo = new UserInfo();
                userInfo.setFullName(c.getString(c.getColumnIndex("full_name")));
                userInfo.setFirstName(c.getString(c.getColumnIndex("first_name")));
                userInfo.setLastName(c.getString(c.getColumnIndex("last_name")));
                userInfo.setDob(c.getString(c.getColumnIndex("user_dob")));
                userInfo.setStreet(c.getString(c.getColumnIndex("user_street")));
                userInfo.setCity(c.getString(c.getColumnIndex("user_city")));
                userInfo.setZip(c.getString(c.getColumnIndex("user_zip")));
                userInfo.setState(c.getString(c.getColumnIndex("user_state")));
                userInfo.setCountryCode(c.getString(c.getColumnIndex("user_country_code")));
                userInfo.setCountryShortName(c.getString(c.getColumnIndex("user_country_short_name")));
                userInfo.setPhoto(c.getString(c.getColumnIndex("user_photo")));
                userInfo.setEmail(c.getString(c.getColumnIndex("user_email")));
                userInfo.setPhone(c.getString(c.getColumnIndex("user_phone")));
                userInfo.setRegion(c.getString(c.getColumnIndex("region")));
                userInfo.setPhoneCountryShortName(c.getString(c.getColumnIndex("user_phone_country_short_name")));
                userInfo.setToken(c.getString(c.getColumnIndex("user_token")));
                // alternate_emails is handed to setAlternateEmails as the raw stored text, which
                // saveUserInfo wrote with Gson.
                userInfo.setAlternateEmails(c.getString(c.getColumnIndex("alternate_emails")));
                c.moveToNext();
            }
        }
        if (!c.isClosed()) {
            c.close();
        }
        return userInfo;
    }

    /**
     * Appends one row per card, each tagged with the given region. The card table has no unique
     * key apart from its autoincrement column, so saving the same card again adds a second row;
     * readers cope by sorting and calling filterSameIds, and deleteRegionRows or clearTable remove
     * old rows. Each insert is its own statement, so a failure partway leaves the earlier cards
     * stored, and insert results are not checked.
     */
    public void saveCards(ArrayList<Card> cardList, String region) {
        for (int i = 0; i < cardList.size(); i++) {
            // getWritableDatabase hands back the helper's cached connection while it is open, so
            // fetching it on each pass opens nothing new after the first.
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("card_name", cardList.get(i).getName());
            values.put("card_tempId", cardList.get(i).getTempId());
            values.put("card_apiToken", cardList.get(i).getApiToken());
            values.put("card_id", cardList.get(i).getId());
            values.put("card_type", cardList.get(i).getType());
            values.put("card_organization", cardList.get(i).getOrganization());
            values.put("card_title", cardList.get(i).getTitle());
            values.put("card_url", cardList.get(i).getUrl());
            values.put("card_feed_back", cardList.get(i).getFeedBack());
            values.put("card_bar_code_image_url", cardList.get(i).getBarCodeImageUrl());
            values.put("card_bar_code_type", cardList.get(i).getBarCodeType());
            values.put("card_terms_url", cardList.get(i).getTermsUrl());
            values.put("card_credential", cardList.get(i).getCredential());
            values.put("card_created_at", cardList.get(i).getCreatedAt());
            values.put("card_expired", cardList.get(i).getExpired());
            values.put("card_expiration_date", cardList.get(i).getExpirationDate());
            values.put("card_expiration_time_zone", cardList.get(i).getExpirationTimeZone());
            values.put("card_last_update", cardList.get(i).getLastUpdate());
            values.put("card_editable", cardList.get(i).getEditable());
            values.put("region", region);
            db.insert("iDeeDashboardCardInfo", null, values);
        }
    }

    /**
     * card_invitation_id is UNIQUE, and plain insert reports a constraint conflict by returning -1
     * rather than throwing, so an invitation already stored keeps its old row and the new values
     * for it are dropped. Invitations in other regions are all written to the same table.
     */
    public void saveCardInvitations(ArrayList<CardInvitation> cardInvitations) {
        for (int i = 0; i < cardInvitations.size(); i++) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("card_invitation_id", cardInvitations.get(i).getId());
            values.put("card_invitation_template_id", cardInvitations.get(i).getTemplateId());
            values.put("card_invitation_institution_name", cardInvitations.get(i).getInstitutionName());
            values.put("card_invitation_institution_id", cardInvitations.get(i).getInstitutionId());
            values.put("card_invitation_email", cardInvitations.get(i).getEmail());
            values.put("card_invitation_link", cardInvitations.get(i).getLink());
            values.put("card_invitation_status", cardInvitations.get(i).getStatus());
            values.put("card_invitation_sent_on", cardInvitations.get(i).getSentOn());
            values.put("card_invitation_expiration_date", cardInvitations.get(i).getExpirationDate());
            // A null or empty region is stored as "US", so every invitation row carries a region.
            values.put("region",(cardInvitations.get(i).getRegion() == null || cardInvitations.get(i).getRegion().equals("")) ? "US" : cardInvitations.get(i).getRegion());
            // String.valueOf stores the meta object's toString form, and the text "null" when meta
            // is null; getCardInvitations reads it back as that text.
            values.put("card_invitation_meta", String.valueOf(cardInvitations.get(i).getMeta()));
            db.insert("iDeeDashboardCardInvitationInfo", null, values);
        }
    }

    //Storing Card fields json
    public void saveCardFieldsJson(JsonArray cardFieldJsonArray, String region) {
        // Each call appends another row for the region without removing earlier ones;
        // getCardFieldsJson reads all of them and keeps the last that parses, so a new array takes
        // effect only if it comes last in the cursor.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("field_Json_array", cardFieldJsonArray.toString());
        values.put("region", region);
        db.insert("iDeeDashboardCardFieldsJsonInfo", null, values);
    }

    /**
     * Appends one row per device tagged with the region. The device table has no unique column
     * besides its autoincrement id, so saving the same list twice doubles the rows, and
     * countDevices grows with it, unless the rows are cleared first.
     */
    public void saveDevices(ArrayList<Device> deviceList, String region) {
        for (int i = 0; i < deviceList.size(); i++) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("device_make", deviceList.get(i).getMake());
            values.put("device_model", deviceList.get(i).getModel());
            values.put("device_type", deviceList.get(i).getType());
            values.put("device_registered", deviceList.get(i).getRegistered());
            values.put("device_id", deviceList.get(i).getId());
            values.put("region", region);
            db.insert("iDeeDashboardDeviceInfo", null, values);
        }
    }

    /**
     * card_id is the primary key of the barcode cache, so CONFLICT_REPLACE keeps one row per card
     * and overwrites its URL and bytes. The "" + prefix turns a null id or URL into the text
     * "null". Closing here shuts the helper's connection; the next getReadableDatabase or
     * getWritableDatabase call opens it again.
     */
    public void saveBarCodeImage(String cardId, String url, byte[] image) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("card_id", ""+cardId);
        values.put("barcode_photo_url", ""+url);
        // The bytes go into a column declared text; SQLite keeps BLOB values unconverted under
        // text affinity, so getBarCodeImageBytes can read them back with getBlob.
        values.put("barcode_image_url_byte_array", image);
        db.insertWithOnConflict("iDeeDashboardBarCodeImageCache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }



    /**
     * Same one-row-per-card replace scheme as saveBarCodeImage, for the card picture cache that
     * getCardImageBytes and getCardPhotoUrl read.
     */
    public void saveCardImage(String cardId, String url, byte[] image) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("card_id", ""+cardId);
        values.put("photo_url", ""+url);
        values.put("image_url_byte_array", image);
        db.insertWithOnConflict("iDeeDashboardCardImageCache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    /**
     * Scans every card row of every region and matches the id in Java with equalsIgnoreCase, so
     * "C1" finds a stored "c1" and a null cardId matches nothing. Repeated rows for the same id
     * all come back, with the larger last-update string first. Barcode, expiration and expired
     * fields are not copied into these cards.
     */
    public ArrayList<Card> getCardById(String cardId) {
        ArrayList<Card> cardList = new ArrayList<Card>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("select * from iDeeDashboardCardInfo", null);
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                Card card = new Card();
                String card_id = c.getString(c.getColumnIndex("card_id"));
                if(card_id != null && card_id.equalsIgnoreCase(cardId)) {
                    card.setName(c.getString(c.getColumnIndex("card_name")));
                    card.setTempId(c.getString(c.getColumnIndex("card_tempId")));
                    card.setApiToken(c.getString(c.getColumnIndex("card_apiToken")));
                    card.setId(c.getString(c.getColumnIndex("card_id")));
                    card.setType(c.getString(c.getColumnIndex("card_type")));
                    card.setOrganization(c.getString(c.getColumnIndex("card_organization")));
                    card.setTitle(c.getString(c.getColumnIndex("card_title")));
                    card.setUrl(c.getString(c.getColumnIndex("card_url")));
                    card.setFeedBack(c.getString(c.getColumnIndex("card_feed_back")));
                    card.setTermsUrl(c.getString(c.getColumnIndex("card_terms_url")));
                    card.setCredential(c.getString(c.getColumnIndex("card_credential")));
                    card.setCreatedAt(c.getString(c.getColumnIndex("card_created_at")));
                    card.setLastUpdate(c.getString(c.getColumnIndex("card_last_update")));
                    card.setEditable(Boolean.parseBoolean(c.getString(c.getColumnIndex("card_editable"))));
                    cardList.add(card);
                    Collections.sort(cardList, (o1, o2) -> {
                        if(o2.getLastUpdate() != null && o1.getLastUpdate() != null) {
                            return o2.getLastUpdate().compareTo(o1.getLastUpdate());
                        }
                        return 0;
                    });
                }
                c.moveToNext();
            }
        }
        if (!c.isClosed()) {
            c.close();
        }
        return cardList;
    }


    /**
     * card_id is the primary key of the logo cache, so CONFLICT_REPLACE keeps one logo URL and
     * byte array per card; nulls are stored as the text "null" and the connection is closed
     * afterwards.
     */
    public void saveCardLogoImage(String cardId, String url, byte[] image) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("card_id", ""+cardId);
        values.put("logo_photo_url", ""+url);
        values.put("logo_photo_url_byte_array", image);
        db.insertWithOnConflict("iDeeDashboardCardImageLogoCache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    /**
     * Same full scan and partial copy as getCardById, but matched on card_tempId, ignoring case;
     * cards without a temp id never match.
     */
    public ArrayList<Card> getCardByTempId(String tempId) {
        ArrayList<Card> cardList = new ArrayList<Card>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("select * from iDeeDashboardCardInfo", null);
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                Card card = new Card();
                String card_temp_Id = c.getString(c.getColumnIndex("card_tempId"));
                if(card_temp_Id != null && card_temp_Id.equalsIgnoreCase(tempId)) {
                    card.setName(c.getString(c.getColumnIndex("card_name")));
                    card.setTempId(c.getString(c.getColumnIndex("card_tempId")));
                    card.setApiToken(c.getString(c.getColumnIndex("card_apiToken")));
                    card.setId(c.getString(c.getColumnIndex("card_id")));
                    card.setType(c.getString(c.getColumnIndex("card_type")));
                    card.setOrganization(c.getString(c.getColumnIndex("card_organization")));
                    card.setTitle(c.getString(c.getColumnIndex("card_title")));
                    card.setUrl(c.getString(c.getColumnIndex("card_url")));
                    card.setFeedBack(c.getString(c.getColumnIndex("card_feed_back")));
                    card.setTermsUrl(c.getString(c.getColumnIndex("card_terms_url")));
                    card.setCredential(c.getString(c.getColumnIndex("card_credential")));
                    card.setCreatedAt(c.getString(c.getColumnIndex("card_created_at")));
                    card.setLastUpdate(c.getString(c.getColumnIndex("card_last_update")));
                    card.setEditable(Boolean.parseBoolean(c.getString(c.getColumnIndex("card_editable"))));
                    cardList.add(card);
                    Collections.sort(cardList, (o1, o2) -> {
                        if(o2.getLastUpdate() != null && o1.getLastUpdate() != null) {
                            return o2.getLastUpdate().compareTo(o1.getLastUpdate());
                        }
                        return 0;
                    });
                }
                c.moveToNext();
            }
        }
        if (!c.isClosed()) {
            c.close();
        }
        return cardList;
    }


    /**
     * iid is the primary key, so saving again for an iid replaces its token, state, e-mail, status
     * and time stamp in one row. Each value gets a "" prefix, so nulls are stored as the text
     * "null" and the columns never hold SQL NULL; tokens written this way are therefore never null
     * when getSsoTokens sorts them. The connection is closed afterwards and reopens on next use.
     */
    public void saveSsoDetails(String iid, String token, String state, String email, String tokenStatus, String tokenTimeStamp) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("iid", ""+iid);
        values.put("token", ""+token);
        values.put("state", "" + state);
        values.put("email", "" + email);
        values.put("token_status", "" + tokenStatus);
        values.put("token_time_stamp", "" + tokenTimeStamp);
        db.insertWithOnConflict("iDeeSSODetails", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }


    /**
     * Returns every stored invitation from all regions in table order, each carrying its region
     * and its meta as the text saveCardInvitations wrote.
     */
    public ArrayList<CardInvitation> getCardInvitations() {
        ArrayList<CardInvitation> cardInvitation = new ArrayList<CardInvitation>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c= db.rawQuery("select * from iDeeDashboardCardInvitationInfo", null);
        if(c.moveToFirst()){
            while(!c.isAfterLast()){
                CardInvitation ci = new CardInvitation();
                ci.setId(c.getString(c.getColumnIndex("card_invitation_id")));
                ci.setTemplateId(c.getString(c.getColumnIndex("card_invitation_template_id")));
                ci.setInstitutionName(c.getString(c.getColumnIndex("card_invitation_institution_name")));
                ci.setInstitutionId(c.getString(c.getColumnIndex("card_invitation_institution_id")));
                ci.setEmail(c.getString(c.getColumnIndex("card_invitation_email")));
                ci.setLink(c.getString(c.getColumnIndex("card_invitation_link")));
                ci.setStatus(c.getString(c.getColumnIndex("card_invitation_status")));
                ci.setSentOn(c.getString(c.getColumnIndex("card_invitation_sent_on")));
                ci.setExpirationDate(c.getString(c.getColumnIndex("card_invitation_expiration_date")));
                ci.setMeta(c.getString(c.getColumnIndex("card_invitation_meta")));
                ci.setRegion(c.getString(c.getColumnIndex("region")));
                cardInvitation.add(ci);
                c.moveToNext();
            }
        }
        if (!c.isClosed()) {
            c.close();
        }
        return cardInvitation;
    }

    /**
     * notification_id is UNIQUE, so CONFLICT_REPLACE deletes a row with the same id and inserts
     * the new one. That also resets notification_read_local to the server's read value, discarding
     * a mark set through updateNotificationReadLocal before this save.
     */
    public void saveNotifications(ArrayList<Notification> notifications, String region) {
        for (int i = 0; i < notifications.size(); i++) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("notification_id", notifications.get(i).getId());
            values.put("notification_title", notifications.get(i).getTitle());
            values.put("notification_message", notifications.get(i).getMessage());
            values.put("notification_full_message", notifications.get(i).getFullMessage());
            values.put("notification_view_url_option", notifications.get(i).getViewUrlOption());
            values.put("notification_redirect_url", notifications.get(i).getRedirectUrl());
            values.put("notification_read", notifications.get(i).getRead());
            // Both read columns start from the server value; only the local one is changed later,
            // by updateNotificationReadLocal.
            values.put("notification_read_local", notifications.get(i).getRead());
            values.put("notification_send_at", notifications.get(i).getSendAt());
            values.put("notification_read_at", notifications.get(i).getReadAt());
            values.put("notification_media", notifications.get(i).getMedia());
            values.put("region", region);
            db.insertWithOnConflict("iDeeDashboardNotificationInfo", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    //Storing Regions
    public void saveRegions(List<Region> regions) {
        // abbr is the primary key of the region table, so each region replaces any stored row with
        // the same abbreviation. getDomains() must be non-null, or the loop stops with an
        // exception and only the regions before it stay saved.
        for (int i = 0; i < regions.size(); i++) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("abbr", regions.get(i).getAbbr());
            values.put("name", regions.get(i).getName());
            values.put("api_domain", regions.get(i).getDomains().getApiDomain());
            values.put("web_domain", regions.get(i).getDomains().getWebDomain());
            db.insertWithOnConflict("iDeeRegion", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    //Storing user information to UserInfo Table in sqLite
    public void saveUserInfo(UserInfo userInfo, byte[] image, String region) {
        // Region is UNIQUE, so CONFLICT_REPLACE leaves one profile per region: saving for a stored
        // region deletes its old row and inserts the new one under a fresh column_user_id. A null
        // or empty region falls back to the DEFAULT_REGION preference. Any exception, for example
        // from a null userInfo, is printed and nothing is saved.
        try {
            if(region == null || region.equals("")) {
                region = new SharedPreferenceData().getString(Id123Application.Companion.getAppContext(), "DEFAULT_REGION");
            }
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("user_photo_byte_array", image);
            values.put("full_name", userInfo.getFullName());
            values.put("first_name", userInfo.getFirstName());
            values.put("last_name", userInfo.getLastName());
            values.put("user_gender", TextUtils2.capitalize(userInfo.getGender()));
            values.put("user_dob", userInfo.getDob());
            values.put("user_street", userInfo.getStreet());
            values.put("user_city", TextUtils2.capitalize(userInfo.getCity()));
            values.put("user_zip", userInfo.getZip());
            values.put("user_state", userInfo.getState());
            // The country name column is derived from the country code through AppUtils instead of
            // being taken from the UserInfo, and gender and city are capitalized before storage.
            values.put("user_country", AppUtils.getCountryNameForCode(userInfo.getCountryCode()));
            values.put("user_country_code", userInfo.getCountryCode());
            values.put("user_photo", userInfo.getPhoto());
            values.put("user_email", userInfo.getEmail());
            values.put("user_phone", userInfo.getPhone());
            values.put("user_country_short_name", userInfo.getCountryShortName());
            values.put("user_phone_country_short_name", userInfo.getPhoneCountryShortName());
            values.put("user_token", userInfo.getToken());
            // The alternate e-mails are kept as a JSON array, which getAllEmails and getUserInfo parse.
            values.put("alternate_emails", new Gson().toJson(userInfo.getAlternateEmails()));
            values.put("region", region);
            db.insertWithOnConflict("iDeeDashboardUserInfo", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The card_id of every stored card row, over all regions, in table order. Repeated rows give
     * repeated ids.
     */
    public ArrayList<String> getCardIds() {
        ArrayList<String> cardIds = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("select card_id from iDeeDashboardCardInfo", null);
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                // A row whose card_id is SQL NULL adds a null entry to the list.
                cardIds.add(c.getString(0));
                c.moveToNext();
            }
        }
        if (!c.isClosed()) {
            c.close();
        }
        return cardIds;
    }

    //Method which giving if particular card exists or not
    public boolean hasCard(String cardId) {
        // Walks every card row of every region instead of filtering in SQL, so the match ignores
        // case: "C1" reports true for a stored "c1". The loop keeps going after a hit, which does
        // not change the result; a null cardId gives false.
        boolean hasRows = false;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c= db.rawQuery("select * from iDeeDashboardCardInfo", null);
        if(c.moveToFirst()){
            while(!c.isAfterLast()){
                String card_id = c.getString(c.getColumnIndex("card_id"));
                if(card_id != null && card_id.equalsIgnoreCase(cardId))
                    hasRows = true;
                c.moveToNext();
            }
        }
        if (!c.isClosed()) {
            c.close();
        }
        return hasRows;
    }


    /**
     * Parses the stored field array for the region row by row; a later row that parses replaces an
     * earlier one, and a row that fails to parse is printed and skipped, keeping the previous
     * value. Returns null when the region has no row or none of its rows parse, which
     * getCardsFromJson turns into an empty list.
     */
    public JSONArray getCardFieldsJson(String region) {
        JSONArray list = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c= db.rawQuery("select * from iDeeDashboardCardFieldsJsonInfo where region = ?", new String[]{String.valueOf(region)});
        if(c.moveToFirst()){
            while(!c.isAfterLast()){
                try {
                    String jsonDataString = c.getString(c.getColumnIndex("field_Json_array"));
                    list = new JSONArray(jsonDataString);
                }catch (Exception e){
                    e.printStackTrace();
                }
                c.moveToNext();
            }
        }
        if (!c.isClosed()) {
            c.close();
        }
        return list;
    }


    /**
     * Reports whether any row of the table holds the given value in the column. Table and column
     * names are concatenated into the SQL and must exist; only the value is bound. Any exception,
     * such as an unknown table or column or a null value being bound, is swallowed and reported as
     * false.
     */
    public boolean hasRecord(String tableName, String columnName, String request_code) {
        boolean hasRows = false;
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.rawQuery("select " + columnName + " from " + tableName + " WHERE " + columnName + " = ?", new String[]{request_code});
            if(c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    hasRows = true;
                    c.moveToNext();
                }
            }
            if (!c.isClosed()) {
                c.close();
            }
        } catch (Exception ignored) {
            return hasRows;
        }
        return hasRows;
    }

    /**
     * card_id is the logo cache's primary key, so at most one row matches. "" means nothing is
     * cached for the card, while a null URL saved by saveCardLogoImage comes back as the text
     * "null".
     */
    public String getLogoPhotoUrl(String cardId){
        String url = "";
        SQLiteDatabase db = getReadableDatabase();
        Cursor c= db.rawQuery("select logo_photo_url from iDeeDashboardCardImageLogoCache WHERE card_id = ?", new String[]{cardId});
        if(c.moveToFirst()){
            while(!c.isAfterLast()){
                url = c.getString(0);
                c.moveToNext();
            }
        }
        if (!c.isClosed()) {
            c.close();
        }
        return url;
    }

    /**
     * Returns the cached logo bytes for the card, or null when nothing is cached for it.
     */
    public byte[] getLogoPhotoBytes(String cardId){
        byte[] bytes = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c= db.rawQuery("select logo_photo_url_byte_array from iDeeDashboardCardImageLogoCache WHERE card_id = ?", new String[]{cardId});
        if(c.moveToFirst()){
            while(!c.isAfterLast()){
                bytes = c.getBlob(0);
                c.moveToNext();
            }
        }
        if (!c.isClosed()) {
            c.close();
        }
        return bytes;
    }

    /**
     * Changes only notification_read_local on the row with the notification's id, leaving the
     * server read flag as stored; getNotifications applies the local column last, so this is the
     * value callers see. A null id becomes the text "null" through String.valueOf.
     */
    public void updateNotificationReadLocal(Notification notification, String read){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues vals = new ContentValues();
        vals.put("notification_read_local", read);
        db.update("iDeeDashboardNotificationInfo", vals, "notification_id = ?",
                new String[] { String.valueOf(notification.getId())});
    }

    /**
     * Returns the cached barcode bytes for the card, or null when none are cached; card_id is the
     * key, so at most one row matches.
     */
    public byte[] getBarCodeImageBytes(String cardId){
        byte[] bytes = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c= db.rawQuery("select barcode_image_url_byte_array from iDeeDashboardBarCodeImageCache WHERE card_id = ?", new String[]{cardId});
        if(c.moveToFirst()){
            while(!c.isAfterLast()){
                bytes = c.getBlob(0);
                c.moveToNext();
            }
        }
        if (!c.isClosed()) {
            c.close();
        }
        return bytes;
    }

    /**
     * Returns the cached barcode URL for the card, or "" when nothing is cached; a null URL saved
     * earlier comes back as the text "null".
     */
    public String getBarCodePhotoUrl(String cardId){
        String barCodeUrl = "";
        SQLiteDatabase db = getReadableDatabase();
        Cursor c= db.rawQuery("select barcode_photo_url from iDeeDashboardBarCodeImageCache WHERE card_id = ?", new String[]{cardId});
        if(c.moveToFirst()){
            while(!c.isAfterLast()){
                barCodeUrl = c.getString(0);
                c.moveToNext();
            }
        }
        if (!c.isClosed()) {
            c.close();
        }
        return barCodeUrl;
    }

    /**
     * Returns the cached card picture bytes, or null when none are cached for that id.
     */
    public byte[] getCardImageBytes(String cardId) {
        byte[] bytes = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c= db.rawQuery("select image_url_byte_array from iDeeDashboardCardImageCache WHERE card_id = ?", new String[]{cardId});
        if(c.moveToFirst()){
            while(!c.isAfterLast()){
                bytes = c.getBlob(0);
                c.moveToNext();
            }
        }
        if (!c.isClosed()) {
            c.close();
        }
        return bytes;
    }

    /**
     * Returns the cached card picture URL, or "" when the card has no cached picture.
     */
    public String getCardPhotoUrl(String cardId) {
        String url = "";
        SQLiteDatabase db = getReadableDatabase();
        Cursor c= db.rawQuery("select photo_url from iDeeDashboardCardImageCache WHERE card_id = ?", new String[]{cardId});
        if(c.moveToFirst()){
            while(!c.isAfterLast()){
                url = c.getString(0);
                c.moveToNext();
            }
        }
        if (!c.isClosed()) {
            c.close();
        }
        return url;
    }

    /**
     * Removes the notification row with that id; the id is bound, so it must not be null.
     */
    public void deleteNotification(String notifiactionId){
        SQLiteDatabase db = getWritableDatabase();
        db.delete("iDeeDashboardNotificationInfo", "notification_id=?", new String[]{notifiactionId});
    }

    /**
     * Runs when the database file is first created and again from onUpgrade after the drops. Every
     * table created here also has to be dropped in onUpgrade; otherwise the create statement would
     * fail on a table that already exists during an upgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // card_id carries no UNIQUE constraint, which is why saveCards only appends and the card
        // readers sort and deduplicate.
        String CREATE_CARD_TABLE = "create table iDeeDashboardCardInfo( "+
                "column_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                "card_name text,"+
                "card_tempId text,"+
                "card_apiToken text,"+
                "card_id text,"+
                "card_type text,"+
                "card_organization text,"+
                "card_title text,"+
                "card_url text,"+
                "card_feed_back text,"+
                "card_bar_code_image_url text,"+
                "card_bar_code_type text,"+
                "card_terms_url text,"+
                "card_credential text,"+
                "card_created_at text,"+
                "card_expired text,"+
                "card_expiration_date text,"+
                "card_expiration_time_zone text,"+
                "card_editable text,"+
                "region text,"+
                "card_last_update text"+
                ")";

        String CREATE_FIELDS_JSON_TABLE = "create table iDeeDashboardCardFieldsJsonInfo( "+
                "column_card_fields_Json_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                "region text,"+
                "field_Json_array text"+
                ")";

        String CREATE_DEVICE_TABLE = "create table iDeeDashboardDeviceInfo( "+
                "column_device_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                "device_make text,"+
                "device_model text,"+
                "device_type text,"+
                "device_registered text,"+
                "region text,"+
                "device_id text"+
                ")";

        // region is UNIQUE here, giving one profile per region; saveUserInfo's replace and the
        // single-row lookups depend on it.
        String CREATE_USERINFO_TABLE = "create table iDeeDashboardUserInfo( "+
                "column_user_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                "full_name text,"+
                "first_name text,"+
                "last_name text,"+
                "user_gender text,"+
                "user_dob text,"+
                "user_street text,"+
                "user_city text,"+
                "user_zip text,"+
                "user_state text,"+
                "user_country text,"+
                "user_country_code text,"+
                "user_photo text,"+
                "user_photo_byte_array text,"+
                "user_email text,"+
                "user_phone text,"+
                "user_country_short_name text,"+
                "user_phone_country_short_name text,"+
                "user_token text,"+
                "region text UNIQUE,"+
                "alternate_emails text"+
                ")";

        // The UNIQUE notification_id lets saveNotifications replace a notification instead of
        // adding a second row for it.
        String CREATE_NOTIFICATION_TABLE = "create table iDeeDashboardNotificationInfo( "+
                "notification_column_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                "notification_id text UNIQUE,"+
                "notification_title text,"+
                "notification_message text,"+
                "notification_full_message text,"+
                "notification_view_url_option text,"+
                "notification_redirect_url text,"+
                "notification_read text,"+
                "notification_read_local text,"+
                "notification_send_at text,"+
                "notification_read_at text,"+
                "region text,"+
                "notification_media text"+
                ")";

        String CREATE_CARD_INVITATION_TABLE = "create table iDeeDashboardCardInvitationInfo( "+
                "card_invitation_column_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                "card_invitation_id text UNIQUE,"+
                "card_invitation_template_id text,"+
                "card_invitation_institution_name text,"+
                "card_invitation_institution_id text,"+
                "card_invitation_email text,"+
                "card_invitation_link text,"+
                "card_invitation_status text,"+
                "card_invitation_sent_on text,"+
                "card_invitation_expiration_date text,"+
                "region text,"+
                "card_invitation_meta text"+
                ")";

        //Rectangle image table
        String CREATE_RECTANGLE_LOGO_IMAGE_TABLE = "create table iDeeDashboardCardImageRectangleLogoCache( "+
                "card_id text PRIMARY KEY, "+
                "rectangle_logo_photo_url text,"+
                "rectangle_logo_photo_url_byte_array text"+
                ")";

        //LOGO image table
        String CREATE_LOGO_IMAGE_TABLE = "create table iDeeDashboardCardImageLogoCache( "+
                "card_id text PRIMARY KEY, "+
                "logo_photo_url text,"+
                "logo_photo_url_byte_array text"+
                ")";

        //Card image table
        String CREATE_IMAGES_TABLE = "create table iDeeDashboardCardImageCache( "+
                "card_id text PRIMARY KEY, "+
                "photo_url text,"+
                "image_url_byte_array text"+
                ")";

        //barcode image table
        String CREATE_BARCODE_IMAGES_TABLE = "create table iDeeDashboardBarCodeImageCache( "+
                "card_id text PRIMARY KEY, "+
                "barcode_photo_url text,"+
                "barcode_image_url_byte_array text"+
                ")";


        // iid is the key of the SSO table, so there is one token per iid; the same token may still
        // appear under several iids, which getSsoTokens collapses.
        String CREATE_SSO_DETAILS_TABLE = "create table iDeeSSODetails( "+
                "iid text PRIMARY KEY, "+
                "token text,"+
                "email text,"+
                "token_status text,"+
                "token_time_stamp text,"+
                "state text"+
                ")";

        // abbr as primary key gives saveRegions its replace-by-abbreviation behaviour; name is not
        // unique, so getRegionByName keeps the last match.
        String CREATE_REGION_TABLE = "create table iDeeRegion( "+
                "abbr text PRIMARY KEY, "+
                "name text,"+
                "api_domain text,"+
                "web_domain text"+
                ")";

        db.execSQL(CREATE_CARD_TABLE);
        db.execSQL(CREATE_FIELDS_JSON_TABLE);
        db.execSQL(CREATE_DEVICE_TABLE);
        db.execSQL(CREATE_USERINFO_TABLE);
        db.execSQL(CREATE_NOTIFICATION_TABLE);
        db.execSQL(CREATE_CARD_INVITATION_TABLE);
        db.execSQL(CREATE_RECTANGLE_LOGO_IMAGE_TABLE);
        db.execSQL(CREATE_LOGO_IMAGE_TABLE);
        db.execSQL(CREATE_IMAGES_TABLE);
        db.execSQL(CREATE_BARCODE_IMAGES_TABLE);
        db.execSQL(CREATE_SSO_DETAILS_TABLE);
        db.execSQL(CREATE_REGION_TABLE);
    }

    /**
     * Runs on every open, after creation or upgrade, and switches write-ahead logging off, so the
     * database stays out of WAL mode each time it is opened.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.disableWriteAheadLogging();
    }

    /**
     * Called when the stored version is below the constructor's version. Every table, including
     * cached cards, images, profiles, regions and tokens, is dropped and rebuilt empty, so no data
     * is carried over.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS iDeeDashboardCardInfo");
        db.execSQL("DROP TABLE IF EXISTS iDeeDashboardDeviceInfo");
        db.execSQL("DROP TABLE IF EXISTS iDeeDashboardUserInfo");
        db.execSQL("DROP TABLE IF EXISTS iDeeDashboardCardFieldsJsonInfo");
        db.execSQL("DROP TABLE IF EXISTS iDeeDashboardNotificationInfo");
        db.execSQL("DROP TABLE IF EXISTS iDeeDashboardCardInvitationInfo");
        db.execSQL("DROP TABLE IF EXISTS iDeeDashboardCardImageCache");
        db.execSQL("DROP TABLE IF EXISTS iDeeDashboardCardImageRectangleLogoCache");
        db.execSQL("DROP TABLE IF EXISTS iDeeDashboardCardImageLogoCache");
        db.execSQL("DROP TABLE IF EXISTS iDeeDashboardBarCodeImageCache");
        db.execSQL("DROP TABLE IF EXISTS iDeeSSODetails");
        db.execSQL("DROP TABLE IF EXISTS iDeeRegion");
        // Create tables again
        onCreate(db);
    }

    /**
     * Returns the devices stored for one region, ordered by their registered strings, largest
     * first. The list is re-sorted after each row is added, using compareDevicesByRegistered.
     */
    public ArrayList<Device> getDevices(String region) {
        ArrayList<Device> deviceList = new ArrayList<Device>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c= db.rawQuery("select * from iDeeDashboardDeviceInfo where region = ?", new String[]{String.valueOf(region)});
        if(c.moveToFirst()){
            while(!c.isAfterLast()){
                Device d = new Device();
                d.setMake(c.getString(c.getColumnIndex("device_make")));
                d.setModel(c.getString(c.getColumnIndex("device_model")));
                d.setType(c.getString(c.getColumnIndex("device_type")));
                d.setRegistered(c.getString(c.getColumnIndex("device_registered")));
                d.setId(c.getString(c.getColumnIndex("device_id")));
                deviceList.add(d);
                Collections.sort(deviceList, (o1, o2) -> compareDevicesByRegistered(o1, o2));
                c.moveToNext();
            }
        }
        if (!c.isClosed()) {
            c.close();
        }
        return deviceList;
    }

    /**
     * Reverse lexical order on registered strings: "b" sorts before "a". If either value is null
     * the pair counts as equal, and the stable sort leaves such devices in their cursor order.
     */
    private static int compareDevicesByRegistered(Device o1, Device o2) {
        if(o2.getRegistered() != null && o1.getRegistered() != null) {
            return o2.getRegistered().compareTo(o1.getRegistered());
        }
        return 0;
    }

    /**
     * Counts device rows across all regions, repeats included; an exception is printed and the
     * count read so far, normally 0, is returned.
     */
    public int countDevices() {
        int count = 0;
        try {
            synchronized (this) {
                SQLiteDatabase db = getReadableDatabase();
                Cursor c = db.rawQuery("select count(*) from iDeeDashboardDeviceInfo", null);
                if (c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        count = c.getInt(0);
                        c.moveToNext();
                    }
                }
                if (!c.isClosed()) {
                    c.close();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Deletes every row of the named table but keeps the table and its schema. The name is
     * concatenated into the SQL, so it must be a real table name.
     */
    public void clearTable(String tableName) {
        synchronized(this) {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("delete from "+tableName);
        }
    }

    /**
     * Returns the alphabetically smallest region that has a stored profile, such as CA before US,
     * or "" when no profile exists; only the first cursor row is read.
     */
    public String getFirstRegion() {
        String region = "";
        synchronized(this) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.rawQuery("select region from iDeeDashboardUserInfo ORDER BY region", null);
            if (c.moveToFirst()) {
                region = c.getString(0);
            }
            if (!c.isClosed()) {
                c.close();
            }
        }
        return region;
    }

    /**
     * Deletes one region's rows from a table that has a region column. The table name is
     * concatenated and must have that column, while the region is bound, with null sent as the
     * text "null".
     */
    public void deleteRegionRows(String table_name, String region) {
        synchronized(this) {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("delete from "+table_name+" where region = ?", new Object[]{String.valueOf(region)});
        }
    }

    /**
     * Orders by notification_send_at as text, descending, so the result is newest first only when
     * the stored strings sort in time order.
     */
    public ArrayList<Notification> getNotifications(String region){
        String qry = "select * from iDeeDashboardNotificationInfo where region = ? ORDER by notification_send_at desc";
        ArrayList<Notification> notificationList = new ArrayList<Notification>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c= db.rawQuery(qry, new String[]{String.valueOf(region)});
        if(c.moveToFirst()){
            while(!c.isAfterLast()){
                Notification n = new Notification();
                n.setId(c.getString(c.getColumnIndex("notification_id")));
                n.setTitle(c.getString(c.getColumnIndex("notification_title")));
                n.setMessage(c.getString(c.getColumnIndex("notification_message")));
                n.setFullMessage(c.getString(c.getColumnIndex("notification_full_message")));
                n.setViewUrlOption(c.getString(c.getColumnIndex("notification_view_url_option")));
                n.setRedirectUrl(c.getString(c.getColumnIndex("notification_redirect_url")));
                n.setRead(c.getString(c.getColumnIndex("notification_read")));
                // This second setRead overwrites the server flag with the local one, so marks made
                // through updateNotificationReadLocal show in the returned objects.
                n.setRead(c.getString(c.getColumnIndex("notification_read_local")));
                n.setSendAt(c.getString(c.getColumnIndex("notification_send_at")));
                n.setReadAt(c.getString(c.getColumnIndex("notification_read_at")));
                n.setMedia(c.getString(c.getColumnIndex("notification_media")));
                notificationList.add(n);
                c.moveToNext();
            }
        }
        if (!c.isClosed()) {
            c.close();
        }
        return notificationList;
    }

    /**
     * Deletes only the row whose iid and e-mail both match. String.valueOf turns null into "null",
     * the same text saveSsoDetails stored for a null, so such rows still match. The connection is
     * closed afterwards and reopens on next use.
     */
    public void deleteSsoDetails(String iid, String email){
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("delete from iDeeSSODetails where iid=? AND email=?",
                new Object[]{String.valueOf(iid), String.valueOf(email)});
        db.close();
    }

    /**
     * Collects, for every profile row of every region, its primary e-mail followed by its
     * alternates decoded from the stored JSON array. Nothing is deduplicated, so an address held
     * in two regions appears twice, and a null primary e-mail is added as null. Empty text and
     * "[]" are skipped before Gson is called.
     */
    public ArrayList<String> getAllEmails() {
        ArrayList<String> emails = new ArrayList<>();
        Gson gson = new Gson();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c= db.rawQuery("select * from iDeeDashboardUserInfo", null);
        if(c.moveToFirst()){
            while(!c.isAfterLast()){
                emails.add(c.getString(c.getColumnIndex("user_email")));
                String s = c.getString(c.getColumnIndex("alternate_emails"));
                if (s != null && !s.isEmpty() && !s.equals("[]")) {
                    ArrayList<String> alternateEmails = gson.fromJson(s, new TypeToken<ArrayList<String>>() {}.getType());
                    emails.addAll(alternateEmails);
                }
                c.moveToNext();
            }
        }
        if (!c.isClosed()) {
            c.close();
        }
        return emails;
    }



    /**
     * Returns null for a null or empty abbreviation, as judged by AppUtils.isEmptyOrNull, without
     * touching the database, and also when no row matches. abbr is the primary key, so at most one
     * row is mapped; errors are printed instead of thrown.
     */
    public Region getRegionByAbbr(String region) {
        if(AppUtils.isEmptyOrNull(region)){
            return null;
        }
        SQLiteDatabase db = getReadableDatabase();
        Region regionObj = null;
        try {
            if (region != null) {
                Cursor c = db.rawQuery("select * from iDeeRegion WHERE abbr = ?", new String[]{region});
                if (c != null && c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        regionObj = new Region();
                        regionObj.setAbbr(c.getString(c.getColumnIndex("abbr")));
                        regionObj.setName(c.getString(c.getColumnIndex("name")));
                        regionObj.setDomains(new RegionDomains(
                                c.getString(c.getColumnIndex("web_domain")),
                                c.getString(c.getColumnIndex("api_domain"))));
                        c.moveToNext();
                    }
                }
                if (!c.isClosed()) {
                    c.close();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return regionObj;
    }


    /**
     * Same e-mail gathering as getAllEmails but limited to one region; since region is unique this
     * is that profile's primary address followed by its alternates, or an empty list when the
     * region has no profile.
     */
    public ArrayList<String> getEmailsByRegion(String region) {
        ArrayList<String> emails = new ArrayList<>();
        Gson gson = new Gson();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c= db.rawQuery("select * from iDeeDashboardUserInfo where region = ?", new String[]{String.valueOf(region)});
        if(c.moveToFirst()){
            while(!c.isAfterLast()){
                emails.add(c.getString(c.getColumnIndex("user_email")));
                String s = c.getString(c.getColumnIndex("alternate_emails"));
                if (s != null && !s.isEmpty() && !s.equals("[]")) {
                    ArrayList<String> alternateEmails = gson.fromJson(s, new TypeToken<ArrayList<String>>() {}.getType());
                    emails.addAll(alternateEmails);
                }
                c.moveToNext();
            }
        }
        if (!c.isClosed()) {
            c.close();
        }
        return emails;
    }

    /**
     * Exact, case-sensitive match on the stored name under SQLite's default text comparison. Names
     * are not unique, so if several regions share one the last cursor row wins; null when none
     * match. A null name is rejected as a bind argument.
     */
    public Region getRegionByName(String regionName) {
        SQLiteDatabase db = getReadableDatabase();
        Region regionObj = null;
        Cursor c= db.rawQuery("select * from iDeeRegion WHERE name = ?",new String[]{regionName});
        if(c.moveToFirst()){
            while(!c.isAfterLast()){
                regionObj = new Region();
                regionObj.setAbbr(c.getString(c.getColumnIndex("abbr")));
                regionObj.setName(c.getString(c.getColumnIndex("name")));
                regionObj.setDomains(new RegionDomains(
                        c.getString(c.getColumnIndex("web_domain")),
                        c.getString(c.getColumnIndex("api_domain"))));
                c.moveToNext();
            }
        }
        if (!c.isClosed()) {
            c.close();
        }
        return regionObj;
    }



    /**
     * Lists the region of every stored profile in cursor order; region is UNIQUE in the profile
     * table, so no region appears twice.
     */
    public ArrayList<String> getUserRegions() {
        ArrayList<String> regions = new ArrayList<>();
        Gson gson = new Gson();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c= db.rawQuery("select * from iDeeDashboardUserInfo", null);
        if(c.moveToFirst()){
            while(!c.isAfterLast()){
                regions.add(c.getString(c.getColumnIndex("region")));
                c.moveToNext();
            }
        }
        if (!c.isClosed()) {
            c.close();
        }
        return regions;
    }

    /**
     * Returns every saved region with its domains, in table order, with the same web-then-API
     * argument order for RegionDomains as findRegionsByAbbrs.
     */
    public ArrayList<Region> getRegions() {
        ArrayList<Region> paramRegions = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c= db.rawQuery("select * from iDeeRegion", null);
        if(c.moveToFirst()){
            while(!c.isAfterLast()){
                Region row = new Region();
                row.setAbbr(c.getString(c.getColumnIndex("abbr")));
                row.setName(c.getString(c.getColumnIndex("name")));
                RegionDomains d = new RegionDomains(
                        c.getString(c.getColumnIndex("web_domain")),
                        c.getString(c.getColumnIndex("api_domain")));
                row.setDomains(d);
                row.setAbbr(c.getString(c.getColumnIndex("abbr")));
                paramRegions.add(row);
                c.moveToNext();
            }
        }
        if (!c.isClosed()) {
            c.close();
        }
        return paramRegions;
    }
}
