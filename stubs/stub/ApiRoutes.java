package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import stub.Http.Part;
import stub.Http.Req;
import stub.Store.Account;
import stub.Store.Device;
import stub.Store.Flow;
import stub.Store.Invitation;
import stub.Store.Notice;
import stub.Store.Org;
import stub.Store.Region;
import stub.Store.Session;
import stub.Store.Template;

import static stub.Json.o;

/**
 * A region's API, https://<apiDomain>/api/app/idee/ (and the fallback api.example, which is the first region):
 * sign-in with codes, sessions, sync, profile, credentials, devices, notifications, invitations, the organisation
 * directory and card info. issue-card is in CardRoutes.
 */
final class ApiRoutes {

    /** A failure reply in the app's shape: status "failure" with error-code and error-message. */
    static final class ApiError extends RuntimeException {
        final String code;

        ApiError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Store store;
    private final CardRoutes cards;

    ApiRoutes(Store store) {
        this.store = store;
        this.cards = new CardRoutes(store, this);
    }

    static JsonObject ok(Object... pairs) {
        JsonObject reply = o(pairs);
        reply.addProperty("status", "success");
        return reply;
    }

    static JsonObject failure(String code, String message) {
        return o("status", "failure", "message", message, "error-code", code, "error-message", message);
    }

    /** endpoint is the path after /api/app/idee/, e.g. "v02/verify". */
    JsonObject handle(Region region, String endpoint, Req r) {
        try {
            switch (endpoint) {
                case "v02/check-user": return checkUser(region, r);
                case "v02/authenticate-user": return authenticateUser(region, r);
                case "v02/verify": return verify(region, r);
                case "v02/auto-register": return autoRegister(region, r);
                case "v02/sync-user-data": return sync(region, r);
                case "v02/register-user-device": return registerUserDevice(region, r);
                case "v02/refresh-tokens": return refreshTokens(region, r);
                case "v02/activate-cards-with-token": return activateCards(region, r);
                case "v02/logout": return logout(region, r);
                case "v02/update-profile": return updateProfile(region, r);
                case "v03/notifications-meta": return notificationsMeta(region, r);
                case "v02/notifications": return notifications(region, r);
                case "v02/update-notification": return updateNotification(region, r);
                case "v02/card-invitations": return cardInvitations(region, r);
                case "v02/update-card-invitation": return updateCardInvitation(region, r);
                case "v02/search-organizations": return searchOrganizations(region, r);
                case "v02/organizations": return organizationsByEmail(region, r);
                case "v02/organization-invite": return organizationInvite(region, r);
                case "v02/get-token": return cards.getToken(region, r);
                case "v02/issue-card": return cards.issueCard(region, r);
                case "v02/card-info": return cards.cardInfo(region, r);
                default: return null;
            }
        } catch (ApiError e) {
            return failure(e.code, e.getMessage());
        }
    }

    // ---- sessions

    /** The session of the request's user-token and device-token, or the session error the app handles. */
    Session session(Region region, Req r) {
        String userToken = r.s("user-token"), deviceToken = r.s("device-token");
        if (Json.empty(userToken) || Json.empty(deviceToken)) {
            throw new ApiError("GE001", "Your session has ended. Please sign in again.");
        }
        String reason = store.revoked.get(deviceToken);
        if (reason == null) reason = store.revoked.get(userToken);
        if (reason != null) throw sessionError(reason);
        Session session = store.byUserToken.get(userToken);
        if (session == null || !session.account.region.equals(region.abbr)) throw sessionError("GE001");
        if (!deviceToken.equals(session.deviceToken)) throw sessionError("GE002");
        if (session.account.deleted) throw sessionError("GE003");
        return session;
    }

    /** The session when the request carries tokens, null when it carries none. */
    Session optionalSession(Region region, Req r) {
        if (Json.empty(r.s("user-token")) && Json.empty(r.s("device-token"))) return null;
        return session(region, r);
    }

    static ApiError sessionError(String code) {
        switch (code) {
            case "GE002": return new ApiError(code, "This device is no longer linked to your account.");
            case "GE003": return new ApiError(code, "Your account could not be found. Please sign in again.");
            case "GE004": return new ApiError(code, "For your security, you have been logged out.");
            default: return new ApiError("GE001", "Your session has ended. Please sign in again.");
        }
    }

    // ---- sign-in with a code

