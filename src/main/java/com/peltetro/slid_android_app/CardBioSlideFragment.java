/*
 * Fragment that shows a bio text over a background image and behaves differently depending on its
 * host activity. The factory methods put the text, and optionally a contact id and image cache
 * value, into the arguments, which onCreateView reads back. Under MainActivity it shows the title,
 * makes the text editable and decodes the user's background from locally stored bytes. Under
 * ContactCardActivity it fetches the contact's background from the server with Picasso. getBioText
 * returns the current text and needs the view to exist.
 */
package com.peltetro.slid_android_app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.util.SlidUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class CardBioSlideFragment extends Fragment {
	
    public static final String CONTACT_BIO = "CONTACT_BIO";
    private ImageView backgroundBio;
    private static final String IMAGE_CACHE_ID = "image_cache_id";
    private static final String CONTACT_ID = "contact_id";
    private EditText bioText;

    /**
     * Stores only the bio, which is enough for the MainActivity path, since that path reads
     * neither the id nor the cache value.
     */
    public static final CardBioSlideFragment newInstance(String text)
    {
        CardBioSlideFragment f = new CardBioSlideFragment();
        Bundle bundle = new Bundle(1);
        bundle.putString(CONTACT_BIO, text);
        f.setArguments(bundle);
        return f;
    }
    
    /**
     * The Bundle size is only a starting capacity and the bundle grows to hold all three entries.
     * A null contactId throws when unboxed for putInt.
     */
    public static final CardBioSlideFragment newInstance(String contactBio, final Integer contactId, String imageCacheId)
    {
        CardBioSlideFragment f = new CardBioSlideFragment();
        Bundle bundle = new Bundle(2);
        bundle.putString(CONTACT_BIO, contactBio);
        bundle.putString(IMAGE_CACHE_ID, imageCacheId);
        bundle.putInt(CONTACT_ID, contactId);
        f.setArguments(bundle);
        return f;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
    	String contactBio = getArguments().getString(CONTACT_BIO);
    	ViewGroup rootView = (ViewGroup) inflater.inflate(
    			R.layout.card_bio_slide, container, false);
				
		backgroundBio = (ImageView)rootView.findViewById(R.id.bio_slide_background);
		bioText = (EditText)rootView.findViewById(R.id.contact_bio_text);
		bioText.setText(contactBio);
		
		// Any other host shows only the text, with no background and the field state set in the
		// layout.
		if(getActivity() instanceof MainActivity){
			rootView.findViewById(R.id.bio_slide_title).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.bio_slide_title_line).setVisibility(View.VISIBLE);
			bioText.setEnabled(true);
			loadUserBackgroundBio();
		}
		else if(getActivity() instanceof ContactCardActivity)
			loadContactBackgroundBio(this.getArguments().getInt(CONTACT_ID), this.getArguments().getString(IMAGE_CACHE_ID));
		
        return rootView;
    }
    
	/**
	 * bioText is assigned in onCreateView, so calling this earlier throws a NullPointerException.
	 */
	public String getBioText() throws Exception{
		return bioText.getText().toString();
	}    
	
	
    private void loadContactBackgroundBio(Integer contactId, String imageCacheId){
     	// The cache query value changes the URL when the contact's image changes, so Picasso does
     	// not reuse an older cached copy.
     	final String thumbnailURL = SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL + SlidProperties.CONTROLLERS_HOST + SlidProperties.CONTROLLERS_ENDPOINT +
     			SlidUtils.getLocale() + "/getimage/" + contactId + "/3?cache=" + imageCacheId;
     	
     	Picasso pic = Picasso.with(getActivity());
     	pic.load(thumbnailURL)
     	.resize(640,440)
     	.into(backgroundBio, new Callback(){
     		@Override
     		public void onSuccess() {}   	
     		@Override
     		public void onError() {}
     	});
    }
    
    private void loadUserBackgroundBio(){
    	UserDataSource user = new UserDataSource(getActivity());
		byte[] userBackgroundBio = user.getUserImages().getUserBg();
		// Null or empty bytes leave the layout background. Otherwise the bytes are decoded at a
		// target of screenWidth by 250 pixels.
		if(userBackgroundBio != null && userBackgroundBio.length > 0){
			backgroundBio.setImageBitmap(SlidUtils.decodeSampledBitmapByteArray(userBackgroundBio, BaseActivity.screenWidth, 250));
		}
    }
}
