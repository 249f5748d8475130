/*
 * Fills the tablet's recent-conversations list from Contact objects and turns a tap on a row into
 * navigation to that contact's chat room. getRowView inflates a row only when needed and keeps its
 * views in a ContactHolder stored as the row's tag. On every call it refills the name, email,
 * elapsed-time label, icon color, platform image and unread badge. The color comes from the
 * contact's ColorIcon name passed through getColorForUserIcon, and the time comes from parsing the
 * last-message stamp. The context passed in is cast to MainActivityTablet when a row is tapped, so
 * it must be that activity.
 */
package net.bridario.core.v2.tablet.chat.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import net.bridario.core.v2.chat.ChatActivity;
import net.bridario.core.v2.chat.modal.Contact;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.tablet.chat.fragments.ChatRoomFragmentTablet;
import net.bridario.core.v2.tablet.util.ConstsTablet;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;
import unnamed.ScrollSpeedListener;
import unnamed.TimeFormatter;

public class LastConversationsAdapterTablet extends CustomAdapter {

	private final Context mContext;
	private final List<Contact> mContactList;
	private Handler mHandler = new Handler();
	public boolean isScrolling;

	/**
	 * The list is handed to the superclass as well as kept here, and getRowView reads its items
	 * through the inherited getItem.
	 */
	public LastConversationsAdapterTablet(Activity mContext,
                                          ScrollSpeedListener scroll, List<Contact> mContactList) {
		super(mContext, scroll, mContactList);
		this.mContext = mContext;
		this.mContactList = mContactList;

	}

	/**
	 * Reads the stamp by fixed character positions: year 0–3, month 5–6, day 8–9, hour 11–12,
	 * minute 14–15, second 17–18, which fits a layout such as yyyy-MM-dd HH:mm:ss. The month is
	 * lowered by one because Calendar months start at zero. Fields are set in the device's default
	 * time zone, and the millisecond field keeps the current value because set does not touch it.
	 * The literal "0" means there is no message and returns 0.
	 */
	private long getLastMessageTimeInMilliseconds(Contact mContact) {
		Calendar cal = Calendar.getInstance();
		String time = mContact.getLastMsgTime();

		if (!time.equals("0")) {
			cal.set(Integer.valueOf(time.substring(0, 4)),
					Integer.valueOf(time.substring(5, 7)) - 1,
					Integer.valueOf(time.substring(8, 10)),
					Integer.valueOf(time.substring(11, 13)),
					Integer.valueOf(time.substring(14, 16)),
					Integer.valueOf(time.substring(17, 19)));

			return cal.getTimeInMillis();
		} else {
			return 0;
		}
	}

	/**
	 * Maps each listed ColorIcon constant to a hex string that Color.parseColor accepts; any other
	 * constant goes to the default branch.
	 */
	public String getColorForUserIcon(ChatActivity.ColorIcon pColorIcon) {
		switch (pColorIcon) {
		case RED:
			return "#f44236";
		case DARKBLUE:
			return "#5167e6";
		case DARKGREEN:
			return "#4cb050";
		case YELLOW:
			return "#ffa626";
		case PINK:
			return "#ea467e";
		case PURPLE:
			return "#a24cb1";
		case LIGHTGREEN:
			return "#8cc24a";
		case LIGHTBLUE:
			return "#29b4f4";
		case ORANGE:
			return "#fd5621";
		case BROWN:
			return "#785448";
		default:
			return "";
		}
	}

