/*
 * Shows one video slide whose thumbnail is fetched from the Slid server for a URL passed in at
 * creation. When the host is a MainActivity, the URL sits in an editable field, and pressing Done
 * with different text reloads the thumbnail. In any other host, the thumbnail loads at once, and
 * tapping it opens the URL in another app. loadThumbnail hides the content behind a spinner while
 * Picasso downloads, and its success and error callbacks put the views back. getVideoURL reads the
 * field's current text, so it only works once onCreateView has run.
 */
package com.peltetro.slid_android_app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltetro.slid_android_app.custom_widgets.ClearableEditText;
import com.peltetro.slid_android_app.util.SlidUtils;
import com.peltetro.slid_android_app.util.ToastNotification;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class CardVideoSlideFragment extends Fragment {

	/**
	 * Argument key: newInstance stores the URL under it and onCreateView reads it back.
	 */
	public static final String VIDEO_URL = "VIDEO_URL";
	
	private ProgressBar progressBar;
	private EditText videoEditText;
	private ImageView videoThumbnail;
	private ImageView videoPlayIcon;
	private TextView videoTip;
	private ClearableEditText clearableEditText;
	private LinearLayout videoSlideMainContainer;
    private RelativeLayout videoThumbUrlContainer;

	/**
	 * Set only in onCreateView from the arguments; edits in the field do not change it, and both
	 * the Done check and the thumbnail click use it.
	 */
	private String videoUrl;
	
	/**
	 * Passing the URL through setArguments keeps it in a bundle that Android restores with the
	 * fragment when recreating it.
	 */
	public static CardVideoSlideFragment newInstance(String videoURL) {
		
		CardVideoSlideFragment slide = new CardVideoSlideFragment(); 
        Bundle extras = new Bundle(1);
		extras.putString(VIDEO_URL, videoURL);
		slide.setArguments(extras);
        
        return slide;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) {
		
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.card_video_slide, container, false);
		// Assumes creation through newInstance; without arguments getArguments returns null and
		// this line throws.
		videoUrl = getArguments().getString(VIDEO_URL);
		
		videoEditText = (EditText)rootView.findViewById(R.id.clearable_edit);
		clearableEditText = (ClearableEditText)rootView.findViewById(R.id.card_add_video);
		videoTip = (TextView)rootView.findViewById(R.id.card_add_video_tip);
		progressBar = (ProgressBar)rootView.findViewById(R.id.progress_bar);
		videoThumbnail = (ImageView)rootView.findViewById(R.id.video_thumbnail);
		videoPlayIcon = (ImageView)rootView.findViewById(R.id.video_play);
		videoSlideMainContainer = (LinearLayout)rootView.findViewById(R.id.card_add_video_container);
		videoThumbUrlContainer = (RelativeLayout)rootView.findViewById(R.id.video_thumb_url_container);
		
		// An empty or null URL in MainActivity shows the tip rather than sending a request.
		if(getActivity() instanceof MainActivity){
			videoEditText.setText(videoUrl);
			videoEditText.setOnEditorActionListener(keyboardImeActionListener);
			clearableEditText.setVisibility(View.VISIBLE);
			if(videoUrl == null || videoUrl.equals("")){
				videoTip.setVisibility(View.VISIBLE);				
			}
			else{
				loadThumbnail(videoUrl);
				videoTip.setVisibility(View.GONE);
			}
		}
		else{
			loadThumbnail(videoUrl);
		}
        
		return rootView;
    }

	/**
	 * Returns what is typed, which may differ from videoUrl; videoEditText is null before
	 * onCreateView.
	 */
	public String getVideoURL() throws Exception{
        return videoEditText.getText().toString();
	}
	
	TextView.OnEditorActionListener keyboardImeActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) { //handle DONE
                // Reloads only when the text differs from the URL the fragment was created with,
                // so pressing Done on the unchanged URL does nothing.
                if (!(videoEditText.getText().toString().equals(videoUrl))){
                	SlidUtils.hideKeyboard(getView());
                	loadThumbnail(videoEditText.getText().toString());
                }
            }
            // Returning false leaves the event unconsumed, so the default Done handling still
            // runs.
            return false;
        }
    };
    
    /**
     * The server renders the thumbnail from the video URL, passed encoded as a query parameter,
     * with the locale in the path. The UI switches to the spinner first; both callbacks restore it.
     */
    private void loadThumbnail(String url){
		// For url "a b" the request ends with the locale followed by "/getvideoimage?url=a%20b";
		// encoding keeps the URL's own "?" and "&" from splitting the query.
		String thumbnailURL = SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL + 
				  SlidProperties.CONTROLLERS_HOST + SlidProperties.CONTROLLERS_ENDPOINT +
				  SlidUtils.getLocale() + "/getvideoimage?url=" + Uri.encode(url);
		
		Picasso picasso = Picasso.with(getActivity());
		// Everything except the spinner is hidden until one of the callbacks runs.
		videoThumbUrlContainer.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		clearableEditText.setVisibility(View.GONE);
		videoTip.setVisibility(View.GONE);
		
		// Picasso resizes the image to 640 by 440 pixels before placing it in videoThumbnail.
		picasso.load(thumbnailURL).resize(640, 440).into(videoThumbnail, new Callback() {

	        @Override
	        public void onSuccess() {
	            progressBar.setVisibility(View.GONE);
	            videoSlideMainContainer.setBackgroundResource(R.color.black);
	            videoThumbnail.setVisibility(View.VISIBLE);
	            
	            // MainActivity only gets its field back; other hosts get the play icon and a tap
	            // handler instead.
	            if(getActivity() instanceof MainActivity){
					clearableEditText.setVisibility(View.VISIBLE);
				}
	            else{
	            	videoPlayIcon.setVisibility(View.VISIBLE);
		            videoThumbnail.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
			            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
			            	// FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing instance
			            	// of the handling activity in the task, if there is one.
			            	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			            	getActivity().startActivity(intent);
						}
		            });
	            }
	            
	            videoThumbUrlContainer.setVisibility(View.VISIBLE);
	        }

	        @Override
	        public void onError() {
	        	// On failure in MainActivity, the field is emptied, the cover drawable is restored
	        	// and the tip returns; the error toast shows in every host.
	        	videoThumbUrlContainer.setVisibility(View.VISIBLE);
	            videoThumbnail.setVisibility(View.GONE);
	            progressBar.setVisibility(View.GONE);
	            if(getActivity() instanceof MainActivity){
					videoEditText.setText("");
					videoSlideMainContainer.setBackgroundResource(R.drawable.cover_video);
					clearableEditText.setVisibility(View.VISIBLE);
					videoTip.setVisibility(View.VISIBLE);
				}
	            ToastNotification.showErrorMessage(getActivity(), R.string.error_incorrect_url);
	        }
	    });
    }
}
