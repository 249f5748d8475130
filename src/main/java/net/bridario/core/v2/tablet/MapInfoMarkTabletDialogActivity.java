package net.bridario.core.v2.tablet;

import net.bridario.core.v2.ui.MapInfoMarkDialog;

/**
 * A map marker's information on a tablet (MapTabletFragment opens it from an info window): the
 * phone's dialog, with the same extras and actions.
 */
public class MapInfoMarkTabletDialogActivity extends MapInfoMarkDialog {
}
