package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stub.ApiRoutes.ApiError;
import stub.Http.Part;
import stub.Http.Req;
import stub.Store.Account;
import stub.Store.Card;
import stub.Store.Invitation;
import stub.Store.Issuance;
import stub.Store.Org;
import stub.Store.Region;
import stub.Store.Session;
import stub.Store.Template;

import static stub.ApiRoutes.ok;
import static stub.Json.o;

/**
 * Card issuance: get-token, issue-card's steps and card-info. The steps, driven by next-step-action:
 * initialize -> check-card-exists (templates with security questions, or SSO) -> create-card -> upload-photo
 * (when the template wants a photo and none came with create-card) -> confirm-update, which puts the card on the
 * account. update-card starts an edit of a card the account holds, confirmed the same way. The issuance is found by
 * its api-token; the draft card id is accepted in its place (OrganisationResultFragment sends the card id there).
 */
final class CardRoutes {

    private final Store store;
    private final ApiRoutes api;

    CardRoutes(Store store, ApiRoutes api) {
        this.store = store;
        this.api = api;
    }

    /** The api-token of a card template (institute-id, card-template-id) for the signed-in user. */
    JsonObject getToken(Region region, Req r) {
        Session session = api.session(region, r);
        Template template = template(region, r.s("card-template-id"), r.s("institute-id"));
        Issuance issuance = start(region, template, session.account);
        return ok("token", issuance.apiToken, "message", "Token issued.");
    }

    JsonObject issueCard(Region region, Req r) {
        String step = r.t("step-action");
        Session session = api.optionalSession(region, r);
        Account account = session == null ? null : session.account;
        switch (step) {
            case "initialize":
                return initialize(region, r, account);
            case "check-card-exists":
                return checkCardExists(region, r, account);
            case "create-card":
                return createCard(region, r, account);
            case "upload-photo":
                return uploadPhoto(region, r, account);
            case "update-card":
                return updateCard(region, r, account);
            case "confirm-update":
                if (session == null) throw ApiRoutes.sessionError("GE001");
                return confirm(region, r, account);
            default:
                throw new ApiError("E205", "Unknown step-action: " + step);
        }
    }

    JsonObject cardInfo(Region region, Req r) {
        Session session = api.session(region, r);
        Card card = ApiRoutes.findCard(session.account, r.t("card-id"));
        if (card == null) {
            for (Card c : session.account.cards) if (!c.removed && c.apiToken.equals(r.t("api-token"))) card = c;
        }
        if (card == null) throw new ApiError("E402", "This card could not be found.");
        return ok("card-info", Views.cardInfo(store, card));
    }

    // ---- steps

    private JsonObject initialize(Region region, Req r, Account account) {
        // An edit started from a card (CardInfoFragment, CardDetailFragment, the card pager) names the card by card-id;
        // its other ids come in other fields than a new card's do, so the card's own template is taken.
        Card held = account == null ? null : ApiRoutes.findCard(account, r.t("card-id"));
        Template template = held != null ? held.template : template(region, r.s("card-template-id"), r.s("institute-id"));
        Issuance issuance = null;
        String apiToken = r.s("api-token");
        if (!Json.empty(apiToken)) {
            issuance = store.issuances.get(apiToken);
            if (issuance != null && issuance.template != template) issuance = null;
        }
        if (issuance == null) issuance = start(region, template, account);
        if (issuance.account == null) issuance.account = account;
        if (account != null) {
            for (Card c : account.cards) {
                if (!c.removed && c.template == template) {
                    issuance.existing = c;
                    issuance.draftId = c.id;
                    issuance.checked = true;
                    issuance.values.putAll(c.values);
                }
            }
        }
        String next = needsCheck(template) && issuance.existing == null ? "check-card-exists"
                : issuance.existing != null ? "update-card" : "create-card";
        return reply(issuance, next);
    }

