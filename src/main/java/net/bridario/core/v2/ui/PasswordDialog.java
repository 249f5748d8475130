/*
 * Builds the same PIN prompt as a dialog over an existing activity, so a protected category can be
 * unlocked without starting another screen. createDialog puts the password layout into a
 * title-less, transparent Dialog, styles it from the app configuration and attaches a
 * DialogOkListener. On OK, the listener checks the text against the category's protectedStr with
 * verifyHash. On a match, it reports the category to the caller's OnPasswordAcceptedListener and
 * dismisses the dialog.
 */
package net.bridario.core.v2.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.bridario.core.v2.model.Categoria;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.core.v2.util.FontUtils.FontFace;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class PasswordDialog {

    /**
     * Callback for a successful check; it receives the same Categoria that was given to
     * createDialog.
     */
    public static interface OnPasswordAcceptedListener{
        public void onPasswordAccepted(Categoria categoria);
    }

    /**
     * Handles the PIN check for one dialog. It is built in createDialog after setContentView,
     * because its constructor looks up txtPassword inside the dialog.
     */
    static class DialogOkListener implements View.OnClickListener {

        private Activity activity;
        private EditText pinText;
        private Dialog dialog;
        private final View body;
        private final OnPasswordAcceptedListener listener;
        private final Categoria categoria;

        private int attemptsAvailable = 3;

        public DialogOkListener(Dialog dialog, Activity activity, View body, OnPasswordAcceptedListener listener, Categoria categoria) {
            this.dialog = dialog;
            this.activity = activity;
            this.body = body;
            this.listener = listener;
            this.categoria = categoria;

            this.pinText = (EditText) dialog.findViewById(R.id.txtPassword);
        }

        private void resetTextView(String message){
            this.pinText.setText("");
            Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onClick(View view) {
            String pinText = this.pinText.getText().toString();
            // Empty input only prompts, and a wrong PIN clears the field and warns; in both cases
            // the dialog stays open.
            if(TextUtils.isEmpty(pinText)){
                Toast.makeText(this.activity, this.activity.getResources().getString(R.string.request_pin_code), Toast.LENGTH_SHORT).show();
            }else if(!AppConfigUtils.verifyHash(this.categoria.protectedStr,pinText)){

                resetTextView(this.activity.getResources().getString(R.string.pin_failed));
            }else{
                // The callback runs before dismiss, only after a successful check.
                this.listener.onPasswordAccepted(this.categoria);
                dialog.dismiss();
            }
        }



    }

    /**
     * Never instantiated; everything goes through createDialog.
     */
    private PasswordDialog(){


    }

    public static Dialog createDialog(Activity activity, OnPasswordAcceptedListener listener,Categoria categoria){
        // Applies the translucent theme to the calling activity itself, not only to the dialog.
        activity.setTheme(R.style.Theme_Translucent);
        final View body = activity.getLayoutInflater().inflate(R.layout.activity_password, null);

        final Dialog dialog = new Dialog(activity);
        // requestWindowFeature must be called before setContentView, as it is here. The
        // transparent window background leaves only the layout's own drawing visible.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.activity_password);
        dialog.setOwnerActivity(activity);

        ViewGroup layoutParent =(ViewGroup)dialog.findViewById(R.id.rootNode);
        TextView categoryName = (TextView) dialog.findViewById(R.id.category_name);
        categoryName.setText(categoria.title);
        categoryName.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(activity).mainColorHEX));

        EditText pinTextView = (EditText) dialog.findViewById(R.id.txtPassword);
        pinTextView.setTransformationMethod(PasswordTransformationMethod.getInstance());

        final View okButton = dialog.findViewById(R.id.btnOK);


        GradientDrawable buttonStd = AppConfigUtils.createBorderedBackground(activity,
                AppConfigUtils.getConfiguration(activity).mainColorHEX,
                AppConfigUtils.getConfiguration(activity).foregroundHEX);

        // Unlike PasswordActivity, the second button state here uses the configured hover colour.
        GradientDrawable buttonOver = AppConfigUtils.createBorderedBackground(activity,
                AppConfigUtils.getConfiguration(activity).hoverColorHEX,
                AppConfigUtils.getConfiguration(activity).foregroundHEX);

        StateListDrawable buttonBackground = AppConfigUtils.createStateDrawable(buttonStd, buttonOver);
        okButton.setBackgroundDrawable(buttonBackground);
        ((TextView)okButton).setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(activity).foregroundHEX));

        okButton.setOnClickListener(new DialogOkListener(dialog, activity, body, listener, categoria));

        int tipoInterfaz = AppConfigUtils.getConfiguration(activity).tipoInterfaz;
        // Types 7, 9, 1, 2 and 4 get Roboto Regular and type 3 gets Roboto Light; other values
        // keep the layout's fonts.
        switch (tipoInterfaz){
            case 7:
                FontUtils.applyTypeface(activity, layoutParent, FontFace.ROBOTO_REGULAR, true, false);
                FontUtils.applyTypeface(activity, layoutParent, FontFace.ROBOTO_REGULAR, true, false);
                break;
            case 9:
            case 1:
            case 2:
            case 4:
                 FontUtils.applyTypeface(activity, layoutParent, FontFace.ROBOTO_REGULAR, true, false);
                break;
            case 3:
                 FontUtils.applyTypeface(activity, layoutParent, FontFace.ROBOTO_LIGHT, true, false);
            default:
                break;
        }

        // Returned without being shown, so the caller has to call show().
        return dialog;
    }
}
