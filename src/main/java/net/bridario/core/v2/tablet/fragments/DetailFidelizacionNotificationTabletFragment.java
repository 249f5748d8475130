package net.bridario.core.v2.tablet.fragments;

/**
 * The detail of a loyalty category's notification on a tablet: the same pane as the notification
 * detail.
 */
public class DetailFidelizacionNotificationTabletFragment extends DetailNotificationActivityTabletFragment {
}
