// Stand-in for the app's backend server, which can't be had here: a customer's favourite addresses,
// shared by EDFood and EDExpress: {id, alias, name, address, country, lat, lng}, kept in
// the account's records under FAVORITES.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

public class FavoriteAddressApi {
    public static final String FAVORITES = "favorite_address";

    private final State s;
    private int nextId = 1;

    public FavoriteAddressApi(State s) {
        this.s = s;
    }

    public void register(Backend b) {
        b.on("/api/edexpress/favorite/address/list", r -> {
            JsonArray list = new JsonArray();
            for (JsonObject o : of(s.customer(r))) list.add(o);
            return Reply.ok("Favorite addresses.", list);
        });
        b.on("/api/edexpress/favorite/address/create", this::create);
        b.on("/api/edexpress/favorite/address/delete", this::delete);
    }

    private List<JsonObject> of(Account a) {
        return a.records(FAVORITES);
    }

    private JsonObject create(Req r) {
        String title = "Favorite Address";
        Account a = s.customer(r);
        String alias = r.param("alias");
        if (alias.isEmpty() || r.param("address").isEmpty()) throw new Reply.Fail(title, "Please give the place a name and an address.");
        try {
            Double.parseDouble(r.param("lat"));
            Double.parseDouble(r.param("lng"));
        } catch (NumberFormatException e) {
            throw new Reply.Fail(title, "The location of this place is not known.");
        }
        for (JsonObject o : of(a)) {
            if (State.str(o, "alias").equalsIgnoreCase(alias)) {
                throw new Reply.Fail(title, "You already have a favorite address named \"" + alias + "\".");
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", nextId++);
        for (String k : new String[]{"alias", "name", "address", "country", "lat", "lng"}) o.addProperty(k, r.param(k));
        of(a).add(o);
        return Reply.ok("\"" + alias + "\" was added to your favorite addresses.");
    }

    private JsonObject delete(Req r) {
        String id = r.param("address_id");
        for (Account a : s.accounts.values()) {
            List<JsonObject> list = of(a);
            for (JsonObject o : list) {
                if (State.str(o, "id").equals(id) && (r.session == null || r.session == a)) {
                    list.remove(o);
                    return Reply.ok("\"" + State.str(o, "alias") + "\" was removed from your favorite addresses.");
                }
            }
        }
        throw new Reply.Fail("Favorite Address", "This favorite address does not exist.");
    }
}
