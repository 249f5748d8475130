/*
 * Builds the tablet shop home screen: it inflates the welcome layout, applies fonts and colours
 * from the app configuration, and tints the header a darker shade of the configured main colour.
 * The cart control is found in the host activity's layout rather than in this fragment's view.
 * Clicking it opens a cart fragment through the host's menu and content-switching methods. Every
 * resume sets the host's title, and the host must be a ShopTabletActivity for the casts to
 * succeed.
 */
package net.bridario.core.v2.tablet.shop;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.bridario.core.v2.tablet.ShopTabletActivity;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class MainShopTabletFragment extends Fragment implements android.view.View.OnClickListener {
    private ViewGroup mLayoutRootNode;
    private TextView textWelcome;
    private TextView mMenuChart;
    private ImageView mBackImage;
    private LinearLayout layoutHeader;
    private TextView imageMenu;

    /**
     * Converts the configured main colour to HSV and scales only the value (brightness) by 0.8,
     * keeping hue and saturation; for example V 1.0 becomes 0.8. It needs layoutHeader, so it runs
     * only after onCreateView has assigned it.
     */
    private void tintLayoutHeader() {
        float[] hsv = new float[3];
        Color.colorToHSV(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX), hsv);

        hsv[2] *= 0.80f;
        int color = Color.HSVToColor(hsv);

        layoutHeader.setBackgroundColor(color);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onClick(View view) {
        // mMenuChart belongs to the activity's layout, so the click is matched by reference.
        if (view == mMenuChart) {
            // Any exception, including a failed cast when the host is not a ShopTabletActivity, is
            // ignored, and the screen stays as it was.
            try {
                Bundle args = new Bundle();
                // The cart fragment receives its title under the key "titulo".
                args.putString("titulo", "Carrito");
                Fragment newContent = new CarritoTabletFragment();
                newContent.setArguments(args);
                ((ShopTabletActivity) getActivity()).closeMenu();
                ((ShopTabletActivity) getActivity()).switchContent(newContent);
            } catch (Exception e) {

            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_fragment_tablet_shop, null);
        mLayoutRootNode = (ViewGroup) view.findViewById(R.id.shop_home_menu_rootNode);

        textWelcome = (TextView) view.findViewById(R.id.welcome);
        textWelcome.setText(R.string._bienvenido_a_la_tienda_online_);
        textWelcome.setTextColor(getActivity().getResources().getColor(R.color.white));

        // This looks in the activity, not the inflated view, so the host layout must already
        // contain this id; otherwise findViewById returns null and the next line throws.
        mMenuChart = (TextView) getActivity().findViewById(R.id.shop_home_bar_chart);
        mMenuChart.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));
        mMenuChart.setOnClickListener(this);
        FontUtils.applyTypeface(getActivity(), mLayoutRootNode, FontUtils.FontFace.ROBOTO_MEDIUM, true, false);

        mBackImage = (ImageView) view.findViewById(R.id.imageBackCartColor);
        // The cart background image is tinted with the same main colour that the header is
        // darkened from.
        mBackImage.setColorFilter(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

        imageMenu = (TextView) view.findViewById(R.id.imageMenu);
        imageMenu.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));

        layoutHeader = (LinearLayout) view.findViewById(R.id.layHeader);

        // Called last because layoutHeader is assigned only on the line above.
        tintLayoutHeader();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ShopTabletActivity) getActivity()).setTitleScreen(getActivity().getResources().getString(R.string.shop));
    }
}