	@Override
	public View getRowView(int position, View convertView, ViewGroup parent) {
		final Contact mContact = (Contact) getItem(position);

		// Checking the tag's type makes a recycled view carrying any other tag get inflated again
		// instead of failing on the ContactHolder cast.
		if (convertView == null || !(convertView.getTag() instanceof ContactHolder)) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing attachToRoot false lets the list attach the row itself while the parent's
			// layout params still apply.
			convertView = inflater.inflate(R.layout.chat_last_conversations_row_tablet, parent, false);
			ContactHolder holder = new ContactHolder();
            ViewGroup layMessageContainer= (ViewGroup) convertView.findViewById(R.id.layMessageContainer);

			holder.txtContactIcon = (TextView) convertView.findViewById(R.id.txtContactImage);
            holder.txtContactIcon.setTypeface(AppConfigUtils.getCategoriesFont(mContext));

			holder.imgPlatform = (ImageView) convertView
					.findViewById(R.id.imgPlatform);

			holder.txtContactName = (TextView) convertView
					.findViewById(R.id.txtContactName);

			holder.txtContactEmail = (TextView) convertView
					.findViewById(R.id.txtContactEmail);

			holder.layoutContainer = (RelativeLayout) convertView
					.findViewById(R.id.layMessageContainer);
			holder.txtContactMessage = (TextView) convertView
					.findViewById(R.id.txtContactImage);

            holder.txtContactMessage.setTypeface(AppConfigUtils.getCategoriesFont(mContext));

			holder.txtNumMessagesUnread = (TextView) convertView
					.findViewById(R.id.txtNumMessage);

			holder.txtTimeAgo = (TextView) convertView
					.findViewById(R.id.txtTimeAgo);

			convertView.setTag(holder);
		}
		ContactHolder holder = (ContactHolder) convertView.getTag();
		holder.txtContactName.setText(mContact.getName());
		holder.txtContactEmail.setText(mContact.getEmail());


		// The value is the last message's absolute epoch time, or 0, and it is passed to
		// TimeFormatter unchanged.
		long millisecondsAgo = getLastMessageTimeInMilliseconds(mContact);

		String stringTimeAgo = TimeFormatter.formatTimeAgo(millisecondsAgo, mContext);

        holder.txtTimeAgo.setText(stringTimeAgo);

		// ColorIcon.valueOf throws IllegalArgumentException unless the stored color name matches a
		// constant exactly.
		int colorInt = Color
				.parseColor(getColorForUserIcon(ChatActivity.ColorIcon.valueOf(mContact
						.getColorIcon())));

		holder.txtContactIcon.setTextColor(colorInt);

		// Any platform string other than the localized android resource string, including one that
		// differs only in case, shows the Apple image.
		if (mContact.getPlatform().equals(
				mContext.getResources().getString(R.string.android))) {
			holder.imgPlatform.setImageResource(R.drawable.user_android);
		} else {
			holder.imgPlatform.setImageResource(R.drawable.user_apple);
		}

		// Both branches reset the color and the badge, because a recycled row may still show the
		// previous contact's state. INVISIBLE keeps the badge's space, so the row layout stays the
		// same whether or not a count is shown.
		if (mContact.getUnreadMsgs() > 0) {
			holder.txtContactMessage.setTextColor(colorInt);
			holder.txtNumMessagesUnread.setVisibility(View.VISIBLE);
			holder.txtNumMessagesUnread.setText(String.valueOf(mContact
					.getUnreadMsgs()));

		} else {
			holder.txtContactMessage.setTextColor(mContext.getResources()
					.getColor(R.color.chat_readed_msg));
			holder.txtNumMessagesUnread.setVisibility(View.INVISIBLE);
		}

		// The listener is set again on every bind, so a recycled row opens the contact it shows
		// now and not the one it was first built for.
		holder.layoutContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String idUserDevice = mContact.getIdUserDevice();
				String userName = mContact.getName();
				setAndGoToRoomFragment(idUserDevice, userName);

			}
		});

		return convertView;
	}

	/**
	 * Holds the view references looked up once per inflated row, so later binds skip findViewById.
	 */
	class ContactHolder {
		ImageView imgPlatform;
		RelativeLayout layoutContainer;
		TextView txtContactName
				, txtContactEmail;
		TextView txtContactIcon;
		TextView txtContactMessage;
        TextView txtTimeAgo;
		TextView txtNumMessagesUnread;
	}

	/**
	 * Puts the contact id, name, viaPush false and the fragment id into the arguments. It records
	 * the same id in ConstsTablet.ID_LAST_FRAGMENT before asking the hosting MainActivityTablet to
	 * switch content.
	 */
	public void setAndGoToRoomFragment(String idUserDevice,
                                       String userName) {

		Bundle oBundle = new Bundle();
		oBundle.putString("id_user_device", idUserDevice);
		oBundle.putString("userName", userName);
		oBundle.putBoolean("viaPush", false);
		oBundle.putString("id_fragment", "chat_main_fragment,roomFragment");

		ChatRoomFragmentTablet roomFragmentTablet = new ChatRoomFragmentTablet();
		roomFragmentTablet.setArguments(oBundle);

		ConstsTablet.ID_LAST_FRAGMENT = "chat_main_fragment,roomFragment";

		((MainActivityTablet) mContext).switchContent(roomFragmentTablet);
	}

}
