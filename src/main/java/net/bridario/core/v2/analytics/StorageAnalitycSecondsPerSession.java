package net.bridario.core.v2.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * @desc Hilo encargado de almacernar en SharedPrefences el tiempo en segundos que se lleva con la applicacion abierta
 */
public class StorageAnalitycSecondsPerSession extends Thread{

    /**
     * Tick length in milliseconds. run adds 5 seconds per tick to match it, so changing one means
     * changing the other.
     */
    public static final int DELAY = 5000;
    public static final int DELAY_TILL_CHECKOUT = 1000;
    public Context context;
    public int seconds ;
    private volatile boolean isAlive;
    private SharedPreferences preferences;



    public StorageAnalitycSecondsPerSession(Context context){
        this.context = context;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        //empezamos usando el tiempo almacendo
        seconds = preferences.getInt("saved_seconds",0);
        this.isAlive = true;
    }
    /**
     * The loop checks the flag only after the current sleep ends, so one more save can happen
     * after this call.
     */
    public void killThread(){
        isAlive = false;
    }

    @Override
    public void run() {
        while(isAlive){
            try {
                sleep(DELAY);
                // The stored value is reread on every tick, so a reset to 0 by OpenAppTask or
                // CloseAppTask is picked up. For example, 0 becomes 5 on the next tick and 20
                // becomes 25.
                seconds = preferences.getInt("saved_seconds",0);
                seconds += 5;

                //guardamos en preferences
                saveSeconds();

            } catch (InterruptedException e) {
                // An interrupt only cuts the current sleep short. The loop keeps going until
                // killThread is called.
                e.printStackTrace();
            }
        }
    }

    /**
     * Metodo para almacenar el tiempo de la clase en SharedPreferences
     */
    public void saveSeconds() {
        preferences.edit().putInt("saved_seconds",seconds).commit();
    }

}
