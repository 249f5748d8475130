package net.bridario.core.v2.tablet;

import net.bridario.core.v2.ui.SharedDialog;

/**
 * The tablet's name for the points-won dialog after registering: the same screen as SharedDialog
 * (shows "Points", closes itself after three seconds with result 1).
 */
public class SharedTabletDialogActivity extends SharedDialog {
}
