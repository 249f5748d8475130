/*
 * Shows a stock-change notice in an activity styled as a dialog that slides up from the bottom and
 * slides back down when closed. onCreate builds the widgets first, then reads the "message" and
 * "messageNoStock" intent extras and combines them into one text. The Accept button and the back
 * key both go through closeActivity, so both leave with the same exit animation.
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

import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class ChangeStockProductsDialog extends Activity implements View.OnClickListener{

    private ViewGroup mLayoutRootNode;
    private Context mContext = this;
    private Button btnAceptar;
    private String messageNoStock = "";
    private String message = "";
    private TextView mInfo;

    ProgressDialog progress;

    /**
     * Cierra la actividad
     */
    private void closeActivity() {
        // overridePendingTransition has to follow finish() directly for the slide-down exit to
        // replace the default animation.
        finish();
        overridePendingTransition(0, R.anim.slideout_up_to_bottom);
    }

    /**
     * Configura los widgets de la actividad
     */
    private void setupWidgets() {
        // rootNode is the container whose descendants later get the Roboto Medium typeface.
        mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
        mInfo = (TextView) findViewById(R.id.textInfo);

        // Two backgrounds are built, one from the configured main colour and one from the hover
        // colour, both with the same grey, and then merged into a single state-dependent drawable
        // for the button.
        final GradientDrawable nButton = AppConfigUtils.createBorderedBackground(
                mContext, AppConfigUtils.getConfiguration(mContext).mainColorHEX, "#CCCCCC");
        final GradientDrawable pButton = AppConfigUtils.createBorderedBackground(
                mContext, AppConfigUtils.getConfiguration(mContext).hoverColorHEX, "#CCCCCC");

        StateListDrawable styleButton = AppConfigUtils.createStateDrawable(nButton, pButton);

        btnAceptar= (Button)findViewById(R.id.btnEnviar);
        btnAceptar.setOnClickListener(this);
        // Color.parseColor throws IllegalArgumentException if the configured foreground value is
        // not a colour string it can parse.
        btnAceptar.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));
        btnAceptar.setBackgroundDrawable(styleButton);


        FontUtils.applyTypeface(mContext, mLayoutRootNode, FontUtils.FontFace.ROBOTO_MEDIUM, true,
                false);
    }

    @Override
    public void onBackPressed() {
        // Routing back through closeActivity makes the back key use the same slide-down exit as
        // the button.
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
        setContentView(R.layout.dialog_change_stock);
        overridePendingTransition(R.anim.slidein_bottom_to_up, 0);

        // This has to run before the text is set, because it is what assigns mInfo.
        setupWidgets();

        message = getIntent().getStringExtra("message");
        messageNoStock = getIntent().getStringExtra("messageNoStock");

        // With both extras set, for example "A" and "B", the text is "A", a blank line, then "B".
        // With only messageNoStock it is shown alone, and otherwise message is shown, even when it
        // is null.
        if(messageNoStock != null){
            if(message != null){
                mInfo.setText(message+"\n\n"+messageNoStock);
            }else{
                mInfo.setText(messageNoStock);
            }
        }else{
            mInfo.setText(message);
        }

        mInfo.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

    }

}
