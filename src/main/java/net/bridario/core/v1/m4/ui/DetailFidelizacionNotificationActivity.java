package net.bridario.core.v1.m4.ui;

/**
 * The detail of a loyalty category's notification, detail type 4: the same screen as the
 * notification detail of that type (AppConfigUtils.getFidelizationDetailClass picks it).
 */
public class DetailFidelizacionNotificationActivity extends DetailNotificationActivity {
}
