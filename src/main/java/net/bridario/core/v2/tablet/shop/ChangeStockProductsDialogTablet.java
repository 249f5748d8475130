/*
 * Shows a dialog-styled screen that slides up from the bottom with one message built from the
 * launching intent's "message" and "messageNoStock" extras. The accept button and the back key
 * both finish it with a slide-down animation. Button and text colours come from the app
 * configuration.
 */
package net.bridario.core.v2.tablet.shop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class ChangeStockProductsDialogTablet extends Activity implements View.OnClickListener {

	private ViewGroup mLayoutRootNode;
	private TextView mInfo;
	private Button btnAceptar;
	
    private Context mContext = this;
	private String messageNoStock = "";
	private String message = "";
	
	ProgressDialog progress;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
    
	
	/**
	 * Passing 0 as the enter animation means the screen underneath appears without animation while
	 * this one slides down.
	 */
	private void closeActivity() {
		    finish();
			overridePendingTransition(0, R.anim.slideout_up_to_bottom);	    
	}
	
	DisplayImageOptions options;
	private void setupImageWorker() {
		// Every loading, empty-address or failed image shows default_img; images are cached in
		// memory and on disk, and RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_img)
		.showImageForEmptyUri(R.drawable.default_img)
		.showImageOnFail(R.drawable.default_img)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new SimpleBitmapDisplayer())
		.build();
	}
	
	
	private void setupWidgets() { 
		mLayoutRootNode = (ViewGroup)findViewById(R.id.rootNode);
		mInfo = (TextView)findViewById(R.id.textInfo);
			
		
		// Button background with two states, built from a main-colour and a hover-colour
		// background, each bordered in light grey.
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

		// Only the accept button closes the screen; clicks from other views are ignored.
		if(v == btnAceptar)
			closeActivity();	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_change_stock);
		overridePendingTransition(R.anim.slidein_bottom_to_up, 0);
		// Must follow setContentView, because the widget lookups need the inflated layout.
		setupWidgets();
		setupImageWorker();

		message = getIntent().getStringExtra("message");
		messageNoStock = getIntent().getStringExtra("messageNoStock");

		// With both extras the text is the general message, a blank line, then the stock message;
		// with only the stock message it stands alone; otherwise the general message is shown.
		if(messageNoStock != null)
		{
		if(message != null)
				mInfo.setText(message + "\n\n" + messageNoStock);
		else mInfo.setText(messageNoStock);
		}
		else mInfo.setText(message);

		mInfo.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
		
	}	
}