    /** Answers to the security questions (matched to the roster), or an SSO sign-in of the organisation. */
    private JsonObject checkCardExists(Region region, Req r, Account account) {
        Issuance issuance = issuance(region, r, account);
        Template template = issuance.template;
        if (template.sso) {
            JsonObject claims = ssoClaims(r, template.org, account);
            if (claims == null) {
                throw new ApiError("E610", "Please sign in with " + template.org.name + " to get this card.");
            }
            String token = Json.t(Json.obj(r.json, "auth-identity"), "token");
            issuance.ssoToken = token.isEmpty() && account != null ? account.ssoTokens.get(template.org.iid) : token;
            prefill(issuance, "sso", directoryEntry(template.org, Json.t(claims, "email"), claims));
        }
        if (template.securityQuestions.size() > 0) {
            Map<String, String> answers = values(r);
            List<JsonObject> errors = new ArrayList<>();
            for (JsonElement e : template.securityQuestions) {
                String key = Json.t(e.getAsJsonObject(), "field-key");
                if (Json.empty(answers.get(key))) {
                    errors.add(o("error-code", "E621", "error-message", Json.t(e.getAsJsonObject(), "label") + " is required.",
                            "field-key", key));
                }
            }
            if (!errors.isEmpty()) return fieldErrors(errors);
            JsonObject member = null;
            for (JsonElement e : template.org.roster) {
                JsonObject m = e.getAsJsonObject();
                boolean all = true;
                for (JsonElement q : template.securityQuestions) {
                    String key = Json.t(q.getAsJsonObject(), "field-key");
                    all &= sameAnswer(Json.t(m, key), answers.get(key));
                }
                if (all) member = m;
            }
            if (member == null) {
                String first = Json.t(template.securityQuestions.get(0).getAsJsonObject(), "field-key");
                return fieldErrors(List.of(o("error-code", "E620", "error-message",
                        "We could not find a member of " + template.org.name + " with these details.", "field-key", first)));
            }
            prefill(issuance, "roster", member);
        }
        issuance.checked = true;
        return reply(issuance, "create-card");
    }

    private JsonObject createCard(Region region, Req r, Account account) {
        Issuance issuance = issuance(region, r, account);
        if (needsCheck(issuance.template) && !issuance.checked && issuance.existing == null) {
            throw new ApiError("E622", "Please answer the questions of " + issuance.template.org.name + " first.");
        }
        return fill(issuance, r, account);
    }

    /** An edit of a card the account holds (card-id, or the card's or its pending edit's api-token). */
    private JsonObject updateCard(Region region, Req r, Account account) {
        Issuance issuance = store.issuances.get(r.t("api-token"));
        if (issuance != null && issuance.account != null && issuance.account != account) issuance = null;
        if (issuance == null && account != null) {
            Card card = ApiRoutes.findCard(account, r.t("card-id"));
            for (Card c : account.cards) if (card == null && !c.removed && c.apiToken.equals(r.t("api-token"))) card = c;
            if (card != null) {
                for (Issuance i : store.issuances.values()) if (i.existing == card && i.account == account) issuance = i;
                if (issuance == null) {
                    issuance = new Issuance();
                    issuance.apiToken = Store.token("it");
                    issuance.draftId = card.id;
                    issuance.template = card.template;
                    issuance.account = account;
                    issuance.existing = card;
                    issuance.values.putAll(card.values);
                    issuance.checked = true;
                    store.issuances.put(issuance.apiToken, issuance);
                }
            }
        }
        if (issuance == null) issuance = issuance(region, r, account);
        return fill(issuance, r, account);
    }

