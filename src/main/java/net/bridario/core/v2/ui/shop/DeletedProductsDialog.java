/*
 * Tells the user that the administrator removed one or more products from their cart, in an
 * activity styled as a dialog that slides up from the bottom. setupWidgets finds the text view and
 * styles the Accept button from the app configuration. onCreate then sets the fixed Spanish notice
 * and colours the cart icon view. Both the button and the back key close the screen through
 * closeActivity, which applies the slide-down exit.
 */
package net.bridario.core.v2.ui.shop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import net.bridario.core.v2.shop.ProductoComprado;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class DeletedProductsDialog extends Activity implements View.OnClickListener{

    private ViewGroup mLayoutRootNode;
    private Context mContext = this;
    private Button btnAceptar;
    private String info = "";
    private TextView imageMenu, mInfo;

    private ArrayList<ProductoComprado> mListaProductos = new ArrayList<ProductoComprado>();
    ProgressDialog progress;

    /**
     * Cierra la actividad
     */
    private void closeActivity() {
        // The exit animation is set right after finish() so it replaces the default transition.
        finish();
        overridePendingTransition(0, R.anim.slideout_up_to_bottom);
    }

    /**
     * Configura los widgets de la actividad
     */
    private void setupWidgets() {
        mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
        mInfo = (TextView) findViewById(R.id.textInfo);

        // The normal and hover configuration colours, each with the same grey, give two
        // backgrounds that createStateDrawable combines so the button changes look with its state.
        final GradientDrawable nButton = AppConfigUtils.createBorderedBackground(
                mContext, AppConfigUtils.getConfiguration(mContext).mainColorHEX, "#CCCCCC");
        final GradientDrawable pButton = AppConfigUtils.createBorderedBackground(
                mContext, AppConfigUtils.getConfiguration(mContext).hoverColorHEX, "#CCCCCC");

        StateListDrawable styleButton = AppConfigUtils.createStateDrawable(nButton, pButton);

        btnAceptar= (Button)findViewById(R.id.btnEnviar);
        btnAceptar.setOnClickListener(this);
        // Any colour value that Color.parseColor cannot read makes this throw an
        // IllegalArgumentException while the activity is being created.
        btnAceptar.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));
        btnAceptar.setBackgroundDrawable(styleButton);


        FontUtils.applyTypeface(mContext, mLayoutRootNode, FontUtils.FontFace.ROBOTO_MEDIUM, true,
                false);
    }

    @Override
    public void onBackPressed() {
        // Back is routed through closeActivity so that it uses the same slide-down animation as
        // the Accept button.
        closeActivity();
    }

    @Override
    public void onClick(View view) {
        if (view == btnAceptar) {
            closeActivity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_deleted);
        overridePendingTransition(R.anim.slidein_bottom_to_up, 0);

        // mInfo is only assigned inside setupWidgets, so this call has to come before the setText
        // below.
        setupWidgets();

        mInfo.setText("El administrador ha borrado uno o varios productos que tenia en su carrito. \u00a1Disculpe las molestias!");

        // The cart view is a TextView drawn with the categories font and the configured main
        // colour instead of an image view.
        imageMenu = (TextView)findViewById(R.id.imageCart);
        imageMenu.setTypeface(AppConfigUtils.getCategoriesFont(mContext));
        imageMenu.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

    }

}
