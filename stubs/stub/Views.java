package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import stub.Store.Account;
import stub.Store.Card;
import stub.Store.Device;
import stub.Store.Invitation;
import stub.Store.Issuance;
import stub.Store.Notice;
import stub.Store.Org;
import stub.Store.Region;
import stub.Store.Template;

import static stub.Json.o;

/** The JSON the app reads for regions, users, devices, cards, organisations, notifications and invitations. */
final class Views {

    private Views() {
    }

    static JsonObject region(Region r) {
        return o("abbr", r.abbr, "name", r.name, "domains", o("apiDomain", r.apiDomain, "webDomain", r.webDomain));
    }

    /** model.UserInfo. */
    static JsonObject user(Store store, Account a) {
        String photo = store.mediaUrl(a.region, a.photoMedia);
        return o("id", a.id, "full-name", a.fullName(), "first-name", a.firstName, "last-name", a.lastName,
                "gender", a.gender, "dob", a.dob, "street", a.street, "city", a.city, "zip", a.zip, "state", a.state,
                "country-code", a.countryCode, "country-short-name", a.countryCode,
                "country-name", countryName(a.countryCode), "photo", photo,
                "thumb-photo", photo, "email", a.email, "phone", a.phone == null ? "" : nationalNumber(a.phone),
                "phone-country-short-name", a.phone == null ? "" : phoneCountry(a.phone, a.countryCode),
                "alternate-emails", a.alternateEmails);
    }

    /** Dialling codes the stand-in tells apart (the app sends a phone as its dialling code and national number). */
    private static final String[][] DIAL_CODES = {{"+1", "US"}, {"+44", "GB"}, {"+49", "DE"}, {"+33", "FR"}, {"+61", "AU"}};

    /** The number without its dialling code, as the app shows it after the country's code (PHONE_NUMBER). */
    static String nationalNumber(String phone) {
        for (String[] dial : DIAL_CODES) if (phone.startsWith(dial[0])) return phone.substring(dial[0].length()).trim();
        return phone;
    }

    static String phoneCountry(String phone, String fallback) {
        for (String[] dial : DIAL_CODES) if (phone.startsWith(dial[0])) return dial[1];
        return fallback;
    }

    static String countryName(String code) {
        if (Json.empty(code)) return "";
        String name = new Locale("", code).getDisplayCountry(Locale.ENGLISH);
        return name.isEmpty() ? code : name;
    }

    /** model.Device. */
    static JsonObject device(Device d) {
        return o("device-id", d.deviceId == null ? "" : d.deviceId, "make", d.make, "model", d.model, "type", d.type,
                "registered", d.registered, "notification-token", d.notificationToken);
    }

    static JsonObject notice(Notice n) {
        return o("id", n.id, "title", n.title, "message", n.message, "full-message", n.fullMessage,
                "view-url-option", n.urlOption, "redirect-url", n.redirectUrl,
                "read", String.valueOf(n.read), "send-at", n.sentAt, "read-at", n.readAt, "media", n.media,
                "institute-name", n.instituteName);
    }

    /** sent-on is the day it was sent (the app compares it with today's date before it opens the link). */
    static JsonObject invitation(Store store, Invitation i) {
        return o("id", i.id, "template-id", i.template.id, "institution-name", i.template.org.name,
                "institution-id", i.template.org.iid, "email", i.email, "link", invitationLink(store, i),
                "status", i.status, "sent-on", i.sentOn.substring(0, 10), "expiration-date", i.expires, "region", i.region,
                "meta", i.template.name);
    }

    /**
     * The https link of an invitation e-mail: a page of the region's portal whose dl= parameter carries the app's
     * deep link id123://search123/institute?token=..&iid=..&ctid=.. (CardInvitationFragment reads it after "dl=").
     * It names the portal's https host, as the real e-mail would (LinkDispatcherActivity takes dl= only from https
     * links); the stand-in serves that page at origin/<webDomain>/invite.
     */
    static String invitationLink(Store store, Invitation i) {
        String deepLink = "id123://search123/institute?token=" + i.token + "&iid=" + i.template.org.iid + "&ctid="
                + i.template.id;
        return "https://" + store.region(i.region).webDomain + "/invite?dl="
                + java.net.URLEncoder.encode(deepLink, java.nio.charset.StandardCharsets.UTF_8);
    }

