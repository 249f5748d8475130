/*
 * Builds the home view of the shop section. onCreateView inflates main_fragment, sets the welcome
 * string resource, applies Roboto Medium to the root container's views, and gives the menu view
 * the categories font and the configured main colour.
 */
package net.bridario.core.v2.ui.shop;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class MainFragment extends Fragment implements View.OnClickListener{

    private ViewGroup mLayoutRootNode;
    private TextView textWelcome, imageMenu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no parent given, the layout parameters declared on the root of main_fragment are
        // not applied until the caller attaches the view.
        View v = inflater.inflate(R.layout.main_fragment, null);

        mLayoutRootNode = (ViewGroup) v.findViewById(R.id.shop_home_menu_rootNode);

        textWelcome = (TextView) v.findViewById(R.id.welcome);
        textWelcome.setText(R.string._bienvenido_a_la_tienda_online_);

        // This runs before imageMenu gets its own typeface, so the categories font set just below
        // replaces Roboto Medium on that one view.
        FontUtils.applyTypeface(getActivity(), mLayoutRootNode, FontUtils.FontFace.ROBOTO_MEDIUM, true,
                false);

        imageMenu = (TextView)v.findViewById(R.id.imageMenu);
        imageMenu.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));
        imageMenu.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));


        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View view) {

    }

}
