/*
 * Shows a dialog-styled screen that slides up from the bottom to say that the administrator
 * removed one or more products from the cart. The text is fixed and does not depend on the intent.
 * The accept button and the back key both close it with a slide-down animation, and the button and
 * cart label take their colours from the app configuration.
 */
package net.bridario.core.v2.tablet.shop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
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

public class DeletedProductsDialogTablet extends Activity implements View.OnClickListener {

	private ViewGroup mLayoutRootNode;
	private TextView mInfo;
	private Button btnAceptar;
	private TextView imageMenu;
	
    private Context mContext = this;
	private String info = "";
	private ArrayList<ProductoComprado> mListaProductos = new ArrayList<ProductoComprado>();
	
	ProgressDialog progress;

	
	/**
	 * Finishes first, then sets the exit animation: no enter animation for the screen below, and
	 * this one slides out downward.
	 */
	private void closeActivity() {
		    finish();
			overridePendingTransition(0, R.anim.slideout_up_to_bottom);	    
	}
	
	private void setupWidgets() { 
		mLayoutRootNode = (ViewGroup)findViewById(R.id.rootNode);
		mInfo = (TextView)findViewById(R.id.textInfo);
			
		// Two-state button background from a main-colour and a hover-colour background, both with
		// a light grey border.
		StateListDrawable drawable = AppConfigUtils.createStateDrawable(AppConfigUtils.createBorderedBackground(mContext, AppConfigUtils.getConfiguration(mContext).mainColorHEX, "#CCCCCC"), AppConfigUtils.createBorderedBackground(mContext, AppConfigUtils.getConfiguration(mContext).hoverColorHEX, "#CCCCCC"));
		btnAceptar = (Button)findViewById(R.id.btnEnviar);
		btnAceptar.setOnClickListener(this);
		btnAceptar.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));
		btnAceptar.setBackgroundDrawable(drawable);
	
		FontUtils.applyTypeface(mContext, mLayoutRootNode, FontUtils.FontFace.ROBOTO_MEDIUM, true, false);	
	}
	
	@Override
	public void onBackPressed() { closeActivity(); }

	
	@Override
	public void onClick(View v) {

		// Only the accept button closes the screen; any other clicked view is ignored.
		if(v == btnAceptar)
			closeActivity();	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_deleted);
		overridePendingTransition(R.anim.slidein_bottom_to_up, 0);
		// Runs after setContentView so findViewById can find the dialog's widgets.
		setupWidgets();

		mInfo.setText("El administrador ha borrado uno o varios productos que tenia en su carrito. \u00a1Disculpe las molestias!");
	
		
		// The cart label is drawn in the categories font and tinted with the main colour.
		imageMenu = (TextView)findViewById(R.id.imageCart);
		imageMenu.setTypeface(AppConfigUtils.getCategoriesFont(mContext));
		imageMenu.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
		
	}	
}