    /** organizations.Organization with its card templates. */
    static JsonObject org(Store store, Org org) {
        JsonArray cards = new JsonArray();
        for (Template t : org.templates) cards.add(templateCard(store, t));
        return o("id", org.iid, "institute-id", org.iid, "iid", org.iid, "name", org.name, "type", org.type,
                "category-id", org.categoryId, "logo", logoUrl(store, org), "locality", org.locality, "area", org.state,
                "city", org.city, "state", org.state, "country", org.country, "region", org.region,
                "ssoUrl", org.ssoLoginRequired || hasSso(org) ? ssoUrl(store, org) : "",
                "ssoLoginRequired", String.valueOf(org.ssoLoginRequired), "cards", cards,
                "verification", o("status", o("code", "verified", "text", "Verified", "color", "#2E7D32")),
                "error", allInviteOnly(org) ? inviteOnlyError(org.templates.get(0)) : null);
    }

    private static boolean allInviteOnly(Org org) {
        for (Template t : org.templates) if (!t.inviteOnly) return false;
        return !org.templates.isEmpty();
    }

    /** Why an invite-only template can't be added from the directory (the app shows it on its invite-only screen). */
    static JsonObject inviteOnlyError(Template t) {
        return o("code", "E604", "message", t.org.name + " issues the " + t.name
                + " by invitation only. Please accept your invitation to get this card.");
    }

    static boolean hasSso(Org org) {
        for (Template t : org.templates) if (t.sso) return true;
        return false;
    }

    /** The organisation's sign-in page; the app appends &state=..&dl=..&app=.. */
    static String ssoUrl(Store store, Org org) {
        return store.webUrl(org.region, "/sso/authorize?iid=" + org.iid);
    }

    static String logoUrl(Store store, Org org) {
        return store.webUrl(org.region, "/logo/" + org.iid + ".png");
    }

    /** A template as the organisation lists it: a card without holder or values. */
    static JsonObject templateCard(Store store, Template t) {
        return cardBody(store, t, null, null, new java.util.LinkedHashMap<>(), null, null, null, true);
    }

    /** The card being issued, as the issue-card steps return it. */
    static JsonObject draftCard(Store store, Issuance i) {
        String photo = i.photoMedia != null ? i.photoMedia : i.existing != null ? i.existing.photoMedia : null;
        String id = i.existing != null ? i.existing.id : i.draftId;
        return cardBody(store, i.template, id, i.apiToken, i.values, photo, null, null, true);
    }

    /** A card of the account (sync, card-info). */
    static JsonObject card(Store store, Card c) {
        JsonObject card = cardBody(store, c.template, c.id, c.apiToken, c.values, c.photoMedia, c.created, c.updated,
                c.activated);
        card.addProperty("expiration-date", c.expirationDate);
        JsonArray media = new JsonArray();
        for (JsonObject m : c.media) media.add(m.deepCopy());
        card.add("attachments", o("items", media));
        card.getAsJsonObject("design").addProperty("signature", c.signature || c.template.signatureRequired);
        return card;
    }

