/*
 * Builds the custom popup shown for a map marker by filling one inflated view with details looked
 * up in a shared Marker-to-Posicion map. The constructor inflates the layout once and caches its
 * text views; each getInfoWindow call then rewrites that same view, so its contents always reflect
 * the last marker shown. Fields that are empty or the text "null" are hidden along with their
 * labels, so only filled-in details appear.
 */
package net.bridario.core.v2.model;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.Map;

import net.bridario.demoja5291id4767.R;

public class LocationInfoWindowsAdapter
        implements GoogleMap.InfoWindowAdapter {
    private final TextView descripcionUi;
    private final TextView emailUi;
    /**
     * Held as passed in, so markers the caller adds to this map later are found here; it may be
     * null.
     */
    private Map<Marker, Posicion> hashMapPosiciones;
    private final TextView lblEmail;
    private final TextView lblTelefono;
    private final TextView lblWeb;
    private final View mWindow;
    private final TextView telefonoUi;
    private final TextView titleUi;
    private final TextView webUi;

    public LocationInfoWindowsAdapter(Activity activity, Map<Marker, Posicion> hashMapPosiciones) {
        this.hashMapPosiciones = hashMapPosiciones;
        // Inflated once with no parent; this single view is reused for every marker.
        mWindow = activity.getLayoutInflater().inflate(R.layout.location_info_window, null);
        titleUi = mWindow.findViewById(R.id.liw_title);
        descripcionUi = mWindow.findViewById(R.id.liw_description);
        telefonoUi = mWindow.findViewById(R.id.liw_telefono);
        emailUi = mWindow.findViewById(R.id.liw_email);
        webUi = mWindow.findViewById(R.id.liw_web);
        lblTelefono = mWindow.findViewById(R.id.liw_lblTelefono);
        lblEmail = mWindow.findViewById(R.id.liw_lblEmail);
        lblWeb = mWindow.findViewById(R.id.liw_lblWeb);
    }

    /**
     * Not reached while getInfoWindow returns a view, which it does on every call, so the map
     * never asks for default-framed contents.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        String title = marker.getTitle();
        String descripcion = "";
        String email = "";
        String telefono = "";
        String web = "";
        Posicion posicionSelected = null;
        // Without the map, or for a marker missing from it, the marker's own title is kept and the
        // other details stay empty, so their rows are hidden.
        if (hashMapPosiciones != null) {
            posicionSelected = hashMapPosiciones.get(marker);
            if (posicionSelected != null) {
                title = posicionSelected.getmTitle();
                descripcion = posicionSelected.getmDescription();
                email = posicionSelected.getmEmail();
                telefono = posicionSelected.getmPhone();
                web = posicionSelected.getmWeb();
            }
        } else {
            mWindow.setVisibility(View.VISIBLE);
        }
        titleUi.setText(title);
        // Title and description hide only when empty; the contact rows below also hide on the
        // literal text "null", so a phone of "null" hides both its value and its label.
        if (TextUtils.isEmpty(title)) {
            titleUi.setVisibility(View.GONE);
        } else {
            titleUi.setVisibility(View.VISIBLE);
            titleUi.setText(title);
        }
        descripcionUi.setText(descripcion);
        if (TextUtils.isEmpty(descripcion)) {
            descripcionUi.setVisibility(View.GONE);
        } else {
            descripcionUi.setVisibility(View.VISIBLE);
            descripcionUi.setText(descripcion);
        }
        emailUi.setText(email);
        if (TextUtils.isEmpty(email) || "null".equals(email)) {
            emailUi.setVisibility(View.GONE);
            lblEmail.setVisibility(View.GONE);
        } else {
            emailUi.setVisibility(View.VISIBLE);
            lblEmail.setVisibility(View.VISIBLE);
            emailUi.setText(email);
        }
        telefonoUi.setText(telefono);
        if (TextUtils.isEmpty(telefono) || "null".equals(telefono)) {
            telefonoUi.setVisibility(View.GONE);
            lblTelefono.setVisibility(View.GONE);
        } else {
            telefonoUi.setVisibility(View.VISIBLE);
            lblTelefono.setVisibility(View.VISIBLE);
            telefonoUi.setText(telefono);
        }
        webUi.setText(web);
        if (TextUtils.isEmpty(web) || "null".equals(web)) {
            webUi.setVisibility(View.GONE);
            lblWeb.setVisibility(View.GONE);
        } else {
            webUi.setVisibility(View.VISIBLE);
            lblWeb.setVisibility(View.VISIBLE);
            webUi.setText(web);
        }
        return mWindow;
    }
}
