/*
 * Shows chat contacts as list rows with name, email, a coloured gender glyph, a platform image and
 * a banned marker. Inflated views are reused through ContactHolder tags. CustomAdapter calls
 * getRowView for each row and adds the entry animation. Tapping the info view starts
 * GetChatContactProfileTaskTablet with the contact's details and icon colour, and tapping the row
 * container opens that contact's chat room. The context must be a MainActivityTablet, because room
 * navigation casts it.
 */
package net.bridario.core.v2.tablet.chat.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.List;

import net.bridario.core.v2.chat.ChatActivity;
import net.bridario.core.v2.chat.modal.Contact;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.tablet.chat.asynktask.GetChatContactProfileTaskTablet;
import net.bridario.core.v2.tablet.chat.fragments.ChatRoomFragmentTablet;
import net.bridario.core.v2.tablet.util.ConstsTablet;
import net.bridario.demoja5291id4767.R;

import unnamed.ScrollSpeedListener;

public class ContactAdapterTablet extends CustomAdapter {

    private final Context mContext;

    protected ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
    public boolean isScrolling;

    public ContactAdapterTablet(Activity context, ScrollSpeedListener speedScrollListener, List<Contact> contacts) {
        super(context, speedScrollListener, contacts);
        mContext = context;
        // The shared ImageLoader instance is initialised with a default configuration each time an
        // adapter is built.
        imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
        // The options use the launcher icon for empty URIs and default_img on failure, cache in
        // memory and on disk, and decode as RGB_565.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_launcher_app)
                .showImageOnFail(R.drawable.default_img)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new SimpleBitmapDisplayer()) // default
                .build();
    }

    @Override
    public View getRowView(int position, View convertView, ViewGroup parent) {

        final Contact contact = (Contact) getItem(position);

        // A new row is inflated only when there is no recycled view or its tag is not a
        // ContactHolder; otherwise the cached holder is reused.
        if (convertView == null
                || !(convertView.getTag() instanceof ContactHolder)) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(
                    R.layout.chat_contact_tablet_row, parent,
                    false);
            ContactHolder holder = new ContactHolder();
            ViewGroup rootNode = (ViewGroup) convertView
                    .findViewById(R.id.rootNode);
            holder.layoutContainer = (RelativeLayout) convertView.findViewById(R.id.layMessageContainer);
            holder.txtContactIcon = (TextView) convertView
                    .findViewById(R.id.txtContactImage);
            // The icon and info views use the categories font, so the glyph strings set below come
            // from that font.
            Typeface font = unnamed.AppConfigUtils.getCategoriesFont(mContext);
            holder.txtContactIcon.setTypeface(font);

            holder.imgPlatform = (ImageView) convertView
                    .findViewById(R.id.imgPlatform);
            holder.txtBannedImageIcon = (ImageView) convertView.findViewById(R.id.txtBannedImage);

            holder.txtContactName = (TextView) convertView
                    .findViewById(R.id.txtContactName);
            holder.txtContactEmail = (TextView) convertView.findViewById(R.id.txtContactEmail);

            holder.txtContactInfo = (TextView) convertView.findViewById(R.id.txtInfoContact);
            Typeface fontInfo = unnamed.AppConfigUtils.getCategoriesFont(mContext);
            holder.txtContactInfo.setTypeface(fontInfo);
            convertView.setTag(holder);
        }

        final ContactHolder cachedHolder = (ContactHolder) convertView
                .getTag();

        cachedHolder.txtContactName.setText(contact.getName());
        cachedHolder.txtContactEmail.setText(contact.getEmail());

        // The contact's colour string must match a ColorIcon constant name exactly, for example
        // "PINK" gives "#ea467e" and then an int colour. Any other name makes valueOf throw
        // IllegalArgumentException. The colour is final so the click listener can pass it on.
        String idColorIconUser = getColorForUserIcon(ChatActivity.ColorIcon.valueOf(contact.getColorIcon()));
        final int color = Color.parseColor(idColorIconUser);
        cachedHolder.txtContactIcon.setTextColor(color);

        // Listeners are set again on every bind, so a recycled row always acts on the contact now
        // shown in it.
        cachedHolder.txtContactInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String userName = contact.getName();
                String id_user_device = contact.getIdUserDevice();
                String isBanned = contact.getBanned();
                String idPlatform = contact.getPlatform();
                GetChatContactProfileTaskTablet getChatContactProfileTask = new GetChatContactProfileTaskTablet(mContext ,userName, id_user_device, isBanned, idPlatform, color);
                getChatContactProfileTask.execute();

            }
        });

        // The platform is compared with the localized android string; any other value shows the
        // apple image.
        if (contact.getPlatform().equals(mContext.getResources().getString(R.string.android))) {
            cachedHolder.imgPlatform.setImageResource(R.drawable.user_android);
        } else {
            cachedHolder.imgPlatform.setImageResource(R.drawable.user_apple);
        }

        // The genre is compared with two localized strings to pick a glyph. Any other value clears
        // the text, so a recycled row does not keep the previous glyph.
        if (contact.getGenre().equals(mContext.getResources().getString(R.string.hombre))) {
            cachedHolder.txtContactIcon.setText("\u00a1");
        } else if (contact.getGenre().equals(mContext.getResources().getString(R.string.mujer))) {
            cachedHolder.txtContactIcon.setText("\u00a2");
        } else {
            cachedHolder.txtContactIcon.setText("");
        }

        cachedHolder.layoutContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String id_user = contact.getIdUserDevice();
                String userName = contact.getName();
                setAndGoToRoomFragment(id_user, userName);
            }
        });

        // Only "0" hides the marker. INVISIBLE keeps its space in the layout, and any other value
        // shows it.
        if (!contact.getBanned().equals("0")) {
            cachedHolder.txtBannedImageIcon.setVisibility(View.VISIBLE);
        } else {
            cachedHolder.txtBannedImageIcon.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Builds the same arguments as ChatMainTabletFragment.setRoomFragment with viaPush false, then
     * replaces the activity content.
     */
    public void setAndGoToRoomFragment(String id_user_device, String userName) {

        Bundle args = new Bundle();
        args.putString("id_user_device", id_user_device);
        args.putString("userName", userName);
        args.putBoolean("viaPush", false);
        args.putString("id_fragment", "chat_main_fragment," + "roomFragment");

        ChatRoomFragmentTablet mainRoomFragment = new ChatRoomFragmentTablet();
        mainRoomFragment.setArguments(args);
        ConstsTablet.ID_LAST_FRAGMENT ="chat_main_fragment," + "roomFragment";
        ((MainActivityTablet) mContext).switchContent(mainRoomFragment);

    }

    /**
     * Same colour mapping as ChatMainTabletFragment, but keyed on ChatActivity.ColorIcon.
     */
    public String getColorForUserIcon(ChatActivity.ColorIcon name) {
        String color = "";

        switch (name) {
            case DARKBLUE:
                color = "#5167e6";
                break;
            case DARKGREEN:
                color = "#4cb050";
                break;
            case YELLOW:
                color = "#ffa626";
                break;
            case RED:
                color = "#f44236";
                break;
            case PINK:
                color = "#ea467e";
                break;
            case PURPLE:
                color = "#a24cb1";
                break;
            case LIGHTGREEN:
                color = "#8cc24a";
                break;
            case LIGHTBLUE:
                color = "#29b4f4";
                break;
            case ORANGE:
                color = "#fd5621";
                break;
            case BROWN:
                color = "#785448";
                break;
        }
        return color;
    }


    /**
     * Views of one row, stored as the row view's tag so findViewById runs only on inflation.
     */
    class ContactHolder {
        TextView txtContactName;
        TextView txtContactEmail;
        TextView txtContactIcon;
        ImageView imgPlatform;
        ImageView txtBannedImageIcon;
        RelativeLayout layoutContainer;
        TextView txtContactInfo;
    }
}
