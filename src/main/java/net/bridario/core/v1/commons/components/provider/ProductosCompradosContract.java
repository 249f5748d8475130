/*
 * Names the shopping-cart products data: its own authority and one table, with the table's content
 * URI, directory and item MIME types, and column names. BaseColumns supplies the _id column. No
 * default sort order is defined.
 */
package net.bridario.core.v1.commons.components.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class ProductosCompradosContract {

    /**
     * Differs from the notifications authority, so this data is addressed under its own content
     * URIs.
     */
    public static final String AUTHORITY = "net.bridario.provider.demoja5291id4767.productscarrito";

    private ProductosCompradosContract() {

    }

    public static final class Productos implements BaseColumns{

        public static final String TABLE_NAME = "tbl_products_carrito";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/productscarrito");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.publiapp.productscarrito";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.publiapp.productscarrito";

        public static final String ID_PRODUCTO = "id_producto";

        public static final String TITLE = "title";

        public static final String QUANTITY = "quantity";

        public static final String THUMBNAIL = "thumbnail";

        public static final String PRICE = "price";

        public static final String SALE_PRICE = "saleprice";

        public static final String STOCK = "stock";

        public static final String OPTIONS = "options";

        public static final String SKU = "sku";

        public static final String LINK = "link";

        public static final String DESCRIPTION = "description";
    }
}