    private JsonObject checkUser(Region region, Req r) {
        String identifier = r.t("identifier").trim();
        String type = r.t("identifier-type");
        if (type.isEmpty()) type = identifier.contains("@") ? "email" : "phone";
        boolean valid = type.equalsIgnoreCase("email") ? Store.isEmail(identifier)
                : type.equalsIgnoreCase("phone") && Store.isPhone(identifier);
        if (!valid) throw new ApiError("E201", "Please enter a valid e-mail address or phone number.");
        Account account = store.account(region.abbr, identifier);
        Flow flow = store.newFlow(region.abbr, type.toLowerCase(Locale.ROOT), identifier);
        int credentials = account == null ? 0 : account.emails().size() + (account.phone == null ? 0 : 1);
        return ok("message", account == null ? "No account exists for " + identifier + " yet."
                        : "An account already exists for " + identifier + ".",
                "authentication-required", account != null,
                "data", o("registered", String.valueOf(account != null), "credentials", String.valueOf(credentials),
                        "cards", String.valueOf(account == null ? 0 : account.activeCards()),
                        "photo", account == null ? "" : nz(store.mediaUrl(region.abbr, account.photoMedia)),
                        "name", account == null ? "" : account.fullName(), "auth-token", flow.authToken));
    }

    /** The flow of the request's auth-token, alive and of this region. */
    private Flow flow(Region region, Req r) {
        Flow flow = store.flows.get(r.t("auth-token"));
        if (flow == null || flow.used || !flow.region.equals(region.abbr)
                || System.currentTimeMillis() - flow.created > 60 * 60 * 1000L) {
            throw new ApiError("E203", "We could not verify this request. Please start again.");
        }
        return flow;
    }

    /**
     * Sends the code for the action: "register" / "restore" for the checked address, or an account action
     * ("add-alternate-email", "unlink-alternate-email", "unlink-card", "unlink-device", "add-credential",
     * "unlink-credential", "update-credential") on the identifier, for the signed-in user.
     */
    private JsonObject authenticateUser(Region region, Req r) {
        Flow flow = flow(region, r);
        String action = r.t("action");
        String target = r.t("identifier").trim();
        Account existing = store.account(region.abbr, flow.identifier);
        String sentTo;
        String sentTo2 = null;
        Session session = null;
        switch (action) {
            case "register":
                if (existing != null) {
                    throw new ApiError("E207", "An account already exists for " + flow.identifier + ". Please log in.");
                }
                flow.profile = Json.obj(r.json, "user");
                Part photo = r.files.get("photo");
                if (photo != null && photo.bytes.length > 0) flow.photoMedia = store.addMedia(imageType(photo), photo.bytes);
                if (flow.profile == null) {
                    // A resend (check-user, then register without the form): the pending registration's profile.
                    for (Flow earlier : store.flows.values()) {
                        if (earlier != flow && "register".equals(earlier.action) && earlier.region.equals(flow.region)
                                && Store.normalize(earlier.identifier).equals(Store.normalize(flow.identifier))
                                && earlier.profile != null) {
                            flow.profile = earlier.profile;
                            if (flow.photoMedia == null) flow.photoMedia = earlier.photoMedia;
                        }
                    }
                }
                sentTo = flow.identifier;
                break;
            case "restore":
                if (existing == null) throw new ApiError("GE011", "This phone number or e-mail address could not be found.");
                sentTo = flow.identifier;
                break;
            case "add-alternate-email":
            case "unlink-alternate-email":
            case "unlink-card":
            case "unlink-device":
            case "add-credential":
            case "unlink-credential":
            case "update-credential":
                session = session(region, r);
                Account account = session.account;
                if (!account.owns(flow.identifier) && !Store.normalize(flow.identifier).equals(Store.normalize(target))) {
                    throw new ApiError("E203", "We could not verify this account. Please check the details and try again.");
                }
                checkTarget(region, account, action, target);
                switch (action) {
                    case "add-alternate-email":
                    case "unlink-alternate-email":
                    case "add-credential":
                    case "unlink-credential":
                        sentTo = target;
                        break;
                    case "update-credential":
                        sentTo = account.email;
                        sentTo2 = target;
                        break;
                    default:
                        sentTo = account.owns(flow.identifier) && Store.isEmail(flow.identifier) ? flow.identifier
                                : account.email;
                }
                break;
            default:
                throw new ApiError("E205", "Unknown action: " + action);
        }
        flow.action = action;
        flow.target = target;
        flow.session = session;
        flow.sentTo = sentTo;
        flow.sentTo2 = sentTo2;
        flow.code = store.sendCode(sentTo, action, region.abbr);
        flow.code2 = sentTo2 == null ? null : store.sendCode(sentTo2, action, region.abbr);
        flow.codeSentAt = System.currentTimeMillis();
        flow.attempts = 0;
        return ok("auth-token", flow.authToken, "message", "We have sent a verification code to " + sentTo
                + (sentTo2 == null ? "" : " and " + sentTo2) + ".");
    }

