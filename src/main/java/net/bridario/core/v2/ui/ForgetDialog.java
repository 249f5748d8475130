/*
 * Builds a dialog that asks for an email address and reports it through OnEmailAcceptedListener
 * once it matches Android's email pattern. createDialog sets up the layout and the colored OK
 * button, applies a font by interface type, and attaches a DialogOkListener that validates the
 * text on each click. Invalid input turns the hint red, shows a toast and keeps the dialog open.
 * Valid input notifies the listener and then dismisses the dialog. The caller has to show the
 * returned dialog itself.
 */
package net.bridario.core.v2.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;

import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class ForgetDialog {

    /**
     * Only the static factory is used, so no instances are made.
     */
    private ForgetDialog() {
    }

	public interface OnEmailAcceptedListener {
		/**
		 * The code here calls this only for valid input and always passes true.
		 */
		void onEmailAccepted(Boolean accepted, String email);
	}

	public static Dialog createDialog(final Activity activity,
			final OnEmailAcceptedListener listener) {
		// This changes the theme of the host activity itself, not just the dialog's.
		activity.setTheme(R.style.Theme_Translucent);

		// This inflation is separate from the one setContentView makes below; it is only handed to
		// DialogOkListener, while the dialog shows its own copy.
		final View body = activity.getLayoutInflater().inflate(
				R.layout.activity_forget, null);

		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.activity_forget);
		dialog.setOwnerActivity(activity);
		ViewGroup mLayoutParent = (ViewGroup) dialog.findViewById(R.id.rootNode);
		EditText mEmailEdit = (EditText) dialog.findViewById(R.id.editEmail);

		View okBtn = dialog.findViewById(R.id.btnOK);
		// The state drawable combines a bordered background in the main color with one in the
		// hover color, both outlined in the foreground color.
		okBtn.setBackgroundDrawable(
				AppConfigUtils.createStateDrawable(
						AppConfigUtils.createBorderedBackground(
								activity,
								AppConfigUtils.getConfiguration(activity).mainColorHEX,
								AppConfigUtils.getConfiguration(activity).foregroundHEX),
						AppConfigUtils.createBorderedBackground(
								activity,
								AppConfigUtils.getConfiguration(activity).hoverColorHEX,
								AppConfigUtils.getConfiguration(activity).foregroundHEX)
				)
		);

		// This cast requires btnOK in the layout to be a TextView or a subclass of it.
		TextView btnLogin = (TextView) okBtn;
		btnLogin.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(activity).foregroundHEX));
        
		okBtn.setOnClickListener(new DialogOkListener(dialog, activity, body,
				listener));

		// Type 3 gets the light face, and 7, 9, 1, 2 and 4 get the regular face. Any other type
		// has no case and keeps the layout fonts.
		switch (AppConfigUtils.getConfiguration(activity).tipoInterfaz) {
			case 7:
	        case 9:
	        	FontUtils.applyTypeface(activity,mLayoutParent,FontUtils.FontFace.ROBOTO_REGULAR,true,false);
	        	break;
			case 1:
			case 2:
			case 4:
				FontUtils.applyTypeface(activity,mLayoutParent,FontUtils.FontFace.ROBOTO_REGULAR,true,false);
	            break;
	        case 3:
	        	FontUtils.applyTypeface(activity,mLayoutParent,FontUtils.FontFace.ROBOTO_LIGHT,true,false);
	    	break;
        }

		return dialog;
	}

	static class DialogOkListener implements View.OnClickListener {

		private Activity activity;
		private Dialog dialog;
		private final View body;
		private final OnEmailAcceptedListener listener;
		private Animation shakeAnimation;
		private EditText pinEmail;

		public DialogOkListener(Dialog dialog, Activity activity, View body,
				OnEmailAcceptedListener listener) {
			this.dialog = dialog;
			this.activity = activity;
			this.body = body;
			this.listener = listener;
			this.shakeAnimation = AnimationUtils.loadAnimation(activity,
					R.anim.shake);

			// This looks up the same field as mEmailEdit in createDialog, so it reads what the
			// user typed in the shown dialog.
			this.pinEmail = (EditText) dialog.findViewById(R.id.editEmail);

		}

		/**
		 * The whole string must match the pattern, so a value with no "@" or with surrounding text
		 * fails.
		 */
		private boolean validEmail(String email) {
			Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(email);
			return matcher.matches();
		}

		@Override
		public void onClick(View v) {
			String email = this.pinEmail.getText().toString();
			// The red hint color is visible only when the field is empty; typed text keeps its
			// normal color, and only the toast signals the error.
			if (!validEmail(email)) {
				this.pinEmail.setHintTextColor(activity.getResources()
						.getColor(R.color.redHint));
				Toast.makeText(
						activity,
						activity.getResources().getString(
								R.string.intro_set_correct_email),
						Toast.LENGTH_SHORT).show();
				return;
			}

			// The listener runs before dismiss, so it sees the dialog still open.
			this.listener.onEmailAccepted(true, email);
			this.dialog.dismiss();

		}

	}

}
