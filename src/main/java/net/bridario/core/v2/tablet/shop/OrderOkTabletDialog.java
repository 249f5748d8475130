/*
 * Order-confirmation activity shown after a purchase: it displays a thank-you message with the
 * order number from the "Pedido" extra and styles its button and cart icon from the app
 * configuration. Pressing the button or Back reloads every purchased product from the content
 * provider and deletes each one, emptying the cart, then finishes with a slide-out animation.
 * onCreate plays the matching slide-in, and setupWidgets must run before the message text is set.
 */
package net.bridario.core.v2.tablet.shop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import net.bridario.core.v1.commons.components.provider.ProductosCompradosContract;
import net.bridario.core.v1.commons.util.Debug;
import net.bridario.core.v2.shop.ProductoComprado;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class OrderOkTabletDialog extends Activity implements View.OnClickListener {

    /**
     * Assigned at construction and used as the Context for provider queries and configuration
     * lookups.
     */
    private Context mContext = this;

    private ViewGroup mLayoutRootNode;
    private Button btnAceptar;
    ProgressDialog progress;
    /**
     * Replaced in onCreate; if the extra is absent, getStringExtra returns null and the message
     * shows "null".
     */
    private String infoPedido = "";
    private TextView mInfoPedido;
    private TextView imageMenu;
    private ArrayList<ProductoComprado> mListaProductos = new ArrayList<ProductoComprado>();


    /**
     * The cart is reloaded first, so the rows deleted are the provider's current rows. If the
     * query fails, the list stays empty, nothing is deleted, and the activity still finishes.
     */
    private void closeActivity() {
        ObtenerCarrito();
        for (int i = 0; i < mListaProductos.size(); i++) {
            ProductoComprado lastTransactionEntity = mListaProductos.get(i);
            lastTransactionEntity.setContext(mContext);
            lastTransactionEntity.delete();
        }
        // Finishing comes before overridePendingTransition so the exit animation applies to this
        // activity closing.
        finish();
        overridePendingTransition(0, R.anim.slideout_up_to_bottom);
    }

    private void setupWidgets() {


        mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
        mInfoPedido = (TextView) findViewById(R.id.textInfoPedido);

        // Normal state uses the main colour and pressed state uses the hover colour, both with a
        // grey border, combined into one state drawable.
        Drawable drawableNormal =
                AppConfigUtils.createBorderedBackground(mContext, AppConfigUtils.getConfiguration(mContext).mainColorHEX,
                        "#CCCCCC");
        Drawable drawablePressed =
                AppConfigUtils.createBorderedBackground(mContext, AppConfigUtils.getConfiguration(mContext).hoverColorHEX,
                        "#CCCCCC");
        StateListDrawable drawable = AppConfigUtils.createStateDrawable(drawableNormal, drawablePressed);

        btnAceptar = (Button) findViewById(R.id.btnEnviar);
        btnAceptar.setOnClickListener(this);
        btnAceptar.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));
        btnAceptar.setBackgroundDrawable(drawable);

        FontUtils.applyTypeface(mContext, mLayoutRootNode, FontUtils.FontFace.ROBOTO_MEDIUM, true, false);

    }


    /**
     * The list is cleared first so repeated calls do not duplicate entries. The query has no
     * selection, so every row is loaded, and columns are read by name through getColumnIndex.
     */
    public void ObtenerCarrito() {
        mListaProductos.clear();
        String[] projection = new String[]{
                "_id",
                "id_producto",
                "quantity",
                "title",
                "sku",
                "description",
                "price",
                "saleprice",
                "stock", "link",
                "thumbnail"
        };
        Cursor cursor = null;
        try {

            // ContentResolver.query can return null; the resulting exception is logged and the
            // list keeps any rows already added.
            cursor = mContext.getContentResolver().query(ProductosCompradosContract.Productos.CONTENT_URI,
                    projection, null, null, null);
            while (cursor.moveToNext()) {
                ProductoComprado lastTransactionEntity = new ProductoComprado();
                lastTransactionEntity.setmId(cursor.getString(cursor.getColumnIndex("_id")));
                lastTransactionEntity.setQuantity(cursor.getInt(cursor.getColumnIndex("quantity")));
                lastTransactionEntity.setmNombre(cursor.getString(cursor.getColumnIndex("title")));
                lastTransactionEntity.setmSku(cursor.getString(cursor.getColumnIndex("sku")));
                lastTransactionEntity.setmDescripcion(cursor.getString(cursor.getColumnIndex("description")));
                lastTransactionEntity.setmPrecio(cursor.getInt(cursor.getColumnIndex("price")));
                lastTransactionEntity.setmPrecioOferta(cursor.getInt(cursor.getColumnIndex("saleprice")));
                lastTransactionEntity.setmStock(cursor.getInt(cursor.getColumnIndex("stock")));
                lastTransactionEntity.setLink_img(cursor.getString(cursor.getColumnIndex("link")));
                lastTransactionEntity.setThumbnail(cursor.getString(cursor.getColumnIndex("thumbnail")));
                mListaProductos.add(lastTransactionEntity);
            }


        } catch (Exception e) {
            Debug.LogError(e);
        } finally {
            // Runs on success and on failure, so the cursor is always closed.
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Back takes the same path as the accept button, so the cart is emptied either way.
        closeActivity();
    }

    @Override
    public void onClick(View view) {
        if (view == btnAceptar) {
            closeActivity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_buy_ok);
        // Enter animation only; 0 leaves the previous screen without an exit animation.
        overridePendingTransition(R.anim.slidein_bottom_to_up, 0);
        // Must run before the text is set below, because it assigns mInfoPedido.
        setupWidgets();

        infoPedido = getIntent().getStringExtra("Pedido");
        mInfoPedido.setText("¡Gracias por su compra! Su nº de pedido es: \n" + infoPedido);

        imageMenu = (TextView) findViewById(R.id.imageCart);
        // The cart icon is a text glyph, so the categories font and the main colour style it.
        imageMenu.setTypeface(AppConfigUtils.getCategoriesFont(mContext));
        imageMenu.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
        //cambiar color carrito segun config
    }
}
