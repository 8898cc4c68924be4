package stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import stub.Http.Req;
import stub.Http.Res;
import stub.Store.Account;
import stub.Store.Card;
import stub.Store.IdentityRequest;
import stub.Store.Media;
import stub.Store.Org;
import stub.Store.Region;
import stub.Store.Session;
import stub.Store.Template;

import static stub.Json.o;

/**
 * A region's web portal (https://<webDomain>/..., fallback portal.example = the first region) as plain HTML, its
 * images, an organisation's SSO sign-in page, and the QR identity exchange of a verifier (host verifier.example).
 */
final class PortalRoutes {

    static final String VERIFIER_HOST = "verifier.example";

    private final Store store;

    PortalRoutes(Store store) {
        this.store = store;
    }

    Res handle(Region region, Req r) {
        String path = r.path;
        // The app appends "&ut=..&dt=.." (and more) to the card, feedback and terms URLs, which carry no query
        // (other screens append "?app=.."): what follows the first '&' of the path is such parameters.
        if (path.contains("&")) path = path.substring(0, path.indexOf('&'));
        if (path.equals("/learn-more")) {
            return Http.html("Learn more", "<p>Keep the ID cards your organisations issue on your phone: show them, "
                    + "share them by QR code, and manage your devices and notifications.</p>");
        }
        if (path.equals("/ai")) return form(region, r, "Add your institution",
                "Tell us which institution should issue cards here.", "institution");
        if (path.equals("/ci")) return form(region, r, "Contact us", "Send us a message.", "message");
        if (path.equals("/app/feedback")) return form(region, r, "Feedback", "How do you like the app?", "feedback");
        if (path.equals("/user/account/delete/request")) return deleteRequest(region, r);
        if (path.equals("/invite")) {
            String dl = r.param("dl");
            return Http.html("Your card invitation", "<p>Open this invitation in the app:</p><p><a href=\"" + Http.esc(dl)
                    + "\">" + Http.esc(dl) + "</a></p>");
        }
        if (path.equals("/sso/authorize")) return ssoSignIn(region, r);
        if (path.startsWith("/media/")) {
            Media media = store.media.get(path.substring("/media/".length()));
            return media == null ? Http.notFound(path) : Http.bytes(media.contentType, media.bytes);
        }
        if (path.startsWith("/logo/") && path.endsWith(".png")) {
            Org org = store.org(path.substring("/logo/".length(), path.length() - 4));
            if (org == null) return Http.notFound(path);
            String colour = org.templates.isEmpty() ? "#607D8B" : Json.t(org.templates.get(0).colors, "accent");
            return Http.bytes("image/png", Views.png(colour, 64, 64, null));
        }
        if (path.startsWith("/barcode/") && path.endsWith(".png")) {
            Card card = card(region, path.substring("/barcode/".length(), path.length() - 4));
            if (card == null) return Http.notFound(path);
            return Http.bytes("image/png", Views.png("#000000", 240, 60, card.values.getOrDefault("barcode-id", "")));
        }
        if (path.startsWith("/terms/")) {
            Template t = store.template(path.substring("/terms/".length()));
            if (t == null) return Http.notFound(path);
            return Http.html("Terms of use: " + t.name, "<p>" + Http.esc(t.org.name) + " issues the " + Http.esc(t.name)
                    + " to its members. The card stays the property of " + Http.esc(t.org.name)
                    + " and may be withdrawn at any time.</p>");
        }
        if (path.startsWith("/card/")) return cardPage(region, path.substring("/card/".length()));
        return null;
    }

    private Res form(Region region, Req r, String title, String prompt, String field) {
        if (r.method.equals("POST")) {
            System.out.println("[stub] " + region.webDomain + " " + r.path + " received " + r.params);
            return Http.html(title, "<p>Thank you, we have received your message.</p>");
        }
        StringBuilder hidden = new StringBuilder();
        for (Map.Entry<String, String> p : r.params.entrySet()) {
            hidden.append("<input type=\"hidden\" name=\"").append(Http.esc(p.getKey())).append("\" value=\"")
                    .append(Http.esc(p.getValue())).append("\">");
        }
        String who = userInfo(r.param("ui"));
        return Http.html(title, "<p>" + Http.esc(prompt) + "</p>" + (who.isEmpty() ? "" : "<p>From: " + Http.esc(who) + "</p>")
                + "<form method=\"post\">" + hidden + "<textarea name=\"" + field + "\"></textarea>"
                + "<button type=\"submit\">Send</button></form>");
    }

    /** The ui= parameter: Base64 of "fname=..&lname=..&email=..". */
    private static String userInfo(String ui) {
        if (Json.empty(ui)) return "";
        try {
            return new String(Base64.getDecoder().decode(ui.trim()), StandardCharsets.UTF_8).replace("&", ", ");
        } catch (Exception e) {
            return "";
        }
    }

