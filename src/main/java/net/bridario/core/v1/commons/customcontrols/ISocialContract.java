package net.bridario.core.v1.commons.customcontrols;

import android.content.Context;

/**
 * What a social network's share control does: set itself up for its host, tell whether a session
 * is open, sign in and publish, or publish with the open session.
 */
public interface ISocialContract {

	void init(Object... params);

	boolean isSessionValid();

	void LogInAndPublish(IWallPost wallEntry, String idVersionCode, String idPush, Context context);

	void publishOnWall(IWallPost wallEntry, String idVersionCode, String idPush, Context context);
}
