/*
 * Shows a full-screen, swipeable image gallery whose image paths and start position arrive as
 * Intent extras. onCreate tints the status bar, cancels a push notification whose id may be in the
 * Intent, and initialises the shared ImageLoader and display options. It then reads the theme
 * colours, builds the widgets and applies a typeface chosen by the configured interface type.
 * setupWidgets needs the colours and the path list already set, and the typeface step needs
 * mLayoutParent from setupWidgets, so this order must hold. Each page is an
 * ImageDetailTabletFragmentM1 built by ImagePagerAdapter, and Back or a tap on the header logo
 * closes the screen with a custom animation.
 */
package net.bridario.core.v2.tablet;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;

import net.bridario.core.v1.commons.customcontrols.ScaleImageView;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.tablet.fragments.ImageDetailTabletFragmentM1;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import unnamed.GalleryPageTransformer;
import unnamed.AppConfigUtils;

public class ImageGalleryTabletActivity extends FragmentActivity implements View.OnClickListener
{
	private RelativeLayout mHeadBar;
	private TextView mTitleTextView;
	private View mHeadBarLogoView;
	private ViewPager mPagerView;
	private ImagePagerAdapter mAdapter;
	private ArrayList<String> mImagesPaths;
	private int mPosSelectedImage;
	DisplayImageOptions options;
	/**
	 * Gets the library's process-wide ImageLoader instance rather than creating a new one.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private ViewGroup mLayoutParent;
	private SharedPreferences mPreferences;
	private Handler mHandler = new Handler();
	private ImageDetailTabletFragmentM1 fragmentAux = null;
	private ScaleImageView imageViewAux = null;
	
	//COLORES CONFIGURADOS PARA EL LAYOUT
	private String mColor1 = "";
	/**
	 * Hex colour strings that setupWidgets passes to Color.parseColor, which throws on a malformed
	 * value.
	 */
	private String mColor3 = "";
	private Context mContext = this;
	private String urlProducto = "";
	private String idNotification = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(AppConfigUtils.getGalleryLayout(ImageGalleryTabletActivity.this));
		
		// On API 21 and above the status bar is the main colour with its HSV value scaled by 0.8.
		// For example, #FF0000 (value 1.0) becomes value 0.8, which is #CC0000.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
		{
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			float[] hsv = new float[3];
			Color.colorToHSV(Color.parseColor(AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX), hsv); 
			hsv[2] *= 0.8f; // value component
			int darkerColor = Color.HSVToColor(hsv);
			getWindow().setStatusBarColor(darkerColor);
		}	
		
		
		
		Intent galleryIntent = getIntent();
		// Defaults to 0, the first page, when the extra is missing.
		mPosSelectedImage = galleryIntent.getIntExtra("com.bridario.puublix2.extra.pos_image_selected", 0);
		// This list must be present, because setupWidgets calls size() on it.
		mImagesPaths = galleryIntent.getStringArrayListExtra("com.bridario.puublix2.extra.images_paths");

		//Obtenemos el valor de ID de la notificacion vinda por PUSH
		try
		{
			idNotification = galleryIntent.getStringExtra("Id_Notification_Por_Push");
			
			//Cancelo la notificacion
	        NotificationManager mNotManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        // A missing id gives Integer.valueOf(null) and a non-numeric one fails to parse; the
	        // empty catch swallows both, so the screen opens without cancelling anything. An id of
	        // "42" cancels notification 42.
	        mNotManager.cancel(Integer.valueOf(idNotification));

		}
		catch(Exception e)
		{
			
		}
		
		//Obtenemos el valor de URL
		try
		{
			urlProducto = galleryIntent.getStringExtra("Url");
		}
		catch(Exception e)
		{
			
		}
		
		
		imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
		
