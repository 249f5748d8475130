package net.bridario.core.v2.tablet.shop;

import net.bridario.core.v2.ui.shop.ImageCarritoDialog;

/**
 * The tablet shop's product image viewer; the same screen as the phone's.
 */
public class ImageCarritoDialogTablet extends ImageCarritoDialog {
}
