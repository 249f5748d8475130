/*
 * Sends debug messages to logcat and, when DEBUG_MODE is on, appends timestamped lines to a text
 * file on external storage. Log(message) writes to logcat under the default tag, then forwards to
 * Log(tag, message), which only in debug mode calls registry_log. registry_log appends to the file
 * from getLogFileReference and echoes the line to logcat at info level. LogError turns an
 * exception into a message with its stack trace and routes it through Log. getLog reads the file
 * back as HTML with <br> line breaks and can delete it.
 */
package net.bridario.core.v1.commons.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Debug {

    private static final String LOG_DIRECTORY_NAME = "AppACME/Log";
    private static final String LOG_FILE_NAME = "app_log.txt";
    public static final String DEFAULT_DEBUG_TAG = "appcore";
    /**
     * Static boolean, so false until set; until then only logcat receives messages.
     */
    public static boolean DEBUG_MODE;

    /**
     * Both Log methods are static synchronized and lock on the class, so file appends from
     * different threads run one at a time.
     */
    public static synchronized void Log(String message) {
        Log.d(DEFAULT_DEBUG_TAG, message);
        Log(DEFAULT_DEBUG_TAG, message);
    }

    public static synchronized void Log(String tag, String message) {
        if (DEBUG_MODE) registry_log(tag, message);

    }

    /**
     * The message holds a header, e.getMessage() (printed as "null" when there is none) and the
     * full stack trace prefixed with a space. It is logged through Log(String), so it reaches the
     * file only in debug mode.
     */
    public static void LogError(Exception e) {
        //Definicion de variables
        StringWriter errors = new StringWriter();
        PrintWriter pw = new PrintWriter(errors);
        e.printStackTrace(pw);
        String StackTrace = " " + errors.toString();

        //Se construye el mensaje final
        StringBuilder buf = new StringBuilder();
        buf.append("Se ha producido un error\n\n");
        buf.append("Mensaje de error: " + e.getMessage() + "\n");
        buf.append("StackTrace del error: " + StackTrace);

        //Se cierran los writers para liberar los recursos
        try {
            errors.close();
            pw.close();
        } catch (Exception ignore) {
        }
        Log(buf.toString());
    }

    /**
     * Obtiene el log de la aplicacion
     * Si existe el archivo en la ubicación especificada, devuelve el log y
     * (opcionalmente) lo borra
     */
    public static String getLog(boolean erasePreviousLog) {
        // Returns "" when storage is unavailable, the file cannot be made, it is empty, or reading
        // fails; on a read failure the file is kept. Each line gets a trailing <br>, so lines "a"
        // and "b" give "a<br>b<br>".
        boolean hasErrors = false;
        StringBuffer buf = new StringBuffer();
        String html = "";

        File f = getLogFileReference();
        if (f == null) return html;
        // getLogFileReference creates a missing file, so the first call on a fresh device returns
        // "" through this length check.
        if (f.length() <= 0) return html;

        BufferedReader reader = null;

        String line;
        try {
            reader = new BufferedReader(new FileReader(f));
            while ((line = reader.readLine()) != null) {
                buf.append(line);
                buf.append("<br>");
            }
        } catch (Exception e1) {
            hasErrors = true;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
        }

        if (hasErrors == false) {
            html = buf.toString();
            if (erasePreviousLog) f.delete();
        }

        return html;
    }

    /**
     * Resolves AppACME/Log/app_log.txt under external storage and creates the folder and file when
     * missing. Returns null if storage is unavailable, mkdirs throws SecurityException, or file
     * creation throws IOException.
     */
    private static File getLogFileReference() {
        if (Utils.isExternalStorageAvailable(true) == false) return null;

        File f = null;
        File path = null;

        // Localización del archivo de log
        path = new File(Environment.getExternalStorageDirectory(), LOG_DIRECTORY_NAME);
        if (path.exists() == false) {
            try {
                path.mkdirs();
            } catch (SecurityException se) {
                return null;
            }
        }
        // Referencia al archivo de log, creándolo si no existe
        f = new File(path, LOG_FILE_NAME);
        if (f.exists() == false) {
            try {
                f.createNewFile();
            } catch (IOException ioe1) {
                return null;
            }
        }

        return f;
    }

    /**
     * Builds one line as "dd/MM/yyyy HH:mm:ss message\n" and opens the file in append mode so
     * earlier entries are kept. The bytes use the platform default charset. The tag reaches only
     * logcat, not the file. Write errors are printed and skipped, and the logcat line is sent
     * whether or not the file write succeeded.
     */
    private static void registry_log(String tag, String message) {
        StringBuffer outputLog = new StringBuffer();
        // adjuntar hora al texto de salida
        outputLog.append(TimeUtil.formatTimeString(Calendar.getInstance().getTimeInMillis(), TimeUtil.SHORT_FULL_DATE_FORMAT));
        // adjuntar texto a la información de registro de salida
        outputLog.append(" " + message + "\n");
        // si hay un archivo disponible, escriba el registro en el archivo

        File f = getLogFileReference();
        if (f != null) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(f, true);
                fos.write(outputLog.toString().getBytes());
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                }
            }
        }

        // Muestra un mensaje en la consola de logcat
        android.util.Log.i(tag, outputLog.toString());
    }

    public static class TimeUtil {

        /**
         * Tipo de formato de cadena de tiempo
         */
        public static final int ONLY_TIME_FORMAT = 1;
        public static final int ONLY_DATE_FORMAT = 2;
        public static final int LONG_FULL_DATE_FORMAT = 3;
        public static final int SHORT_FULL_DATE_FORMAT = 4;

        /**
         * Muestra un valor numérico de temporizador como una cadena de temporizador, sujeto a tipo
         */
        public static String formatTimeString(long time, int FormatType) {
            Date d = new Date(time);
            String format;

            switch (FormatType) {
                case ONLY_TIME_FORMAT:
                    format = "HH:mm:ss";
                    break;
                case ONLY_DATE_FORMAT:
                    format = "dd/MM/yyyy";
                    break;
                case LONG_FULL_DATE_FORMAT:
                    format = "EEE, d MMM yyyy HH:mm:ss";
                    break;
                case SHORT_FULL_DATE_FORMAT:
                    format = "dd/MM/yyyy HH:mm:ss";
                    break;
                default:
                    format = "dd/MM/yyyy HH:mm:ss";
                    break;
            }

            // A new formatter on each call means no SimpleDateFormat instance, which is not
            // thread-safe, is shared between callers.
            SimpleDateFormat sdf = new SimpleDateFormat(format);

            sdf.format(d);
            return sdf.format(d);
        }
    }
}
