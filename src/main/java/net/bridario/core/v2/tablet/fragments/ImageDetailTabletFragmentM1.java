package net.bridario.core.v2.tablet.fragments;

import java.util.ArrayList;

import net.bridario.core.v2.ui.ImageDetailFragmentM1;

/**
 * A page of the tablet's image gallery; the same page as on a phone.
 */
public class ImageDetailTabletFragmentM1 extends ImageDetailFragmentM1 {

	public static ImageDetailTabletFragmentM1 newInstance(int index, ArrayList<String> paths) {
		return withArgs(new ImageDetailTabletFragmentM1(), index, paths);
	}
}
