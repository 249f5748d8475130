/*
 * For each intent, on its worker thread, stores the application context and default preferences in
 * fields. It then queries the notifications provider for _id and closes the cursor without reading
 * any row. deleteImageFolder reads its folder name from the nameB preference, so it needs the
 * preferences field that onHandleIntent sets.
 */
package net.bridario.core.v1.commons.components;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

import net.bridario.core.v1.commons.components.provider.NotificationsContract;
import net.bridario.core.v1.commons.util.Debug;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.demoja5291id4767.R;

public class UpdateProcessorService extends IntentService {

    public SharedPreferences preferences;
    private Context mContext;

    public UpdateProcessorService() {

        super("UpdateProcessorService");
        Debug.Log("Iniciando UpdateProcessorService...");
    }

    /**
     * Runs the string resource R.string.rm_r_ followed by the folder path as a process through
     * Runtime.exec. This happens only when external storage is available and the folder exists,
     * and a failure to start the process is logged.
     */
    private void deleteImageFolder() {
        if (Utils.isExternalStorageAvailable(true)) {

            String folderName = preferences.getString("nameB", "");
            File folder = new File(Environment.getExternalStorageDirectory(), folderName);

            if (folder.exists()) {

                String command = getString(R.string.rm_r_) + folder.getPath();

                Runtime commandRuntime = Runtime.getRuntime();
                try {
                    commandRuntime.exec(command);
                    Debug.Log("Directorio de imagenes eliminado");
                } catch (Exception e) {
                    Debug.LogError(e);
                }
            }
        }
    }

    private void verifyDatabaseUpdate() {

        // The query result is discarded; the cursor is only closed.
        Cursor cursor = mContext.getContentResolver().query(NotificationsContract.Notifications.CONTENT_URI,
                new String[]{"_id"},
                null, //Selection
                null, //SelectionArgs
                null);

        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        //Obtenemos el contexto
        mContext = getApplicationContext();

        //Obtenemos los preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        verifyDatabaseUpdate();
    }

}
