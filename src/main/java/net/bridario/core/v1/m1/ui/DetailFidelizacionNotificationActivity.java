package net.bridario.core.v1.m1.ui;

/**
 * The detail of a loyalty category's notification, detail type 1: the same screen as the
 * notification detail of that type (AppConfigUtils.getFidelizationDetailClass picks it).
 */
public class DetailFidelizacionNotificationActivity extends DetailNotificationActivity {
}
