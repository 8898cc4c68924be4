/*
 * Answers the pre-login endpoints from the shared Store: it lists regions, groups the accounts
 * found for the posted e-mails by region (each account once, regions without matches left out) and
 * records device registrations; unknown endpoints give null.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import stub.Http.Req;
import stub.Store.Account;
import stub.Store.Region;

import static stub.ApiRoutes.ok;
import static stub.Json.o;

/** The pre-login API, https://api-global.example/api/: regions, where e-mails hold accounts, device registration. */
final class GlobalRoutes {

    private final Store store;

    GlobalRoutes(Store store) {
        this.store = store;
    }

    /** endpoint is the path after /api/, e.g. "v02/regions". */
    JsonObject handle(String endpoint, Req r) {
        switch (endpoint) {
            case "v02/regions": {
                JsonArray regions = new JsonArray();
                for (Region region : store.regions) regions.add(Views.region(region));
                return ok("regions", regions);
            }
            case "v02/region-registrations":
            case "v02/email-regions":
                return registrations(r);
            case "v02/register-device":
                if (Json.empty(r.s("service-id")) && Json.empty(r.s("client-id"))) {
                    return ApiRoutes.failure("E101", "service-id or client-id is missing.");
                }
                store.deviceRegistrations.add(r.json.deepCopy());
                return ok("message", "The device was registered.");
            default:
                return null;
        }
    }

    /** For each region, the accounts that the sent e-mails hold there: {name: abbr, entries: [{id: e-mail, date}]}. */
    private JsonObject registrations(Req r) {
        List<String> emails = new ArrayList<>();
        for (JsonElement e : Json.arr(r.json, "emails")) if (e.isJsonPrimitive()) emails.add(e.getAsString());
        JsonArray groups = new JsonArray();
        for (Region region : store.regions) {
            JsonArray entries = new JsonArray();
            List<Account> seen = new ArrayList<>();
            for (String email : emails) {
                Account account = store.account(region.abbr, email);
                if (account != null && !seen.contains(account)) {
                    seen.add(account);
                    entries.add(o("id", email, "date", account.created));
                }
            }
            if (entries.size() > 0) groups.add(o("name", region.abbr, "entries", entries));
        }
        return ok("regions", groups);
    }
}