    private void checkTarget(Region region, Account account, String action, String target) {
        switch (action) {
            case "add-alternate-email":
            case "update-credential":
                if (!Store.isEmail(target)) throw new ApiError("E201", "Please enter a valid e-mail address.");
                if (store.account(region.abbr, target) != null) {
                    throw new ApiError("E208", "Email ID is already linked to another account.");
                }
                break;
            case "unlink-alternate-email":
                if (!containsIgnoreCase(account.alternateEmails, target)) {
                    throw new ApiError("E209", target + " is not an additional e-mail address of your account.");
                }
                break;
            case "unlink-card":
                if (findCard(account, target) == null) throw new ApiError("E402", "This card could not be found.");
                break;
            case "unlink-device":
                if (findDevice(account, target) == null) throw new ApiError("E403", "This device could not be found.");
                break;
            case "add-credential":
                if (!Store.isPhone(target)) throw new ApiError("E201", "Please enter a valid phone number.");
                if (store.account(region.abbr, target) != null) {
                    throw new ApiError("E210", "This phone number is already linked to an account.");
                }
                break;
            case "unlink-credential":
                if (account.phone == null || !Store.normalize(account.phone).equals(Store.normalize(target))) {
                    throw new ApiError("E211", "This phone number is not linked to your account.");
                }
                break;
            default:
        }
    }

    /** Checks the code of the flow's pending action; on success does the action and answers the tokens. */
    /**
     * Checks the code. The error codes follow the app's verify screens: E303 (a wrong code) and E304 (expired or
     * none pending) keep the screen open for another try or a resend; E302 (too many wrong codes) closes it.
     */
    private JsonObject verify(Region region, Req r) {
        Flow flow = flow(region, r);
        if (flow.action == null || flow.code == null) {
            throw new ApiError("E304", "No verification code is pending. Please request a new one.");
        }
        if (System.currentTimeMillis() - flow.codeSentAt > Store.CODE_LIFETIME_MS) {
            throw new ApiError("E304", "The verification code has expired. Please request a new one.");
        }
        if (flow.attempts >= Store.CODE_ATTEMPTS) {
            throw new ApiError("E302", "Too many incorrect attempts. Please start again.");
        }
        String expected = flow.code2 == null ? flow.code : flow.code + ":" + flow.code2;
        if (!expected.equals(r.t("code").trim())) {
            flow.attempts++;
            if (flow.attempts >= Store.CODE_ATTEMPTS) {
                throw new ApiError("E302", "Too many incorrect attempts. Please start again.");
            }
            throw new ApiError("E303", "The verification code is incorrect.");
        }
        Session session = flow.session;
        if (session != null && store.byUserToken.get(session.userToken) != session) {
            throw sessionError(nz(store.revoked.get(session.userToken)));
        }
        String message;
        switch (flow.action) {
            case "register": {
                if (store.account(region.abbr, flow.identifier) != null) {
                    throw new ApiError("E207", "An account already exists for " + flow.identifier + ". Please log in.");
                }
                Account account = store.newAccount(region.abbr, flow.identifierType.equals("email") ? flow.identifier : null);
                if (!flow.identifierType.equals("email")) account.phone = flow.identifier;
                JsonObject p = flow.profile;
                if (p != null) {
                    account.firstName = Json.t(p, "first-name");
                    account.lastName = Json.t(p, "last-name");
                    account.dob = Json.t(p, "dob");
                    account.gender = Json.t(p, "gender");
                    account.countryCode = Json.t(p, "country");
                }
                account.photoMedia = flow.photoMedia;
                session = store.signIn(account, r.s("device-id"));
                message = "Your account has been created.";
                break;
            }
            case "restore": {
                Account account = store.account(region.abbr, flow.identifier);
                if (account == null) throw sessionError("GE003");
                session = store.signIn(account, r.s("device-id"));
                message = "You are logged in.";
                break;
            }
            default:
                message = applyAction(region, session.account, flow.action, flow.target);
        }
        flow.used = true;
        return ok("message", message, "data", o("status", "success", "action", flow.action, "message", message,
                "user-token", session.userToken, "device-token", session.deviceToken));
    }

