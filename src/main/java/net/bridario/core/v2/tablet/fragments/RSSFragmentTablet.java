/*
 * Downloads an RSS or Atom feed from the URL passed in the fragment arguments, turns each entry
 * into an RssItem with title, description, link, date and one chosen image URL, and lists them in
 * a ListView. The download runs on a background AsyncTask through the ROME SyndFeedInput parser,
 * while a ProgressDialog shown in onPreExecute is dismissed in onPostExecute or in onDestroyView.
 * The expected order is that onCreateView reads the arguments and binds the widgets,
 * onActivityCreated starts the first download when a network is available, and tapping the no-data
 * text starts another. Rows go to RssTabletAdapter, which draws position 0 as a header when it has
 * an image, and tapping a row opens its link in WebActivity. In portrait a drawer-arrow icon
 * follows and toggles the activity's drawer, and in landscape both the icon and the title are
 * hidden.
 */
package net.bridario.core.v2.tablet.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.bridario.core.v1.commons.ui.WebActivity;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.saxrssreader.RssItem;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.tablet.util.ConstsTablet;
import net.bridario.core.v2.tablet.util.UtilTablet;
import net.bridario.core.v2.ui.shop.DrawerArrowDrawable;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import org.jdom.Element;

import unnamed.TimeFormatter;
import unnamed.AppConfigUtils;

/**
 * Implements View.OnClickListener itself so the no-data text can act as a retry button through
 * onClick.
 */
public class RSSFragmentTablet extends Fragment implements View.OnClickListener {
    /**
     * Shared by the task and the view lifecycle: it is created in onPreExecute, dismissed in
     * onPostExecute, and also dismissed in onDestroyView if it is still showing; it stays null
     * until a task has begun.
     */
    ProgressDialog progress;
    //RSS PARAMETERS
    private String uriFeed = "";
    /**
     * Used as the header title, the progress dialog title and the activity title, and passed on as
     * the WebActivity title.
     */
    private String titulo = "";
    private Context mContext = getActivity();
    /**
     * onPostExecute appends items to this list, the adapter is built over this same list, and the
     * item click listener indexes into it by row position.
     */
    private ArrayList<RssItem> mListNoticias = new ArrayList<RssItem>();
    /**
     * Scratch list of candidate image URLs for the entry currently being converted; it is cleared
     * or replaced on each entry.
     */
    private ArrayList<String> mImagenesParaRSS = new ArrayList<String>();
    //FIELDS
    private ViewGroup mLayoutRootNode;
    private View mHeadBarView;
    private RelativeLayout mHeadBar;
    private TextView txtNoData;
    private ListView rssListView;
    private TextView mTitleTextView;
    private ImageView imageView;
    /**
     * Only created in portrait by setHeadBar; the drawer listener updates it on each slide event.
     */
    private DrawerArrowDrawable drawerArrowDrawable;

