/*
 * Binds a list of ProductoComprado items to rows of list_row_producto in a RecyclerView.
 * onCreateViewHolder inflates a row, and the ViewHolder caches its child views. onBindViewHolder
 * then fills the price text, title, image and cart state for the item at that position. It also
 * wires two click targets to the OnItemClickProductListener given at construction.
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

public class ProductsAdapter extends RecyclerView.Adapter<ProductsAdapter.ViewHolder>{
    private Context context;
    private OnItemClickProductListener onItemClickProductListener;
    /**
     * Held by reference, not copied; getItemCount and onBindViewHolder read it on every call, so
     * the row count follows the list's current size.
     */
    private List<ProductoComprado> mListaProductosTotales;


    public ProductsAdapter(Context context, OnItemClickProductListener onItemClickProductListener, List<ProductoComprado> listProduc){
        this.context = context;
        this.onItemClickProductListener= onItemClickProductListener;
        this.mListaProductosTotales= listProduc;
    }

    @Override
    public int getItemCount() {
        return mListaProductosTotales.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int i) {
        final ProductoComprado item = mListaProductosTotales.get(i);

        // Built on each bind and fixed to exactly two decimals below. In the default locale's
        // separators, 12.5 formats as 12.50 and 3.456 as 3.46.
        NumberFormat nf = NumberFormat.getNumberInstance();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);

        // A sale price of exactly 0 means no offer. The regular price then goes into the
        // offer-styled view, and the regular-price view and its line are hidden. Both branches set
        // visibility because a recycled holder keeps the previous item's state.
        if (item.getmPrecioOferta() == 0.0f) {
            // The prefix comes from the SHIP_COIN shared preference; with nothing stored, the
            // price prints with no prefix, such as 12.50.
            holder.titlePrecioOferta.setText(sharedPref.getString("SHIP_COIN", "")+nf.format(item.getmPrecio()));
            holder.titlePrecioNormal.setVisibility(View.GONE);
            holder.line.setVisibility(View.GONE);
        } else {
            holder.titlePrecioNormal.setText(sharedPref.getString("SHIP_COIN", "")+nf.format(item.getmPrecio()));
            holder.titlePrecioOferta.setText(sharedPref.getString("SHIP_COIN", "")+nf.format(item.getmPrecioOferta()));
            holder.titlePrecioNormal.setVisibility(View.VISIBLE);
            holder.line.setVisibility(View.VISIBLE);
        }

        holder.titlePrecioOferta.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(context).mainColorHEX));
        holder.titleProducto.setText(item.getmNombre());

        // Tags the image view with its item, so the view itself identifies which product it shows.
        holder.imageProducto.setTag(item);
        // Tapping the image reports the row through onItemClickForResult, while the add-to-cart
        // area further down reports through onItemClick.
        holder.imageProducto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClickProductListener.onItemClickForResult(holder.itemView, item);
            }
        });

        // An empty link shows the bundled default image without any network load.
        if(item.getLink_img().equals("")){
            holder.imageProducto.setImageResource(R.drawable.default_img);
        }else{
            String url;

            // Outside PrestaShop and Magento the image link is relative to the web host
            if(!Consts.PS_CONFIG && !Consts.MG_CONFIG){
                url= "https://www.shop.example/" + item.getLink_img();
            }else{
                url= item.getLink_img();
            }
            // Picasso loads asynchronously, showing default_img while loading and if the load
            // fails.
            Picasso.with(context)
                    .load(url)
                    .placeholder(R.drawable.default_img)
                    .error(R.drawable.default_img)
                    .into(holder.imageProducto);
        }

        // The progress bar takes the same configured main color as the offer price.
        holder.progressWheel.setBarColor(Color.parseColor(AppConfigUtils.getConfiguration(context).mainColorHEX));

        holder.layoutAddCart.setTag(item);
        holder.layoutAddCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClickProductListener.onItemClick(holder.itemView, item);
            }
        });

        holder.carrito.setTypeface(AppConfigUtils.getCategoriesFont(context));
        // Cart state: an item for which alreadyExist returns true gets the anadido label and a red
        // cart icon. Otherwise it gets the anadir label, with a grey cart when stock is 0 and a
        // blue one otherwise. alreadyExist is checked first, so an existing item with zero stock
        // still shows red.
        if(item.alreadyExist()){
            holder.add.setText(context.getResources().getString(R.string.anadido));
            holder.carrito.setTextColor(Color.parseColor("#E82727"));
        }else if(item.getmStock()==0){
            holder.add.setText(context.getResources().getString(R.string.anadir));
            holder.carrito.setTextColor(Color.parseColor("#CCCCCC"));
        }else{
            holder.add.setText(context.getResources().getString(R.string.anadir));
            holder.carrito.setTextColor(Color.parseColor("#2774E8"));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with attachToRoot false, so the RecyclerView can attach the row itself.
        View itemView = LayoutInflater.from(viewGroup.getContext()).
                inflate(R.layout.list_row_producto, viewGroup, false);

        return new ProductsAdapter.ViewHolder(itemView);
    }

    /**
     * Looks up each child view once per inflated row, so binding does not repeat findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final View line;
        final ImageView imageProducto;
        final ProgressWheel progressWheel;
        final TextView titlePrecioNormal;
        final TextView titlePrecioOferta;
        final TextView titleProducto;
        final LinearLayout layoutAddCart;
        final TextView carrito;
        final TextView add;

        public ViewHolder(View itemView) {
            super(itemView);
            line= itemView.findViewById(R.id.line);
            titlePrecioNormal= (TextView) itemView.findViewById(R.id.textPrecio);
            // The offer-price view is the layout's title id, while the regular price uses
            // textPrecio.
            titlePrecioOferta= (TextView) itemView.findViewById(R.id.title);
            titleProducto = (TextView) itemView.findViewById(R.id.titleProduct);
            imageProducto = (ImageView) itemView.findViewById(R.id.imgCoverProducto);
            progressWheel = (ProgressWheel) itemView.findViewById(R.id.progressWheel);
            layoutAddCart = (LinearLayout) itemView.findViewById(R.id.layoutAddCart);
            add = (TextView) itemView.findViewById(R.id.add);
            carrito = (TextView) itemView.findViewById(R.id.carrito);
        }
    }
}
