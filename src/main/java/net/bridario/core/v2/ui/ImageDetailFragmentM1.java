/*
 * Displays a single image of the gallery: the arguments carry the full list of paths and an index,
 * and the view loads the path at that index through Universal Image Loader. The static withArgs
 * helper builds the arguments bundle for this class and for subclasses such as
 * ImageDetailTabletFragmentM1.
 */
package net.bridario.core.v2.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import net.bridario.demoja5291id4767.R;

/**
 * One page of the image gallery: the image at the given index of the gallery's paths.
 */
public class ImageDetailFragmentM1 extends Fragment {

	/**
	 * Both argument keys are written by withArgs and read by onCreateView.
	 */
	static final String ARG_INDEX = "index";
	static final String ARG_PATHS = "paths";

	public static ImageDetailFragmentM1 newInstance(int index, ArrayList<String> paths) {
		return withArgs(new ImageDetailFragmentM1(), index, paths);
	}

	/**
	 * It is generic so that each subclass's factory gets its own type back while using the same
	 * keys.
	 */
	protected static <F extends Fragment> F withArgs(F fragment, int index, ArrayList<String> paths) {
		Bundle args = new Bundle();
		args.putInt(ARG_INDEX, index);
		args.putStringArrayList(ARG_PATHS, paths);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_image_detail_m1, container, false);
		ArrayList<String> paths = getArguments().getStringArrayList(ARG_PATHS);
		// The index must lie within the paths list; for example, index 2 with three paths shows
		// the third image.
		String path = paths.get(getArguments().getInt(ARG_INDEX));
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
		// The default image is shown while loading, for an empty URI and on failure, and the
		// result is cached both in memory and on disk.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_img)
				.showImageForEmptyUri(R.drawable.default_img)
				.showImageOnFail(R.drawable.default_img)
				.cacheInMemory(true).cacheOnDisk(true).build();
		imageLoader.displayImage(path, (ImageView) view.findViewById(R.id.imageView), options);
		return view;
	}
}
