package stub;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stub.Http.Req;
import stub.Http.Res;
import stub.Store.Account;
import stub.Store.Card;
import stub.Store.Flow;
import stub.Store.Invitation;
import stub.Store.Message;
import stub.Store.Notice;
import stub.Store.Region;
import stub.Store.Template;

/**
 * A local stand-in for the app's own API server, which can't be had here. It is not the real server: it keeps
 * everything in memory, sends no mail or SMS (codes go to an outbox and the log), and serves plain HTTP on
 * 127.0.0.1. The app reaches it through the system property responderid.server (AppUtils.serverUrl), which turns
 * https://<host>/<path> into <origin>/<host>/<path>, so the first path segment names the host the app meant:
 * api-global.example (pre-login API), a region's API domain or api.example (region API), a region's web domain or
 * portal.example (web portal), and verifier.example (a verifier's QR identity exchange). Regions and the
 * organisation directory with its card templates come from stubs/seed.json.
 *
 * In a test: {@code StubServer server = new StubServer(); System.setProperty("responderid.server", server.start(0));}
 * ... {@code server.stop()}. On its own: {@code java stub.StubServer [port]} (default 8080) prints the origin.
 */
public class StubServer {

    private final Store store = new Store();
    private final GlobalRoutes global = new GlobalRoutes(store);
    private final ApiRoutes api = new ApiRoutes(store);
    private final PortalRoutes portal = new PortalRoutes(store);
    private HttpServer server;
    private ExecutorService executor;
    private boolean daemon = true;
    /** Endpoints (path ends) whose next request fails with HTTP 500; see failNext. */
    private final List<String> failing = new ArrayList<>();

    /** Starts on 127.0.0.1 at port (0: any free port) and returns the origin, e.g. http://127.0.0.1:40123. */
    public synchronized String start(int port) throws IOException {
        if (server != null) throw new IllegalStateException("already started");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stub-server");
            thread.setDaemon(daemon);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        synchronized (store) {
            store.origin = "http://127.0.0.1:" + server.getAddress().getPort();
            return store.origin;
        }
    }

    public synchronized String origin() {
        synchronized (store) {
            return store.origin;
        }
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer();
        stub.daemon = false;
        String origin = stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(origin);
        System.out.println("[stub] run the app with -Dresponderid.server=" + origin + "; codes are printed here.");
        try {
            new java.util.concurrent.CountDownLatch(1).await();
        } catch (InterruptedException e) {
            stub.stop();
        }
    }

    // ---- requests

