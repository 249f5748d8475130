/*
 * Shows a swipeable gallery of the image paths passed in the launching Intent, opened at a chosen
 * position under a header bar coloured from the app configuration. onCreate reads the extras,
 * cancels any push notification named by an id extra, prepares the shared ImageLoader and loads
 * preferences and colours. Only after that does it call setupWidgets, which needs all of them to
 * build the header and the pager. ImagePagerAdapter creates one ImageDetailFragmentM1 per path and
 * tracks each live page in an array indexed by position. Back and the header logo both close the
 * screen with the same animation pair.
 */
package net.bridario.core.v1.commons.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;

import net.bridario.core.v1.commons.customcontrols.ScaleImageView;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.ui.ImageDetailFragmentM1;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;
import unnamed.GalleryPageTransformer;

public class ImageGalleryActivity extends FragmentActivity implements View.OnClickListener {

	private ArrayList<String> mImagesPaths;
	private int mPosSelectedImage;

	private ViewGroup mLayoutParent;
	private RelativeLayout mHeadBar;

	private View mHeadBarLogoView;
	private ImageView mImagenLogo;
	private TextView mTitleTextView;
	private ViewPager mPagerView;

	private ImagePagerAdapter mAdapter;
	private SharedPreferences mPreferences;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	private Handler mHandler = new Handler();
	private ImageDetailFragmentM1 fragmentAux = null;
	private ScaleImageView imageViewAux = null;

	private String mColor1 = "";
	private String mColor3 = "";
	private Context mContext = this;

    private String urlProducto ="";
    private String idNotification="";

	private void closeActivity() {
		this.finish();
		this.overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
	}