    private String applyAction(Region region, Account account, String action, String target) {
        checkTarget(region, account, action, target);
        switch (action) {
            case "add-alternate-email":
                account.alternateEmails.add(target);
                return target + " was added to your account.";
            case "unlink-alternate-email":
                account.alternateEmails.removeIf(e -> e.equalsIgnoreCase(target));
                return target + " was unlinked from your account.";
            case "unlink-card":
                findCard(account, target).removed = true;
                return "The card was removed from your account.";
            case "unlink-device":
                store.removeDevice(account, findDevice(account, target), "GE002");
                return "The device was unlinked from your account.";
            case "add-credential":
                account.phone = target;
                return target + " was added to your account.";
            case "unlink-credential":
                account.phone = null;
                return target + " was unlinked from your account.";
            case "update-credential":
                account.email = target;
                return "Your e-mail address is now " + target + ".";
            default:
                throw new ApiError("E205", "Unknown action: " + action);
        }
    }

    /**
     * Signs in with a token instead of a code: source "sso" (the token an organisation's sign-in page gave),
     * "card-invite" or "token" (the token of an invitation link). A new e-mail gets an account ("register").
     */
    private JsonObject autoRegister(Region region, Req r) {
        String source = r.t("source");
        JsonObject claims = Jwt.verify(r.t("token"), store.serverKeys.getPublic());
        if (claims == null) throw new ApiError("E203", "This link is not valid.");
        if (Jwt.expired(claims)) throw new ApiError("E206", "This link has expired. Please ask for a new one.");
        if (!region.abbr.equalsIgnoreCase(Json.t(claims, "region"))) {
            throw new ApiError("E203", "This link belongs to another region.");
        }
        String email = Json.t(claims, "email");
        switch (source) {
            case "sso":
                if (!"sso".equals(Json.s(claims, "kind"))) throw new ApiError("E203", "This sign-in is not valid.");
                break;
            case "card-invite":
            case "token": {
                if (!"invite".equals(Json.s(claims, "kind"))) throw new ApiError("E203", "This link is not valid.");
                Invitation invitation = invitation(Json.s(claims, "jti"));
                if (invitation == null || invitation.archived) throw new ApiError("E206", "This invitation is no longer valid.");
                String authToken = r.s("auth-token");
                if (!Json.empty(authToken)) {
                    Flow flow = store.flows.get(authToken);
                    if (flow == null || !Store.normalize(flow.identifier).equals(Store.normalize(email))) {
                        throw new ApiError("E203", "This invitation was sent to another e-mail address.");
                    }
                    flow.used = true;
                }
                break;
            }
            default:
                throw new ApiError("E205", "Unknown source: " + source);
        }
        Account account = store.account(region.abbr, email);
        String action = account == null ? "register" : "restore";
        if (account == null) {
            account = store.newAccount(region.abbr, email);
            account.firstName = Json.t(claims, "given_name");
            account.lastName = Json.t(claims, "family_name");
        }
        if ("sso".equals(source)) account.ssoTokens.put(Json.t(claims, "iid"), r.t("token"));
        Session session = store.signIn(account, null);
        return ok("action", action, "message", action.equals("register") ? "Your account has been created." : "You are logged in.",
                "user-token", session.userToken, "device-token", session.deviceToken);
    }

    // ---- account data

    private JsonObject sync(Region region, Req r) {
        Session session = session(region, r);
        Account account = session.account;
        Device device = session.device;
        String deviceId = r.s("device-id");
        if (!Json.empty(deviceId) && device.deviceId == null) {
            Device other = findDevice(account, deviceId);
            if (other != null) store.removeDevice(account, other, "GE002");
            device.deviceId = deviceId;
        }
        if (!Json.empty(r.s("device-make"))) device.make = r.s("device-make");
        if (!Json.empty(r.s("device-model"))) device.model = r.s("device-model");
        if (!Json.empty(r.s("device-type"))) device.type = r.s("device-type");
        JsonArray cardList = new JsonArray();
        for (Store.Card card : account.cards) if (!card.removed) cardList.add(Views.card(store, card));
        return ok("user", Views.user(store, account), "devices", Views.devices(account), "cards", cardList,
                // no update-message while store.updateMessage is null: no update to announce
                "app", o("show-ratings", store.showRatings, "force-update", store.forceUpdate, "update-message",
                        store.updateMessage),
                "meta", o("native-card", store.nativeCards));
    }

