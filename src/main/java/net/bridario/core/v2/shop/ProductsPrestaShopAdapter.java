/*
 * Binds a list of ProductoComprado entries into RecyclerView rows. onCreateViewHolder inflates
 * list_row_producto, and the ViewHolder caches the row's child views. onBindViewHolder then fills
 * in the price, name and image for the entry at each position and wires the clicks. A tap on the
 * image, or on the add-to-cart block that forwards to it, opens DetailProductoActivity with the
 * product, the category and subcategory given to the constructor, and, when Consts.PS_CONFIG is
 * set, the product's option list as JSON. One last-click time is shared by every row, so any tap
 * less than one second after the last accepted tap is dropped.
 */
package net.bridario.core.v2.shop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.List;

import net.bridario.core.v1.commons.util.Consts;
import net.bridario.core.v2.ui.shop.DetailProductoActivity;
import net.bridario.core.v2.util.ProgressWheel;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class ProductsPrestaShopAdapter extends RecyclerView.Adapter<ProductsPrestaShopAdapter.ViewHolder> {
    private List<ProductoComprado> mListaProductosTotales;
    private Context context;
    /**
     * Elapsed-realtime milliseconds of the last accepted image tap, shared across all rows rather
     * than kept per row.
     */
    private long mLastClickTime = 0;
    /**
     * Not shown in the row; both values are only forwarded as extras to the detail screen.
     */
    private String category, subcategory;

    public ProductsPrestaShopAdapter(Context context, List<ProductoComprado> mListaProductosTotales,
                                     String category, String subcategory) {
        this.context = context;
        this.mListaProductosTotales = mListaProductosTotales;
        this.category = category;
        this.subcategory = subcategory;
    }

    @Override
    public int getItemCount() {
        // The list is held by reference, so the count follows changes to it, but the view updates
        // only after the adapter is notified.
        return mListaProductosTotales.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ProductoComprado product = mListaProductosTotales.get(position);
        // A new formatter is built for each bind with the default locale's separators. With both
        // fraction limits at 2, a price of 1234.5 becomes "1,234.50" in an English locale, and the
        // SHIP_COIN preference value is put in front of it.
        NumberFormat formateoPrecio = NumberFormat.getNumberInstance();
        SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(context);
        formateoPrecio.setMinimumFractionDigits(2);
        formateoPrecio.setMaximumFractionDigits(2);

        // An offer price of exactly zero means no offer. Only the regular price is shown, in the
        // offer text view, and the normal-price view and the line are hidden. For example, price
        // 10 and offer 0 shows the prefix plus "10.00" once.
        if (product.getmPrecioOferta() == 0.00) {
            holder.titlePrecioOferta.setText(preferencias.getString("SHIP_COIN", "")+formateoPrecio.format(product.getmPrecio()));
            holder.titlePrecioNormal.setVisibility(View.GONE);
            holder.line.setVisibility(View.GONE);
        } else {
            holder.titlePrecioNormal.setText(preferencias.getString("SHIP_COIN", "")+formateoPrecio.format(product.getmPrecio()));
            holder.titlePrecioOferta.setText(preferencias.getString("SHIP_COIN", "")+formateoPrecio.format(product.getmPrecioOferta()));
            holder.titlePrecioNormal.setVisibility(View.VISIBLE);
            holder.line.setVisibility(View.VISIBLE);
        }
        // Color.parseColor throws IllegalArgumentException if mainColorHEX is not a colour string
        // it accepts.
        holder.titlePrecioOferta.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(context).mainColorHEX));
        holder.titleProducto.setText(product.getmNombre());
        holder.imageProducto.setTag(product);
        // Each bind replaces the listener, and the listener captures this position's product, so a
        // recycled view always opens the product now bound to it.
        holder.imageProducto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignore repeated taps within one second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                // The time is stored before the activity starts. A second tap within 1000 ms, on
                // this row or any other, returns early instead of opening a second detail screen.
                mLastClickTime = SystemClock.elapsedRealtime();
                Intent intent = new Intent();
                intent.putExtra("Producto", product);
                intent.putExtra("Categoria", category);
                intent.putExtra("SubCategoria", subcategory);
                intent.putExtra("Vengo", "Producto");

                // Only under PS_CONFIG is the option list turned into a JSON string with Gson and
                // added as the "listOptions" extra.
                if (Consts.PS_CONFIG) {
                    Gson gson = new Gson();
                    String sFiltroJson = gson.toJson(product.getmListOpciones());
                    intent.putExtra("listOptions", sFiltroJson);
                }
                intent.setClass(context, DetailProductoActivity.class);
                context.startActivity(intent);
            }
        });

        // An empty link shows the bundled default image with no network request. getLink_img()
        // must not return null, because equals is called on it.
        if (product.getLink_img().equals("")) {
            holder.imageProducto.setImageResource(R.drawable.default_img);
        } else {
            String url;
            // Under the PS or MG configuration the link is used as a complete URL. Otherwise it is
            // treated as a path and appended to a fixed base address.
            if (Consts.PS_CONFIG || Consts.MG_CONFIG) {
                url = product.getLink_img();
            } else {
                url = "https://www.vendor.example/img/advrec/id/notifications" + product.getLink_img();
            }
            // Picasso shows default_img while loading and when the load fails. into() replaces any
            // pending load on this ImageView, so a recycled row does not end up with the previous
            // row's image.
            Picasso.with(context).load(url)
                    .placeholder(R.drawable.default_img).error(R.drawable.default_img)
                    .into(holder.imageProducto);
        }
        holder.progressWheel.setBarColor(Color.parseColor(AppConfigUtils.getConfiguration(context).mainColorHEX));
        holder.layoutAddCart.setTag(product);
        // The add-to-cart block has no action of its own. It clicks the image, so it goes through
        // the same one-second check and opens the detail screen.
        holder.layoutAddCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.imageProducto.performClick();
            }
        });
        holder.add.setText(context.getResources().getString(R.string.anadir));
        holder.carrito.setTypeface(AppConfigUtils.getCategoriesFont(context));
        holder.carrito.setTextColor(Color.parseColor("#2774E8"));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_producto, parent, false);
		return new ViewHolder(itemLayoutView);

    }

    /**
     * Finds each child view once, when the row is created, so binding does not search the layout
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final View line;
        final TextView titlePrecioNormal, titlePrecioOferta, titleProducto;
        final ImageView imageProducto;
        final ProgressWheel progressWheel;
        final LinearLayout layoutAddCart;
        final TextView add, carrito;

        public ViewHolder(View view){
            super(view);
            this.line = view.findViewById(R.id.line);
            this.titlePrecioNormal = (TextView) view.findViewById(R.id.textPrecio);
            this.titlePrecioOferta = (TextView) view.findViewById(android.support.v4.R.id.title);
            this.titleProducto = (TextView) view.findViewById(R.id.titleProduct);
            this.imageProducto = (ImageView) view.findViewById(R.id.imgCoverProducto);
            this.progressWheel = (ProgressWheel) view.findViewById(R.id.progressWheel);
            this.layoutAddCart = (LinearLayout) view.findViewById(R.id.layoutAddCart);
            this.add = (TextView) view.findViewById(rebus.permissionutils.R.id.add);
            this.carrito = (TextView) view.findViewById(R.id.carrito);
        }
    }
}
