/*
 * Fills list rows with NotificationLocation data, showing each location's address on one line and
 * "city, country" on another. On first use, a row is inflated from the given layout, its two
 * TextViews are kept in a holder set as the view tag, and the custom font is applied. A recycled
 * row reuses that holder and only gets new text.
 */
package net.bridario.core.v1.commons.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.bridario.core.v1.commons.model.NotificationLocation;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

/**
 * @see android.widget.ArrayAdapter
 */
public class LocationsAdapter extends ArrayAdapter<NotificationLocation> {

    private Context mContext;
    private int mLayourResourceId;
    private List<NotificationLocation> mLocations;

    public LocationsAdapter(Context context, int layoutResourceId, List<NotificationLocation> objects){
        super(context, layoutResourceId,objects);

        this.mContext=context;
        this.mLayourResourceId=layoutResourceId;
        this.mLocations=objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LocationItemHolder holder=null;
        View rowContainer=convertView;

        if(rowContainer!=null){

            holder=(LocationItemHolder)rowContainer.getTag();

        }else{

            // The cast needs the adapter to be built with an Activity; another Context type throws
            // ClassCastException here.
            LayoutInflater inflater=((Activity)mContext).getLayoutInflater();

            rowContainer=inflater.inflate(mLayourResourceId, parent, false);
            // The lookup of rootNode assumes the row layout has a ViewGroup with that id, which
            // the font pass needs as the root to walk.
            ViewGroup rootNode=(ViewGroup)rowContainer.findViewById(R.id.rootNode);

            holder=new LocationItemHolder();

            holder.txtAddress=(TextView)rowContainer.findViewById(R.id.txtAddress);
            holder.txtRegion=(TextView)rowContainer.findViewById(R.id.txtRegion);

            rowContainer.setTag(holder);

            // The font is applied only when a row is inflated; recycled rows keep the typeface
            // they got then.
            FontUtils.applyTypeface(mContext, rootNode, FontUtils.FontFace.ANOMOLY_REGULAR, true, false);

        }

        // Reads from the list passed to the constructor rather than through getItem.
        NotificationLocation location=mLocations.get(position);

        holder.txtAddress.setText(location.getAddress());
        // Example: city "Lyon" and country "France" give "Lyon, France". A null city or country is
        // appended as the text "null".
        holder.txtRegion.setText(new StringBuilder().append(location.getCity()).append(", ").append(location.getCountry()));

        return rowContainer;
    }

    class LocationItemHolder{

        TextView txtAddress;
        TextView txtRegion;
    }

}