    private JsonObject registerUserDevice(Region region, Req r) {
        Session session = session(region, r);
        Device device = session.device;
        String deviceId = r.s("device-id");
        if (!Json.empty(deviceId) && device.deviceId == null) device.deviceId = deviceId;
        if (!Json.empty(deviceId) && !deviceId.equalsIgnoreCase(device.deviceId)) {
            throw new ApiError("E403", "These tokens belong to another device.");
        }
        if (!Json.empty(r.s("device-make"))) device.make = r.s("device-make");
        if (!Json.empty(r.s("device-model"))) device.model = r.s("device-model");
        if (!Json.empty(r.s("device-type"))) device.type = r.s("device-type");
        device.notificationToken = r.s("notification-token");
        return ok("message", "The device was registered for notifications.", "data", o("token", device.notificationToken));
    }

    /** New SSO tokens for the valid ones sent (exp moved on); invalid or expired ones are dropped. */
    private JsonObject refreshTokens(Region region, Req r) {
        session(region, r);
        List<String> fresh = new ArrayList<>();
        for (JsonElement e : Json.arr(r.json, "tokens")) {
            JsonObject claims = e.isJsonPrimitive() ? Jwt.verify(e.getAsString(), store.serverKeys.getPublic()) : null;
            if (claims != null && !Jwt.expired(claims)) fresh.add(resign(claims));
        }
        return ok("tokens", fresh);
    }

    /** Activates the account's cards of the organisation that signed the SSO token (or only card-id). */
    private JsonObject activateCards(Region region, Req r) {
        Session session = session(region, r);
        JsonObject claims = Jwt.verify(r.t("token"), store.serverKeys.getPublic());
        if (claims == null || !"sso".equals(Json.s(claims, "kind"))) throw new ApiError("E610", "The sign-in could not be verified.");
        if (Jwt.expired(claims)) throw new ApiError("E206", "The sign-in has expired. Please sign in again.");
        String iid = Json.t(claims, "iid");
        String cardId = r.s("card-id");
        int activated = 0;
        for (Store.Card card : session.account.cards) {
            if (card.removed || !card.template.org.iid.equals(iid)) continue;
            if (!Json.empty(cardId) && !card.id.equals(cardId)) continue;
            card.activated = true;
            card.ssoToken = r.t("token");
            card.updated = Store.now();
            activated++;
        }
        if (!Json.empty(cardId) && activated == 0) throw new ApiError("E402", "This card could not be found.");
        session.account.ssoTokens.put(iid, r.t("token"));
        return ok("message", activated + " card(s) activated.", "token", resign(claims));
    }

    private String resign(JsonObject claims) {
        JsonObject copy = claims.deepCopy();
        long now = System.currentTimeMillis() / 1000L;
        copy.addProperty("iat", now);
        copy.addProperty("exp", now + 3600);
        return Jwt.sign(copy, store.serverKeys.getPrivate());
    }

    private JsonObject logout(Region region, Req r) {
        Session session = session(region, r);
        store.removeDevice(session.account, session.device, "GE001");
        return ok("message", "You have been logged out.");
    }