    private void handle(HttpExchange exchange) throws IOException {
        Res res;
        String rawPath = exchange.getRequestURI().getPath();
        String trimmed = rawPath.startsWith("/") ? rawPath.substring(1) : rawPath;
        int slash = trimmed.indexOf('/');
        String host = slash < 0 ? trimmed : trimmed.substring(0, slash);
        String path = slash < 0 ? "/" : trimmed.substring(slash);
        try {
            Req req;
            try {
                req = Http.read(exchange, host, path);
            } catch (RuntimeException e) {
                res = new Res(400, "application/json; charset=utf-8", Json.GSON.toJson(ApiRoutes.failure("400",
                        "The request could not be read: " + e.getMessage())).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                send(exchange, res);
                return;
            }
            synchronized (store) {
                res = failing.removeIf(rawPath::endsWith) ? new Res(500, "text/plain; charset=utf-8",
                        "Internal Server Error".getBytes(java.nio.charset.StandardCharsets.UTF_8)) : route(req);
            }
            if (res == null) res = Http.notFound(rawPath);
        } catch (Exception e) {
            e.printStackTrace();
            res = new Res(500, "application/json; charset=utf-8", Json.GSON.toJson(ApiRoutes.failure("500",
                    "The stand-in server failed: " + e)).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        log(exchange.getRequestMethod(), rawPath, res);
        synchronized (requests) {
            requests.add(exchange.getRequestMethod() + " " + rawPath);
        }
        send(exchange, res);
    }

    private Res route(Req req) {
        if (req.host.equalsIgnoreCase("api-global.example")) {
            if (!req.path.startsWith("/api/")) return null;
            JsonObject reply = global.handle(req.path.substring("/api/".length()), req);
            return reply == null ? null : Http.json(reply);
        }
        Region apiRegion = store.regionByApiHost(req.host);
        if (apiRegion != null) {
            String prefix = "/api/app/idee/";
            if (!req.path.startsWith(prefix)) return null;
            JsonObject reply = api.handle(apiRegion, req.path.substring(prefix.length()), req);
            return reply == null ? null : Http.json(reply);
        }
        Region webRegion = store.regionByWebHost(req.host);
        if (webRegion != null) return portal.handle(webRegion, req);
        if (req.host.equalsIgnoreCase(PortalRoutes.VERIFIER_HOST)) return portal.identity(req);
        return null;
    }

    private static void send(HttpExchange exchange, Res res) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", res.contentType);
        if (res.location != null) exchange.getResponseHeaders().set("Location", res.location);
        exchange.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(res.body);
        }
    }

    private static void log(String method, String path, Res res) {
        String outcome = String.valueOf(res.code);
        if (res.contentType.startsWith("application/json") && res.body.length > 0) {
            try {
                JsonObject reply = com.google.gson.JsonParser.parseString(new String(res.body,
                        java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
                outcome += " " + Json.t(reply, "status") + (Json.empty(Json.s(reply, "error-code")) ? ""
                        : " " + Json.s(reply, "error-code") + " " + Json.t(reply, "error-message"));
            } catch (Exception ignored) {
            }
        }
        System.out.println("[stub] " + method + " " + path + " -> " + outcome);
    }

    // ---- for tests and the launcher

    private final List<String> requests = new ArrayList<>();

    /** The requests received so far, oldest first, as "METHOD /host/path". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The latest code sent to address (an e-mail, or a phone number compared by its digits); null if none. */
    public String latestCode(String address) {
        synchronized (store) {
            String wanted = Store.normalize(address);
            for (int i = store.outbox.size() - 1; i >= 0; i--) {
                Message m = store.outbox.get(i);
                if (m.code != null && Store.normalize(m.to).equals(wanted)) return m.code;
            }
            return null;
        }
    }

    /** Everything sent so far, oldest first: maps with to, code, purpose, region, sent-at. */
    public List<Map<String, String>> outbox() {
        synchronized (store) {
            List<Map<String, String>> list = new ArrayList<>();
            for (Message m : store.outbox) {
                Map<String, String> entry = new LinkedHashMap<>();
                entry.put("to", m.to);
                entry.put("code", m.code);
                entry.put("purpose", m.purpose);
                entry.put("region", m.region);
                entry.put("sent-at", m.sentAt);
                list.add(entry);
            }
            return list;
        }
    }

    /** The next request whose path ends with endpoint (e.g. "v02/notifications") fails with HTTP 500. */
    public void failNext(String endpoint) {
        synchronized (store) {
            failing.add(endpoint);
        }
    }

    /** Makes the codes pending for address expire, as if ten minutes had passed. */
    public void expireCode(String address) {
        synchronized (store) {
            String wanted = Store.normalize(address);
            for (Flow flow : store.flows.values()) {
                if (Store.normalize(flow.sentTo).equals(wanted) || Store.normalize(flow.sentTo2).equals(wanted)) {
                    flow.codeSentAt = 0;
                }
            }
        }
    }

    /** Creates an account for email in region (as if registered earlier); returns its id. */
    public String addAccount(String region, String email, String firstName, String lastName) {
        synchronized (store) {
            Region r = region(region);
            if (store.account(r.abbr, email) != null) throw new IllegalArgumentException(email + " already has an account");
            Account account = store.newAccount(r.abbr, email);
            account.firstName = firstName;
            account.lastName = lastName;
            account.countryCode = r.abbr.equals("US") ? "US" : "DE";
            return account.id;
        }
    }

    /** Links phone (e.g. "+15125550123") to the account of email in region, as if added earlier. */
    public void addPhone(String region, String email, String phone) {
        synchronized (store) {
            account(region, email).phone = phone;
        }
    }

    /**
     * Puts a card of templateId on the account of email (as if issued earlier); values by field key (e.g.
     * "barcode-id"), the names default to the account's. Returns the card id.
     */
    public String addCard(String region, String email, String templateId, Map<String, String> values) {
        synchronized (store) {
            Account account = account(region, email);
            Template template = store.template(templateId);
            if (template == null || !template.org.region.equals(account.region)) {
                throw new IllegalArgumentException("no template " + templateId + " in " + region);
            }
            Card card = new Card();
            card.id = "C" + store.next();
            card.apiToken = Store.token("ct");
            card.template = template;
            card.values.put("primary-1", account.firstName);
            card.values.put("primary-2", account.lastName);
            card.values.put("barcode-id", String.valueOf(10000000 + store.next()));
            if (values != null) card.values.putAll(values);
            card.photoMedia = store.addMedia("image/png", Views.png(Json.t(template.colors, "accent"), 96, 96, null));
            card.expirationDate = java.time.LocalDate.now().plusYears(1).toString();
            account.cards.add(card);
            return card.id;
        }
    }

    /**
     * Signs the account of email in from the device deviceId (null: a new device whose id the next sync fills in),
     * as a code sign-in would; returns {user-token, device-token}.
     */
    public String[] session(String region, String email, String deviceId) {
        synchronized (store) {
            Store.Session session = store.signIn(account(region, email), deviceId);
            return new String[]{session.userToken, session.deviceToken};
        }
    }

    /** Adds an image (a PNG of colour "#RRGGBB") to the attachments of the card cardId of email; returns its URL. */
    public String addCardMedia(String region, String email, String cardId, String title, String colour) {
        synchronized (store) {
            Card card = card(region, email, cardId);
            String url = store.mediaUrl(card.template.org.region, store.addMedia("image/png", Views.png(colour, 200, 120, null)));
            card.media.add(Json.o("url", url, "title", title, "position", card.media.size() + 1));
            card.updated = Store.now();
            return url;
        }
    }

    /** Makes the design of the card cardId of email show the holder's signature (as the organisation may set it). */
    public void showSignature(String region, String email, String cardId) {
        synchronized (store) {
            card(region, email, cardId).signature = true;
        }
    }

    /** Takes the card cardId off the account of email (as its organisation may withdraw it). */
    public void removeCard(String region, String email, String cardId) {
        synchronized (store) {
            card(region, email, cardId).removed = true;
        }
    }

    /** Sets the sync's meta.native-card (true at start): false has the app show cards as the portal's web page. */
    public void setNativeCards(boolean nativeCards) {
        synchronized (store) {
            store.nativeCards = nativeCards;
        }
    }

    /** What the next syncs tell the app: ask for a rating; announce an update (message null: none), forced or not. */
    public void appNotice(boolean showRatings, String updateMessage, boolean forceUpdate) {
        synchronized (store) {
            store.showRatings = showRatings;
            store.updateMessage = updateMessage;
            store.forceUpdate = forceUpdate;
        }
    }

    /** Makes a card of the account of email wait for activation: its holder's sign-in with the organisation. */
    public void awaitActivation(String region, String email, String cardId) {
        synchronized (store) {
            for (Card c : account(region, email).cards) if (c.id.equals(cardId)) c.activated = false;
        }
    }

    /** Adds an unread notification for the account of email; returns its id. */
    public String addNotification(String region, String email, String title, String message) {
        synchronized (store) {
            Notice notice = store.notify(account(region, email), title, message, "ResponderID", null);
            return notice.id;
        }
    }

    /**
     * Adds an unread notification that leads to url, opened as urlOption says ("view_in_app": in the app's web
     * view; "view_in_browser": in the browser), with the video at media (null: none); returns its id.
     */
    public String addNotification(String region, String email, String title, String message, String url,
                                  String urlOption, String media) {
        synchronized (store) {
            Notice notice = store.notify(account(region, email), title, message, "ResponderID", url);
            notice.urlOption = urlOption;
            notice.media = media;
            return notice.id;
        }
    }

    /** "unread", "read" or "archived": what the app has told the server about the notification id. */
    public String notificationStatus(String region, String email, String id) {
        synchronized (store) {
            for (Notice n : account(region, email).notices) {
                if (n.id.equals(id)) return n.archived ? "archived" : n.read ? "read" : "unread";
            }
            return null;
        }
    }

    /** The data of the push message the server sends through Firebase for the notification id. */
    public Map<String, String> pushData(String region, String email, String id) {
        synchronized (store) {
            for (Notice n : account(region, email).notices) {
                if (!n.id.equals(id)) continue;
                Map<String, String> data = new LinkedHashMap<>();
                data.put("id", n.id);
                data.put("title", n.title);
                data.put("body", n.message);
                if (n.redirectUrl != null) data.put("url", n.redirectUrl);
                if (n.urlOption != null) data.put("action", n.urlOption);
                if (n.media != null) data.put("media", n.media);
                data.put("sent-at", n.sentAt);
                return data;
            }
            return null;
        }
    }

    /**
     * Invites email to the card template (as its organisation would); the invitation e-mail goes to the outbox
     * (purpose "card-invite", no code). Returns the invitation id; invitationLink gives its link.
     */
    public String addInvitation(String region, String email, String templateId) {
        synchronized (store) {
            Region r = region(region);
            Template template = store.template(templateId);
            if (template == null || !template.org.region.equals(r.abbr)) {
                throw new IllegalArgumentException("no template " + templateId + " in " + region);
            }
            Invitation invitation = new Invitation();
            invitation.id = "I" + store.next();
            invitation.region = r.abbr;
            invitation.email = email;
            invitation.template = template;
            invitation.expires = java.time.LocalDate.now().plusDays(30).toString();
            long now = System.currentTimeMillis() / 1000L;
            invitation.token = Jwt.sign(Json.o("kind", "invite", "jti", invitation.id, "email", email, "iid",
                    template.org.iid, "ctid", template.id, "region", r.abbr, "iat", now, "exp", now + 30L * 24 * 3600),
                    store.serverKeys.getPrivate());
            store.invitations.add(invitation);
            store.outbox.add(new Message(email, null, "card-invite", r.abbr));
            System.out.println("[stub] e-mail to " + email + ": invitation to " + template.name + ": "
                    + Views.invitationLink(store, invitation));
            return invitation.id;
        }
    }

    /** The https link (on the stand-in) of an invitation, with the app's deep link after "dl=". */
    public String invitationLink(String invitationId) {
        synchronized (store) {
            for (Invitation i : store.invitations) if (i.id.equals(invitationId)) return Views.invitationLink(store, i);
            return null;
        }
    }

    /** The token an organisation's SSO sign-in (iid) gives email in region; null when email is no member. */
    public String ssoToken(String region, String iid, String email) {
        synchronized (store) {
            return portal.ssoToken(region(region).abbr, iid, email);
        }
    }

    /** The account of email in region as sync-user-data shows it ({user, devices, cards}); null when none. */
    public String accountJson(String region, String email) {
        synchronized (store) {
            Account account = store.account(region(region).abbr, email);
            if (account == null) return null;
            com.google.gson.JsonArray cards = new com.google.gson.JsonArray();
            for (Card c : account.cards) if (!c.removed) cards.add(Views.card(store, c));
            return Json.GSON.toJson(Json.o("user", Views.user(store, account), "devices", Views.devices(account),
                    "cards", cards));
        }
    }

    /** A verifier's identity request, as a QR code would carry it. */
    public static final class IdentityRequest {
        /** The text of the QR code: the URL that answers {status, data{payload}}. */
        public final String qrUrl;
        /** The signed request (RS256 JWT): iss = the public-key URL, claims requested and callbackUrl. */
        public final String token;
        /** The PEM public key that verifies token. */
        public final String publicKey;
        public final String callbackUrl;

        IdentityRequest(String qrUrl, String token, String publicKey, String callbackUrl) {
            this.qrUrl = qrUrl;
            this.token = token;
            this.publicKey = publicKey;
            this.callbackUrl = callbackUrl;
        }
    }

    /** A new identity request for items such as "profile.first_name" or "card.dob". */
    public IdentityRequest identityRequest(String... requested) {
        return identityRequest(false, requested);
    }

    /** As identityRequest, but its token's signature does not match the public key the request hands out. */
    public IdentityRequest forgedIdentityRequest(String... requested) {
        return identityRequest(true, requested);
    }

    /** The request's callback answers with the verifier's thank-you page (HTML), not JSON. */
    public void answerWithPage(IdentityRequest request) {
        synchronized (store) {
            for (Store.IdentityRequest r : store.identityRequests.values()) {
                if (request.qrUrl.endsWith("/" + r.id)) r.answersWithPage = true;
            }
        }
    }

    private IdentityRequest identityRequest(boolean forged, String... requested) {
        synchronized (store) {
            Store.IdentityRequest r = portal.newIdentityRequest(forged, requested);
            String base = store.origin + "/" + PortalRoutes.VERIFIER_HOST + "/identity/" + r.id;
            return new IdentityRequest(base, r.payload, Jwt.pem(r.keys.getPublic()), base + "/callback");
        }
    }

    /**
     * What the app sent to the request's callback, oldest first: JSON objects with body (the LoginRequest as sent),
     * shared (its shared values), access-token-valid and signature-valid.
     */
    public List<String> identityCallbacks(IdentityRequest request) {
        synchronized (store) {
            List<String> list = new ArrayList<>();
            for (Store.IdentityRequest r : store.identityRequests.values()) {
                if (request.qrUrl.endsWith("/" + r.id)) {
                    for (JsonObject received : r.received) list.add(Json.GSON.toJson(received));
                }
            }
            return list;
        }
    }

    private Region region(String abbr) {
        Region r = store.region(abbr);
        if (r == null) throw new IllegalArgumentException("no region " + abbr);
        return r;
    }

    private Card card(String region, String email, String cardId) {
        Card card = ApiRoutes.findCard(account(region, email), cardId);
        if (card == null) throw new IllegalArgumentException("no card " + cardId + " for " + email);
        return card;
    }

    private Account account(String region, String email) {
        Account account = store.account(region(region).abbr, email);
        if (account == null) throw new IllegalArgumentException("no account for " + email + " in " + region);
        return account;
    }
}
