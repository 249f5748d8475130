/*
 * Finds the booking section id in the stored app configuration and passes it to
 * GetBookingUserInfoTask; the activity has no layout of its own. onCreate parses the
 * "fullNewJsonConfig" preference and takes the id of the first "categoriesNew" entry whose type is
 * "booking". It then starts the task against the reservations endpoint and finishes at once. A
 * config that fails to parse, or an id that is not a number, is logged and the activity finishes
 * without starting the task.
 */
package net.bridario.core.v2.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import net.bridario.core.v2.booking.asynctask.GetBookingUserInfoTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookingLoginActivity extends Activity{

    private SharedPreferences mPreferences;
    private Context mContext = this;
    
    /**
     * Stays 0 when no booking category is found.
     */
    private int bookingId = 0;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String fullNewJsonConfig = mPreferences.getString("fullNewJsonConfig", "");
        
        try {
            JSONObject json = new JSONObject(fullNewJsonConfig);
            
            if(json.has("categoriesNew")){
                JSONArray categorias = json.getJSONArray("categoriesNew");
                for (int i = 0; i < categorias.length(); i++) {
                    JSONObject categoria = categorias.getJSONObject(i);
                    String tipo = categoria.getString("type");
                    if(tipo.equals("booking")){
                        // Integer.valueOf throws NumberFormatException on a non-numeric id, and
                        // the catch below handles it.
                        bookingId = Integer.valueOf(categoria.getString("id"));
                        break;
                    }
                }
            }

            
        } catch (Exception e) {
            Log.e("BookingLoginActivity", "Unable to read booking config", e);
            finish();
            return;
        }
        
        
        new GetBookingUserInfoTask(BookingLoginActivity.this, bookingId).execute("https://www.backend.example/api/booking/getReservations");
        // Finishes right after starting the task, so the task carries on with this activity as the
        // context it was given.
        finish();
       
    }
}