    /** ?ut=&dt=&app=: asks, and on POST deletes the account of those tokens (its sessions then get GE003). */
    private Res deleteRequest(Region region, Req r) {
        Session session = store.byUserToken.get(r.param("ut"));
        if (session == null || !session.deviceToken.equals(r.param("dt")) || !session.account.region.equals(region.abbr)) {
            return Http.html("Delete your account", "<p>Please open this page from the app's settings while you are logged in.</p>");
        }
        Account account = session.account;
        if (r.method.equals("POST")) {
            account.deleted = true;
            for (Store.Device d : account.devices) store.endSessions(d, "GE003");
            return Http.html("Account deleted", "<p>The account of " + Http.esc(account.email) + " has been deleted.</p>");
        }
        return Http.html("Delete your account", "<p>Delete the account of " + Http.esc(account.email)
                + " with its cards and devices?</p><form method=\"post\"><input type=\"hidden\" name=\"ut\" value=\""
                + Http.esc(r.param("ut")) + "\"><input type=\"hidden\" name=\"dt\" value=\"" + Http.esc(r.param("dt"))
                + "\"><button type=\"submit\">Delete my account</button></form>");
    }

    /**
     * The organisation's sign-in: GET shows a form (iid, state, dl from the app's URL); POST with a known e-mail
     * (of the organisation's directory or e-mail domains) redirects to dl?token=<SSO JWT>&state=<state>.
     */
    private Res ssoSignIn(Region region, Req r) {
        Org org = store.org(r.param("iid"));
        if (org == null || !org.region.equals(region.abbr)) return Http.html("Sign in", "<p>Unknown organisation.</p>");
        String dl = r.param("dl") == null ? "id123://sso/sign-in" : r.param("dl");
        if (r.method.equals("POST")) {
            String email = r.param("email") == null ? "" : r.param("email").trim();
            String token = ssoToken(region.abbr, org.iid, email);
            if (token == null) {
                return Http.html("Sign in to " + org.name, "<p>" + Http.esc(email) + " is not a member of "
                        + Http.esc(org.name) + ".</p>");
            }
            return Http.redirect(dl + (dl.contains("?") ? "&" : "?") + "token=" + URLEncoder.encode(token, StandardCharsets.UTF_8)
                    + "&state=" + URLEncoder.encode(r.param("state") == null ? "" : r.param("state"), StandardCharsets.UTF_8));
        }
        return Http.html("Sign in to " + org.name, "<form method=\"post\"><input type=\"hidden\" name=\"iid\" value=\""
                + Http.esc(org.iid) + "\"><input type=\"hidden\" name=\"state\" value=\"" + Http.esc(r.param("state"))
                + "\"><input type=\"hidden\" name=\"dl\" value=\"" + Http.esc(dl) + "\"><label>E-mail <input name=\"email\" "
                + "type=\"email\"></label><button type=\"submit\">Sign in</button></form>");
    }

    /** The SSO token org's sign-in gives a member (its directory, or an address of its e-mail domains); else null. */
    String ssoToken(String region, String iid, String email) {
        Org org = store.org(iid);
        if (org == null || !Store.isEmail(email)) return null;
        JsonObject member = null;
        for (JsonElement e : org.ssoDirectory) {
            if (Json.t(e.getAsJsonObject(), "email").equalsIgnoreCase(email)) member = e.getAsJsonObject();
        }
        String domain = email.substring(email.indexOf('@') + 1).toLowerCase(java.util.Locale.ROOT);
        if (member == null && !org.emailDomains.contains(domain)) return null;
        long now = System.currentTimeMillis() / 1000L;
        JsonObject claims = o("kind", "sso", "iss", store.webUrl(region, "/sso"), "sub", email, "email", email,
                "iid", iid, "region", region, "iat", now, "exp", now + 3600, "jti", Store.token("sso"));
        if (member != null) {
            for (Map.Entry<String, JsonElement> m : member.entrySet()) {
                if (!claims.has(m.getKey())) claims.add(m.getKey(), m.getValue());
            }
        }
        return Jwt.sign(claims, store.serverKeys.getPrivate());
    }

    private Card card(Region region, String id) {
        for (Account a : store.accounts) {
            if (!a.region.equals(region.abbr)) continue;
            for (Card c : a.cards) if (c.id.equals(id) && !c.removed) return c;
        }
        return null;
    }

