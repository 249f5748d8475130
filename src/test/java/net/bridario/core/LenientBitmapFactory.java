package net.bridario.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * Test set-up (robolectric.properties): Robolectric's image decoding throws on image data that it
 * can't read (SyncDialog's inline logo is cut short), where Android's BitmapFactory returns null.
 * This shadow gives null, as Android does.
 */
@Implements(BitmapFactory.class)
public class LenientBitmapFactory extends ShadowBitmapFactory {

    @Implementation
    protected static Bitmap decodeByteArray(byte[] data, int offset, int length) {
        return decodeByteArray(data, offset, length, null);
    }

    @Implementation
    protected static Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options opts) {
        try {
            return ShadowBitmapFactory.decodeByteArray(data, offset, length, opts);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
