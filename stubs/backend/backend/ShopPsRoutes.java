/*
 * Stand-in for the app's web services: the PrestaShop kind of shop (shop type "prestashop":
 * PrincipalActivityShop's *PS tasks, ProductosPrestashopFragment, DetailProductoActivity and
 * CarritoFragment's PS branches), from data/shop_ps.json. Every call is a form POST. A product with
 * options keeps a stock per combination, keyed by its option ids joined with ","; the app names a
 * combination "productId-optionIds". Orders are stored and lower the stock.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ShopPsRoutes {

    private ShopPsRoutes() {
    }

    private static State loadedFor;
    private static JsonObject shop;
    /** Orders as stored, each with its number, form fields and lines. */
    public static final List<JsonObject> ORDERS = new ArrayList<JsonObject>();

    public static void register(Router r) {
        r.pattern("/api/shopps/config", q -> Response.json(shop().getAsJsonObject("config")));
        r.pattern("/api/shopps/categories", ShopPsRoutes::categories);
        r.pattern("/api/shopps/deleted_products", q -> Response.json(shop().getAsJsonArray("deleted")));
        r.pattern("/api/shopps/category_products", ShopPsRoutes::categoryProducts);
        r.pattern("/api/shopps/productbyattributes", ShopPsRoutes::byAttributes);
        r.pattern("/api/shopps/product_stock", ShopPsRoutes::stock);
        r.pattern("/api/shopps/countries", q -> Response.json(shop().getAsJsonArray("countries")));
        r.pattern("/api/shopps/taxes", ShopPsRoutes::taxes);
        r.pattern("/api/shopps/carriers", ShopPsRoutes::carriers);
        r.pattern("/api/shopps/send", ShopPsRoutes::send);
    }

    /** The shop of the current State, read anew after State.reset(). */
    public static synchronized JsonObject shop() {
        if (loadedFor != State.get()) {
            loadedFor = State.get();
            shop = loadedFor.seed("shop_ps.json").getAsJsonObject();
            ORDERS.clear();
        }
        return shop;
    }

    /** The product of "id" or "id-optionIds", or null. */
    public static synchronized JsonObject product(String id) {
        String base = id.contains("-") ? id.substring(0, id.indexOf('-')) : id;
        for (JsonElement e : shop().getAsJsonArray("products")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(base)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The stock of a product or of one combination ("id-optionIds"); -1 when there is none such. */
    public static synchronized int stockOf(String id) {
        JsonObject p = product(id);
        if (p == null) {
            return -1;
        }
        if (!p.has("combinations")) {
            return id.contains("-") ? -1 : State.toInt(p.get("stock").getAsString());
        }
        JsonElement s = id.contains("-") ? p.getAsJsonObject("combinations").get(id.substring(id.indexOf('-') + 1)) : null;
        return s == null ? -1 : State.toInt(s.getAsString());
    }

    private static synchronized void lower(String id, int quantity) {
        JsonObject p = product(id);
        String left = String.valueOf(stockOf(id) - quantity);
        if (p.has("combinations")) {
            p.getAsJsonObject("combinations").addProperty(id.substring(id.indexOf('-') + 1), left);
        } else {
            p.addProperty("stock", left);
        }
    }

    /** The price that the product sells at: its sale price when it has one, as the stock and tax answers give it. */
    private static String sellingPrice(JsonObject p) {
        String sale = p.get("salePrice").getAsString();
        return Double.parseDouble(sale) != 0 ? sale : p.get("price").getAsString();
    }

    /** The top categories keyed by id, each {name, sequence, children}, children "" or keyed by id. */
    static Response categories(Request r) {
        return Response.json(ShopRoutes.categoryTree(shop().getAsJsonArray("categories")));
    }

    /** The product as the app reads it; a product with combinations shows the stock of them all. */
    private static JsonObject listed(JsonObject p) {
        JsonObject item = p.deepCopy();
        item.remove("category");
        item.remove("combinations");
        if (p.has("combinations")) {
            int total = 0;
            for (Map.Entry<String, JsonElement> c : p.getAsJsonObject("combinations").entrySet()) {
                total += State.toInt(c.getValue().getAsString());
            }
            item.addProperty("stock", String.valueOf(total));
        }
        String image = "http://www.shop.example/img/product/ps" + p.get("id").getAsString() + ".png";
        item.addProperty("thumbnail", image);
        item.addProperty("image", image);
        return item;
    }

    /** Form id: the category's products, each {id, title, description, stock, sku, price, salePrice, thumbnail, image, options?}. */
    static synchronized Response categoryProducts(Request r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : shop().getAsJsonArray("products")) {
            if (e.getAsJsonObject().get("category").getAsString().equals(r.paramOrEmpty("id"))) {
                out.add(listed(e.getAsJsonObject()));
            }
        }
        return out.size() == 0 ? Response.error(404, "No products") : Response.json(out);
    }

    /** Form id and attribute[0..]: the combination chosen, as a one-element list, or [] when none has them. */
    static synchronized Response byAttributes(Request r) {
        JsonObject p = product(r.paramOrEmpty("id"));
        StringBuilder key = new StringBuilder();
        for (int i = 0; r.form("attribute[" + i + "]") != null; i++) {
            key.append(i == 0 ? "" : ",").append(r.form("attribute[" + i + "]"));
        }
        JsonArray out = new JsonArray();
        String id = r.paramOrEmpty("id") + "-" + key;
        if (p != null && stockOf(id) >= 0) {
            JsonObject item = listed(p);
            item.remove("options");
            item.addProperty("stock", String.valueOf(stockOf(id)));
            out.add(item);
        }
        // A Magento or WooCommerce product with options is asked for here too: itself, when each attribute is one of its options' ids.
        JsonObject other = p == null ? ShopMagWooRoutes.product(r.paramOrEmpty("id")) : null;
        if (other != null && other.has("options") && key.length() > 0) {
            List<String> ids = new ArrayList<>();
            for (Map.Entry<String, JsonElement> o : other.getAsJsonObject("options").entrySet()) {
                for (JsonElement v : o.getValue().getAsJsonArray()) {
                    ids.add(v.getAsJsonObject().get("id").getAsString());
                }
            }
            if (ids.containsAll(java.util.Arrays.asList(key.toString().split(",")))) {
                JsonObject item = ShopMagWooRoutes.listed(other);
                item.remove("options");
                out.add(item);
            }
        }
        return Response.json(out);
    }

    /**
     * Form id_p1..id_pN: {"stocks": [{id, quantity, price (selling)}], "soldout": [ids with none left]}; an
     * unknown product or combination counts as sold out. With the form field id alone: that
     * product's stock as a plain number.
     */
    static synchronized Response stock(Request r) {
        if (r.form("id_p1") == null) {
            return Response.text(200, Response.TEXT, String.valueOf(Math.max(0, stockOf(r.paramOrEmpty("id")))));
        }
        JsonArray stocks = new JsonArray();
        JsonArray soldout = new JsonArray();
        for (int i = 1; r.form("id_p" + i) != null; i++) {
            String id = r.paramOrEmpty("id_p" + i);
            int left = Math.max(0, stockOf(id));
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            item.addProperty("quantity", String.valueOf(left));
            item.addProperty("price", product(id) == null ? "0" : sellingPrice(product(id)));
            stocks.add(item);
            if (left < 1) {
                soldout.add(id);
            }
        }
        JsonObject out = new JsonObject();
        out.add("stocks", stocks);
        out.add("soldout", soldout);
        return Response.json(out);
    }

    private static JsonObject country(String id) {
        for (JsonElement e : shop().getAsJsonArray("countries")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Form country and id_pN, quantity_pN, price_pN: {taxes, valid, products}: the tax of the
     * country's rate on the lines at today's selling prices; valid is false when a line's price is
     * not today's, and products then gives today's price of each line.
     */
    static synchronized Response taxes(Request r) {
        JsonObject c = country(r.paramOrEmpty("country"));
        if (c == null) {
            return Response.error(400, "Unknown country");
        }
        double net = 0;
        boolean valid = true;
        JsonArray products = new JsonArray();
        for (int i = 1; r.form("id_p" + i) != null; i++) {
            String id = r.paramOrEmpty("id_p" + i);
            JsonObject p = product(id);
            if (p == null) {
                return Response.error(400, "No product " + id);
            }
            double price = Double.parseDouble(sellingPrice(p));
            valid &= Math.abs(price - Double.parseDouble(r.paramOrEmpty("price_p" + i))) < 0.005;
            net += price * State.toInt(r.paramOrEmpty("quantity_p" + i));
            JsonObject line = new JsonObject();
            line.addProperty("id", id);
            line.addProperty("price", sellingPrice(p));
            products.add(line);
        }
        JsonObject out = new JsonObject();
        out.addProperty("taxes", String.format(java.util.Locale.US, "%.2f", net * c.get("tax").getAsDouble() / 100));
        out.addProperty("valid", valid);
        out.add("products", products);
        return Response.json(out);
    }

    /** Form country and the order's lines: the shipping price of the country's carrier as a plain number. */
    static Response carriers(Request r) {
        JsonObject c = country(r.paramOrEmpty("country"));
        return c == null ? Response.error(400, "No carrier ships there") : Response.text(200, Response.TEXT, c.get("shipping").getAsString());
    }

    /**
     * Stores the order (customer fields, lines id_pN/quantity_pN) and lowers the stock of each
     * product or combination; refused with 400 when a line asks for more than is left. Answers
     * the order number.
     */
    static synchronized Response send(Request r) {
        int size = State.toInt(r.paramOrEmpty("order_size"));
        if (size <= 0 || r.paramOrEmpty("email").isEmpty()) {
            return Response.error(400, "Missing order lines or e-mail");
        }
        JsonArray lines = new JsonArray();
        for (int i = 1; i <= size; i++) {
            String id = r.paramOrEmpty("id_p" + i);
            int quantity = State.toInt(r.paramOrEmpty("quantity_p" + i));
            if (quantity <= 0 || quantity > stockOf(id)) {
                return Response.error(400, "Not enough stock of " + id);
            }
            JsonObject line = new JsonObject();
            line.addProperty("id", id);
            line.addProperty("quantity", quantity);
            lines.add(line);
        }
        for (JsonElement e : lines) {
            lower(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject().get("quantity").getAsInt());
        }
        JsonObject order = new JsonObject();
        String number = "PS" + (ORDERS.size() + 1);
        order.addProperty("order", number);
        for (Map.Entry<String, List<String>> f : r.formAll.entrySet()) {
            if (!f.getKey().startsWith("id_p") && !f.getKey().startsWith("quantity_p")) {
                order.addProperty(f.getKey(), f.getValue().get(0));
            }
        }
        order.add("lines", lines);
        ORDERS.add(order);
        return Response.text(200, Response.TEXT, number);
    }
}
