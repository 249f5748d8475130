/*
 * Fills list rows with Notification objects, showing each one's title and a formatted start date.
 * A row is inflated from the given layout only when no recycled view is supplied. Its TextViews
 * are cached in a NotificationHolder stored as the view tag, and each call only resets the two
 * texts.
 */
package net.bridario.core.v1.commons.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.bridario.core.v1.commons.model.Notification;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.demoja5291id4767.R;

/**
 * @see android.widget.ArrayAdapter
 */
public class NotificationsTitleAdapter extends ArrayAdapter<Notification> {

    private int mLayoutResourceId;
    private Context mContext;

    public NotificationsTitleAdapter(Context context, int layoutResourceId, List<Notification> objects) {
        super(context, layoutResourceId, objects);

        this.mLayoutResourceId=layoutResourceId;
        this.mContext=context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row=convertView;
        NotificationHolder holder=null;
        if(row==null){

            // Taking the inflater from the system service works with any Context, not just an
            // Activity.
            LayoutInflater inflater= (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row=inflater.inflate(mLayoutResourceId, parent, false);

            holder=new NotificationHolder();

            holder.txtTitle=(TextView)row.findViewById(R.id.txtTitle);
            holder.txtDate=(TextView)row.findViewById(R.id.txtDate);

            row.setTag(holder);

        }else{

            // A recycled row is assumed to carry the NotificationHolder set when it was inflated;
            // a row from another adapter would fail the cast.
            holder=(NotificationHolder)row.getTag();

        }

        // getItem reads from the adapter's own list, so changes made through ArrayAdapter methods
        // show up here.
        Notification notification=getItem(position);

        holder.txtTitle.setText(notification.getTitle());
        // The start date's text form is whatever Utils.formatTimeString returns for it.
        holder.txtDate.setText(Utils.formatTimeString(notification.getStartDate()));


        return row;
    }

    /**
     * Being static, the holder keeps no reference to the adapter, even though each row's tag holds
     * on to it.
     */
    static class NotificationHolder{
        TextView txtTitle;
        TextView txtDate;
    }

}
