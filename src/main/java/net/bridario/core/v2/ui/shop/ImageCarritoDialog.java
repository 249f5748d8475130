/*
 * Opens a product's image full size from the URL in the extra "UrlImagen", and any tap on the
 * image closes the screen.
 */
package net.bridario.core.v2.ui.shop;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import net.bridario.demoja5291id4767.R;

/**
 * Shows a product's image (extra "UrlImagen") on its own; a tap closes it.
 */
public class ImageCarritoDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_image_carrito);
        ImageView image = (ImageView) findViewById(R.id.imageCarrito);
        ImageLoader imageLoader = ImageLoader.getInstance();
        // The image loader is a process-wide singleton; it is set up with default settings only if
        // no other screen has done so, since it must be initialised before displayImage.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
        imageLoader.displayImage(getIntent().getStringExtra("UrlImagen"), image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
