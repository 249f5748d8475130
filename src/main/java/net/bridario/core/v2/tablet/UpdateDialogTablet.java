package net.bridario.core.v2.tablet;

import net.bridario.core.v2.ui.UpdateDialog;

/**
 * The app update dialog as the tablet opens it on an update push: the same fetch and apply of the
 * new configuration as the phone's UpdateDialog.
 */
public class UpdateDialogTablet extends UpdateDialog {
}
