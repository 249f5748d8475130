/*
 * Fills a list with survey rows, each showing a title, a description and a validity line built
 * from the survey's start and end times. Tapping a row opens EncuestasActivity for that survey.
 * The category id and the two device strings given to the constructor are used only as extras on
 * that launch intent. Row views are recycled through an EncuestaHolder kept in the view tag, so
 * icon tint and typeface are set once per inflated row and only the data is rebound on each call.
 */
package net.bridario.core.v2.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.model.Encuesta;
import net.bridario.core.v2.ui.EncuestasActivity;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class EncuestasAdapter extends ArrayAdapter<Encuesta> {

    private final List<Encuesta> mEncuestas;
    private final Activity mContext;
    private String udid;
    private String userDevice;
    private int catId;

    public boolean isScrolling;
    boolean editModeActivated;
    private Handler mHandler = new Handler();

    public EncuestasAdapter(Activity context, List<Encuesta> encuestas, int cat_id, String identification, String user_device) {
        super(context, R.layout.list_item_encuesta, android.support.v4.R.id.title, encuestas);
        mContext = context;
        mEncuestas = encuestas;
        catId = cat_id;
        udid = identification;
        userDevice = user_device;
    }

    @Override
    public Filter getFilter() {
        return super.getFilter();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Encuesta encuesta = getItem(position);

        View rowView = convertView;

        // reuse views
        if (rowView == null || !(rowView.getTag() instanceof EncuestaHolder)) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // configure view holder
            rowView = inflater.inflate(R.layout.list_item_encuesta, parent, false);
            final EncuestaHolder viewHolder = new EncuestaHolder();
            final ViewGroup rootNode = (ViewGroup) rowView.findViewById(R.id.rootNode);

            viewHolder.layoutContainer = (RelativeLayout) rowView.findViewById(R.id.layoutContainer);


            viewHolder.title = (TextView) rowView.findViewById(android.support.v4.R.id.title);
            viewHolder.description = (TextView) rowView.findViewById(R.id.description);
            viewHolder.expirationdate = (TextView) rowView.findViewById(R.id.expirationdate);
            viewHolder.imageAux = (ImageView) rowView.findViewById(R.id.imgAux); //Icon

            // The tint is applied only at inflation, so recycled rows keep it. Color.parseColor
            // throws IllegalArgumentException if mainColorHEX is not a valid color string.
            viewHolder.imageAux.setColorFilter(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

            rowView.setTag(viewHolder);

            // set font to TextViews
            int layoutMode = AppConfigUtils.getConfiguration(mContext).tipoInterfaz;
            // Modes 1, 2, 4, 7 and 9 get Roboto Regular and mode 3 gets Roboto Light. Any other
            // value leaves the fonts from the layout unchanged.
            switch (layoutMode) {
                case 1:
                case 2:
                case 4:
                    FontUtils.applyTypeface(mContext, rootNode, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
                    break;
                case 7:
                case 9:
                    FontUtils.applyTypeface(mContext, rootNode, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
                    break;
                case 3:
                    FontUtils.applyTypeface(mContext, rootNode, FontUtils.FontFace.ROBOTO_LIGHT, true, false);
                    break;
            }

        }

        // fill data
        EncuestaHolder holder = (EncuestaHolder) rowView.getTag();
        holder.title.setText(encuesta.getmTitle());
        holder.description.setText(encuesta.getmDescription());
        // The resource strings are joined to the formatted dates with no separators added, so any
        // spacing must come from the valido and hasta strings themselves.
        holder.expirationdate.setText(mContext.getResources().getString(R.string.valido) + Utils.formatTimeString4(encuesta.getmStart())
                + mContext.getResources().getString(R.string.hasta) + Utils.formatTimeString4(encuesta.getmEnd()));

        // The listener is replaced on every bind so that it captures this position's encuesta. A
        // recycled row therefore opens the survey it now shows, not the one it showed before.
        holder.layoutContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent();
                i.setClass(mContext, EncuestasActivity.class);
                i.putExtra("idSurvey", encuesta.getmIdSurvey());
                i.putExtra("com.bridario.puublix2.extra.category_id", catId);
                i.putExtra("udid", udid);
                i.putExtra("id_device", userDevice);
                AppConfigUtils.startActivityWithTransition(mContext, i);
            }
        });


        return rowView;
    }

    class EncuestaHolder {
        TextView title;
        TextView description;
        TextView expirationdate;
        RelativeLayout layoutContainer;
        ImageView imageAux;
    }
}
