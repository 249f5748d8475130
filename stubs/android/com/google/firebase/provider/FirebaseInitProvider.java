// Stand-in for Firebase's start-up (not served here): FirebaseInitProvider, the content provider that
// the Firebase library adds to an app's manifest. When the app starts it makes the instance-id token
// and, when the token is new, starts the app's INSTANCE_ID_EVENT service, whose onTokenRefresh can
// then keep it. It holds no data.
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        Context context = getContext();
        SharedPreferences prefs = context.getSharedPreferences("firebase_standin", Context.MODE_PRIVATE);
        String token = FirebaseInstanceId.getInstance().getToken();
        if (!token.equals(prefs.getString("token", null))) {
            prefs.edit().putString("token", token).commit();
            Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(context.getPackageName());
            for (ResolveInfo service : context.getPackageManager().queryIntentServices(event, 0)) {
                context.startService(new Intent(event).setClassName(service.serviceInfo.packageName, service.serviceInfo.name));
            }
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