	private void setupWidgets() {

		mLayoutParent = (ViewGroup) findViewById(R.id.rootNode);
		mHeadBar = (RelativeLayout) findViewById(R.id.headBar);
		// mColor1 has to be set before this call, because Color.parseColor throws
		// IllegalArgumentException on a string it cannot parse.
		mHeadBar.setBackgroundColor(Color.parseColor(mColor1));
		mTitleTextView = (TextView) findViewById(R.id.titleScreen);
		mHeadBarLogoView = findViewById(R.id.logoEmpresa);
		mHeadBarLogoView.setOnClickListener(this);
		mTitleTextView.setText(R.string.gallery);
		mTitleTextView.setTextColor(Color.parseColor(mColor3));
		mImagenLogo = (ImageView) findViewById(R.id.logoHeader);
		// The header logo is stored in the default preferences as Base64 text under "ic_header".
		// When the decoded bytes are not an image, decodeByteArray returns null and the logo view
		// is left without an image.
		String recuperandoLogo = mPreferences.getString("ic_header", "");
		byte[] bytes = Base64.decode(recuperandoLogo, Base64.DEFAULT);
		Bitmap logo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		mImagenLogo.setImageBitmap(logo);

		// The pager adapter, which provides the pages to the view pager widget.
		mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), mImagesPaths.size(), mImagesPaths);

		mPagerView = (ViewPager) findViewById(R.id.pager);
		mPagerView.setAdapter(mAdapter);

		// Passing true makes the pager draw pages from last to first, so pages further left are
		// drawn on top while the transformer animates them.
		mPagerView.setPageTransformer(true, new GalleryPageTransformer());

		// Leaves 80 dp between adjacent pages, converted to pixels for the device density.
		mPagerView.setPageMargin(Utils.convertFromDipToPixels(this, 80));

		// The extra defaults to 0, so -1 arrives only when the caller passes it explicitly, and
		// the pager then stays on its first page.
		if(mPosSelectedImage != -1){
			mPagerView.setCurrentItem(mPosSelectedImage);
		}
	}

	@Override public void onBackPressed() {
		closeActivity();
	}

	@Override
	public void onClick(View v) {
		if (v == mHeadBarLogoView) {
			closeActivity();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(AppConfigUtils.getGalleryLayout(this));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            float[] hsv = new float[3];
            // Darkens the main colour for the status bar by scaling its HSV value by 0.8. For
            // example, #FF0000 has value 1.0, which becomes 0.8 and gives #CC0000.
            int color = Color.parseColor((AppConfigUtils.getConfiguration(getApplicationContext())).mainColorHEX);
            Color.colorToHSV(color, hsv);
            hsv[2] *= 0.8f; // value component
            color = Color.HSVToColor(hsv);
            getWindow().setStatusBarColor(color);
        }

		final Intent intent = getIntent();
		mPosSelectedImage = intent.getIntExtra("com.bridario.puublix2.extra.pos_image_selected", 0);
		// The paths list must be present, because setupWidgets calls size() on it and the adapter
		// is sized once from that count.
		mImagesPaths = intent.getStringArrayListExtra("com.bridario.puublix2.extra.images_paths");

        try{
            // A missing or non-numeric id makes Integer.valueOf throw. The empty catch then means
            // no notification is cancelled, and the gallery still opens.
            idNotification = intent.getStringExtra("Id_Notification_Por_Push");
            NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancel(Integer.valueOf(idNotification));}
        catch (Exception e){}

        try{
            urlProducto = intent.getStringExtra("Url");}
        catch(Exception e) {}

		// These options go into the options field declared at the end of the class; empty or
		// failing URIs display default_img.
		imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_img)
				.showImageOnFail(R.drawable.default_img)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer())
				.build();

		// Preferences and both colours have to be loaded before setupWidgets, which reads the logo
		// from mPreferences and parses mColor1 and mColor3.
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

		mColor1 = (AppConfigUtils.getConfiguration(mContext)).mainColorHEX;
		mColor3 = (AppConfigUtils.getConfiguration(mContext)).foregroundHEX;
		setupWidgets();

		int tipo = (AppConfigUtils.getConfiguration(this.mContext)).tipoInterfaz;
		// Interface types 1, 2, 4, 7 and 9 apply Roboto Regular and type 3 applies Roboto Light.
		// Any other value leaves the layout's fonts unchanged.
		switch (tipo) {
			case 1: FontUtils.applyTypeface(this.mContext, this.mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR, true, false); break;
			case 2: FontUtils.applyTypeface(this.mContext, this.mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR, true, false); break;
			case 3: FontUtils.applyTypeface(this.mContext, this.mLayoutParent, FontUtils.FontFace.ROBOTO_LIGHT, true, false); break;
			case 4: FontUtils.applyTypeface(this.mContext, this.mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
				FontUtils.applyTypeface(this.mContext, this.mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
			break;
			case 7: FontUtils.applyTypeface(this.mContext, this.mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR, true, false); break;
			case 9: FontUtils.applyTypeface(this.mContext, this.mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR, true, false); break;
		}
	}

	/**
	 * Serves pages through FragmentStatePagerAdapter, which keeps only nearby fragments alive and
	 * saves the state of the rest. The count is fixed at construction, so later changes to the
	 * paths list add no pages.
	 */
	class ImagePagerAdapter extends FragmentStatePagerAdapter {
		private final int mSize;
		ImageDetailFragmentM1[] detailFragmentsCollection;

		private ArrayList<String> pathsImage = new ArrayList<String>();

		public ImagePagerAdapter(FragmentManager fm, int size, ArrayList<String> paths) {
			super(fm);
			mSize = size;
			// One slot per page, filled by getItem and cleared by destroyItem.
			detailFragmentsCollection = new ImageDetailFragmentM1[size];
			pathsImage = paths;
		}

		@Override
		public int getCount() {
			return mSize;
		}
		/**
		 * Returns null for a page that has been destroyed or whose fragment was not created
		 * through getItem. It throws for an index outside 0 to size - 1.
		 */
		public ImageDetailFragmentM1 getDetailFragment(int index) {
			return detailFragmentsCollection[index];
		}

		@Override
		public Fragment getItem(int index) {
			// Each fragment receives its index and the activity's whole mImagesPaths list, which
			// is the same list object passed in here as paths.
			ImageDetailFragmentM1 fragment = ImageDetailFragmentM1.newInstance(index, mImagesPaths);
			detailFragmentsCollection[index] = fragment;
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			detailFragmentsCollection[position] = null;
			ImageDetailFragmentM1 imageDetailFragmentM1 = (ImageDetailFragmentM1)object;
			super.destroyItem(container, position, object);
		}

		@Override
		public String getPageTitle(int index) {
			// The page title is the image path itself.
			return pathsImage.get(index);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}
	}

	DisplayImageOptions options;
}
