/*
 * Builds the view for one category row: getLayoutRes picks a layout, first by tablet and then by
 * interface type 1 to 10. setupViews then looks up the views that layout is expected to hold.
 * Every case binds dataContainer and nameText, while each other field is set only in the cases
 * that look it up and otherwise stays null. Code using this holder therefore has to check the
 * active interface type before touching those optional fields.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.bridario.demoja5291id4767.R;

public class CategoryItemHolder extends NodeRowView {

    /**
     * Set in every case of setupViews, unlike the fields below.
     */
    public ViewGroup dataContainer;
    public TextView nameText;
    public View margin;
    public View childSeparator;
    public TextView fontIcon;
    public View topMargin;
    public View darkerView;
    public View secondarySeparator;
    public ImageView darkArrow;
    public LinearLayout shadow;

    /**
     * Passes the base level, inflater and parent container to NodeRowView, which uses getLayoutRes
     * and setupViews.
     */
    public CategoryItemHolder(int baseNodeLevel, LayoutInflater layoutInflater, ViewGroup container) {
        super(baseNodeLevel, layoutInflater, container);
    }

    @Override
    protected int getLayoutRes() {

        // The tablet check comes first, so a tablet gets the tablet layout whatever tipoInterfaz
        // is; setupViews mirrors this by treating tablet like type 1.
        if(AppConfigUtils.isTablet(inflater.getContext())) {
            return R.layout.category_list_item_m1_tablet;

        } else if (AppConfigUtils.getConfiguration(inflater.getContext()).tipoInterfaz == 1) {

            return R.layout.category_list_item_m1;

        } else if (AppConfigUtils.getConfiguration(inflater.getContext()).tipoInterfaz == 2) {

            return R.layout.category_list_item_m2;

        } else if (AppConfigUtils.getConfiguration(inflater.getContext()).tipoInterfaz == 3) {

            return R.layout.category_list_item_m3;

        }  else if (AppConfigUtils.getConfiguration(inflater.getContext()).tipoInterfaz == 4) {

            return R.layout.category_list_item_m4;

        }  else if (AppConfigUtils.getConfiguration(inflater.getContext()).tipoInterfaz == 5) {

            return R.layout.category_list_item_m5;

        } else if (AppConfigUtils.getConfiguration(inflater.getContext()).tipoInterfaz == 6) {

            return R.layout.category_list_item_m6;

        } else if (AppConfigUtils.getConfiguration(inflater.getContext()).tipoInterfaz == 7) {

            return R.layout.category_list_item_m7;

        } else if (AppConfigUtils.getConfiguration(inflater.getContext()).tipoInterfaz == 8) {

            return R.layout.category_list_item_m8;

        }  else if (AppConfigUtils.getConfiguration(inflater.getContext()).tipoInterfaz == 9) {

            return R.layout.category_list_item_m9;

        }  else if (AppConfigUtils.getConfiguration(inflater.getContext()).tipoInterfaz == 10) {

            return R.layout.category_list_item_m10;

        } else {
            // Interface types outside 1 to 10 get 0, which no generated layout resource uses.
            return 0;
        }

    }

    @Override
    protected void setupViews() {
        // The two common views are looked up before the per-type branches, so they are bound for
        // every type, including ones outside 1 to 10.
        dataContainer = (ViewGroup) rowView.findViewById(R.id.datosCategoria);
        nameText = (TextView) rowView.findViewById(R.id.nombreCategoria);

        // Tablet and type 1 layouts both provide the child separator, margin and font icon, so
        // they share one branch.
        if (AppConfigUtils.isTablet(inflater.getContext()) || AppConfigUtils.getConfiguration(inflater.getContext()).tipoInterfaz == 1) {

            childSeparator = rowView.findViewById(R.id.separadorHijos);
            margin = rowView.findViewById(R.id.margenCategoria);
            fontIcon = (TextView) rowView.findViewById(R.id.categoriaFontIcon);

        } else if (AppConfigUtils.getConfiguration(inflater.getContext()).tipoInterfaz == 2) {

            // Type 2 has a top margin instead of the child separator and font icon.
            topMargin = rowView.findViewById(R.id.margenSuperiorCategoria);
            margin = rowView.findViewById(R.id.margenCategoria);

        } else if (AppConfigUtils.getConfiguration(inflater.getContext()).tipoInterfaz == 3) {

            childSeparator = rowView.findViewById(R.id.separadorHijos);
            margin = rowView.findViewById(R.id.margenCategoria);

        }  else if (AppConfigUtils.getConfiguration(inflater.getContext()).tipoInterfaz == 4) {

            // Types 4 and 8 bind only the font icon beyond the common views.
            fontIcon = (TextView) rowView.findViewById(R.id.categoriaFontIcon);

        }  else if (AppConfigUtils.getConfiguration(inflater.getContext()).tipoInterfaz == 5) {

            // Type 5 binds the most views, adding the darker overlay, secondary separator and dark
            // arrow to the type 1 set.
            childSeparator = rowView.findViewById(R.id.separadorHijos);
            margin = rowView.findViewById(R.id.margenCategoria);
            fontIcon = (TextView) rowView.findViewById(R.id.categoriaFontIcon);
            darkerView = rowView.findViewById(R.id.darkerView);
            secondarySeparator = rowView.findViewById(R.id.separadorSecundario);
            darkArrow = (ImageView)rowView.findViewById(R.id.darkArrowImageView);

        }  else if (AppConfigUtils.getConfiguration(inflater.getContext()).tipoInterfaz == 6) {

            childSeparator = rowView.findViewById(R.id.separadorHijos);
            fontIcon = (TextView) rowView.findViewById(R.id.categoriaFontIcon);
            // Only type 6 binds shadow, cast to LinearLayout, so its layout must use that class
            // for the shadow id.
            shadow = (LinearLayout) rowView.findViewById(R.id.shadow);

        } else if (AppConfigUtils.getConfiguration(inflater.getContext()).tipoInterfaz == 7) {

            childSeparator = rowView.findViewById(R.id.separadorHijos);
            margin = rowView.findViewById(R.id.margenCategoria);
            fontIcon = (TextView) rowView.findViewById(R.id.categoriaFontIcon);

        }  else if (AppConfigUtils.getConfiguration(inflater.getContext()).tipoInterfaz == 8) {

            fontIcon = (TextView) rowView.findViewById(R.id.categoriaFontIcon);

        }  else if (AppConfigUtils.getConfiguration(inflater.getContext()).tipoInterfaz == 9) {

            // Type 9 binds only the top margin; the margin and separator fields stay null.
            topMargin = rowView.findViewById(R.id.margenSuperiorCategoria);

        }  else if (AppConfigUtils.getConfiguration(inflater.getContext()).tipoInterfaz == 10) {

            // Type 10 binds the same pair as type 3.
            childSeparator = rowView.findViewById(R.id.separadorHijos);
            margin = rowView.findViewById(R.id.margenCategoria);

        }
    }

}
