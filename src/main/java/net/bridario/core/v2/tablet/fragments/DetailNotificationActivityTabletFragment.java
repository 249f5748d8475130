/*
 * Inflates the tablet detail layout and lets DetailNotificationActivity's static helpers fill it
 * for the notification passed in the arguments. When the notification's category has comments, it
 * adds a ComentariosTabletFragment as a child. Results from activities started here go to the same
 * helper class's share handler.
 */
package net.bridario.core.v2.tablet.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.bridario.core.v1.commons.customcontrols.FacebookTextView;
import net.bridario.core.v1.commons.model.NotificationBase;
import net.bridario.core.v1.m1.ui.DetailNotificationActivity;
import net.bridario.demoja5291id4767.R;

/**
 * A notification's detail on a tablet, in MainActivityTablet's content pane: the phone's detail
 * (DetailNotificationActivity.showNotification) for the notification in the arguments
 * ("com.bridario.puublix2.extra.notification"), with ComentariosTabletFragment for the comments.
 */
public class DetailNotificationActivityTabletFragment extends Fragment {

    /**
     * Kept from onCreateView so that onActivityResult can pass the same notification and root view
     * to the share handler.
     */
    private NotificationBase mNotification;
    private View mRoot;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.detail_notification_tablet, container, false);
        // The arguments must exist and must hold the notification under
        // DetailNotificationActivity.EXTRA_NOTIFICATION.
        mNotification = getArguments().getParcelable(DetailNotificationActivity.EXTRA_NOTIFICATION);
        DetailNotificationActivity.showNotification(getActivity(), mRoot, mNotification, this);
        // On recreation, the child fragment manager restores the comments fragment itself, so
        // adding it only when savedInstanceState is null avoids a second copy.
        if (savedInstanceState == null && DetailNotificationActivity.hasComments(DetailNotificationActivity.categoryOf(getActivity(), mNotification))) {
            ComentariosTabletFragment comments = new ComentariosTabletFragment();
            Bundle args = new Bundle();
            // The comments fragment is told which notification it belongs to through its id under
            // "idNotification".
            args.putString("idNotification", mNotification.get_id());
            comments.setArguments(args);
            getChildFragmentManager().beginTransaction().add(R.id.commentsContainer, comments).commit();
        }
        return mRoot;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook button view is looked up again at this point.
        DetailNotificationActivity.onShareResult(getActivity(), (FacebookTextView) mRoot.findViewById(R.id.btnFacebook),
                mNotification, requestCode, resultCode, data);
    }
}