    private Res cardPage(Region region, String rest) {
        String id = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
        String sub = rest.contains("/") ? rest.substring(rest.indexOf('/') + 1) : "";
        Card card = card(region, id);
        if (card == null) return Http.html("Card not found", "<p>This card is no longer available.</p>");
        Template t = card.template;
        switch (sub) {
            case "feedback":
                return Http.html("Feedback on your " + t.name, "<form method=\"post\"><textarea name=\"feedback\"></textarea>"
                        + "<button type=\"submit\">Send</button></form>");
            case "edit":
                return Http.html("Edit your " + t.name, "<p>Change your card's details in the app.</p>");
            case "activate":
                return Http.html("Activate your " + t.name, "<p>Sign in with " + Http.esc(t.org.name) + " to activate it.</p>");
            default:
        }
        StringBuilder rows = new StringBuilder("<table>");
        for (JsonElement e : t.fields) {
            JsonObject f = e.getAsJsonObject();
            String key = Json.t(f, "field-key");
            if (key.equals("thumb")) continue;
            rows.append("<tr><th>").append(Http.esc(Json.t(f, "label"))).append("</th><td>")
                    .append(Http.esc(card.values.getOrDefault(key, ""))).append("</td></tr>");
        }
        rows.append("</table>");
        String photo = store.mediaUrl(region.abbr, card.photoMedia);
        return Http.html(t.name, "<p>" + Http.esc(t.org.name) + "</p>" + (photo == null ? "" : "<img src=\"" + photo
                + "\" alt=\"Photo\" width=\"120\">") + rows + "<p>Valid until " + Http.esc(card.expirationDate) + "</p>");
    }

    // ---- the QR identity exchange of a verifier

    /**
     * /identity/<id>: the QR's URL, answers {status, data{payload}} (the signed request, whose iss is the key URL);
     * /identity/<id>/public-key: {status, data{accessToken, publicKey}}; /identity/<id>/callback: takes what the
     * app sends (LoginRequest) and records it; /identity/<id>/done: the page the app may open afterwards.
     */
    Res identity(Req r) {
        String[] parts = r.path.split("/");
        if (parts.length < 3 || !parts[1].equals("identity")) return null;
        IdentityRequest request = store.identityRequests.get(parts[2]);
        if (request == null) return Http.json(ApiRoutes.failure("E701", "This identity request is unknown."));
        String sub = parts.length > 3 ? parts[3] : "";
        switch (sub) {
            case "":
                return Http.json(ApiRoutes.ok("data", o("payload", request.payload)));
            case "public-key":
                request.accessToken = Store.token("ax");
                return Http.json(ApiRoutes.ok("data", o("accessToken", request.accessToken,
                        "publicKey", Jwt.pem(request.keys.getPublic()))));
            case "callback":
                JsonObject answer = callback(request, r);
                if (!request.answersWithPage) return Http.json(answer);
                // else the callback answers with the page below
            case "done":
                return Http.html("Identity received", "<p>Thank you, your details have been received.</p>");
            default:
                return null;
        }
    }

    private JsonObject callback(IdentityRequest request, Req r) {
        JsonObject body = r.json;
        JsonObject record = o("body", body.deepCopy(), "received-at", Store.now());
        boolean tokenOk = request.accessToken != null && request.accessToken.equals(Json.s(body, "access-token"));
        java.security.PublicKey key = Jwt.publicKey(Json.t(body, "public-key"));
        JsonObject signed = key == null ? null : Jwt.verify(Json.t(body, "signature"), key);
        boolean signatureOk = signed != null && Json.t(signed, "email").equals(Json.t(body, "email"))
                && Json.t(signed, "password").equals(Json.t(body, "password"));
        record.addProperty("access-token-valid", tokenOk);
        record.addProperty("signature-valid", signatureOk);
        try {
            record.add("shared", com.google.gson.JsonParser.parseString(Json.t(body, "password")));
        } catch (Exception ignored) {
        }
        request.received.add(record);
        System.out.println("[stub] identity request " + request.id + " received " + Json.GSON.toJson(record));
        if (!tokenOk) return ApiRoutes.failure("E702", "The access token is not valid for this request.");
        if (!signatureOk) return ApiRoutes.failure("E703", "The signature could not be verified.");
        return ApiRoutes.ok("token", Store.token("rc"), "url", store.origin + "/" + VERIFIER_HOST + "/identity/"
                + request.id + "/done", "code", "200");
    }

    /** A new identity request for the given items (e.g. "profile.first_name", "card.dob"); returns it. */
    IdentityRequest newIdentityRequest(String... requested) {
        return newIdentityRequest(false, requested);
    }

    /** As above; forged: its token is signed with another key than the one its public-key URL hands out. */
    IdentityRequest newIdentityRequest(boolean forged, String... requested) {
        IdentityRequest request = new IdentityRequest();
        request.id = "ir" + store.next();
        request.keys = Jwt.newKeyPair();
        request.requested.addAll(java.util.Arrays.asList(requested));
        String base = store.origin + "/" + VERIFIER_HOST + "/identity/" + request.id;
        long now = System.currentTimeMillis() / 1000L;
        request.payload = Jwt.sign(o("iss", base + "/public-key", "sub", request.id, "requested", request.requested,
                "callbackUrl", base + "/callback", "iat", now, "exp", now + 600),
                forged ? Jwt.newKeyPair().getPrivate() : request.keys.getPrivate());
        store.identityRequests.put(request.id, request);
        return request;
    }
}
