/*
 * Asks for the PIN of a protected category before its notifications open. onCreate looks the
 * category up by the id extra, keeps its protectedStr, labels and styles the screen, and registers
 * itself as the OK button's listener. onClick checks the typed text with
 * AppConfigUtils.verifyHash. A match opens the gallery or list of notifications filtered to that
 * category and finishes this screen; empty input or a mismatch only shows a toast, and a mismatch
 * also clears the field.
 */
package net.bridario.core.v2.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.bridario.core.v1.commons.model.NotificationFilter;
import net.bridario.core.v2.model.Categoria;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.core.v2.util.FontUtils.FontFace;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class PasswordActivity extends Activity implements OnClickListener {

	private View okButton;

	private Categoria categoria;

    private EditText pinTextView;

	/**
	 * The category's stored protected value, set in onCreate. verifyHash compares the typed PIN
	 * against it rather than testing plain equality.
	 */
	private String userPIN 								= "";
	private ViewGroup mLayoutParent;
	
	private Handler handler 							= new Handler();

	private Context mContext							= this;
	
	private void closeActivity() {
		this.finish();
		this.overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
	}

    /**
     * Clears the typed PIN before showing the message, so the user retries from an empty field.
     */
    private void resetTextView(String message){
        pinTextView.setText("");
        Toast.makeText(this, message , Toast.LENGTH_SHORT).show();
    }
    
	@Override
	public void onBackPressed() {
		this.closeActivity();
	}
	
	
	@Override
	public void onClick(View view) {
		// Only the OK button is handled; any other view passed here is ignored.
		if (view == this.okButton) {
			// Comprobamos si esta vacio.
            String pinText = pinTextView.getText().toString();
			if(TextUtils.isEmpty(pinText)){
                Toast.makeText(this, getResources().getString(R.string.request_pin_code), Toast.LENGTH_SHORT).show();
            }else if(!AppConfigUtils.verifyHash(userPIN,pinText)){
                resetTextView(getResources().getString(R.string.pin_failed));
            }else{

                Intent intent = new Intent();
                // Both branches filter by the category's extraData idCategory, which must be an
                // Integer for the cast. Only the gallery branch also passes the category id extra.
                if(categoria.type.equals("gallery")){
                    NotificationFilter newFilter = new NotificationFilter();
                    newFilter.setSelection("id_category = ?");
                    newFilter.setSelectionArgs(new String[]{((Integer)categoria.extraData.get("idCategory")).toString()});
                    intent.setClass(this, NotificationsGalleryListActivity.class);
                    intent.putExtra("com.bridario.puublix2.extra.notification_filter", newFilter);
                    intent.putExtra("Categoria", categoria.title);
                    intent.putExtra("com.bridario.puublix2.extra.category_id", categoria.id);

                }else{
                    NotificationFilter newFilter = new NotificationFilter();
                    newFilter.setSelection("id_category = ?");
                    newFilter.setSelectionArgs(new String[]{((Integer)categoria.extraData.get("idCategory")).toString()});
                    intent.setClass(this, NotificationsListActivity.class);
                    intent.putExtra("com.bridario.puublix2.extra.notification_filter", newFilter);
                    intent.putExtra("Categoria", categoria.title);
                }
                
                // CLEAR_TOP together with finish removes the PIN screen, so back from the opened
                // list does not return to it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                AppConfigUtils.startActivityWithTransition(PasswordActivity.this, intent);
                this.finish();
            }
		}
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password);
		this.mLayoutParent = (ViewGroup)findViewById(R.id.rootNode);

	    // A missing extra defaults to 0, and that id is still looked up in categoryMapById.
	    int categoryId = this.getIntent().getIntExtra("com.bridario.puublix2.extra.category_id", 0);
		
		categoria = AppConfigUtils.getConfiguration(this).categoryMapById.get(categoryId);
		
	 	userPIN = categoria.protectedStr;
	
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		ViewGroup layoutParent =(ViewGroup)findViewById(R.id.rootNode);
		TextView categoryName = (TextView) findViewById(R.id.category_name);
		categoryName.setText(categoria.title);
		categoryName.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(this.getApplicationContext()).mainColorHEX));

        pinTextView = (EditText) findViewById(R.id.txtPassword);
        okButton = findViewById(R.id.btnOK);

        GradientDrawable buttonStd = AppConfigUtils.createBorderedBackground(this.getApplicationContext(),
				AppConfigUtils.getConfiguration(this.getApplicationContext()).mainColorHEX,
				AppConfigUtils.getConfiguration(this.getApplicationContext()).foregroundHEX);
		
		// Prefixing 70 turns #RRGGBB into #70RRGGBB. In Android's #AARRGGBB form, that is a
		// translucent version of the main colour, used as the button's second state.
		GradientDrawable buttonOver = AppConfigUtils.createBorderedBackground(this.getApplicationContext(), 
                AppConfigUtils.getConfiguration(this.getApplicationContext()).mainColorHEX.replace("#", "#70"),
				AppConfigUtils.getConfiguration(this.getApplicationContext()).foregroundHEX);

		StateListDrawable buttonBackground = AppConfigUtils.createStateDrawable(buttonStd, buttonOver);
		okButton.setBackgroundDrawable(buttonBackground);

        // Masks the typed PIN on screen.
        pinTextView.setTransformationMethod(PasswordTransformationMethod.getInstance());
     
        this.okButton.setOnClickListener(this);
        
        // Types 7, 9, 1, 2 and 4 get Roboto Regular and type 3 gets Roboto Light; any other value
        // keeps the layout's fonts. Case 3 falls into default, which only breaks.
        int tipoInterfaz = AppConfigUtils.getConfiguration(this.mContext).tipoInterfaz;
		switch (tipoInterfaz){
		case 7:
		case 9:
			 FontUtils.applyTypeface(this.mContext, this.mLayoutParent, FontFace.ROBOTO_REGULAR, true, false);
			break;
		case 1:
		case 2:
		case 4:
			 FontUtils.applyTypeface(this.mContext, this.mLayoutParent, FontFace.ROBOTO_REGULAR, true, false);	
			break;
		case 3:
			 FontUtils.applyTypeface(this.mContext, this.mLayoutParent, FontFace.ROBOTO_LIGHT, true, false);	
		default:
			break;
		}
	}
}
