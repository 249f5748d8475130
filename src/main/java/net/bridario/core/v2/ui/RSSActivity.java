/*
 * Shows a news list read from an RSS or Atom feed whose URL and title arrive as intent extras.
 * onCreate tints the status bar, reads the extras and wires the header and empty-state views in
 * setupWidgets. When the network is up it runs ParseRSS, whose background step calls rssParser to
 * fill mListNoticias with one RssItem per feed entry, each with a chosen image URL. Back on the UI
 * thread, onPostExecute binds that list to RssAdapter, or shows the empty-state text when nothing
 * was parsed. Tapping a row opens its link in WebActivity, tapping the empty-state text retries,
 * and the header view or Back closes the screen.
 */
package net.bridario.core.v2.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd.SyndContent;
import com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd.SyndEnclosure;
import com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd.SyndEntry;
import com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd.SyndFeed;
import com.google.code.rome.android.repackaged.com.sun.syndication.io.FeedException;
import com.google.code.rome.android.repackaged.com.sun.syndication.io.SyndFeedInput;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.bridario.core.v1.commons.ui.WebActivity;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.saxrssreader.RssItem;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import org.jdom.Element;

import unnamed.AppConfigUtils;
import unnamed.TimeFormatter;

public class RSSActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Feed URL taken from the intent in onCreate; rssParser opens it.
	 */
	private String uriFeed = "";
	private String titulo = "";
	private Context mContext = this;
	private View mHeadBarView;
	private RelativeLayout mHeadBar;
	private ListView rssListView;
	/**
	 * Written by rssParser on the worker thread and read on the UI thread after the task ends; the
	 * adapter and the row click listener use this same list, so a row position is also an index
	 * into it.
	 */
	private ArrayList<RssItem> mListNoticias = new ArrayList<RssItem>();
	/**
	 * Per-entry scratch list of image candidates; rssParser clears it for each entry and may
	 * replace it with the list extractMedia returns.
	 */
	private ArrayList<String> mImagenesParaRSS = new ArrayList<String>();
	private SharedPreferences mPreferences;
	private ImageView mImagenLogo;
	private TextView mTitleTextView;
	private TextView txtNoData;
	private ViewGroup mLayoutRootNode;
	ProgressDialog progress;

	/**
	 * Shared exit path for Back and the header tap: finishes, vibrates, then sets the closing
	 * animation for the finish just requested.
	 */
	private void closeActivity() {
		finish();
		Utils.vibrate(getApplicationContext());
		overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
	}

	/**
	 * Runs on the worker thread. It opens the feed URL, builds the whole feed in memory with
	 * ROME's SyndFeedInput, then turns each entry into an RssItem with title, description text,
	 * link, date and an image URL. A bad URL, a parse error or an I/O error is printed and ends
	 * the method, keeping any items already added.
	 */
	private void rssParser() {
		try {
			URL feedURL = null;
			feedURL = new URL(uriFeed);
			SyndFeedInput input = new SyndFeedInput();
			SyndFeed feed;
			// try-with-resources closes the stream as soon as the feed is built; the loop below
			// works only on the parsed objects.
			try (InputStreamReader reader = new InputStreamReader(feedURL
					.openStream())) {
				feed = input.build(reader);
			}
			for (int i = 0; i < feed.getEntries().size(); i++) {
				RssItem itemNews = new RssItem();
				// Cleared per entry so one entry's image candidates cannot be picked for the next
				// one.
				mImagenesParaRSS.clear();
				SyndEntry entry = (SyndEntry) feed.getEntries().get(i);
				itemNews.setTitle(entry.getTitle());
				// An entry with no description stores null, which the adapter renders as empty
				// text.
				itemNews.setDescription(entry.getDescription() != null
						? entry.getDescription().getValue() : null);
				itemNews.setLink(entry.getLink());
				itemNews.setPubDate(entry.getPublishedDate());
				// Foreign markup holds elements outside the core feed model, such as media
				// extension tags; the first one named thumbnail or content supplies its url
				// attribute, and JDOM gives null when that attribute is absent.
				@SuppressWarnings("unchecked")
				List<Element> markups = (List<Element>) entry.getForeignMarkup();
				List<?> contenidos = entry.getContents();
				for (int j = 0; j < markups.size(); j++) {
					Element m = markups.get(j);
					if (m.getName().equals("thumbnail")
							|| m.getName().equals("content")) {
						itemNews.setContent(m.getAttributeValue("url"));
						break;
					}
				}
				// Fallbacks, used only when the entry has no foreign markup: scan the first
				// content block's HTML for img tags, else scan the description's string form, else
				// collect enclosure URLs.
				if (markups.size() == 0) {
					if (contenidos.size() != 0) {
						SyndContent description = (SyndContent) contenidos.get(0);
						mImagenesParaRSS = extractMedia(description.getValue().toString());
						if (mImagenesParaRSS.size() != 0)
							itemNews.setContent(mImagenesParaRSS.get(0));
					} else {
						@SuppressWarnings("unchecked")
						List<SyndEnclosure> enclosures = entry.getEnclosures();
						// String.valueOf uses the SyndContent object itself, and a missing
						// description becomes the text null, which matches no img tag.
						mImagenesParaRSS = extractMedia(String.valueOf(entry.getDescription()));
						if (mImagenesParaRSS.size() != 0)
							itemNews.setContent(mImagenesParaRSS.get(0));
						else {
							// Enclosure URLs become the image only if they pass the extension
							// check below.
							for (SyndEnclosure enc : enclosures) {
								String encURL = enc.getUrl();
								mImagenesParaRSS.add(encURL);
							}
						}
					}
				}
				// The candidate list is non-empty only after the fallbacks ran. Its first URL
				// becomes the image when it ends in .png, .jpg, .jpeg or .gif, checked
				// case-sensitively: an enclosure ending in .jpg is used, one ending in .mp3 or
				// .JPG is not.
				if (mImagenesParaRSS.size() != 0) {
					if (mImagenesParaRSS.get(0).endsWith(".png"))
						itemNews.setContent(mImagenesParaRSS.get(0));
					else if (mImagenesParaRSS.get(0).endsWith(".jpg"))
						itemNews.setContent(mImagenesParaRSS.get(0));
					else if (mImagenesParaRSS.get(0).endsWith(".jpeg"))
						itemNews.setContent(mImagenesParaRSS.get(0));
					else if (mImagenesParaRSS.get(0).endsWith(".gif"))
						itemNews.setContent(mImagenesParaRSS.get(0));
				}
				mListNoticias.add(itemNews);
			}
		} catch (MalformedURLException | IllegalArgumentException e) {
			e.printStackTrace();
		} catch (FeedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must run after setContentView, since it looks views up, and after the extras are read, since
	 * it shows titulo. The header logo is a Base64 image stored under the ic_header preference;
	 * when it does not decode to a bitmap, decodeByteArray returns null and the logo is blank.
	 */
	private void setupWidgets() {
		// Setup widgets
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
		mTitleTextView = (TextView) findViewById(R.id.titleScreen);
		mTitleTextView.setText(titulo);
		mTitleTextView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(this).foregroundHEX));
		mImagenLogo = (ImageView) findViewById(R.id.logoHeader);
		String encodedImage = mPreferences.getString("ic_header", "");
		byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
		Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
				decodedString.length);
		mImagenLogo.setImageBitmap(decodedByte);
		// Setup listeners
		mHeadBarView = findViewById(R.id.logoEmpresa);
		// onClick compares the clicked view with this field to close the screen.
		mHeadBarView.setOnClickListener(this);
		mHeadBar = (RelativeLayout) findViewById(R.id.headBar);
		mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(this).mainColorHEX));
		
		rssListView = (ListView) findViewById(R.id.rssList);
		txtNoData = (TextView) findViewById(R.id.txtNoData);
		// The empty-state text doubles as a retry button handled in onClick.
		txtNoData.setOnClickListener(this);
		
	}

	/**
	 * Inner, non-static task, so it fills and reads the activity's fields directly. Its progress
	 * dialog cannot be cancelled and blocks the screen until onPostExecute dismisses it.
	 */
	class ParseRSS extends AsyncTask<Void, Void, Void> {
		/**
		 * Built when the task object is created, which happens on the UI thread in onCreate or
		 * onClick.
		 */
		ProgressDialog pdLoading = new ProgressDialog(RSSActivity.this);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pdLoading.setMessage(getResources().getString(R.string.cargando_));
			pdLoading.setCancelable(false);
			pdLoading.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			// All network and parsing work happens here, off the UI thread.
			rssParser();
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// The parsed list size decides whether the list or the empty-state text is shown.
			if (mListNoticias.size() > 0)
			{
				txtNoData.setVisibility(View.GONE);
				RssAdapter adapter = new RssAdapter(RSSActivity.this,
						mListNoticias);
				rssListView.setAdapter(adapter);
				rssListView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {

								// The adapter adds no extra rows, so the tapped position is the
								// item's index in mListNoticias.
								RssItem rssitem = mListNoticias.get(position);

								Intent i = new Intent();
								i.setClass(RSSActivity.this, WebActivity.class);
								// Passes the screen title and the item's link to WebActivity under
								// its extra keys.
								i.putExtra(
										"com.bridario.puublix2.extra.web_activity_titulo",
										titulo);
								i.putExtra("com.bridario.puublix2.extra.web_activity_url",
										rssitem.getLink());
								AppConfigUtils.startActivityWithTransition(RSSActivity.this, i);

							}

						});
				
			}
			else
				txtNoData.setVisibility(View.VISIBLE);
			
			// Dismissed in both branches, so the blocking dialog always closes.
			pdLoading.dismiss();
		}
	}

	/**
	 * Two-stage regex. The first pattern takes each img tag's quoted src value; the second keeps
	 * every http or https URL in that value that ends in jpg, jpeg, gif or png, with no dot
	 * required before it. For a tag with src='https:…/pic.png' it returns one element ending in
	 * pic.png. Results keep page order, and no match gives an empty list.
	 */
	public ArrayList<String> extractMedia(String source) {
		ArrayList<String> list = new ArrayList<String>();
		Pattern p = Pattern
				.compile("img.*?src=(\"|')(.*?)(\"|')");
		Matcher m = p.matcher(source);
		while (m.find()) {
			String ruta = m.group(2);
			Pattern p1 = Pattern
					.compile("https?:[^)'']+(?:jpg|jpeg|gif|png)");
			Matcher m1 = p1.matcher(ruta);
			while (m1.find()) {
				list.add(m1.group());
			}
		}
		return list;
	}

	/**
	 * Returns group 2 of each match: the text between the quotes after url=, where the closing
	 * quote must be followed by any single character and then one of the listed extensions.
	 */
	public ArrayList<String> extractMediaContent(String source) {
		ArrayList<String> list = new ArrayList<String>();
		Pattern p = Pattern
				.compile("media:content.*?url=(\"|')(.*?)(\"|').(?:jpg|bmp|jpeg|gif|png)");
		Matcher m = p.matcher(source);
		while (m.find()) {
			String ruta = m.group(2);
			list.add(ruta);
		}
		return list;
	}

	/**
	 * Draws feed items in two layouts: a header layout, which has no description view, and a
	 * regular row. Each view's tag holds a holder recording which layout it came from.
	 */
	static class RssAdapter extends ArrayAdapter<RssItem> {
		private final ArrayList<RssItem> values;
		private Context mContext;
		private LayoutInflater mInflater;

		public RssAdapter(Context context, ArrayList<RssItem> values) {
			super(context, R.layout.rss_list_item, values);
			mContext = context;
			this.values = values;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final RssItem item = getItem(position);
			// Only row 0 can be the header, and only when it has an image; a first item without an
			// image uses the regular layout.
			final boolean isHeader = position == 0 && !TextUtils.isEmpty(item.getContent());
			RsstListItemViewHolder holder;
			// In all three branches below, a new view is inflated for the needed layout and its
			// holder is filled again; when a recycled view exists, the last branch also refills
			// its existing holder rather than using a new one.
			if (convertView == null) {
				holder = new RsstListItemViewHolder();
				if (isHeader) {
					convertView = mInflater.inflate(
							R.layout.rss_list_header_item, parent, false);
					holder.rssListItemDescription = null;
				} else {
					convertView = mInflater.inflate(R.layout.rss_list_item,
							parent, false);
					holder.rssListItemDescription = (TextView) convertView
							.findViewById(R.id.rss_list_item_description);
				}
				holder.isHeader = isHeader;
				holder.rssListItemImage = (ImageView) convertView
						.findViewById(R.id.rss_list_item_image);
				holder.rssListItemTitle = (TextView) convertView
						.findViewById(R.id.rss_list_item_title);
				holder.rssListItemTimestamp = (TextView) convertView
						.findViewById(R.id.rss_list_item_timestamp);

				// Header timestamps use the configured main colour; regular rows use a fixed grey.
				if (isHeader) {
					holder.rssListItemTimestamp.setTextColor(Color
							.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
				} else {
					holder.rssListItemTimestamp.setTextColor(Color
							.parseColor("#BEBEBE"));
				}
			} else {
				holder = (RsstListItemViewHolder) convertView.getTag();

				if ((holder.isHeader && !isHeader)
						|| (!holder.isHeader && isHeader)) {
					holder = new RsstListItemViewHolder();
					if (isHeader) {
						convertView = mInflater.inflate(
								R.layout.rss_list_header_item, parent, false);
						holder.rssListItemDescription = null;
					} else {
						convertView = mInflater.inflate(
								R.layout.rss_list_item, parent, false);
						holder.rssListItemDescription = (TextView) convertView
								.findViewById(R.id.rss_list_item_description);
					}

					holder.isHeader = isHeader;
					holder.rssListItemImage = (ImageView) convertView
							.findViewById(R.id.rss_list_item_image);
					holder.rssListItemTitle = (TextView) convertView
							.findViewById(R.id.rss_list_item_title);
					holder.rssListItemTimestamp = (TextView) convertView
							.findViewById(R.id.rss_list_item_timestamp);

					if (isHeader) {
						holder.rssListItemTimestamp.setTextColor(Color
								.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
					} else {
						holder.rssListItemTimestamp.setTextColor(Color
								.parseColor("#BEBEBE"));
					}
				} else {
					if (isHeader) {
						convertView = mInflater.inflate(
								R.layout.rss_list_header_item, parent, false);
						holder.rssListItemDescription = null;
					} else {
						convertView = mInflater.inflate(
								R.layout.rss_list_item, parent, false);
						holder.rssListItemDescription = (TextView) convertView
								.findViewById(R.id.rss_list_item_description);
					}

					holder.isHeader = isHeader;
					holder.rssListItemImage = (ImageView) convertView
							.findViewById(R.id.rss_list_item_image);
					holder.rssListItemTitle = (TextView) convertView
							.findViewById(R.id.rss_list_item_title);
					holder.rssListItemTimestamp = (TextView) convertView
							.findViewById(R.id.rss_list_item_timestamp);

					if (isHeader) {
						holder.rssListItemTimestamp.setTextColor(Color
								.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
					} else {
						holder.rssListItemTimestamp.setTextColor(Color
								.parseColor("#BEBEBE"));
					}
				}
			}
			// Stores the holder so later calls can read which layout the recycled view has.
			convertView.setTag(holder);

			// Picasso loads the image asynchronously and shows default_img while loading and on
			// failure; rows without an image hide the image view.
			if (!TextUtils.isEmpty(item.getContent())) {
				holder.rssListItemImage.setVisibility(View.VISIBLE);
				Picasso.with(mContext)
						.load(item.getContent())
						.placeholder(R.drawable.default_img)
						.error(R.drawable.default_img)
						.into(holder.rssListItemImage);
			} else {
				holder.rssListItemImage.setVisibility(View.GONE);
			}

			try {
				// Two passes: the first decodes entities, the second renders the markup they hid,
				// so &lt;b&gt;Hi&lt;/b&gt; becomes <b>Hi</b> and then a bold Hi. Any exception
				// leaves the title empty.
				holder.rssListItemTitle.setText(Html.fromHtml(Html.fromHtml(
						item.getTitle()).toString()));
			} catch (Exception e) {
				holder.rssListItemTitle.setText("");
			}

			// The header layout has no description view, and its holder field is null, so only
			// regular rows set one.
			if (!isHeader) {
				try {
					holder.rssListItemDescription.setText(Html.fromHtml(Html
							.fromHtml(item.getDescription()).toString()));
				} catch (Exception e) {
					holder.rssListItemDescription.setText("");
				}
			}

			// Shows a relative time from TimeFormatter, or nothing when the entry has no date.
			String timestampITem = "";
			Date d = item.getPubDate();
			if (d != null) {
				timestampITem = TimeFormatter.formatTimeAgo(d.getTime(), mContext);
			}
			holder.rssListItemTimestamp.setText(timestampITem);

			return convertView;
		}
	}

	/**
	 * Caches a row's subviews plus the layout kind that getView checks before reusing a view.
	 */
	static class RsstListItemViewHolder {
		boolean isHeader;
		ImageView rssListItemImage;
		TextView rssListItemTitle;
		TextView rssListItemDescription;
		TextView rssListItemTimestamp;
	}

	/**
	 * Order matters: the layout is set, then the extras are read, then setupWidgets uses both, and
	 * only then does loading start.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppConfigUtils.getRssLayout(this));
        
        // setStatusBarColor exists only from Lollipop (API 21) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            //Actualizo el color de la StatusBar
            float[] hsv = new float[3];
            int color = Color.parseColor(AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX);
            Color.colorToHSV(color, hsv);
            // Scaling the HSV value by 0.8 darkens the main colour but keeps its hue: a value of
            // 1.0 becomes 0.8.
            hsv[2] *= 0.8f; // value component
            color = Color.HSVToColor(hsv);
            window.setStatusBarColor(color);
        }
		
		uriFeed = getIntent().getStringExtra(
				"com.bridario.puublix2.extra.rss_activity_url");
		titulo =getIntent().getStringExtra(
				"com.bridario.puublix2.extra.rss_activity_titulo");
		
		setupWidgets();

		// When offline, the toast explains why and the visible empty-state text lets the user
		// retry.
		if (Utils.networkAvailable(mContext)) {
			try {
				txtNoData.setVisibility(View.GONE);
				new ParseRSS().execute();
			} catch (Exception ex) {
				ex.toString();
			}
		} else {
			Toast.makeText(mContext, R.string.no_dispone_de_una_conexion_activa_de_internet,
					Toast.LENGTH_SHORT).show();
			txtNoData.setVisibility(View.VISIBLE);
		}
		
		// Interface types 7, 9, 1, 4 and 2 get Roboto Regular and type 3 gets Roboto Light; any
		// other value keeps the layout's fonts.
		switch(AppConfigUtils.getConfiguration(mContext).tipoInterfaz)
		{
		case 7:
		case 9:
			FontUtils.applyTypeface(mContext, mLayoutRootNode,
	    			FontUtils.FontFace.ROBOTO_REGULAR, true, false);
			break;
		case 1:
		case 4:
		case 2:
			FontUtils.applyTypeface(mContext, mLayoutRootNode,
					FontUtils.FontFace.ROBOTO_REGULAR, true, false);
			break;
		case 3:
			FontUtils.applyTypeface(mContext, mLayoutRootNode,
					FontUtils.FontFace.ROBOTO_LIGHT, true, false);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		closeActivity();
	}

	/**
	 * Dispatches by view identity to the two views that setupWidgets registered.
	 */
	@Override
	public void onClick(View target) {
		
		if (target == mHeadBarView)
		{
			 closeActivity();
		}
		else if (target == txtNoData)
		{
			// Same network check and load as in onCreate.
			if (Utils.networkAvailable(mContext)) {
				try {
					txtNoData.setVisibility(View.GONE);
					new ParseRSS().execute();
				} catch (Exception ex ) {
					
				}
			} else {
				Toast.makeText(mContext, R.string.no_dispone_de_una_conexion_activa_de_internet,
						Toast.LENGTH_SHORT).show();
				txtNoData.setVisibility(View.VISIBLE);
			}
		}
	}

}
