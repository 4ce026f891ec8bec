/*
 * Shows a static map image of a place name. fillMap builds the marker and center query, sets the
 * size from screen width and density, and has Picasso load the map into this view. The bundled
 * default drawable shows while loading and on error. After that, tapping the view opens the same
 * location in any app that handles geo URIs.
 */
package com.peltetro.slid_android_app.custom_widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.peltetro.slid_android_app.BaseActivity;
import com.peltetro.slid_android_app.R;
import com.peltetro.slid_android_app.util.OnSingleClickListener;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GoogleMapsImage extends ImageView {

    protected static final String STATIC_MAP_API_ENDPOINT =
            "http://maps.google.com/maps/api/staticmap?key=YOUR_API_KEY&sensor=false&zoom=15&markers=size:mid%7Ccolor:red%7C";
    private String size = "320x1024";
    private String center = "Barcelona";
    private int scale = 1;
    private int mDefaultImage = R.drawable.mapadefault;
    private String mLocation;
    private Context context;

    public GoogleMapsImage(Context context) {
        super(context);
        this.context = context;
        setImageResource(mDefaultImage);
    }

    public GoogleMapsImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setImageResource(mDefaultImage);
    }

    public GoogleMapsImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setImageResource(mDefaultImage);
    }

    public void fillMap(String location){

        mLocation = location;
        try {
            // Marker location followed by the map center parameter
            center = URLEncoder.encode(mLocation, "UTF-8") + "&center=" + URLEncoder.encode(mLocation, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If encoding failed, center would keep its previous value, which at first is the
            // plain default.
            e.printStackTrace();
        }


        // The width is read from BaseActivity.screenWidth at call time, and the height stays at
        // 1024.
        size = BaseActivity.screenWidth + "x1024";
        // Any density above 1, such as 1.5 or 3, asks for the double-scale image.
        if (getResources().getDisplayMetrics().density > 1)
            scale = 2;

        loadGoogleImage();

        setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                // mLocation goes into the URI encoded and is read at click time.
                String geoLoct = "geo:0,0?q=" + Uri.encode(mLocation);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoLoct));
                // The intent starts only when an activity resolves it, so a device with no map app
                // does nothing on a tap.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                }
            }
        });
    }

    private void loadGoogleImage(){
        String url = STATIC_MAP_API_ENDPOINT + center + "&size=" + size + "&scale=" + scale;

        Picasso pic = Picasso.with(context);
        // Whatever size and scale were requested, the loaded bitmap is resized to 640x440 and
        // center-cropped.
        pic.load(url).resize(640,440).centerCrop().placeholder(mDefaultImage).error(mDefaultImage).into(this);
    }
}