    /** Actions "update" (with an optional photo part), "unlink-photo", "add-alternate-email", "update-migration-info". */
    private JsonObject updateProfile(Region region, Req r) {
        Session session = session(region, r);
        Account account = session.account;
        String action = r.t("action");
        JsonObject user = Json.obj(r.json, "user");
        String message;
        switch (action) {
            case "update": {
                if (user != null) {
                    account.firstName = keep(account.firstName, Json.s(user, "first-name"));
                    account.lastName = keep(account.lastName, Json.s(user, "last-name"));
                    account.gender = keep(account.gender, Json.s(user, "gender"));
                    account.dob = keep(account.dob, Json.s(user, "dob"));
                    account.street = keep(account.street, Json.s(user, "street"));
                    account.city = keep(account.city, Json.s(user, "city"));
                    account.zip = keep(account.zip, Json.s(user, "zip"));
                    account.state = keep(account.state, Json.s(user, "state"));
                    account.countryCode = keep(account.countryCode, Json.s(user, "country-code"));
                }
                Part photo = r.files.get("photo");
                if (photo != null && photo.bytes.length > 0) account.photoMedia = store.addMedia(imageType(photo), photo.bytes);
                message = "Your profile has been updated.";
                break;
            }
            case "unlink-photo":
                account.photoMedia = null;
                message = "Your photo was removed.";
                break;
            case "add-alternate-email": {
                JsonObject identity = Json.obj(user, "auth-identity");
                JsonObject claims = identity == null ? null : Jwt.verify(Json.t(identity, "token"), store.serverKeys.getPublic());
                if (claims == null) throw new ApiError("E610", "The sign-in could not be verified.");
                if (Jwt.expired(claims)) throw new ApiError("E206", "The sign-in has expired. Please sign in again.");
                String email = Json.t(claims, "email");
                if (account.owns(email)) throw new ApiError("E209", email + " is already linked to your account.");
                if (store.account(region.abbr, email) != null) {
                    throw new ApiError("E208", "Email ID is already linked to another account.");
                }
                account.alternateEmails.add(email);
                account.ssoTokens.put(Json.t(claims, "iid"), Json.t(identity, "token"));
                message = email + " was linked to your account.";
                break;
            }
            case "update-migration-info":
                account.migrationInfo = Json.obj(r.json, "info");
                message = "Saved.";
                break;
            default:
                throw new ApiError("E205", "Unknown action: " + action);
        }
        return ok("message", message, "user", Views.user(store, account));
    }

    // ---- notifications and invitations

    private JsonObject notificationsMeta(Region region, Req r) {
        Session session = session(region, r);
        Account account = session.account;
        int unread = 0;
        for (Notice n : account.notices) if (!n.archived && !n.read) unread++;
        int newInvitations = 0;
        for (Invitation i : invitationsOf(region, account, null)) if (i.status.equals("new")) newInvitations++;
        boolean elsewhere = false;
        for (Account other : store.accounts) {
            if (other.deleted || other.region.equals(region.abbr)) continue;
            for (String email : account.emails()) elsewhere |= other.owns(email);
        }
        return ok("notification-count", o("count", String.valueOf(unread)), "emails", elsewhere,
                "meta-data", o("region", region.abbr, "card-invitation-count", newInvitations));
    }

    /** One page (offset, page-size) of the notifications sent up to timestamp, newest first. */
    private JsonObject notifications(Region region, Req r) {
        Session session = session(region, r);
        LocalDateTime until = parseTime(r.s("timestamp"));
        List<Notice> list = new ArrayList<>();
        for (Notice n : session.account.notices) {
            if (n.archived) continue;
            if (until != null && parseTime(n.sentAt).isAfter(until)) continue;
            list.add(n);
        }
        list.sort(Comparator.comparing((Notice n) -> n.sentAt).thenComparing(n -> Integer.parseInt(n.id.substring(1))).reversed());
        JsonArray page = new JsonArray();
        for (Notice n : page(list, Json.i(r.json, "offset", 0), Json.i(r.json, "page-size", 10))) page.add(Views.notice(n));
        return ok("notifications", page);
    }

    private JsonObject updateNotification(Region region, Req r) {
        Session session = session(region, r);
        String id = r.t("notification-id");
        Notice notice = null;
        for (Notice n : session.account.notices) if (n.id.equals(id) && !n.archived) notice = n;
        if (notice == null) throw new ApiError("E501", "This notification could not be found.");
        String action = r.t("action");
        if (action.equals("read")) {
            notice.read = true;
            notice.readAt = Json.empty(r.s("action-time")) ? Store.now() : r.s("action-time");
        } else if (action.equals("archive")) {
            notice.archived = true;
        } else {
            throw new ApiError("E205", "Unknown action: " + action);
        }
        return ok("action", action, "message", action.equals("read") ? "Marked as read." : "Archived.");
    }