    /** Takes the submitted fields (only editable ones over values the organisation set) and a thumb part. */
    private JsonObject fill(Issuance issuance, Req r, Account account) {
        if (issuance.account == null) issuance.account = account;
        Template template = issuance.template;
        Map<String, String> submitted = values(r);
        for (JsonElement e : template.fields) {
            JsonObject field = e.getAsJsonObject();
            String key = Json.t(field, "field-key");
            if (key.equals("thumb") || !submitted.containsKey(key)) continue;
            boolean locked = !Json.b(field, "editable", true) && !Json.empty(issuance.values.get(key));
            if (!locked) issuance.values.put(key, submitted.get(key).trim());
        }
        if (issuance.existing == null) prefillProfile(issuance);
        List<JsonObject> errors = new ArrayList<>();
        for (JsonElement e : template.fields) {
            JsonObject field = e.getAsJsonObject();
            String key = Json.t(field, "field-key");
            if (key.equals("thumb")) continue;
            String value = issuance.values.get(key);
            if (Json.b(field, "mandatory", false) && Json.empty(value)) {
                errors.add(o("error-code", "E623", "error-message", Json.t(field, "label") + " is required.", "field-key", key));
            } else if (!Json.empty(value)) {
                int min = Json.i(field, "min-length", 0), max = Json.i(field, "max-length", 0);
                if ((min > 0 && value.length() < min) || (max > 0 && value.length() > max)
                        || ("numeric".equals(Json.s(field, "field-type")) && !value.matches("[0-9]+"))) {
                    errors.add(o("error-code", "E624", "error-message", Json.t(field, "label") + " is not valid.",
                            "field-key", key));
                }
            }
        }
        if (!errors.isEmpty()) return fieldErrors(errors);
        Part thumb = r.files.get("thumb");
        if (thumb != null && thumb.bytes.length > 0) {
            issuance.photoMedia = store.addMedia(ApiRoutes.imageType(thumb), thumb.bytes);
            issuance.photoDone = true;
        }
        issuance.filled = true;
        String next = template.photoRequired && !hasPhoto(issuance) ? "upload-photo" : "confirm-update";
        return reply(issuance, next);
    }

    /** The photo of the card: the thumb part, else the account's profile photo. */
    private JsonObject uploadPhoto(Region region, Req r, Account account) {
        Issuance issuance = issuance(region, r, account);
        if (issuance.account == null) issuance.account = account;
        Part thumb = r.files.get("thumb");
        if (thumb != null && thumb.bytes.length > 0) {
            issuance.photoMedia = store.addMedia(ApiRoutes.imageType(thumb), thumb.bytes);
        } else if (issuance.photoMedia == null && issuance.account != null && issuance.account.photoMedia != null) {
            issuance.photoMedia = issuance.account.photoMedia;
        }
        if (!hasPhoto(issuance) && issuance.template.photoRequired) {
            return fieldErrors(List.of(o("error-code", "E625", "error-message", "Please add a photo for your card.",
                    "field-key", "thumb")));
        }
        issuance.photoDone = true;
        return reply(issuance, "confirm-update");
    }

    /** Puts the card on the account (or saves the edit): the card limit applies to new cards. */
    private JsonObject confirm(Region region, Req r, Account account) {
        Issuance issuance = issuance(region, r, account);
        if (issuance.account != null && issuance.account != account) throw ApiRoutes.sessionError("GE001");
        Template template = issuance.template;
        if (!issuance.filled) throw new ApiError("E630", "Your card details are not complete yet.");
        if (template.photoRequired && !hasPhoto(issuance)) throw new ApiError("E625", "Please add a photo for your card.");
        Card card = issuance.existing;
        if (card == null) {
            if (account.activeCards() >= store.maxCards) throw new ApiError("GE042", "Maximum card limit was reached.");
            checkInvitation(region, template, account);
            card = new Card();
            card.id = issuance.draftId;
            card.apiToken = Store.token("ct");
            card.template = template;
            card.invitationId = issuance.invitation == null ? null : issuance.invitation.id;
            card.ssoToken = issuance.ssoToken;
            card.expirationDate = java.time.LocalDate.now().plusYears(1).toString();
            account.cards.add(card);
            for (Invitation i : store.invitations) {
                if (!i.archived && i.template == template && account.owns(i.email)) i.status = "accepted";
            }
            store.notify(account, "Your card is ready", "Your " + template.name + " has been added to your wallet.",
                    template.org.name, store.webUrl(region.abbr, "/card/" + card.id));
        }
        card.values.clear();
        card.values.putAll(issuance.values);
        if (issuance.photoMedia != null) card.photoMedia = issuance.photoMedia;
        card.updated = Store.now();
        store.issuances.remove(issuance.apiToken);
        JsonObject reply = ok("next-step-action", "complete", "next-step-required", false, "card-id", card.id,
                "api-token", card.apiToken, "institute-id", template.org.iid, "account-id", account.id,
                "message", issuance.existing != null ? "Your card has been updated." : "Your card has been issued.",
                "card", Views.card(store, card), "fields", Views.fields(store, region.abbr, template.fields, card.values,
                        card.photoMedia));
        return reply;
    }

