/*
 * Stand-in for the app's web services: the Magento (shop type "magento", /api/shopmag/) and
 * WooCommerce ("wc", /api/shopwc/) kinds of shop, from data/shop_mag.json and data/shop_wc.json:
 * a category's products and a product's stock, in the form in which ProductosMagentoFragment and
 * ProductosWooComerceFragment read them. Their menu comes from the own shop's categories, and the
 * own shop's stock, check and order paths (ShopRoutes) answer for these products too, so an order
 * lowers their stock there.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class ShopMagWooRoutes {

    private ShopMagWooRoutes() {
    }

    private static State loadedFor;
    private static JsonArray magento;
    private static JsonArray woo;

    public static void register(Router r) {
        r.pattern("/api/shopmag/category_products", q -> categoryProducts(q, products("magento")));
        r.pattern("/api/shopwc/category_products", q -> categoryProducts(q, products("wc")));
        r.pattern("/api/shopmag/product_stock", ShopMagWooRoutes::stock);
        r.pattern("/api/shopwc/product_stock", ShopMagWooRoutes::stock);
    }

    /** The products of the kind ("magento" or "wc") in the current State, read anew after State.reset(). */
    static synchronized JsonArray products(String kind) {
        if (loadedFor != State.get()) {
            loadedFor = State.get();
            magento = loadedFor.seed("shop_mag.json").getAsJsonObject().getAsJsonArray("products");
            woo = loadedFor.seed("shop_wc.json").getAsJsonObject().getAsJsonArray("products");
        }
        return kind.equals("magento") ? magento : woo;
    }

    /** The Magento or WooCommerce product of that id, or null. */
    public static synchronized JsonObject product(String id) {
        for (String kind : new String[] {"magento", "wc"}) {
            for (JsonElement e : products(kind)) {
                if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** Form id: the category's products, each {id, title, description, stock, sku, price, salePrice, thumbnail, image, options?}. */
    static synchronized Response categoryProducts(Request r, JsonArray products) {
        JsonArray out = new JsonArray();
        for (JsonElement e : products) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("category").getAsString().equals(r.paramOrEmpty("id"))) {
                out.add(listed(p));
            }
        }
        return out.size() == 0 ? Response.error(404, "No products") : Response.json(out);
    }

    /** The product as the shop lists it: without its category, with its picture's address. */
    static JsonObject listed(JsonObject p) {
        JsonObject item = p.deepCopy();
        item.remove("category");
        String image = "http://www.shop.example/img/product/" + p.get("id").getAsString() + ".png";
        item.addProperty("thumbnail", image);
        item.addProperty("image", image);
        return item;
    }

    /** Form id: the product's stock as a plain number. */
    static Response stock(Request r) {
        JsonObject p = product(r.paramOrEmpty("id"));
        return p == null ? Response.error(404, "No product") : Response.text(200, Response.TEXT, p.get("stock").getAsString());
    }
}
