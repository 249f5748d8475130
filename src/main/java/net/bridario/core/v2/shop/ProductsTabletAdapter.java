/*
 * Fills tablet rows from list_row_producto_tablet and reuses ProductsPrestaShopTabletAdapter's
 * ViewHolder, which is the adapter's generic type. Prices, name and image are bound as in the
 * other product adapters. A tap on the image goes to the listener's onItemClick, and a tap on the
 * add-to-cart block goes to onItemClickForResult, both with the bound product. The block is hidden
 * at zero stock, and its colours and text switch depending on whether product.alreadyExist()
 * reports the item as already added.
 */
package net.bridario.core.v2.shop;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.List;

import net.bridario.core.v1.commons.util.Consts;
import net.bridario.core.v2.util.ProgressWheel;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class ProductsTabletAdapter extends RecyclerView.Adapter<ProductsPrestaShopTabletAdapter.ViewHolder> {
    private List<ProductoComprado> mListaProductosTotales;
    private Context context;
    /**
     * Must not be null. The image reports onItemClick and the add block reports
     * onItemClickForResult through it, each with no null check.
     */
    private OnItemClickProductListener onItemClickProductListener;

    public ProductsTabletAdapter(Context context, OnItemClickProductListener onItemClickProductListener, List<ProductoComprado> mListaProductosTotales) {
        this.context = context;
        this.mListaProductosTotales = mListaProductosTotales;
        this.onItemClickProductListener = onItemClickProductListener;
    }

    @Override
    public int getItemCount() {
        return mListaProductosTotales.size();
    }

    @Override
    public void onBindViewHolder(final ProductsPrestaShopTabletAdapter.ViewHolder holder, final int position) {
        final ProductoComprado product = mListaProductosTotales.get(position);
        NumberFormat formateoPrecio = NumberFormat.getNumberInstance();
        SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(context);
        formateoPrecio.setMinimumFractionDigits(2);
        formateoPrecio.setMaximumFractionDigits(2);

        // An offer price of exactly 0.00 counts as no offer: one price with the SHIP_COIN prefix
        // is shown, and the normal-price view and the line are hidden. Otherwise both prices are
        // shown.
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
        holder.titlePrecioOferta.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(context).mainColorHEX));
        holder.titleProducto.setText(product.getmNombre());
        holder.imageProducto.setTag(product);
        // Each bind sets a new listener holding this position's product, so recycled views report
        // the product currently shown.
        holder.imageProducto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClickProductListener.onItemClick(view, product);
            }
        });

        if (product.getLink_img().equals("")) {
            holder.imageProducto.setImageResource(R.drawable.default_img);
        } else {
            String url;
            // Under PS or MG configuration the stored link is loaded as is. Otherwise it is joined
            // to a fixed base address, with no check for a leading slash.
            if (Consts.PS_CONFIG || Consts.MG_CONFIG) {
                url = product.getLink_img();
            } else {
                url = "https://www.client.example/" + product.getLink_img();
            }
            // Picasso keeps default_img in place until the load succeeds and puts it back on
            // error.
            Picasso.with(context).load(url)
                    .placeholder(R.drawable.default_img).error(R.drawable.default_img)
                    .into(holder.imageProducto);
        }
        holder.progressWheel.setBarColor(Color.parseColor(AppConfigUtils.getConfiguration(context).mainColorHEX));
        holder.layoutAddCart.setTag(product);
        // This sets the not-yet-added look first. The alreadyExist branch below overrides it with
        // white, and the else branch relies on this line rather than setting the background again.
        holder.layoutAddCart.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(context).mainColorHEX));
        holder.layoutAddCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the image tap, the block's tap goes to onItemClickForResult.
                onItemClickProductListener.onItemClickForResult(view, product);
            }
        });
        holder.add.setText(context.getResources().getString(R.string.anadir));
        holder.carrito.setTypeface(AppConfigUtils.getCategoriesFont(context));
        holder.carrito.setTextColor(context.getResources().getColor(R.color.white));
        // Hiding happens before the added-state styling, so a sold-out product is still styled but
        // stays hidden. VISIBLE is restored for stocked products because the holder may be
        // recycled.
        if (product.getmStock() == 0) {
            try {
                holder.layoutAddCart.setVisibility(View.GONE);
            } catch (Exception e) {

            }
        } else {
            holder.layoutAddCart.setVisibility(View.VISIBLE);
        }

        // When alreadyExist() is true, the block turns white and the icon and text take the main
        // colour, with the text changed to R.string.anadido. When false, the white text and the
        // anadir label are restored, shown on the main-colour background set earlier.
        if (product.alreadyExist()) {
            holder.carrito.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(context).mainColorHEX));
            holder.add.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(context).mainColorHEX));
            holder.add.setText(context.getResources().getString(R.string.anadido));
            holder.layoutAddCart.setBackgroundColor(context.getResources().getColor(R.color.white));
        } else {
            holder.carrito.setTextColor(context.getResources().getColor(R.color.white));
            holder.add.setTextColor(context.getResources().getColor(R.color.white));
            holder.add.setText(context.getResources().getString(R.string.anadir));
        }
    }

    @Override
    public ProductsPrestaShopTabletAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_producto_tablet, parent, false);
        // This is the PrestaShop tablet adapter's nested holder, matching the type declared in the
        // class header.
        ProductsPrestaShopTabletAdapter.ViewHolder vh = new ProductsPrestaShopTabletAdapter.ViewHolder(itemLayoutView);
        return vh;
    }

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
