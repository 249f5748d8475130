/*
 * Lists map groups (Grupo) as rows, each with a title and a colour-tinted image. ArrayAdapter
 * holds the list passed to the constructor. getView inflates map_grupos_row_tablet_m1, keeps a
 * GroupMapHolder as the view's tag, and fills the title and the tint from the group at that
 * position. getRealColor turns the group's colour name into a hex string before it is parsed.
 */
package net.bridario.core.v2.tablet.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.bridario.core.v2.model.Grupo;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class MapGruposAdapter extends ArrayAdapter<Grupo>{


    private final Activity mContext;
    private final ArrayList<Grupo> mGrupos;


    private String udid;
    private String userDevice;
    private Handler mHandler = new Handler();
    private int parsedMainColorHEX;

    public boolean isScrolling;

    boolean editModeActivated;
    private int catId;


    public MapGruposAdapter(FragmentActivity context, ArrayList<Grupo> gruposArrayList) {
        super(context, R.layout.map_grupos_row_tablet_m1, gruposArrayList);
        this.mContext = context;
        mGrupos = gruposArrayList;

        // Parsed once at construction; Color.parseColor throws IllegalArgumentException if the
        // configured hex string is malformed.
        parsedMainColorHEX = Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX);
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
        GroupMapHolder holder;
        final View view;
        final Grupo grupo = getItem(position);

        /**
         * Para cada row, comprobamos si ya se ha creado previamente para reutilizarla.
         * Si no es así, la inflamos usando LayoutInflater apuntando a layout tipo:
         * map_grupos_row_tablet_m1.xml
         *
         * Si ya se ha creado, la obtenemos directamente.
         */

        if (convertView == null || !(convertView.getTag() instanceof Grupo)) {

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.map_grupos_row_tablet_m1, parent, false);
            // Sets the background that changes when a row is focused or pressed.
            setRowSelector(view);
            holder = new GroupMapHolder();

            // ViewHolder Pattern
            final ViewGroup rootNode = (ViewGroup) view.findViewById(R.id.rootNode);
            holder.layoutContainer = (LinearLayout) view.findViewById(R.id.layoutContainer);

            holder.title = (TextView) view.findViewById(android.support.v4.R.id.title);
            holder.title.setTypeface(AppConfigUtils.getRobotoMediumFont(mContext));

            // Get reference to ImageView used as color
            holder.image = (ImageView) view.findViewById(R.id.imgAux);
            // Each new holder starts with clicked set to true, so every freshly inflated row takes
            // the smaller-text branch below.
            holder.clicked = true;

            // Records the position at inflation time only; a bind does not update it.
            holder.setIndex(position);

            view.setTag(holder);
        }
        else {
            view = convertView;
        }

        holder = (GroupMapHolder) view.getTag();
        holder.title.setText(grupo.getmTitle());
        // Switching on a null String throws NullPointerException, so a group without a colour name
        // fails here.
        String color = getRealColor(grupo.getmColor());
        // Any colour name that getRealColor does not know becomes an empty string, and the row
        // is then shown without a tint.
        if (color.isEmpty()) {
            holder.image.clearColorFilter();
        } else {
            holder.image.setColorFilter(Color.parseColor(color));
        }

        // Si clicked, establecer el tamaño de texto más pequeño
        if(holder.clicked){
            // The value is in sp, the unit that TextView.setTextSize(float) uses.
            holder.title.setTextSize(15);
            holder.title.setTypeface(AppConfigUtils.getRobotoMediumFont(mContext));
        }

        return view;
    }

    /**
     * Matching is exact and case-sensitive: "Red" gives "#f73139", while "red" falls to the
     * default and gives "".
     */
    public String getRealColor(String color) {
        switch(color) {
            case "Red":
                color = "#f73139";
                break;
            case "Blue":
                color = "#325efc";
                break;
            case "Green":
                color = "#4ee043";
                break;
            case "Yellow":
                color = "#ffd333";
                break;
            case "Azure":
                color = "#00bbff";
                break;
            case "Violet":
                color = "#ad3cd6";
                break;
            case "Orange":
                color = "#ff7a1c";
                break;
            case "Magenta":
                color = "#ff408c";
                break;
            case "Cyan":
                color = "#00d6b2";
                break;
            default:
                color = "";
                break;
        }
        return color;
    }



    /**
     * Establece el color del hover de las rows.
     */
    public void setRowSelector(View convertView){
        // Focused or pressed rows take the configured main colour, and all others take white. Each
        // of the three parseColor calls throws if its configured string is malformed.
        int noColor = mContext.getResources().getColor(R.color.white);
        int csBackground = Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX);
        int csIconColor = Color.parseColor(AppConfigUtils.getConfiguration(mContext).hoverColorHEX);
        int csForeground = Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX);

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(csBackground));
        states.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(csBackground));
        // It must stay the last state added, because StateListDrawable uses the first set that
        // matches.
        states.addState(new int[] { }, new ColorDrawable(noColor));
        convertView.setBackgroundDrawable(states);
    }

    /**
     * Hace referencia a los elementos incluidos en las rows correspondientes a los grupos
     */
    public class GroupMapHolder {
        public LinearLayout layoutContainer;
        public TextView title;
        public ImageView image;
        public Grupo grupo;
        public boolean clicked;
        public Integer index;

        public boolean getClicked() {
            return clicked;
        }

        public void setClicked(boolean clicked) {
            this.clicked = clicked;
        }

        public Integer getIndex() {
            return index;
        }

        public void setIndex(Integer index) {
            this.index = index;
        }
    }

}