    private JsonObject cardInvitations(Region region, Req r) {
        Session session = session(region, r);
        List<String> asked = new ArrayList<>();
        for (JsonElement e : Json.arr(r.json, "emails")) if (e.isJsonPrimitive()) asked.add(e.getAsString());
        // Every region's invitations to the e-mails the app holds (those of all its accounts): the app signs in to
        // an invitation's region when it has no account there (CardInvitationFragment.onRegionNotFound).
        List<String> emails = asked.isEmpty() ? session.account.emails() : asked;
        List<Invitation> list = new ArrayList<>();
        for (Invitation i : store.invitations) if (!i.archived && containsIgnoreCase(emails, i.email)) list.add(i);
        list.sort(Comparator.comparing((Invitation i) -> i.sentOn).thenComparing(i -> i.id).reversed());
        JsonArray page = new JsonArray();
        for (Invitation i : page(list, Json.i(r.json, "offset", 0), Json.i(r.json, "page-size", 10))) {
            page.add(Views.invitation(store, i));
        }
        return ok("card-invitations", page);
    }

    private JsonObject updateCardInvitation(Region region, Req r) {
        Session session = session(region, r);
        Invitation invitation = invitation(r.t("invitation-id"));
        if (invitation == null || invitation.archived || !invitation.region.equals(region.abbr)
                || !session.account.owns(invitation.email)) {
            throw new ApiError("E502", "This invitation could not be found.");
        }
        String action = r.t("action");
        if (action.equals("view")) {
            if (invitation.status.equals("new")) invitation.status = "viewed";
        } else if (action.equals("accept")) {
            invitation.status = "accepted";
        } else if (action.equals("archive")) {
            invitation.archived = true;
        } else {
            throw new ApiError("E205", "Unknown action: " + action);
        }
        String done = action.equals("view") ? "opened" : action.equals("accept") ? "accepted" : "archived";
        return ok("action", action, "message", "Invitation " + done + ".");
    }

    /** The invitations of region sent to the account's e-mails (only those of emails when given), not archived. */
    List<Invitation> invitationsOf(Region region, Account account, List<String> emails) {
        List<Invitation> list = new ArrayList<>();
        for (Invitation i : store.invitations) {
            if (i.archived || !i.region.equals(region.abbr) || !account.owns(i.email)) continue;
            if (emails != null && !containsIgnoreCase(emails, i.email)) continue;
            list.add(i);
        }
        return list;
    }

    Invitation invitation(String id) {
        for (Invitation i : store.invitations) if (i.id.equals(id)) return i;
        return null;
    }

    // ---- organisation directory

    /**
     * Search of every region's organisations by name (mode "exact": the name contains the text; "relative": any word
     * of it), type (category id or type name; "0" or empty for all), country (else user-country), and distance from latitude/longitude or a zip within radius
     * (default-radius when empty; distance-unit "mi" or "km"). Pages of ten from offset.
     */
    private JsonObject searchOrganizations(Region region, Req r) {
        String name = r.t("search-name").trim().toLowerCase(Locale.ROOT);
        String mode = r.t("mode");
        String type = r.t("type").trim();
        String country = r.t("country").trim();
        // The country the user picked on the search screen comes as user-country; a located one as country.
        if (country.isEmpty()) country = r.t("user-country").trim();
        double[] centre = null;
        if (!r.t("latitude").isEmpty() && !r.t("longitude").isEmpty()) {
            centre = new double[]{Json.d(r.json, "latitude", 0), Json.d(r.json, "longitude", 0)};
        } else if (!r.t("zip").isEmpty()) {
            centre = store.places.get(r.t("zip").trim());
            if (centre == null) return ok("organizations", new JsonArray(), "total-count", 0);
        }
        double radius = Json.d(r.json, "radius", Json.d(r.json, "default-radius", 10));
        boolean km = r.t("distance-unit").equalsIgnoreCase("km");
        List<Org> found = new ArrayList<>();
        // The directory spans the regions: the app switches region when the user picks an organisation of another.
        for (Org org : store.orgs) {
            if (!type.isEmpty() && !type.equals("0") && !type.equalsIgnoreCase(org.categoryId)
                    && !type.equalsIgnoreCase(org.type)) continue;
            if (!country.isEmpty() && !country.equalsIgnoreCase(org.country)
                    && !country.equalsIgnoreCase(Views.countryName(org.country))) continue;
            if (!name.isEmpty() && !nameMatches(org.name.toLowerCase(Locale.ROOT), name, mode)) continue;
            if (centre != null && distanceKm(centre, org) / (km ? 1 : 1.609344) > radius) continue;
            found.add(org);
        }
        found.sort(Comparator.comparing(o -> o.name));
        JsonArray page = new JsonArray();
        for (Org org : page(found, Json.i(r.json, "offset", 0), 10)) page.add(Views.org(store, org));
        return ok("organizations", page, "total-count", found.size());
    }

