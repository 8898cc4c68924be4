/*
 * Keeps in memory everything the local server knows: regions, places, organisations and their card
 * templates, parsed once from the seed JSON when the object is built, plus the accounts, sessions,
 * sign-in flows, cards, notices, invitations, media and sent codes that requests add later.
 * Lookups scan the lists in order and compare case-insensitively; an account matches an address
 * when the address equals its e-mail, an alternate e-mail or its phone after normalize, so "+1
 * 512-555" and "1512555" compare equal by their digits. Each session is indexed twice, by
 * user-token and by device-token, and signIn first ends the device's earlier sessions, moving
 * their tokens into revoked with the error code a later request using them gets. Ids come from one
 * counter that starts at 1000, so the first is 1001, and tokens are a prefix plus 24 random bytes
 * in unpadded base64url. Only next is synchronized, and StubServer reads and changes this state
 * while holding the store's lock.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The stand-in's memory: regions and the organisation directory (seeded from stubs/seed.json), and the accounts,
 * devices, sessions, code challenges, cards, card issuances, notifications, invitations and uploaded images that
 * requests create. Every route runs under this object's lock.
 */
final class Store {

    static final DateTimeFormatter SERVER_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;
    static final int CODE_ATTEMPTS = 5;

    private static final SecureRandom RANDOM = new SecureRandom();

    // ---- seeded data

    static final class Region {
        String abbr, name, apiDomain, webDomain;
    }

    static final class Org {
        String iid, region, name, type, categoryId, locality, city, state, country, zip;
        double latitude, longitude;
        boolean ssoLoginRequired;
        List<String> emailDomains = new ArrayList<>();
        JsonObject contact = new JsonObject();
        List<Template> templates = new ArrayList<>();
        JsonArray roster = new JsonArray();
        JsonArray ssoDirectory = new JsonArray();
    }

    static final class Template {
        String id, name, title, type, issuanceType, barcodeType;
        boolean inviteOnly, sso, photoRequired;
        /** Whether the card's design asks for the holder's signature while it is issued. */
        boolean signatureRequired;
        JsonObject colors = new JsonObject();
        JsonArray fields = new JsonArray();
        JsonArray securityQuestions = new JsonArray();
        Org org;
    }

    // ---- state made by requests

    static final class Account {
        String id, region, email, phone;
        List<String> alternateEmails = new ArrayList<>();
        String firstName = "", lastName = "", gender = "", dob = "", street = "", city = "", zip = "", state = "",
                countryCode = "";
        String photoMedia;
        String created = now();
        JsonObject migrationInfo;
        /** The latest SSO token per organisation (iid) the account signed in with. */
        Map<String, String> ssoTokens = new LinkedHashMap<>();
        List<Device> devices = new ArrayList<>();
        List<Card> cards = new ArrayList<>();
        List<Notice> notices = new ArrayList<>();
        boolean deleted;

        String fullName() {
            return (firstName + " " + lastName).trim();
        }

        boolean owns(String address) {
            String a = normalize(address);
            if (a.equals(normalize(email)) || (phone != null && a.equals(normalize(phone)))) return true;
            for (String alt : alternateEmails) if (a.equals(normalize(alt))) return true;
            return false;
        }

        List<String> emails() {
            List<String> all = new ArrayList<>();
            if (email != null) all.add(email);
            all.addAll(alternateEmails);
            return all;
        }

        int activeCards() {
            int n = 0;
            for (Card card : cards) if (!card.removed) n++;
            return n;
        }
    }

    static final class Device {
        String deviceId, make = "", model = "", type = "android", notificationToken;
        String registered = now();
    }

    /** A signed-in device: the user-token and device-token the app keeps. */
    static final class Session {
        String userToken, deviceToken;
        Account account;
        Device device;
    }

    /** A check-user and what follows it: the auth-token, the pending action and its code(s). */
    static final class Flow {
        String authToken, region, identifierType, identifier;
        long created = System.currentTimeMillis();
        String action, target, code, code2, sentTo, sentTo2;
        long codeSentAt;
        int attempts;
        boolean used;
        Session session;
        JsonObject profile;
        String photoMedia;
    }

