/*
 * Builds the phone's main screen from the stored configuration and then keeps it in step with the
 * user. onCreate reads the configuration, picks the layout for the main menu type, styles the
 * widgets and fills the category list. It then adds a player per stream station and starts the
 * expiry check. Menus 4 and 8 show one level of the category tree at a time and track it in
 * mCurrentNode, which the back button and onBackPressed use to go up. The other menus nest the
 * whole tree at once. Every tap on a link or button goes through onClick, which maps the view to
 * an intent.
 */
package net.bridario.core.v2.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import net.bridario.core.v1.commons.ui.ExpiredActivity;
import net.bridario.core.v1.commons.ui.PhoneOptionsDialog;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.config.Configuration;
import net.bridario.core.v2.model.Categoria;
import net.bridario.core.v2.ui.shop.PrincipalActivityShop;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;
import unnamed.CategoryClickListener;
import unnamed.CategoryItemHolder;
import unnamed.Tree;

/**
 * The phone's main screen: the category menu of the configuration (in the layout of its main menu
 * type), one audio player per stream station, the banner, the company's information and links,
 * and the way to the user's profile (or registration), the shop and the geo-alerts.
 * An expired app shows ExpiredActivity instead.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Default shared preferences, read for the keys X-API-KEY, id_device, is_user_logged,
     * ic_header, logoB and market.
     */
    private SharedPreferences mPreferences;
    /**
     * Read once in onCreate; every later step styles or fills views from it.
     */
    private Configuration config;

    /**
     * Holds the category rows; showLevel empties and refills it for each level of menus 4 and 8.
     */
    private ViewGroup mCategoriesContainer;
    private TextView mTitleTextView;
    private TextView mBackButton;
    /** The node whose children menus 4 and 8 list (one level at a time); null for the others. */
    private Tree.TreeNode<Categoria> mCurrentNode;

    private TextView txtInfoMap, txtInfoPhone, txtInfoEmail, txtInfoWeb, txtCompartir;
    private TextView btnFacebook, btnTwitter, btnInstagram, btnLinkedIn;
    private View btnPuntuar;
    private TextView btnUser;
    private View btnShop, btnAlerts;
    private ImageView imageEmpresa;

    /**
     * Filled by checkApiKey; the empty string stands for no key stored.
     */
    private String x_api_key = "";
    private String idUserDevice = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        config = AppConfigUtils.getConfiguration(this);
        // The layout depends on the configuration, so the configuration must be loaded first and
        // setupWidgets must run after this line.
        setContentView(AppConfigUtils.getMainMenuLayout(this));

        // Must run before the category rows are added, because it looks up mCategoriesContainer
        // and mTitleTextView, which showLevel and addCategoryRows use.
        setupWidgets();
        // showLevel sets mCurrentNode, and a non-null mCurrentNode makes addCategoryRows list a
        // single level; the other menus leave it null, so the whole tree is nested under the root.
        if (config.tipoMenuPrincipal == 4 || config.tipoMenuPrincipal == 8) {
            showLevel(config.catTree.getRoot());
        } else {
            addCategoryRows(config.catTree.getRoot(), mCategoriesContainer, 0);
        }
        addPlayers();

        // The screen is built first and only replaced afterwards if the check finds the app
        // expired.
        new CheckExpiredTask().execute();
    }

    /**
     * Reads the stored API key and device id.
     *
     * @return true when the device has an API key
     */
    public boolean checkApiKey() {
        x_api_key = mPreferences.getString("X-API-KEY", "");
        idUserDevice = mPreferences.getString("id_device", "");
        // A missing key reads as the empty default, so the result is false until an API key has
        // been stored.
        return !x_api_key.equals("");
    }

    /** A user has logged in or registered (LoginActivity, PreRegisterActivity). */
    public boolean getUserLogged() {
        return mPreferences.getBoolean("is_user_logged", false);
    }

    /** Menu type 4: the list shows the children of the tapped node; back goes up a level. */
    public void replaceCategoriesM4ChildrenOfNode(Tree.TreeNode<Categoria> node) {
        showLevel(node);
    }

    /** Menu type 8: as type 4. */
    public void replaceCategoriesM8ChildrenOfNode(Tree.TreeNode<Categoria> node) {
        showLevel(node);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, because login or registration happens in other activities
        // while this one is paused.
        btnUser.setText(getUserLogged() ? R.string.main_profile : R.string.main_register);
    }

    @Override
    public void onBackPressed() {
        // mCurrentNode is set only in menus 4 and 8; at their root the parent is null, so back
        // falls through to the default and leaves the screen, as it does in every other menu.
        if (mCurrentNode != null && mCurrentNode.getParent() != null) {
            showLevel(mCurrentNode.getParent());
        } else {
            super.onBackPressed();
        }
    }

    private void showLevel(Tree.TreeNode<Categoria> node) {
        mCurrentNode = node;
        // The old rows are removed first, otherwise each level's rows would pile up below the
        // previous level's.
        mCategoriesContainer.removeAllViews();
        addCategoryRows(node, mCategoriesContainer, 0);
        // The root is the node with no parent: it shows the app title and hides the back button,
        // while deeper levels show the tapped category's title.
        boolean isRoot = node.getParent() == null;
        mTitleTextView.setText(isRoot ? config.title : node.getData().title);
        mBackButton.setVisibility(isRoot ? View.GONE : View.VISIBLE);
    }

    /**
     * Adds a row for each enabled child of the node, and below each row the rows of its own
     * children (menus 4 and 8 list one level only). Children start collapsed, except in menu 5,
     * where a plain node does not toggle them.
     */
    private void addCategoryRows(Tree.TreeNode<Categoria> node, ViewGroup container, int level) {
        // Children keep their tree order; a disabled child is skipped together with its whole
        // subtree.
        for (Tree.TreeNode<Categoria> child : node.getChildren()) {
            Categoria category = child.getData();
            if (!category.enabled) {
                continue;
            }
            CategoryItemHolder holder = new CategoryItemHolder(level, getLayoutInflater(), container);
            holder.nameText.setText(category.title);
            if (holder.fontIcon != null) {
                holder.fontIcon.setTypeface(AppConfigUtils.getCategoriesFont(this));
                holder.fontIcon.setTextColor(Color.parseColor(config.mainColorHEX));
                holder.fontIcon.setText(category.icon);
            }
            if (holder.margin != null) {
                // Indents 16 dp per level, so a level-2 row gets 32 dp, converted to pixels for
                // the margin width.
                holder.margin.getLayoutParams().width = (int) AppConfigUtils.dpToPx(this, 16 * level);
            }
            if (holder.darkArrow != null) {
                // The arrow marks categories of type "none"; INVISIBLE rather than GONE keeps its
                // space, so titles stay aligned.
                holder.darkArrow.setVisibility(category.type.equals("none") ? View.VISIBLE : View.INVISIBLE);
            }
            // The listener gets both the node and the holder, so it can open the category or
            // toggle or replace the rows shown.
            holder.dataContainer.setOnClickListener(new CategoryClickListener(this, child, holder));

            // Recursion happens only while mCurrentNode is null, that is outside menus 4 and 8.
            // Nested rows go into the row's own children container, shown expanded in menu 5 and
            // collapsed in every other menu.
            if (mCurrentNode == null && !child.getChildren().isEmpty()) {
                addCategoryRows(child, holder.childrenContainer, level + 1);
                holder.childrenContainer.setVisibility(config.tipoMenuPrincipal == 5 ? View.VISIBLE : View.GONE);
            }
        }
    }

    /** One PlayerFragment per stream station, tagged with the station's label (CategoryClickListener finds them so). */
    private void addPlayers() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Each label gets one player. The tag check skips players the fragment manager already
        // restored when the activity is recreated, so players are not duplicated.
        for (String label : config.hashMapLabelStreamStationsUrl.keySet()) {
            if (fragmentManager.findFragmentByTag(label) == null) {
                PlayerFragment player = new PlayerFragment();
                Bundle arguments = new Bundle();
                arguments.putString("category", label);
                player.setArguments(arguments);
                transaction.add(R.id.playersContainer, player, label);
            }
        }
        // With no stream stations the transaction is empty and commits nothing.
        transaction.commit();
    }

    private void setupWidgets() {
        mCategoriesContainer = (ViewGroup) findViewById(R.id.categoriesContainer);

        findViewById(R.id.headBar).setBackgroundColor(Color.parseColor(config.mainColorHEX));
        mTitleTextView = (TextView) findViewById(R.id.titleScreen);
        mTitleTextView.setTextColor(Color.parseColor(config.foregroundHEX));
        mTitleTextView.setText(config.title);
        mBackButton = (TextView) findViewById(R.id.btnBack);
        mBackButton.setTextColor(Color.parseColor(config.foregroundHEX));
        mBackButton.setOnClickListener(this);
        // An empty stored logo leaves whatever image the layout sets.
        setImageFromBase64((ImageView) findViewById(R.id.logoHeader), mPreferences.getString("ic_header", ""));

        btnUser = (TextView) findViewById(R.id.btnUser);
        btnShop = findViewById(R.id.btnShop);
        btnShop.setVisibility(config.shop ? View.VISIBLE : View.GONE);
        btnAlerts = findViewById(R.id.btnAlerts);
        btnAlerts.setVisibility(config.geoAlerts ? View.VISIBLE : View.GONE);
        // The three head-bar buttons share the main colour and this activity as their click
        // handler.
        for (View button : new View[]{btnUser, btnShop, btnAlerts}) {
            button.setBackgroundColor(Color.parseColor(config.mainColorHEX));
            button.setOnClickListener(this);
        }

        findViewById(R.id.fragment_banner_container).setVisibility(config.showMainBanner ? View.VISIBLE : View.GONE);

        ((TextView) findViewById(R.id.textAppName)).setText(config.title);
        ((TextView) findViewById(R.id.textAppDescription)).setText(config.description);
        // Each contact line is hidden when the configuration value is empty; see infoLine.
        txtInfoMap = infoLine(R.id.textInfoLeftMap, config.address);
        txtInfoPhone = infoLine(R.id.textInfoLeftPhone, config.phone);
        txtInfoEmail = infoLine(R.id.textInfoLeftEmail, config.email);
        txtInfoWeb = infoLine(R.id.textInfoLeftWeb, config.webpage);
        txtCompartir = (TextView) findViewById(R.id.textCompartir);
        txtCompartir.setOnClickListener(this);

        btnFacebook = infoLine(R.id.btnFacebook, config.facebook);
        btnTwitter = infoLine(R.id.btnTwitter, config.twitter);
        btnInstagram = infoLine(R.id.btnInstagram, config.instagram);
        btnLinkedIn = infoLine(R.id.btnLinkedIn, config.linkedin);
        for (TextView button : new TextView[]{btnFacebook, btnTwitter, btnInstagram, btnLinkedIn}) {
            button.setBackgroundColor(Color.parseColor(config.mainColorHEX));
        }

        btnPuntuar = findViewById(R.id.btnPuntuar);
        btnPuntuar.setBackgroundColor(Color.parseColor(config.mainColorHEX));
        btnPuntuar.setOnClickListener(this);

        ((TextView) findViewById(R.id.textVersion)).setText(
                getResources().getString(R.string.msg_app_version, config.version) + " " + config.nombreEmpresa);

        imageEmpresa = (ImageView) findViewById(R.id.imagenEmpresa);
        imageEmpresa.setOnClickListener(this);
        setImageFromBase64(imageEmpresa, mPreferences.getString("logoB", ""));

        // The typeface is applied to the views under rootNode as they stand at this point.
        FontUtils.applyTypeface(this, findViewById(R.id.rootNode), FontUtils.FontFace.ROBOTO_REGULAR, true, false);
    }

    /**
     * The line or button of one piece of contact information, hidden when the configuration has
     * none. Lines with a text of their own in the layout (the social networks) keep it.
     */
    private TextView infoLine(int id, String value) {
        TextView view = (TextView) findViewById(id);
        // Only an empty layout text is replaced, so the social buttons keep the labels set in
        // their layout.
        if (view.getText().length() == 0) {
            view.setText(value);
        }
        // An empty value hides the view but it still gets this activity as its click listener.
        view.setVisibility(value.equals("") ? View.GONE : View.VISIBLE);
        view.setOnClickListener(this);
        return view;
    }

    private void setImageFromBase64(ImageView view, String base64) {
        if (!base64.equals("")) {
            // A stored empty string skips decoding entirely and leaves the view's current image.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            view.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        // Views are matched by identity against the fields set in setupWidgets; the back button
        // reuses the back-key logic.
        if (view == mBackButton) {
            onBackPressed();
            return;
        } else if (view == btnUser) {
            // The target is chosen at tap time, so logging in elsewhere changes where the button
            // leads without rebuilding the screen.
            intent = new Intent(this, getUserLogged() ? PerfilActivity.class : PreRegisterActivity.class);
        } else if (view == btnShop) {
            intent = new Intent(this, PrincipalActivityShop.class);
        } else if (view == btnAlerts) {
            intent = new Intent(this, AlertasActivity.class);
        } else if (view == txtInfoEmail) {
            // Mail is handled by Utils, so there is no intent left for the shared start below.
            Utils.requestSendMail(this, config.email, getResources().getString(R.string.contact) + ": " + config.title, null);
            return;
        } else if (view == txtInfoMap) {
            // Asks a navigation app for directions to the configured latitude and longitude; it
            // gets its own try so a missing app shows a GPS-specific message.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + config.locationLatitude + ", " + config.locationLongitude));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException exception) {
                Toast.makeText(this, R.string.error_not_gps_app_available, Toast.LENGTH_SHORT).show();
            }
            return;
        } else if (view == txtInfoPhone) {
            intent = new Intent(this, PhoneOptionsDialog.class);
            // The phone dialog reads the number from the extra "telefono".
            intent.putExtra("telefono", config.phone);
        } else if (view == txtInfoWeb) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.webpage));
        } else if (view == btnFacebook) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.facebook));
        } else if (view == btnTwitter) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.twitter));
        } else if (view == btnInstagram) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.instagram));
        } else if (view == btnLinkedIn) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.linkedin));
        } else if (view == btnPuntuar) {
            // The rating link is the stored market link; the share text below reuses it.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mPreferences.getString("market", "")));
        } else if (view == imageEmpresa) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.webEmpresa));
        } else if (view == txtCompartir) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.subject_share_mail));
            // The shared text is the description, the market link and the iOS app id, separated by
            // blank lines.
            intent.putExtra(Intent.EXTRA_TEXT, config.description + "\n\n" + mPreferences.getString("market", "") + "\n\n" + config.appIdIos);
            // Wrapping in a chooser lets the user pick the sharing app each time.
            intent = Intent.createChooser(intent, getResources().getString(R.string.share));
        } else {
            // Taps on any other view are ignored.
            return;
        }
        // Every remaining case ends here, and when no app can open the intent a toast is shown
        // instead.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.error_intentando_acceder_al_enlace_asociado, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Utils.isAppExpired (it may ask the server for the date) off the main thread; an expired app
     * shows ExpiredActivity in place of this screen.
     */
    private class CheckExpiredTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread, since the expiry check may need the network.
            return Utils.isAppExpired(MainActivity.this);
        }

        @Override
        protected void onPostExecute(Boolean expired) {
            if (expired) {
                Intent intent = new Intent(MainActivity.this, ExpiredActivity.class);
                // The new task clears the old one, so back cannot return to this screen; finish
                // also removes this activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }
    }
}