    private static boolean nameMatches(String orgName, String query, String mode) {
        if (!"relative".equalsIgnoreCase(mode)) return orgName.contains(query);
        for (String word : query.split("\\s+")) if (word.length() > 2 && orgName.contains(word)) return true;
        return false;
    }

    private static double distanceKm(double[] from, Org org) {
        double lat1 = Math.toRadians(from[0]), lat2 = Math.toRadians(org.latitude);
        double dLat = lat2 - lat1, dLon = Math.toRadians(org.longitude - from[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(h));
    }

    /** The organisations of region whose e-mail domains include email.domain. */
    private JsonObject organizationsByEmail(Region region, Req r) {
        String domain = Json.t(Json.obj(r.json, "email"), "domain").trim().toLowerCase(Locale.ROOT);
        List<Org> found = new ArrayList<>();
        for (Org org : store.orgs) {
            if (org.region.equals(region.abbr) && !domain.isEmpty() && org.emailDomains.contains(domain)) found.add(org);
        }
        JsonArray page = new JsonArray();
        for (Org org : page(found, Json.i(r.json, "offset", 0), Json.i(r.json, "page-size", 10))) page.add(Views.org(store, org));
        return ok("organizations", page, "total-count", found.size());
    }

    /** The organisation of an invitation link (token, institute-id, card-template-id); the invited template first. */
    private JsonObject organizationInvite(Region region, Req r) {
        Template template = null;
        String token = r.t("token");
        if (!token.isEmpty()) {
            JsonObject claims = Jwt.verify(token, store.serverKeys.getPublic());
            if (claims == null || !"invite".equals(Json.s(claims, "kind"))) throw new ApiError("E203", "This link is not valid.");
            if (Jwt.expired(claims)) throw new ApiError("E206", "This invitation has expired. Please ask for a new one.");
            Invitation invitation = invitation(Json.s(claims, "jti"));
            if (invitation == null || invitation.archived) throw new ApiError("E206", "This invitation is no longer valid.");
            template = invitation.template;
        } else {
            template = store.template(r.s("card-template-id"));
        }
        Org org = template != null ? template.org : store.org(r.t("institute-id"));
        if (org == null || !org.region.equals(region.abbr)) throw new ApiError("E601", "This organisation could not be found.");
        JsonObject view = Views.org(store, org);
        if (template != null) {
            JsonArray ordered = new JsonArray();
            ordered.add(Views.templateCard(store, template));
            for (Template t : org.templates) if (t != template) ordered.add(Views.templateCard(store, t));
            view.add("cards", ordered);
        }
        return ok("organization", view, "organizations", Json.a(view), "total-count", 1);
    }

    // ---- helpers

    static Store.Card findCard(Account account, String id) {
        for (Store.Card c : account.cards) if (!c.removed && c.id.equals(id)) return c;
        return null;
    }

    static Device findDevice(Account account, String deviceId) {
        if (Json.empty(deviceId)) return null;
        for (Device d : account.devices) if (deviceId.equalsIgnoreCase(d.deviceId)) return d;
        return null;
    }

    static <T> List<T> page(List<T> all, int offset, int size) {
        int from = Math.max(0, Math.min(offset, all.size()));
        int to = Math.min(all.size(), from + Math.max(size, 1));
        return new ArrayList<>(all.subList(from, to));
    }

    static LocalDateTime parseTime(String text) {
        if (Json.empty(text)) return null;
        try {
            return LocalDateTime.parse(text.trim(), Store.SERVER_TIME);
        } catch (Exception e) {
            return null;
        }
    }

    static boolean containsIgnoreCase(List<String> list, String value) {
        for (String s : list) if (s.equalsIgnoreCase(value)) return true;
        return false;
    }

    static String imageType(Part part) {
        String type = part.contentType;
        return type == null || !type.startsWith("image/") ? "image/jpeg" : type;
    }

    private static String keep(String old, String value) {
        return value == null ? old : value;
    }

    static String nz(String value) {
        return value == null ? "" : value;
    }

}
