package net.bridario.core.v1.commons.model;

import net.bridario.core.v2.geomarketing.AlertFilter;

/**
 * The selection, its arguments and the sort order with which a list queries the notifications
 * provider. Serializable (through AlertFilter), so it is put into an Intent or Bundle.
 */
public class NotificationFilter extends AlertFilter {

	private static final long serialVersionUID = 1L;
}
