/*
 * Stores the scheduled-listener records as a single JSON object in a private app file. The object
 * maps each listener class name to a string holding that listener's extras as JSON text, or to an
 * empty string when it has none. Every change reads the whole file, edits the object and writes it
 * back, all inside a static lock shared by every instance, so read-modify-write cycles in one
 * process do not interleave. A missing file reads as an empty list, while an unreadable file reads
 * as null, and writes are then skipped.
 */
package com.ralnevan.sdk.wi;

import android.content.Context;
import android.util.Log;

import com.ralnevan.sdk.util.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmScheduler extends AbstractAlarmScheduler
{
    private static final String TAG = "com.xtidy.sdk.wi.AlarmScheduler";

    /**
     * File name inside the app's private files directory, shared by all instances.
     */
    private static String RUNNING_ALARM_LIST_FILE_NAME = "runningAlarmList";

    private final Context context;

    /**
     * Static rather than per instance, because different AlarmScheduler objects share the same
     * file.
     */
    private static final Object lock = new Object();

    public AlarmScheduler(final Context context)
    {
        super(context, TAG);
        this.context = context;
    }

    private JSONObject readListenerList()
    {
        try
        {
            final FileInputStream input = this.context.openFileInput(RUNNING_ALARM_LIST_FILE_NAME);
            int ch;
            final StringBuffer listenerListStr = new StringBuffer("");

            // Each byte read becomes one char, so the text matches what writeListenerList wrote
            // only for single-byte characters.
            while ((ch = input.read()) != -1)
            {
                listenerListStr.append((char) ch);
            }
            return new JSONObject(listenerListStr.toString());
        }
        catch (final FileNotFoundException fn)
        {
            Logger.w(TAG, "---- Listneres list file do not exist yet. ----" + fn);
            // A missing file on first use counts as an empty list, so the first persistListener
            // creates the file.
            return new JSONObject();
        }
        catch (final Exception e)
        {
            Logger.e(TAG, "---- Error while reading listeners list. ----");
            // Any other failure, including malformed JSON, returns null, which persistListener and
            // removeListener treat as "do not write".
            return null;
        }
    }

    private void writeListenerList(final JSONObject listeners)
    {
        try
        {
            final FileOutputStream output = this.context.openFileOutput(RUNNING_ALARM_LIST_FILE_NAME,
                                                                        Context.MODE_PRIVATE);

            // Converts the text with the platform default charset and replaces the whole file.
            output.write(listeners.toString().getBytes());
            output.flush();
            output.close();
        }
        catch (final Exception e)
        {
            Logger.e(TAG, "---- Error writing listener list ----");
        }
    }

    @Override
    protected Map<String, Map<String, String>> getListners()
    {
        // Holding the lock keeps a persist or remove from rewriting the file halfway through this
        // read.
        synchronized (lock)
        {
            final JSONObject listernersJSon = readListenerList();
            if (listernersJSon != null)
            {
                final Map<String, Map<String, String>> listners = new HashMap<String, Map<String, String>>();
                JSONObject extrasJson = null;

                // each listener's extras are stored as a JSON string; an empty string means no extras
                final Iterator<String> keys = listernersJSon.keys();
                while (keys.hasNext())
                {
                    final String key = keys.next();
                    Map<String, String> params = null;
                    try
                    {
                        final String extras = listernersJSon.getString(key);
                        // Example: {"a.B":"{\"k\":\"v\"}","c.D":""} yields a.B mapped to {k=v} and
                        // c.D mapped to null.
                        if ((extras != null) && (extras.length() != 0))
                        {
                            extrasJson = new JSONObject(extras);
                            // An extras object with no keys also leaves params as null rather than
                            // an empty map.
                            if (extrasJson.length() > 0)
                            {
                                params = new HashMap<String, String>();
                                final Iterator<String> innerKeys = extrasJson.keys();
                                while (innerKeys.hasNext())
                                {
                                    final String innerkey = innerKeys.next();
                                    params.put(innerkey, extrasJson.getString(innerkey));
                                }
                            }
                        }
                    }
                    catch (final JSONException je)
                    {
                        Logger.e("TAG", "Error while retireving listeners list.", je);
                    }

                    // Even when parsing failed, the key is still added with whatever was parsed so
                    // far, or null, so ensureAlive still reschedules that listener.
                    listners.put(key, params);
                }
                return listners;
            }
            return null;
        }
    }

    @Override
    protected void persistListener(final String listnerName, final Map<String, String> params)
    {
        synchronized (lock)
        {
            JSONObject listernersJSon = null;

            JSONObject extrasJson = null;
            if (params != null)
            {
                // Copies the map's entries into a JSON object, which is then stored below as text
                // inside the outer object.
                extrasJson = new JSONObject(params);
            }

            listernersJSon = readListenerList();
            if (listernersJSon != null)
            {
                try
                {
                    // The put replaces any earlier entry for the same class, so each class has at
                    // most one record.
                    listernersJSon.put(listnerName, extrasJson != null ? extrasJson.toString() : "");
                    writeListenerList(listernersJSon);
                }
                catch (final JSONException e)
                {
                    Log.e(TAG, "Error occured while persisting alarm. "
                                    + "Alarm Name: "
                                    + listnerName
                                    + " ,Alarm extra: "
                                    + params, e);
                }
            }
            else
            {
                Log.e(TAG, "Error occured while persisting alarm. " + "Couldn't read alarm listener list");
            }
        }
    }

    @Override
    protected void removeListener(final String listnerName)
    {
        synchronized (lock)
        {
            final JSONObject listernersJSon = readListenerList();
            if (listernersJSon != null)
            {
                // Removing a name that is not present leaves the object unchanged, but the file is
                // still rewritten.
                listernersJSon.remove(listnerName);
                writeListenerList(listernersJSon);
            }
        }
    }

    public boolean removeListenerList()
    {
        // Deletes only the stored list, not any alarms already set. Returns false when the file
        // did not exist or could not be deleted.
        return this.context.deleteFile(RUNNING_ALARM_LIST_FILE_NAME);
    }
}