    static final class Card {
        String id, apiToken;
        Template template;
        Map<String, String> values = new LinkedHashMap<>();
        String photoMedia;
        String created = now(), updated = now();
        String expirationDate;
        boolean removed, activated = true;
        String invitationId;
        String ssoToken;
        /** The card's attachments (model.CardMedia: url, title, position), as its organisation added them. */
        List<JsonObject> media = new ArrayList<>();
        /** Whether the card's design shows the holder's signature. */
        boolean signature;
    }

    /** A card on its way through issue-card's steps, or the pending edit of a card. */
    static final class Issuance {
        String apiToken, draftId;
        Template template;
        Account account;
        Card existing;
        Map<String, String> values = new LinkedHashMap<>();
        String photoMedia;
        boolean checked, filled, photoDone;
        Invitation invitation;
        String ssoToken;
    }

    static final class Notice {
        String id, title, message, fullMessage, redirectUrl, media, instituteName;
        /** How the app opens redirectUrl: "view_in_app" (its own web view) or "view_in_browser". */
        String urlOption;
        String sentAt = now(), readAt;
        boolean read, archived;
    }

    static final class Invitation {
        String id, region, email, token, status = "new";
        Template template;
        String sentOn = now(), expires;
        boolean archived;
    }

    static final class Media {
        final String contentType;
        final byte[] bytes;