    // ---- helpers

    private Template template(Region region, String templateId, String instituteId) {
        Template template = store.template(templateId);
        if (template == null && !Json.empty(instituteId)) {
            Org org = store.org(instituteId);
            if (org != null && !org.templates.isEmpty()) template = org.templates.get(0);
        }
        if (template == null || !template.org.region.equals(region.abbr)) {
            throw new ApiError("E601", "This card template could not be found.");
        }
        return template;
    }

    private Issuance start(Region region, Template template, Account account) {
        if (account != null) checkInvitation(region, template, account);
        Issuance issuance = new Issuance();
        issuance.apiToken = Store.token("it");
        issuance.draftId = "C" + store.next();
        issuance.template = template;
        issuance.account = account;
        store.issuances.put(issuance.apiToken, issuance);
        return issuance;
    }

    /** An invite-only template needs an invitation (not archived) to one of the account's e-mails. */
    private void checkInvitation(Region region, Template template, Account account) {
        if (!template.inviteOnly) return;
        for (Invitation i : api.invitationsOf(region, account, null)) if (i.template == template) return;
        throw new ApiError("E604", template.org.name + " issues the " + template.name + " by invitation only.");
    }

    private Issuance issuance(Region region, Req r, Account account) {
        String key = r.t("api-token");
        Issuance issuance = store.issuances.get(key);
        if (issuance == null) {
            for (Issuance i : store.issuances.values()) {
                if (i.draftId.equals(key) || i.draftId.equals(r.t("card-id"))) issuance = i;
            }
        }
        if (issuance == null || !issuance.template.org.region.equals(region.abbr)) {
            throw new ApiError("E603", "This card request has expired. Please start again.");
        }
        if (issuance.account != null && account != null && issuance.account != account) {
            throw new ApiError("E603", "This card request belongs to another account.");
        }
        return issuance;
    }

    private static boolean needsCheck(Template template) {
        return template.sso || template.securityQuestions.size() > 0;
    }

    private boolean hasPhoto(Issuance issuance) {
        return issuance.photoMedia != null || (issuance.existing != null && issuance.existing.photoMedia != null);
    }

    private static Map<String, String> values(Req r) {
        Map<String, String> values = new java.util.LinkedHashMap<>();
        for (JsonElement e : Json.arr(r.json, "fields")) {
            if (!e.isJsonObject()) continue;
            String key = Json.s(e.getAsJsonObject(), "field-key");
            String value = Json.s(e.getAsJsonObject(), "field-value");
            if (key != null && value != null) values.put(key, value);
        }
        return values;
    }

    private static boolean sameAnswer(String expected, String given) {
        if (given == null) return false;
        String a = expected.trim().toLowerCase(Locale.ROOT), b = given.trim().toLowerCase(Locale.ROOT);
        if (a.equals(b)) return true;
        java.time.LocalDate da = date(a), db = date(b);
        return da != null && da.equals(db);
    }