		// Empty URIs and failed loads both show default_img. Images are cached in memory and on
		// disk, EXIF orientation is honoured, and RGB_565 uses 2 bytes per pixel instead of
		// ARGB_8888's 4.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.default_img) // show a picture in case of an empty URI is present
		.showImageOnFail(R.drawable.default_img) // show a picture in case of a loading error
		.cacheInMemory(true) // store in memory
		.cacheOnDisk(true) // store in disk
		.considerExifParams(true) // consider value of EXIF headers: orientation, ...
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new SimpleBitmapDisplayer())
		.build();
		
		//COLORES CONFIGURADOS PARA EL LAYOUT
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		mColor1 = AppConfigUtils.getConfiguration(mContext).mainColorHEX;
		mColor3 = AppConfigUtils.getConfiguration(mContext).foregroundHEX;
		
		setupWidgets();
		
		// Interface type 3 gets ROBOTO_LIGHT, types 1, 2, 4, 7 and 9 get ROBOTO_REGULAR, and any
		// other value leaves the fonts unchanged.
		switch(AppConfigUtils.getConfiguration(mContext).tipoInterfaz)
		{
			case 1:
			case 2:
				FontUtils.applyTypeface(mContext, mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
				break;
				
			case 3:
				FontUtils.applyTypeface(mContext, mLayoutParent, FontUtils.FontFace.ROBOTO_LIGHT, true, false);
				break;
				
			case 4:
				FontUtils.applyTypeface(mContext, mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
				FontUtils.applyTypeface(mContext, mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
				break;
				
			case 7:
			case 9:
				FontUtils.applyTypeface(mContext, mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
				break;
		}
	}

		
	private void setupWidgets()
	{
		mLayoutParent = (ViewGroup) findViewById(R.id.rootNode);
		
		mHeadBar = (RelativeLayout) findViewById(R.id.headBar);
		mHeadBar.setBackgroundColor(Color.parseColor(mColor1));
		mTitleTextView = (TextView) findViewById(R.id.titleScreen);
		mHeadBarLogoView = findViewById(R.id.logoEmpresa);
		mHeadBarLogoView.setOnClickListener(this);
		
		mTitleTextView.setText(R.string.gallery);
		mTitleTextView.setTextColor(Color.parseColor(mColor3));

		// The page count is fixed here from the list size, so the adapter does not follow later
		// changes to the list.
		mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), mImagesPaths.size(), mImagesPaths);
		
		mPagerView = (ViewPager) findViewById(R.id.pager);
		mPagerView.setAdapter(mAdapter);
		mPagerView.setPageTransformer(true, new GalleryPageTransformer());
		int pageMargin = Utils.convertFromDipToPixels(this, 80);
		mPagerView.setPageMargin(pageMargin);

		// Only -1 skips the jump, so the default 0 still selects the first page.
		if (mPosSelectedImage != -1)
		{
			mPagerView.setCurrentItem(mPosSelectedImage);
		}
	}

	class ImagePagerAdapter extends FragmentStatePagerAdapter
	{

		private final int mSize;
		/**
		 * Indexed by page position: getItem fills a slot and destroyItem clears it, so
		 * getDetailFragment returns null for pages the pager no longer holds.
		 */
		ImageDetailTabletFragmentM1[] detailFragmentsCollection;
		private ArrayList<String> pathsImage = new ArrayList<String>();

		public ImagePagerAdapter(FragmentManager fm, int size, ArrayList<String> imagesPaths)
		{
			super(fm);
			mSize = size;
			detailFragmentsCollection = new ImageDetailTabletFragmentM1[mSize];
			this.pathsImage = imagesPaths;
		}

		@Override
		public int getCount()
		{
			return mSize;
		}

		@Override
		public Fragment getItem(int position)
		{
			// Passes the whole outer path list plus the position, not a single path.
			ImageDetailTabletFragmentM1 fragment = ImageDetailTabletFragmentM1.newInstance(position, mImagesPaths);
			detailFragmentsCollection[position] = fragment;
			return fragment;
		}

		public ImageDetailTabletFragmentM1 getDetailFragment(int position)
		{
			return detailFragmentsCollection[position];
		}
		
		@Override
		public String getPageTitle(int position)
		{
			// The page title is the raw image path at that position.
			return pathsImage.get(position);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			return super.instantiateItem(container, position);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// Clears the slot before the fragment is removed, so the array never points to a
			// destroyed page.
			detailFragmentsCollection[position] = null;
			ImageDetailTabletFragmentM1 fragment = (ImageDetailTabletFragmentM1)object;

			super.destroyItem(container, position, object);
		}

	}

	@Override
	public void onBackPressed()
	{
		closeActivity();
	}

	@Override
	public void onClick(View v)
	{
		if (v == mHeadBarLogoView)
		{
			closeActivity();
		}
	}
	
	private void closeActivity()
	{
		finish();
		// The transition is set right after finish so the close animation replaces the default
		// one.
		overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
	}
}