    /**
     * Opens the URL stream and lets ROME detect and parse the feed format. The reader is closed in
     * the finally block even if build throws. A malformed URL, an I/O error or a parse error is
     * printed and turns into a null return, which onPostExecute ends up treating as "no data".
     */
    private SyndFeed rssParser() {
        try {
            URL feedUrl = new URL(uriFeed);

            SyndFeedInput input = new SyndFeedInput();
            InputStreamReader reader = new InputStreamReader(
                    feedUrl.openStream());
            try {
                SyndFeed feed = input.build(reader);

                return feed;
            } finally {
                reader.close();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (FeedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * In portrait, installs the arrow icon and sets the activity drawer's listener, replacing any
     * listener that was set earlier. A NullPointerException, for instance when getDrawer returns
     * null, is swallowed and leaves the icon without drawer behaviour. In landscape the icon is
     * simply hidden.
     */
    private void setHeadBar() {
        if (UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_PORTRAIT) {
            drawerArrowDrawable = new DrawerArrowDrawable(getActivity().getResources());
            drawerArrowDrawable.setStrokeColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
            imageView.setImageDrawable(drawerArrowDrawable);

            try {
                ((MainActivityTablet) getActivity()).getDrawer().setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                    private float offset;
                    private boolean flipped;

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                        // The raw offset drives the arrow's morph, while flipped only changes near
                        // the two ends.
                        offset = slideOffset;

                        // Sometimes slideOffset ends up so close to but not quite 1 or 0.
                        if (slideOffset >= .995) {
                            flipped = true;
                            drawerArrowDrawable.setFlip(flipped);
                        } else if (slideOffset <= .005) {
                            flipped = false;
                            drawerArrowDrawable.setFlip(flipped);
                        }

                        drawerArrowDrawable.setParameter(offset);
                    }
                });

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // isDrawerVisible is also true while the drawer is only partly open, so a
                        // tap during a slide closes the drawer instead of opening it.
                        if (((MainActivityTablet) getActivity()).getDrawer().isDrawerVisible(Gravity.START)) {
                            ((MainActivityTablet) getActivity()).getDrawer().closeDrawer(Gravity.START);
                        } else {
                            ((MainActivityTablet) getActivity()).getDrawer().openDrawer(Gravity.START);
                        }
                    }
                });
            } catch (NullPointerException e) {
            }
        } else {
            // In landscape the drawer indicator takes no space and gets no listeners.
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Finds and styles the header widgets, using colors and fonts from AppConfigUtils. The title
     * text is copied once here, so titulo must already be read from the arguments, as onCreateView
     * does before calling this.
     */
    private void setupWidgets(View rootView) {
        //NODE
        mLayoutRootNode = (ViewGroup) rootView.findViewById(R.id.rootNode);

        //TITLE
        mTitleTextView = (TextView) rootView.findViewById(R.id.titleScreen);
        mTitleTextView.setText(titulo);
        mTitleTextView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
        mTitleTextView.setTypeface(AppConfigUtils.getRobotoBoldFont(getActivity()));
        // The title is hidden in landscape, the same orientation in which setHeadBar hides the
        // drawer icon.
        if (UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_LANDSCAPE) {
            mTitleTextView.setVisibility(View.GONE);
        }

        //HEADER VIEW
        mHeadBarView = rootView.findViewById(R.id.logoEmpresa);
        mHeadBarView.setOnClickListener(this);

        //HEAD BAR
        mHeadBar = (RelativeLayout) rootView.findViewById(R.id.headBar);
        // Color.parseColor throws IllegalArgumentException if the configured string is not a valid
        // color.
        mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

        //RSS LIST VIEW
        rssListView = (ListView) rootView.findViewById(R.id.rssList);

        //TEXTVIEW ERROR
        txtNoData = (TextView) rootView.findViewById(R.id.txtNoData);
        // Routes taps on the no-data text to onClick, which retries the download.
        txtNoData.setOnClickListener(this);

        //DRAWER INDICATOR
        imageView = (ImageView) rootView.findViewById(R.id.drawer_indicator);

        // setHeadBar calls getActivity and casts it, so it is only run while the fragment is
        // attached.
        if (isAdded()) {
            setHeadBar();
        }
    }

    public ArrayList<String> extractMedia(String string) {
        String regex = "img.*?src=(\"|')(.*?)(\"|')";
        String urlregex = "https?:[^)'']+(?:jpg|jpeg|gif|png)";
        ArrayList<String> media = new ArrayList<String>();
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(string);
        while (matcher.find()) {

            String src = matcher.group(2);

            Pattern urlpattern = Pattern.compile(urlregex);
            Matcher urlmatcher = urlpattern.matcher(src);
            while (urlmatcher.find()) {
                media.add(urlmatcher.group());
            }
        }
        return media;
    }

    /**
     * Collects group 2 of each match: the lazily matched text after url= and an opening quote,
     * ending at the first quote that is followed by any one character and an image extension.
     */
    public ArrayList<String> extractMediaContent(String media) {
        String regax = "media:content.*?url=(\"|')(.*?)(\"|').(?:jpg|bmp|jpeg|gif|png)";
        ArrayList<String> arrayList = new ArrayList<String>();
        Pattern pattern = Pattern.compile(regax);
        Matcher matcher = pattern.matcher(media);
        while (matcher.find()) {
            String url = matcher.group(2);
            arrayList.add(url);
        }
        return arrayList;
    }

    /**
     * Starts the first download once the views exist; without a network it shows a toast and the
     * no-data text.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isAdded()) {
            if (Utils.networkAvailable(getActivity())) {
                try {
                    // Hidden before the task starts, so it only comes back on an empty or failed
                    // result.
                    txtNoData.setVisibility(View.GONE);
                    new RequestTaskToListView().execute();
                } catch (Exception e) {
                }
            } else {
                Toast.makeText(getActivity(), R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
                txtNoData.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only the no-data text is handled: it repeats the onActivityCreated check and starts a new
     * task, since an AsyncTask instance can execute only once. Items from the new run are appended
     * to mListNoticias.
     */
    @Override
    public void onClick(View v) {
        if (v == txtNoData) {
            if (Utils.networkAvailable(getActivity())) {
                try {
                    txtNoData.setVisibility(View.GONE);
                    new RequestTaskToListView().execute();
                } catch (Exception e) {
                }
            } else {
                Toast.makeText(getActivity(), R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
                txtNoData.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is chosen by the app configuration and inflated without a parent.
        View rootView = inflater.inflate(AppConfigUtils.getRssLayout(getActivity()), null);
        // getArguments must be non-null here; both keys are read before setupWidgets uses titulo.
        uriFeed = getArguments().getString("com.bridario.puublix2.extra.rss_activity_url");
        titulo = getArguments().getString("com.bridario.puublix2.extra.rss_activity_titulo");

        setupWidgets(rootView);

        // Interface types 1, 2, 4, 7 and 9 get Roboto Regular and type 3 gets Roboto Light across
        // the root node; any other value keeps the fonts from the layout.
        switch (AppConfigUtils.getConfiguration(getActivity()).tipoInterfaz) {
            case 1:
            case 2:
            case 4:
            case 7:
            case 9:
                FontUtils.applyTypeface(getActivity(), mLayoutRootNode, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
                break;
            case 3:
                FontUtils.applyTypeface(getActivity(), mLayoutRootNode, FontUtils.FontFace.ROBOTO_LIGHT, true, false);
                break;
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // progress is null if no task has reached onPreExecute, hence the null check before
        // dismissing.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }

        // If the fragment is still added and its manager finds a fragment under this fragment's
        // tag, a removal of that fragment is committed through the activity's support manager. Any
        // exception, such as an IllegalStateException from committing after state was saved, is
        // swallowed.
        if (isAdded()) {
            try {
                if (getFragmentManager().findFragmentByTag(getTag()) != null) {

                    FragmentManager manager = getFragmentManager();
                    Fragment frag = manager.findFragmentByTag(getTag());
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.remove(frag);
                    ft.commit();
                }
            } catch (Exception e) {
            }
        }

    }

    @Override
    public void onResume() {
        // Records this fragment's id in a static field and pushes titulo to the activity before
        // calling super.onResume; getArguments must be non-null.
        ConstsTablet.ID_LAST_FRAGMENT = getArguments().getString("id_fragment");
        ((MainActivityTablet) getActivity()).setTitleScreen(titulo);
        super.onResume();
    }

    /**
     * Takes no parameters and reports no progress: doInBackground only calls rssParser off the UI
     * thread, and the UI work happens in onPreExecute and onPostExecute.
     */
    public class RequestTaskToListView extends AsyncTask<String, String, SyndFeed> {

        private boolean showProgressDialog = false;

        @Override
        protected SyndFeed doInBackground(String... params) {
            return rssParser();
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        @Override
        protected void onPostExecute(SyndFeed syndFeed) {
            super.onPostExecute(syndFeed);
            // If the fragment was detached while downloading, the result is dropped and the dialog
            // is left for onDestroyView to dismiss.
            if (isAdded()) {
                progress.dismiss();
                try {
                    RssItem itemNews;
                    // A null feed from rssParser throws here, and the catch below turns that into
                    // the no-data text.
                    for (int i = 0; i < syndFeed.getEntries().size(); i++) {

                        itemNews = new RssItem();
                        // The clear matters when the foreign-markup path is taken: the list is
                        // then left empty, so the check below cannot pick up the previous entry's
                        // images.
                        mImagenesParaRSS.clear();
                        SyndEntry syndEntry = (SyndEntry) syndFeed.getEntries().get(i);

                        itemNews.setTitle(syndEntry.getTitle());
                        // Keeps the description's raw value, which can contain HTML; the adapter
                        // renders it later.
                        itemNews.setDescription(syndEntry.getDescription() != null ? syndEntry.getDescription().getValue() : null);
                        itemNews.setLink(syndEntry.getLink());
                        itemNews.setPubDate(syndEntry.getPublishedDate());

                        // ROME keeps elements from unknown namespaces, such as media:thumbnail, as
                        // foreign markup; getName returns the name without the prefix.
                        List foreignMarkup = (List<Element>) syndEntry.getForeignMarkup();
                        List foreignContent = (List<SyndContent>) syndEntry.getContents();

                        //THUMBNAIL
                        for (int j = 0; j < foreignMarkup.size(); j++) {
                            Element element = (Element) foreignMarkup.get(j);
                            // The first thumbnail or content element wins, and its url attribute
                            // becomes the image.
                            if (element.getName().equals("thumbnail") || element.getName().equals("content")) {
                                itemNews.setContent(element.getAttributeValue("url"));
                                break;
                            }
                        }

                        // The HTML fallbacks run only when the entry has no foreign markup at all;
                        // markup with no matching element leaves the image unset.
                        if (foreignMarkup.size() == 0) {

                            if (foreignContent.size() != 0) {
                                // Scans the first content body for img tags and takes the first
                                // URL found.
                                mImagenesParaRSS = extractMedia(((SyndContent) foreignContent.get(0)).getValue().toString());
                                if (mImagenesParaRSS.size() != 0) {
                                    itemNews.setContent(mImagenesParaRSS.get(0));
                                }
                            } else {
                                // String.valueOf scans the description object's toString form, or
                                // the text "null" when the entry has no description.
                                mImagenesParaRSS = extractMedia(String.valueOf(syndEntry.getDescription()));
                                if (mImagenesParaRSS.size() != 0) {
                                    itemNews.setContent(mImagenesParaRSS.get(0));
                                } else {
                                    mImagenesParaRSS = extractMedia(String.valueOf(syndEntry.getDescription()));
                                    if (mImagenesParaRSS.size() == 0) {

                                        // When the description has no img URL, the enclosure URLs
                                        // become candidates without any type check; only the
                                        // extension check below can assign them.
                                        List<SyndEnclosure> enclosures = syndEntry.getEnclosures();
                                        for (SyndEnclosure enclosure : enclosures) {
                                            String urlImage = enclosure.getUrl();
                                            mImagenesParaRSS.add(urlImage);
                                        }
                                    } else {
                                        itemNews.setContent(mImagenesParaRSS.get(0));
                                    }
                                }
                            }

                        }

                        if (mImagenesParaRSS.size() != 0) {
                            if (mImagenesParaRSS.size() == 1) {
                                if (mImagenesParaRSS.get(0).endsWith(".png") || mImagenesParaRSS.get(0).endsWith(".jpg") ||
                                        mImagenesParaRSS.get(0).endsWith(".jpeg") || mImagenesParaRSS.get(0).endsWith(".gif")) {
                                    itemNews.setContent(mImagenesParaRSS.get(0));
                                }
                            } else {
                                if (mImagenesParaRSS.get(1).endsWith(".png") || mImagenesParaRSS.get(1).endsWith(".jpg") ||
                                        mImagenesParaRSS.get(1).endsWith(".jpeg") || mImagenesParaRSS.get(1).endsWith(".gif")) {
                                    itemNews.setContent(mImagenesParaRSS.get(1));
                                }
                            }
                        }

                        // Each entry is appended even when no title, link or image was found.
                        mListNoticias.add(itemNews);
                    }

                    if (mListNoticias.size() > 0) {
                        txtNoData.setVisibility(View.GONE);

                        // The adapter shares mListNoticias, so row positions and list indexes line
                        // up.
                        RssTabletAdapter rssTabletAdapter = new RssTabletAdapter(getActivity(), mListNoticias);

                        rssListView.setAdapter(rssTabletAdapter);
                        rssListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The ListView has no added header views, so the position is
                                // directly an index into mListNoticias.
                                RssItem rssItem = mListNoticias.get(position);

                                Intent intent = new Intent();
                                intent.setClass(getActivity(), WebActivity.class);
                                intent.putExtra("com.bridario.puublix2.extra.web_activity_titulo", titulo);
                                intent.putExtra("com.bridario.puublix2.extra.web_activity_url", rssItem.getLink());

                                // Opens the entry's link in WebActivity, with the list title as
                                // its title, through the configured transition.
                                AppConfigUtils.startActivityWithTransition(getActivity(), intent);
                            }
                        });

                    } else {
                        txtNoData.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    txtNoData.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isAdded()) {
                progress = new ProgressDialog(getActivity());
                progress.setTitle(titulo);
                progress.setMessage(getActivity().getResources().getString(R.string.procesando));
                progress.show();
            }
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }
    }

    /**
     * Caches a row's views. isHeader records which of the two layouts the row came from, and the
     * description is null for header rows.
     */
    static class RsstListItemViewHolder {
        boolean isHeader;
        ImageView rssListItemImage;
        TextView rssListItemTitle;
        TextView rssListItemDescription;
        TextView rssListItemTimestamp;

        private RsstListItemViewHolder() {
        }
    }

    /**
     * Draws the list with two row layouts: a header layout for position 0 when it has an image,
     * and the standard item layout for all other rows.
     */
    static class RssTabletAdapter extends ArrayAdapter<RssItem> {
        private final ArrayList<RssItem> values;
        private Context mContext = null;
        private LayoutInflater mInflater;

        public RssTabletAdapter(Context context, ArrayList<RssItem> values) {
            super(context, R.layout.rss_list_tablet_item, values);
            this.mContext = context;
            this.values = values;
            // The inflater is fetched once and reused by every getView call.
            this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // All three branches inflate a fresh row; a recycled view contributes only its holder,
            // which is compared and possibly reused.
            View rowView = null;
            RsstListItemViewHolder rsstListItemViewHolder = null;
            RssItem rssItem = getItem(position);

            // Examples: position 0 with an image URL is a header; position 0 with an empty URL is
            // a normal row; position 3 with an image is still a normal row.
            boolean isHeader = (position == 0 && !TextUtils.isEmpty(rssItem.getContent()));

            if (convertView == null) {
                rsstListItemViewHolder = new RsstListItemViewHolder();
                rowView = (isHeader) ? mInflater.inflate(R.layout.rss_list_header_item, parent, false) : mInflater.inflate(R.layout.rss_list_tablet_item, parent, false);
                // The header layout has no description view, so it stays null and is guarded by
                // !isHeader below.
                rsstListItemViewHolder.rssListItemDescription = (isHeader) ? null : (TextView) rowView.findViewById(R.id.rss_list_item_description);
                rsstListItemViewHolder.isHeader = isHeader;
                rsstListItemViewHolder.rssListItemImage = (ImageView) rowView.findViewById(R.id.rss_list_item_image);
                rsstListItemViewHolder.rssListItemTitle = (TextView) rowView.findViewById(R.id.rss_list_item_title);
                rsstListItemViewHolder.rssListItemTimestamp = (TextView) rowView.findViewById(R.id.rss_list_item_timestamp);
                // The timestamp uses the configured main color on the header and a fixed color
                // literal on other rows.
                rsstListItemViewHolder.rssListItemTimestamp.setTextColor(Color.parseColor((isHeader) ? AppConfigUtils.getConfiguration(mContext).mainColorHEX : "#BEBEBE"));
            } else {
                // Every row this adapter returns gets its holder as its tag, so a recycled view
                // always carries one.
                rsstListItemViewHolder = (RsstListItemViewHolder) convertView.getTag();

                // When the recycled row's layout type differs from the needed one, a new holder is
                // built for the new row.
                if ((rsstListItemViewHolder.isHeader && !isHeader) || (!rsstListItemViewHolder.isHeader && isHeader)) {
                    rsstListItemViewHolder = new RsstListItemViewHolder();
                    rowView = (isHeader) ? mInflater.inflate(R.layout.rss_list_header_item, parent, false) : mInflater.inflate(R.layout.rss_list_tablet_item, parent, false);
                    rsstListItemViewHolder.rssListItemDescription = (isHeader) ? null : (TextView) rowView.findViewById(R.id.rss_list_item_description);
                    rsstListItemViewHolder.isHeader = isHeader;
                    rsstListItemViewHolder.rssListItemImage = (ImageView) rowView.findViewById(R.id.rss_list_item_image);
                    rsstListItemViewHolder.rssListItemTitle = (TextView) rowView.findViewById(R.id.rss_list_item_title);
                    rsstListItemViewHolder.rssListItemTimestamp = (TextView) rowView.findViewById(R.id.rss_list_item_timestamp);
                    rsstListItemViewHolder.rssListItemTimestamp.setTextColor(Color.parseColor((isHeader) ? AppConfigUtils.getConfiguration(mContext).mainColorHEX : "#BEBEBE"));
                } else {
                    // When the type matches, the same holder object is kept but rebound to a newly
                    // inflated row.
                    rowView = (isHeader) ? mInflater.inflate(R.layout.rss_list_header_item, parent, false) : mInflater.inflate(R.layout.rss_list_tablet_item, parent, false);
                    rsstListItemViewHolder.rssListItemDescription = (isHeader) ? null : (TextView) rowView.findViewById(R.id.rss_list_item_description);
                    rsstListItemViewHolder.isHeader = isHeader;
                    rsstListItemViewHolder.rssListItemImage = (ImageView) rowView.findViewById(R.id.rss_list_item_image);
                    rsstListItemViewHolder.rssListItemTitle = (TextView) rowView.findViewById(R.id.rss_list_item_title);
                    rsstListItemViewHolder.rssListItemTimestamp = (TextView) rowView.findViewById(R.id.rss_list_item_timestamp);
                    rsstListItemViewHolder.rssListItemTimestamp.setTextColor(Color.parseColor((isHeader) ? AppConfigUtils.getConfiguration(mContext).mainColorHEX : "#BEBEBE"));
                }
            }

            // Tagging the returned row lets later getView calls read its holder when the view is
            // recycled.
            rowView.setTag(rsstListItemViewHolder);

            // TextUtils.isEmpty covers both null and empty. Picasso loads the image asynchronously
            // and shows the default drawable while loading and on error; with no image URL the
            // image view is hidden.
            if (!TextUtils.isEmpty(rssItem.getContent())) {
                rsstListItemViewHolder.rssListItemImage.setVisibility(View.VISIBLE);
                Picasso.with(mContext)
                        .load(rssItem.getContent())
                        .placeholder(R.drawable.default_img)
                        .error(R.drawable.default_img)
                        .into(rsstListItemViewHolder.rssListItemImage);
            } else {
                rsstListItemViewHolder.rssListItemImage.setVisibility(View.GONE);
            }

            try {
                // The title is parsed twice: the first pass turns escaped entities into markup and
                // the second renders that markup. For example, "&lt;b&gt;Hi&lt;/b&gt;" becomes
                // "<b>Hi</b>" and then a bold "Hi". Any exception leaves the title empty.
                Spanned htmlTitle = Html.fromHtml(rssItem.getTitle());
                rsstListItemViewHolder.rssListItemTitle.setText(Html.fromHtml(htmlTitle.toString()));
            } catch (Exception e) {
                rsstListItemViewHolder.rssListItemTitle.setText("");
            }
            // Header rows have no description view. Other rows use the same two-pass HTML handling
            // as the title, with any exception leaving the description empty.
            if (!isHeader) {
                try {
                    Spanned htmlDescription = Html.fromHtml(rssItem.getDescription());
                    rsstListItemViewHolder.rssListItemDescription.setText(Html.fromHtml(htmlDescription.toString()));
                } catch (Exception e) {
                    rsstListItemViewHolder.rssListItemDescription.setText("");
                }
            }
            // The publish date is shown as relative time through TimeFormatter; entries without a
            // date show an empty timestamp.
            rsstListItemViewHolder.rssListItemTimestamp.setText((rssItem.getPubDate() != null) ? TimeFormatter.formatTimeAgo(rssItem.getPubDate().getTime(), mContext) : "");

            // The background selector is rebuilt on every bind, so configuration colors are read
            // again for each row.
            setRowSelector(rowView);

            return rowView;
        }

        /**
         * A StateListDrawable uses the first state set that matches, in the order added. Focused
         * and pressed rows both show the configured main color. The color strings are parsed with
         * Color.parseColor, which throws on an invalid value.
         */
        public void setRowSelector(View view){
            int white = mContext.getResources().getColor(R.color.white);

            int mainColorHEX = Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX);
            int hoverColorHEX = Color.parseColor(AppConfigUtils.getConfiguration(mContext).hoverColorHEX);
            int foregroundHEX = Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX);

            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(mainColorHEX));
            drawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(mainColorHEX));
            // An empty state set matches every state, so it must be added last as the white
            // fallback; added first, it would hide the focused and pressed states.
            drawable.addState(new int[] { }, new ColorDrawable(white));

            view.setBackgroundDrawable(drawable);
        }
    }
}