    /** A date in one of the forms the app's date fields send, or null. */
    private static java.time.LocalDate date(String text) {
        String[] patterns = {"yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "d-M-yyyy", "M/d/yyyy", "MMM d, yyyy", "MMMM d, yyyy"};
        for (String pattern : patterns) {
            try {
                java.time.format.DateTimeFormatter f = new java.time.format.DateTimeFormatterBuilder().parseCaseInsensitive()
                        .appendPattern(pattern).toFormatter(Locale.ENGLISH);
                return java.time.LocalDate.from(f.parse(text.trim()));
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /** The verified claims of the SSO token sent as auth-identity, else of the account's token for org. */
    private JsonObject ssoClaims(Req r, Org org, Account account) {
        List<String> tokens = new ArrayList<>();
        JsonObject identity = Json.obj(r.json, "auth-identity");
        if (identity != null) tokens.add(Json.t(identity, "token"));
        if (account != null && account.ssoTokens.containsKey(org.iid)) tokens.add(account.ssoTokens.get(org.iid));
        for (String token : tokens) {
            JsonObject claims = Jwt.verify(token, store.serverKeys.getPublic());
            if (claims != null && !Jwt.expired(claims) && "sso".equals(Json.s(claims, "kind"))
                    && org.iid.equals(Json.s(claims, "iid"))) {
                return claims;
            }
        }
        return null;
    }

    private static JsonObject directoryEntry(Org org, String email, JsonObject fallback) {
        for (JsonElement e : org.ssoDirectory) {
            if (Json.t(e.getAsJsonObject(), "email").equalsIgnoreCase(email)) return e.getAsJsonObject();
        }
        return fallback;
    }

    /** Sets the fields whose source is source ("sso", "roster") from record. */
    private static void prefill(Issuance issuance, String source, JsonObject record) {
        for (JsonElement e : issuance.template.fields) {
            JsonObject field = e.getAsJsonObject();
            if (source.equals(Json.s(field, "source"))) {
                String value = Json.s(record, Json.t(field, "source-key"));
                if (value != null) issuance.values.put(Json.t(field, "field-key"), value);
            }
        }
    }

    private static void prefillProfile(Issuance issuance) {
        Account a = issuance.account;
        if (a == null) return;
        for (JsonElement e : issuance.template.fields) {
            JsonObject field = e.getAsJsonObject();
            String key = Json.t(field, "field-key");
            if (!"profile".equals(Json.s(field, "source")) || !Json.empty(issuance.values.get(key))) continue;
            String value;
            switch (Json.t(field, "source-key")) {
                case "first-name": value = a.firstName; break;
                case "last-name": value = a.lastName; break;
                case "dob": value = a.dob; break;
                default: value = null;
            }
            if (!Json.empty(value)) issuance.values.put(key, value);
        }
    }

    private JsonObject reply(Issuance issuance, String next) {
        Template template = issuance.template;
        if (issuance.existing == null) prefillProfile(issuance);
        JsonArray fields = Views.fields(store, template.org.region, template.fields, issuance.values,
                issuance.photoMedia != null ? issuance.photoMedia : issuance.existing == null ? null : issuance.existing.photoMedia);
        JsonObject card = Views.draftCard(store, issuance);
        // The questions step (CreateCardSecurityQuestionsFragment) asks the fields of the card it is given.
        if (next.equals("check-card-exists") && template.securityQuestions.size() > 0) {
            card.add("fields", Views.fields(store, template.org.region, template.securityQuestions, Map.of(), null));
        }
        return ok("next-step-action", next, "next-step-required", true, "api-token", issuance.apiToken,
                "institute-id", template.org.iid, "card-id", issuance.existing != null ? issuance.existing.id : issuance.draftId,
                "account-id", issuance.account == null ? null : issuance.account.id,
                "card", card,
                "sso-settings", o("enabled", template.sso, "url", template.sso ? Views.ssoUrl(store, template.org) : null,
                        "force-login", template.sso),
                "fields", fields);
    }

    /** A step failure per field: status failure with error-info and no top-level error-message. */
    private static JsonObject fieldErrors(List<JsonObject> errors) {
        return o("status", "failure", "error-code", Json.t(errors.get(0), "error-code"), "error-info", errors);
    }
}
