/*
 * Holds the constants clients use to address product-related tables: one shared authority and, in
 * each nested class, a content URI, directory and item MIME types, a table name and column names.
 * Each nested class implements BaseColumns, so it also carries the _ID and _COUNT column names.
 * The authority ends in 'products', not in the 'productscarrito' authority that
 * ProductosCompradosProvider registers, so that provider's UriMatcher does not match these URIs.
 */
package net.bridario.core.v1.commons.components.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class ProductosContract {

    public static final String AUTHORITY = "net.bridario.provider.demoja5291id4767.products";

    /**
     * The private constructor keeps the outer class from being instantiated; it only groups
     * constants.
     */
    private ProductosContract() {
    }

    /**
     * Clase interna que contiene las constantes que seran utilizadas para
     * especificar los IDs, direcciones y propiedades de categorias en la tabla de
     * categorias
     */
    public static final class Categorias implements BaseColumns {
        public Categorias() {
        }

        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/categorias");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.publiapp.categorias";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.publiapp.categorias";

        public static final String TABLE_NAME = "tbl_categorias";

        public static final String ID_CATEGORIA = "id_categoria";
        public static final String NAME = "name";
    }

    /**
     * Same layout as Categorias, with path 'marcas', table tbl_marcas and key column id_marca.
     */
    public static final class Marcas implements BaseColumns {
        public Marcas() {
        }

        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/marcas");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.publiapp.marcas";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.publiapp.marcas";

        public static final String TABLE_NAME = "tbl_marcas";

        public static final String ID_MARCA = "id_marca";
        public static final String NAME = "name";
    }

    /**
     * ID names the column id_producto, the same key column used by the cart table in
     * ProductosCompradosProvider; BaseColumns._ID, '_id', is a separate column name.
     */
    public static final class Productos implements BaseColumns {
        public Productos() {
        }

        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/products");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.publiapp.products";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.publiapp.products";

        public static final String TABLE_NAME = "tbl_products";

        public static final String ID = "id_producto";
        public static final String SKU = "sku";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String PRICE = "price";
        public static final String SALE_PRICE = "saleprice";
        public static final String STOCK = "stock";
        public static final String LINK = "link";
        /**
         * Only Productos and ProductosTop declare this column.
         */
        public static final String ID_CATEGORY = "id_category";


    }

    /**
     * Same column constants as Productos, with path 'productstop' and table tbl_products_top.
     */
    public static final class ProductosTop implements BaseColumns {
        public ProductosTop() {
        }

        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/productstop");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.publiapp.productstop";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.publiapp.productstop";

        public static final String TABLE_NAME = "tbl_products_top";

        public static final String ID = "id_producto";
        public static final String SKU = "sku";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String PRICE = "price";
        public static final String SALE_PRICE = "saleprice";
        public static final String STOCK = "stock";
        public static final String LINK = "link";
        public static final String ID_CATEGORY = "id_category";
    }

    /**
     * Same columns as Productos except that it declares no ID_CATEGORY; its path is 'productswish'
     * and its table is tbl_wish.
     */
    public static final class ProductosDeseados implements BaseColumns {
        public ProductosDeseados() {
        }

        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/productswish");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.publiapp.productswish";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.publiapp.productswish";

        public static final String TABLE_NAME = "tbl_wish";

        public static final String ID = "id_producto";
        public static final String SKU = "sku";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String PRICE = "price";
        public static final String SALE_PRICE = "saleprice";
        public static final String STOCK = "stock";
        public static final String LINK = "link";

    }
}