    private static JsonObject cardBody(Store store, Template t, String id, String apiToken, Map<String, String> values,
                                       String photoMedia, String created, String updated, boolean active) {
        Org org = t.org;
        String region = org.region;
        JsonObject colors = t.colors;
        String background = Json.t(colors, "background"), secondary = Json.t(colors, "secondary"),
                accent = Json.t(colors, "accent"), text = Json.t(colors, "text");
        JsonArray fields = fields(store, region, t.fields, values, photoMedia);
        boolean editable = false;
        for (JsonElement f : t.fields) editable |= Json.b(f.getAsJsonObject(), "editable", false);
        String barcodeValue = values.get("barcode-id");
        JsonObject settings = o("is-active", active, "opacity", 1.0, "hologram-visible", false, "signature-visible", t.signatureRequired,
                "label", active ? "" : "Inactive", "label-color", text, "label-background", background);
        JsonObject design = o("background-color", background, "secondary-color", secondary, "accent-color", accent,
                "text-color", text, "status-text", active ? "Active" : "Inactive", "status-text-color", text,
                "status-background", accent,
                "status-override", o("deactivated", !active, "text", active ? "" : "Inactive", "text-color", text,
                        "background-color", background),
                "bar-opacity", 1.0, "logo-url", logoUrl(store, org), "logo-shape", "round", "title-font", "roboto_bold",
                "body-font", "roboto_regular", "footer-image", "", "hologram", Json.b(colors, "hologram", false), "hologram-color", accent,
                "show-animation", Json.b(colors, "hologram", false), "is-signature-required", t.signatureRequired, "signature", t.signatureRequired, "added", id != null,
                "language", "en", "under-moderation", false, "moderation-text", "", "card-active", active,
                "valid", active, "message", "",
                // The app reads the first action of a list that is there: no lists unless the card awaits activation.
                "actions", active || id == null ? o() : o("web-actions", Json.a(o("message", "Activate your card",
                        "button-text", "Activate", "url", ssoUrl(store, org) + "&card-id=" + id))),
                "access-rules", o("settings", settings));
        String ssoUrl = t.sso ? ssoUrl(store, org) : null;
        String cardPath = id == null ? null : "/card/" + id;
        return o("card-id", id, "card-template-id", t.id, "name", t.name, "api-token", apiToken, "type", t.type,
                "organization", org.name, "title", t.title,
                "url", cardPath == null ? null : store.webUrl(region, cardPath),
                "feedback-url", cardPath == null ? null : store.webUrl(region, cardPath + "/feedback"),
                "barcode-url", barcodeValue == null || id == null ? null : store.webUrl(region, "/barcode/" + id + ".png"),
                "barcode-type", t.barcodeType, "terms-url", store.webUrl(region, "/terms/" + t.id),
                "credential", barcodeValue, "created-at", created, "is-expired", "false", "expiration-date", null,
                "expiration-time-zone", "UTC", "last-update", updated, "editable", editable,
                "edit-url", cardPath == null ? null : store.webUrl(region, cardPath + "/edit"),
                "subtitle", org.name, "description", t.name + " issued by " + org.name, "card-number", barcodeValue,
                "iid", org.iid, "institute-type", org.type, "institute-logo", logoUrl(store, org), "region", region,
                "issuance-type", t.issuanceType, "verified", !"self-issued".equals(t.issuanceType),
                "quick-card", false, "removed", false, "flagged", "false", "force-sso", String.valueOf(t.sso),
                "data-privacy-flag", "false", "show-expiration", true, "hide-time-zone", "false", "show-time", "false",
                "allow-photo-navigation", false,
                "status", o("valid", active, "label", active ? "Active" : "Inactive"),
                "fields", fields,
                "links", Json.a(o("text", "Help", "type", "website", "url", Json.t(org.contact, "website"))),
                "attachments", o("items", new JsonArray()),
                "assistance-contacts", o("email", Json.t(org.contact, "email"), "phone", Json.t(org.contact, "phone"),
                        "website", Json.t(org.contact, "website"), "custom-message", "Questions about your card? Contact "
                                + org.name + ".", "admin-name", org.name + " ID office", "admin-email",
                        Json.t(org.contact, "email")),
                "help-links", o("help-url", Json.t(org.contact, "website"), "help-email", Json.t(org.contact, "email"),
                        "help-phone", Json.t(org.contact, "phone")),
                "design", design,
                "template", o("template-id", t.id, "api-token", apiToken, "language", "en", "enabled", true,
                        "mobile-verification", false, "is-signature-required", t.signatureRequired, "under-moderation", false),
                "config", o("settings", o("options", o("enabled", true)), "display", o("settings", settings),
                        "is-signature-required", t.signatureRequired, "is-signature-enabled", t.signatureRequired, "display-mode", "native"),
                // A card awaiting activation: its holder signs in with the organisation (the app adds &state and &dl).
                "activation", o("url", cardPath == null ? null : active ? store.webUrl(region, cardPath + "/activate")
                                : ssoUrl(store, org) + "&card-id=" + id,
                        "required", !active, "status", o("settings", settings), "actions", active ? new JsonArray()
                                : Json.a(o("message", "Sign in with " + org.name + " to activate this card.",
                                "button-text", "Activate", "url", ssoUrl(store, org) + "&card-id=" + id))),
                "restrictions", o("sso", o("photo", o("allowed", true))),
                "sso-field", o("value", t.sso),
                "sso-settings", o("enabled", t.sso, "url", ssoUrl, "force-login", t.sso),
                "authentication-fields", t.securityQuestions.deepCopy(),
                "installation", t.inviteOnly ? o("invite-only", true, "error", inviteOnlyError(t)) : o("invite-only", false));
    }