        Media(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** One message the server "sent": a code by e-mail or SMS. */
    static final class Message {
        final String to, code, purpose, region, sentAt;

        Message(String to, String code, String purpose, String region) {
            this.to = to;
            this.code = code;
            this.purpose = purpose;
            this.region = region;
            this.sentAt = now();
        }

        @Override
        public String toString() {
            return "{to=" + to + ", code=" + code + ", purpose=" + purpose + ", region=" + region + "}";
        }
    }

    static final class IdentityRequest {
        String id, payload, accessToken;
        KeyPair keys;
        List<String> requested = new ArrayList<>();
        List<JsonObject> received = new ArrayList<>();
        /** Its callback answers with the verifier's thank-you page instead of JSON. */
        boolean answersWithPage;
    }

    final List<Region> regions = new ArrayList<>();
    final Map<String, double[]> places = new LinkedHashMap<>();
    final List<Org> orgs = new ArrayList<>();
    int maxCards = 5;
    /** What sync-user-data's "app" tells the app: ask for a rating, and an update (none while updateMessage is null). */
    boolean showRatings, forceUpdate;
    String updateMessage;
    /** The sync's meta.native-card: whether the app shows cards natively (true) or as the portal's web page. */
    boolean nativeCards = true;

    final List<Account> accounts = new ArrayList<>();
    final Map<String, Session> byUserToken = new LinkedHashMap<>();
    final Map<String, Session> byDeviceToken = new LinkedHashMap<>();
    /** Tokens of ended sessions, with the error code a request that still sends them gets. */
    final Map<String, String> revoked = new LinkedHashMap<>();
    final Map<String, Flow> flows = new LinkedHashMap<>();
    final Map<String, Issuance> issuances = new LinkedHashMap<>();
    final List<Invitation> invitations = new ArrayList<>();
    final Map<String, Media> media = new LinkedHashMap<>();
    final List<Message> outbox = new ArrayList<>();
    final Map<String, IdentityRequest> identityRequests = new LinkedHashMap<>();
    final List<JsonObject> deviceRegistrations = new ArrayList<>();

    /** Signs the SSO and invitation tokens this server hands out. */
    final KeyPair serverKeys = Jwt.newKeyPair();
    /** Where the server is reached, e.g. http://127.0.0.1:8080; set by StubServer.start. */
    String origin = "";
    private int sequence = 1000;

    Store() {
        loadSeed();
    }

    // ---- seed

    private void loadSeed() {
        JsonObject seed = JsonParser.parseString(readSeed()).getAsJsonObject();
        maxCards = Json.i(seed, "max-cards", 5);
        for (JsonElement e : Json.arr(seed, "regions")) {
            JsonObject r = e.getAsJsonObject();
            Region region = new Region();
            region.abbr = Json.s(r, "abbr");
            region.name = Json.s(r, "name");
            region.apiDomain = Json.s(r, "apiDomain");
            region.webDomain = Json.s(r, "webDomain");
            regions.add(region);
        }
        JsonObject placeList = Json.obj(seed, "places");
        if (placeList != null) {
            for (Map.Entry<String, JsonElement> p : placeList.entrySet()) {
                JsonObject place = p.getValue().getAsJsonObject();
                places.put(p.getKey(), new double[]{Json.d(place, "latitude", 0), Json.d(place, "longitude", 0)});
            }
        }
        for (JsonElement e : Json.arr(seed, "organizations")) {
            JsonObject o = e.getAsJsonObject();
            Org org = new Org();
            org.iid = Json.s(o, "iid");
            org.region = Json.s(o, "region");
            org.name = Json.s(o, "name");
            org.type = Json.s(o, "type");
            org.categoryId = Json.s(o, "category-id");
            org.locality = Json.t(o, "locality");
            org.city = Json.t(o, "city");
            org.state = Json.t(o, "state");
            org.country = Json.t(o, "country");
            org.zip = Json.t(o, "zip");
            org.latitude = Json.d(o, "latitude", 0);
            org.longitude = Json.d(o, "longitude", 0);
            org.ssoLoginRequired = Json.b(o, "sso-login-required", false);
            for (JsonElement d : Json.arr(o, "email-domains")) org.emailDomains.add(d.getAsString().toLowerCase(Locale.ROOT));
            if (Json.obj(o, "contact") != null) org.contact = Json.obj(o, "contact");
            org.roster = Json.arr(o, "roster");
            org.ssoDirectory = Json.arr(o, "sso-directory");
            for (JsonElement te : Json.arr(o, "templates")) {
                JsonObject t = te.getAsJsonObject();
                Template template = new Template();
                template.id = Json.s(t, "template-id");
                template.name = Json.s(t, "name");
                template.title = Json.t(t, "title");
                template.type = Json.t(t, "type");
                template.issuanceType = Json.t(t, "issuance-type");
                template.barcodeType = Json.t(t, "barcode-type");
                template.inviteOnly = Json.b(t, "invite-only", false);
                template.sso = Json.b(t, "sso", false);
                template.photoRequired = Json.b(t, "photo-required", false);
                template.signatureRequired = Json.b(t, "signature-required", false);
                if (Json.obj(t, "colors") != null) template.colors = Json.obj(t, "colors");
                template.fields = Json.arr(t, "fields");
                template.securityQuestions = Json.arr(t, "security-questions");
                template.org = org;
                org.templates.add(template);
            }
            orgs.add(org);
        }
    }

    /**
     * stubs/seed.json: from the system property responderid.stub.seed, else from the working directory (the
     * repository root under Maven), else next to the compiled classes (target/test-classes/../../stubs).
     */
    private static String readSeed() {
        List<File> candidates = new ArrayList<>();
        String configured = System.getProperty("responderid.stub.seed");
        if (configured != null) candidates.add(new File(configured));
        candidates.add(new File("stubs/seed.json"));
        try {
            URI classes = Store.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            File dir = new File(classes);
            for (int up = 0; up < 4 && dir != null; up++, dir = dir.getParentFile()) {
                candidates.add(new File(dir, "stubs/seed.json"));
            }
        } catch (Exception ignored) {
        }
        for (File file : candidates) {
            if (file.isFile()) {
                try {
                    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                } catch (Exception ignored) {
                }
            }
        }
        try (InputStream in = Store.class.getResourceAsStream("/seed.json")) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
        throw new IllegalStateException("stubs/seed.json not found (set -Dresponderid.stub.seed=<path>)");
    }

    // ---- lookups

    Region regionByApiHost(String host) {
        for (Region r : regions) if (r.apiDomain.equalsIgnoreCase(host)) return r;
        return host.equalsIgnoreCase("api.example") ? regions.get(0) : null;
    }

    Region regionByWebHost(String host) {
        for (Region r : regions) if (r.webDomain.equalsIgnoreCase(host)) return r;
        return host.equalsIgnoreCase("portal.example") ? regions.get(0) : null;
    }

    Region region(String abbr) {
        for (Region r : regions) if (r.abbr.equalsIgnoreCase(abbr)) return r;
        return null;
    }

    Org org(String iid) {
        for (Org o : orgs) if (o.iid.equalsIgnoreCase(iid)) return o;
        return null;
    }

    Template template(String id) {
        if (id == null) return null;
        for (Org o : orgs) for (Template t : o.templates) if (t.id.equalsIgnoreCase(id)) return t;
        return null;
    }

    /** The account of region that owns address (e-mail, alternate e-mail or phone). */
    Account account(String region, String address) {
        if (Json.empty(address)) return null;
        for (Account a : accounts) if (!a.deleted && a.region.equalsIgnoreCase(region) && a.owns(address)) return a;
        return null;
    }

    Account newAccount(String region, String email) {
        Account account = new Account();
        account.id = "U" + next();
        account.region = region;
        account.email = email;
        accounts.add(account);
        return account;
    }

    /** Signs device in to account (a device id seen before keeps its record); its earlier session ends. */
    Session signIn(Account account, String deviceId) {
        Device device = null;
        if (!Json.empty(deviceId)) {
            for (Device d : account.devices) if (deviceId.equalsIgnoreCase(d.deviceId)) device = d;
        }
        if (device == null) {
            device = new Device();
            device.deviceId = Json.empty(deviceId) ? null : deviceId;
            account.devices.add(device);
        }
        endSessions(device);
        Session session = new Session();
        session.account = account;
        session.device = device;
        session.userToken = token("ut");
        session.deviceToken = token("dt");
        byUserToken.put(session.userToken, session);
        byDeviceToken.put(session.deviceToken, session);
        return session;
    }

    void endSessions(Device device) {
        endSessions(device, "GE001");
    }

    /** Ends device's sessions; a later request with their tokens gets reason as its error code. */
    void endSessions(Device device, String reason) {
        for (Session s : new ArrayList<>(byUserToken.values())) {
            if (s.device == device) {
                revoked.put(s.userToken, reason);
                revoked.put(s.deviceToken, reason);
            }
        }
        byUserToken.values().removeIf(s -> s.device == device);
        byDeviceToken.values().removeIf(s -> s.device == device);
    }

    void removeDevice(Account account, Device device, String reason) {
        endSessions(device, reason);
        account.devices.remove(device);
    }

    Flow newFlow(String region, String identifierType, String identifier) {
        Flow flow = new Flow();
        flow.authToken = token("at");
        flow.region = region;
        flow.identifierType = identifierType;
        flow.identifier = identifier;
        flows.put(flow.authToken, flow);
        return flow;
    }

    /** Puts a fresh 6-digit code for to in the outbox (and the log), and returns it. */
    String sendCode(String to, String purpose, String region) {
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
        Message message = new Message(to, code, purpose, region);
        outbox.add(message);
        System.out.println("[stub] " + (to.contains("@") ? "e-mail" : "SMS") + " to " + to + ": verification code "
                + code + " (" + purpose + ", region " + region + ")");
        return code;
    }

    String addMedia(String contentType, byte[] bytes) {
        String id = "m" + next();
        media.put(id, new Media(contentType == null ? "application/octet-stream" : contentType, bytes));
        return id;
    }

    /** The URL where the app loads an uploaded image of region. */
    String mediaUrl(String region, String id) {
        if (id == null) return null;
        return origin + "/" + region(region).webDomain + "/media/" + id;
    }

    /** A URL on region's web portal, as the app can open it (the stand-in's own address). */
    String webUrl(String region, String path) {
        return origin + "/" + region(region).webDomain + path;
    }

    Notice notify(Account account, String title, String message, String instituteName, String redirectUrl) {
        Notice notice = new Notice();
        notice.id = "N" + next();
        notice.title = title;
        notice.message = message;
        notice.fullMessage = message;
        notice.instituteName = instituteName;
        notice.redirectUrl = redirectUrl;
        notice.urlOption = redirectUrl == null ? null : "view_in_app";
        account.notices.add(notice);
        return notice;
    }

    synchronized int next() {
        return ++sequence;
    }

    static String token(String prefix) {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return prefix + "-" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static String now() {
        return LocalDateTime.now().format(SERVER_TIME);
    }

    /** E-mails compare lower-cased; phone numbers by their digits. */
    static String normalize(String address) {
        if (address == null) return "";
        String a = address.trim().toLowerCase(Locale.ROOT);
        if (!a.contains("@")) {
            String digits = a.replaceAll("[^0-9]", "");
            if (!digits.isEmpty()) return digits;
        }
        return a;
    }

    static boolean isEmail(String address) {
        return address != null && address.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    static boolean isPhone(String address) {
        return address != null && address.replaceAll("[^0-9]", "").length() >= 6 && !address.contains("@");
    }
}
