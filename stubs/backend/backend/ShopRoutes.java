/*
 * Stand-in for the app's web services: the app's own shop (shop kind "meethodo": PrincipalActivityShop,
 * ProductosFragment, DetailProductoActivity, CarritoFragment and their tablet twins), from
 * data/shop.json, in the form in which that code reads it. Orders are stored and lower the stock;
 * a product's stock and price are read back as they stand. The stock, check and order paths also
 * answer for the Magento and WooCommerce kinds' products (ShopMagWooRoutes).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ShopRoutes {

    private ShopRoutes() {
    }

    private static State loadedFor;
    private static JsonObject shop;
    /** Products by id, in catalogue order. */
    private static final Map<String, JsonObject> PRODUCTS = new LinkedHashMap<String, JsonObject>();
    /** Orders as stored, each with its number, form fields and lines. */
    public static final List<JsonObject> ORDERS = new ArrayList<JsonObject>();

    public static void register(Router r) {
        r.pattern("/api/shop/config/format/json/idAdvertiser/{id}", ShopRoutes::config);
        r.pattern("/api/shop/categories/format/json/idAdvertiser/{id}", ShopRoutes::categories);
        r.pattern("/api/shop/deletedproducts/format/json/idAdvertiser/{id}", ShopRoutes::deleted);
        r.regex("/api/shop/productsbycat/format/json/id/([^/]+)(/.*)?", ShopRoutes::productsByCategory);
        r.regex("/api/shop/productstockbyid/format/json/id/?([^/]*)/?", ShopRoutes::stock);
        r.pattern("/api/shop/check_products", ShopRoutes::checkProducts);
        r.pattern("/api/shop/saveOrder/format/json", ShopRoutes::saveOrder);
        r.pattern("/api/utils/currency/iso/{iso}", ShopRoutes::currency);
        r.pattern("/img/product/{file}", ShopRoutes::image);
    }

    /** The catalogue of the current State, read anew after State.reset(). */
    public static synchronized JsonObject shop() {
        State state = State.get();
        if (loadedFor != state) {
            loadedFor = state;
            shop = state.seed("shop.json").getAsJsonObject();
            PRODUCTS.clear();
            for (JsonElement e : shop.getAsJsonArray("products")) {
                PRODUCTS.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
            }
            ORDERS.clear();
        }
        return shop;
    }

    public static synchronized JsonObject product(String id) {
        shop();
        // A Magento or WooCommerce shop's products are stocked, checked and ordered here too.
        return PRODUCTS.containsKey(id) ? PRODUCTS.get(id) : ShopMagWooRoutes.product(id);
    }

    private static Response checkKey(Request r) {
        return State.get().ownerOfKey(r.header("X-API-KEY")) == null ? Response.error(401, "Invalid API key") : null;
    }

    private static boolean knownAdvertiser(Request r) {
        return State.get().advertiser(r.pathParams.get("id")) != null;
    }

    /** The shop's settings: shipping, PayPal, policies and currency. 404 when the shop is unknown. */
    static Response config(Request r) {
        Response denied = checkKey(r);
        if (denied != null) {
            return denied;
        }
        return knownAdvertiser(r) ? Response.json(shop().getAsJsonObject("config")) : Response.error(404, "No shop");
    }

    /** The own shop's category tree (see categoryTree). */
    static Response categories(Request r) {
        Response denied = checkKey(r);
        if (denied != null) {
            return denied;
        }
        if (!knownAdvertiser(r)) {
            return Response.error(404, "No shop");
        }
        return Response.json(categoryTree(shop().getAsJsonArray("categories")));
    }

    /**
     * The top categories keyed by id, each {name, sequence, children}; children is "" or an object
     * of the subcategories keyed by id, each {name, sequence}. Also the PrestaShop kind's form.
     */
    static JsonObject categoryTree(JsonArray all) {
        JsonObject out = new JsonObject();
        for (JsonElement e : all) {
            JsonObject c = e.getAsJsonObject();
            if (!c.get("parent").getAsString().isEmpty()) {
                continue;
            }
            JsonObject children = new JsonObject();
            for (JsonElement e2 : all) {
                JsonObject child = e2.getAsJsonObject();
                if (child.get("parent").getAsString().equals(c.get("id").getAsString())) {
                    children.add(child.get("id").getAsString(), nameAndSequence(child));
                }
            }
            JsonObject top = nameAndSequence(c);
            if (children.size() == 0) {
                top.addProperty("children", "");
            } else {
                top.add("children", children);
            }
            out.add(c.get("id").getAsString(), top);
        }
        return out;
    }

    private static JsonObject nameAndSequence(JsonObject c) {
        JsonObject o = new JsonObject();
        o.addProperty("name", c.get("name").getAsString());
        o.addProperty("sequence", c.get("sequence").getAsString());
        return o;
    }

    /** The ids of the products taken off the catalogue, which the app removes from its cart. */
    static Response deleted(Request r) {
        Response denied = checkKey(r);
        if (denied != null) {
            return denied;
        }
        return Response.json(shop().getAsJsonArray("deleted"));
    }

    /** The category's products keyed by position, each {id, title, sku, description, salePrice, price, stock, image}. */
    static Response productsByCategory(Request r) {
        Response denied = checkKey(r);
        if (denied != null) {
            return denied;
        }
        String category = r.pathParams.get("1");
        JsonObject out = new JsonObject();
        synchronized (ShopRoutes.class) {
            shop();
            int i = 0;
            for (JsonObject p : PRODUCTS.values()) {
                if (p.get("category").getAsString().equals(category)) {
                    JsonObject item = p.deepCopy();
                    item.remove("category");
                    item.addProperty("image", "img/product/" + p.get("id").getAsString() + ".png");
                    out.add(String.valueOf(i++), item);
                }
            }
        }
        return out.size() == 0 ? Response.error(404, "No products") : Response.json(out);
    }

    /** The product's stock as a plain number; the id comes in the path or as the form field "id". */
    static Response stock(Request r) {
        String id = r.pathParams.get("1");
        if (id == null || id.isEmpty()) {
            id = r.paramOrEmpty("id");
        }
        JsonObject p = product(id);
        return p == null ? Response.error(404, "No product " + id)
                : Response.text(200, Response.TEXT, p.get("stock").getAsString());
    }

    /**
     * Form order_size and id_p1..id_pN: the products that still exist, each {id, stock, price,
     * salePrice} as they stand now. A request with nothing to check (order_size 0) is refused with 400.
     */
    static Response checkProducts(Request r) {
        Response denied = checkKey(r);
        if (denied != null) {
            return denied;
        }
        int size = State.toInt(r.paramOrEmpty("order_size"));
        if (size <= 0) {
            return Response.error(400, "No products to check");
        }
        JsonArray out = new JsonArray();
        for (int i = 1; i <= size; i++) {
            JsonObject p = product(r.paramOrEmpty("id_p" + i));
            if (p != null) {
                JsonObject item = new JsonObject();
                item.addProperty("id", p.get("id").getAsString());
                item.addProperty("stock", p.get("stock").getAsString());
                item.addProperty("price", p.get("price").getAsString());
                item.addProperty("salePrice", p.get("salePrice").getAsString());
                out.add(item);
            }
        }
        return Response.json(out);
    }

    /**
     * Stores the order (customer fields, lines id_pN/quantity_pN) and lowers each product's stock;
     * refused with 400 when a line asks for more than is left. Answers the order number, as
     * {"order": number} for a WooCommerce shop's products.
     */
    static Response saveOrder(Request r) {
        Response denied = checkKey(r);
        if (denied != null) {
            return denied;
        }
        int size = State.toInt(r.paramOrEmpty("order_size"));
        if (size <= 0 || r.paramOrEmpty("email").isEmpty()) {
            return Response.error(400, "Missing order lines or e-mail");
        }
        synchronized (ShopRoutes.class) {
            JsonArray lines = new JsonArray();
            for (int i = 1; i <= size; i++) {
                String id = r.paramOrEmpty("id_p" + i);
                JsonObject p = product(id.contains("-") ? id.substring(0, id.indexOf('-')) : id);
                int quantity = State.toInt(r.paramOrEmpty("quantity_p" + i));
                if (p == null || quantity <= 0 || quantity > State.toInt(p.get("stock").getAsString())) {
                    return Response.error(400, "Not enough stock of " + id);
                }
                JsonObject line = new JsonObject();
                line.addProperty("id", id);
                line.addProperty("quantity", quantity);
                lines.add(line);
            }
            for (JsonElement e : lines) {
                JsonObject line = e.getAsJsonObject();
                String id = line.get("id").getAsString();
                JsonObject p = product(id.contains("-") ? id.substring(0, id.indexOf('-')) : id);
                p.addProperty("stock", String.valueOf(State.toInt(p.get("stock").getAsString()) - line.get("quantity").getAsInt()));
            }
            JsonObject order = new JsonObject();
            String number = String.valueOf(1000 + ORDERS.size() + 1);
            order.addProperty("order", number);
            for (Map.Entry<String, List<String>> f : r.formAll.entrySet()) {
                if (!f.getKey().startsWith("id_p") && !f.getKey().startsWith("quantity_p")) {
                    order.addProperty(f.getKey(), f.getValue().get(0));
                }
            }
            order.add("lines", lines);
            ORDERS.add(order);
            if (ShopMagWooRoutes.products("wc").contains(product(r.paramOrEmpty("id_p1")))) {
                JsonObject answer = new JsonObject();
                answer.addProperty("order", number);
                return Response.json(answer);
            }
            return Response.text(200, Response.TEXT, number);
        }
    }

    /** {"status": true, "currency": [{"iso", "ratio"}]}: the euro's ratio to the currency; status false otherwise. */
    static Response currency(Request r) {
        String iso = r.pathParams.get("iso");
        JsonObject answer = new JsonObject();
        for (JsonElement e : shop().getAsJsonArray("currencies")) {
            if (e.getAsJsonObject().get("iso").getAsString().equalsIgnoreCase(iso)) {
                JsonArray list = new JsonArray();
                list.add(e);
                answer.addProperty("status", true);
                answer.add("currency", list);
                return Response.json(answer);
            }
        }
        answer.addProperty("status", false);
        answer.addProperty("message", "Unknown currency " + iso);
        return Response.json(answer);
    }

    /** A product's picture: one plain square. */
    static Response image(Request r) {
        return Response.png(Images.png(96, 96, Images.Shape.RECT, "#8D6E63"));
    }
}