    /** The template's fields (model.CardField) with the values given by field key; thumb carries the photo URL. */
    static JsonArray fields(Store store, String region, JsonArray templateFields, Map<String, String> values,
                            String photoMedia) {
        JsonArray fields = new JsonArray();
        for (JsonElement e : templateFields) {
            JsonObject f = e.getAsJsonObject().deepCopy();
            String key = Json.t(f, "field-key");
            String value = "thumb".equals(key) ? store.mediaUrl(region, photoMedia) : values.get(key);
            f.addProperty("field-value", value == null ? "" : value);
            f.addProperty("default-value", "");
            f.addProperty("visible", true);
            // The app's forms show a row (label and input) only for a "static" field.
            if (!f.has("static")) f.addProperty("static", true);
            f.addProperty("verified", value != null && !value.isEmpty());
            fields.add(f);
        }
        return fields;
    }

    /** cardinfo.CardInfo: the card's fields and security questions for editing. */
    static JsonObject cardInfo(Store store, Card c) {
        Template t = c.template;
        boolean editable = false;
        for (JsonElement f : t.fields) editable |= Json.b(f.getAsJsonObject(), "editable", false);
        return o("card-id", c.id, "card-name", t.name, "title", t.title, "card-type", t.type, "template-id", t.id,
                "institute-name", t.org.name, "organization-id", t.org.iid, "organization-type", t.org.type,
                "issuance-type", t.issuanceType, "terms-url", store.webUrl(t.org.region, "/terms/" + t.id),
                "editable", editable, "barcode", store.webUrl(t.org.region, "/barcode/" + c.id + ".png"),
                "barcode-type", t.barcodeType, "barcode-value", c.values.get("barcode-id"),
                "fields", fields(store, t.org.region, t.fields, c.values, c.photoMedia),
                "security-questions", t.securityQuestions.deepCopy(), "status", o("under-review", false),
                "assistance-contacts", o("email", Json.t(t.org.contact, "email"), "phone", Json.t(t.org.contact, "phone"),
                        "website", Json.t(t.org.contact, "website")));
    }

    static List<JsonObject> devices(Account a) {
        List<JsonObject> list = new ArrayList<>();
        for (Device d : a.devices) list.add(device(d));
        return list;
    }

    // ---- images

    /** A solid PNG in colour "#RRGGBB", with vertical stripes when stripes is non-null (a stand-in barcode). */
    static byte[] png(String colour, int width, int height, String stripes) {
        int rgb = 0x808080;
        try {
            rgb = Integer.parseInt(colour.replace("#", ""), 16);
        } catch (Exception ignored) {
        }
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < height; y++) {
                raw.write(0);
                for (int x = 0; x < width; x++) {
                    int c = rgb;
                    if (stripes != null) {
                        char ch = stripes.isEmpty() ? '0' : stripes.charAt((x / 3) % stripes.length());
                        c = ((ch + x / 3) % 2 == 0) ? 0x000000 : 0xFFFFFF;
                    }
                    raw.write((c >> 16) & 255);
                    raw.write((c >> 8) & 255);
                    raw.write(c & 255);
                }
            }
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (DeflaterOutputStream out = new DeflaterOutputStream(zipped)) {
                out.write(raw.toByteArray());
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(width);
            h.writeInt(height);
            h.write(new byte[]{8, 2, 0, 0, 0});
            chunk(png, "IHDR", header.toByteArray());
            chunk(png, "IDAT", zipped.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        out.writeInt(data.length);
        byte[] typeBytes = type.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }
}
