/*
 * Confirms a completed order by showing the order number from the "Pedido" intent extra, in an
 * activity styled as a dialog that slides up from the bottom. Closing it, from the Accept button
 * or the back key, first reloads every row of the purchased-products content provider into
 * mListaProductos through ObtenerCarrito. It then deletes each of those products, so the cart is
 * emptied before the exit animation runs. setupWidgets must run in onCreate before the order text
 * is set, because it assigns mInfoPedido.
 */
package net.bridario.core.v2.ui.shop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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

public class OrderOkDialog extends Activity implements View.OnClickListener{

    private ViewGroup mLayoutRootNode;
    private Context mContext = this;
    private Button btnAceptar;
    private String infoPedido = "";
    private TextView mInfoPedido, imageMenu;

    private ArrayList<ProductoComprado> mListaProductos = new ArrayList<ProductoComprado>();
    ProgressDialog progress;

    /**
     * Cierra la actividad
     */
    private void closeActivity() {
        // The list is rebuilt from the provider at close time, so the deletion acts on what is in
        // the cart now and not on a copy taken when the dialog opened.
        ObtenerCarrito();

        for(int i=0; i< mListaProductos.size(); i++){
            ProductoComprado mProduct = mListaProductos.get(i);
            // Each product gets the activity as its context before delete is called on it, because
            // the cart rows are removed one product at a time.
            mProduct.setContext(mContext);
            mProduct.delete();
        }

        // finish and the exit animation come only after the loop, so the cart is already emptied
        // when the screen starts to leave.
        finish();
        overridePendingTransition(0, R.anim.slideout_up_to_bottom);
    }

    /**
     * Configura los widgets de la actividad
     */
    private void setupWidgets() {
        mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
        mInfoPedido = (TextView) findViewById(R.id.textInfoPedido);

        // The main and hover colours, each with the same grey, are combined into one
        // state-dependent background for the Accept button.
        final GradientDrawable nButton = AppConfigUtils.createBorderedBackground(
                mContext, AppConfigUtils.getConfiguration(mContext).mainColorHEX, "#CCCCCC");
        final GradientDrawable pButton = AppConfigUtils.createBorderedBackground(
                mContext, AppConfigUtils.getConfiguration(mContext).hoverColorHEX, "#CCCCCC");

        StateListDrawable styleButton = AppConfigUtils.createStateDrawable(nButton, pButton);

        btnAceptar= (Button)findViewById(R.id.btnEnviar);
        btnAceptar.setOnClickListener(this);
        btnAceptar.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));
        btnAceptar.setBackgroundDrawable(styleButton);


        FontUtils.applyTypeface(mContext, mLayoutRootNode, FontUtils.FontFace.ROBOTO_MEDIUM, true,
                false);
    }

    /**
     * Extrae los productos del carrito
     */
    public void ObtenerCarrito(){
        // Clearing first keeps repeated calls from adding the same rows twice.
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
                "stock",
                "link",
                "thumbnail",
        };

        // The query has no selection, arguments or sort order, so it returns every row of the cart
        // table in the provider's default order.
        Cursor mCursor = null;
        try {
            mCursor = mContext.getContentResolver().query(
                    ProductosCompradosContract.Productos.CONTENT_URI,
                    projection, null, null, null);

            // A null cursor makes moveToNext throw. The exception is caught and logged, and the
            // list stays empty.
            while (mCursor.moveToNext()) {
                ProductoComprado nuevoCompra = new ProductoComprado();
                // id_producto is in the projection but is never read into the product.
                nuevoCompra.setmId(mCursor.getString(mCursor.getColumnIndex("_id")));
                nuevoCompra.setQuantity(mCursor.getInt(mCursor.getColumnIndex("quantity")));
                nuevoCompra.setmNombre(mCursor.getString(mCursor.getColumnIndex("title")));
                nuevoCompra.setmSku(mCursor.getString(mCursor.getColumnIndex("sku")));
                nuevoCompra.setmDescripcion(mCursor.getString(mCursor.getColumnIndex("description")));
                // Prices are read with getInt, so any fractional part stored in the column is
                // dropped.
                nuevoCompra.setmPrecio(mCursor.getInt(mCursor.getColumnIndex("price")));
                nuevoCompra.setmPrecioOferta(mCursor.getInt(mCursor.getColumnIndex("saleprice")));
                nuevoCompra.setmStock(mCursor.getInt(mCursor.getColumnIndex("stock")));
                nuevoCompra.setLink_img(mCursor.getString(mCursor.getColumnIndex("link")));
                nuevoCompra.setThumbnail(mCursor.getString(mCursor.getColumnIndex("thumbnail")));

                mListaProductos.add(nuevoCompra);

            }
        } catch (Exception e) {
            // An error part way through, for example getColumnIndex returning -1 for a missing
            // column, keeps the products added before the failing row.
            Debug.LogError(e);
        } finally {
            // The cursor is closed on both the normal path and the error path, unless the query
            // itself failed before returning one.
            if (mCursor != null) {
                mCursor.close();
            }
        }

    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    @Override
    public void onClick(View view) {
        if (view == btnAceptar) {
            // Dismissing through this button or through back both empty the cart, because both go
            // through closeActivity.
            closeActivity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_buy_ok);
        overridePendingTransition(R.anim.slidein_bottom_to_up, 0);

        setupWidgets();

        // If the extra is missing, string concatenation puts the word "null" where the order
        // number should be.
        infoPedido = getIntent().getStringExtra("Pedido");
        // The thank-you text ends with a line break, so the order number appears on a line of its
        // own.
        mInfoPedido.setText("\u00a1Gracias por su compra! Su n\u00ba de pedido es: \n"+infoPedido);
        imageMenu = (TextView)findViewById(R.id.imageCart);
        imageMenu.setTypeface(AppConfigUtils.getCategoriesFont(mContext));
        imageMenu.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

    }

}
