package net.bridario.core.v2.tablet.shop;

import net.bridario.core.v2.ui.shop.NoInternetFragment;

/**
 * The tablet shop's no-connection screen; the same view as the phone's.
 */
public class NoInternetTabletFragment extends NoInternetFragment {
}
