/*
 * Profile card fragment: it fills the user's name, position, company and city from the stored
 * profile, hiding each optional line that is empty, and shows the stored avatar and background
 * images when their blobs are present. Its play button stops sound listening and plays the user's
 * id as an encoded sound on a NotifyingThread. The hosting activity is registered as that thread's
 * completion listener, and restorePlayIcon is the public hook for switching the icon back
 * afterwards.
 */
package com.peltetro.slid_android_app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.peltetro.slid_android_app.custom_widgets.CustomFontTextView;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.database.entities.UserProfile;
import com.peltetro.slid_android_app.util.IThreadCompleteListener;
import com.peltetro.slid_android_app.util.NotifyingThread;
import com.peltetro.slid_android_app.util.OnSingleClickListener;
import com.peltetro.slid_android_app.util.SlidUtils;

public class SlidFragment extends Fragment {
    /**
     * Control widgets
     */
    private ImageView avatar;
    private ImageView background;
    private ImageView blurredBackground;
    private CustomFontTextView name;
    private CustomFontTextView name2;
    private CustomFontTextView avatarText;
    private CustomFontTextView job;
    private CustomFontTextView company;
    private CustomFontTextView city;
    private ImageButton playSound;
    private ImageView playSoundBg;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container; the fragment framework attaches the returned
        // view.
        View rootView = inflater.inflate(R.layout.fragment_slid, container, false);

        // Get controls
        avatar = (ImageView) rootView.findViewById(R.id.slid_user_image);
        background = (ImageView) rootView.findViewById(R.id.slid_background);
        blurredBackground = (ImageView) rootView.findViewById(R.id.background_image);
        avatarText = (CustomFontTextView) rootView.findViewById(R.id.slid_user_image_text);
        name = (CustomFontTextView) rootView.findViewById(R.id.slid_user_name);
        name2 = (CustomFontTextView) rootView.findViewById(R.id.slid_name);
        job = (CustomFontTextView) rootView.findViewById(R.id.slid_user_job);
        company = (CustomFontTextView) rootView.findViewById(R.id.slid_user_company);
        city = (CustomFontTextView) rootView.findViewById(R.id.slid_user_city);

        // sound buttons
        playSound = (ImageButton) rootView.findViewById(R.id.slid_play_sound);
        playSoundBg = (ImageView) rootView.findViewById(R.id.slid_play_sound_bg);

        // Assign listeners
        playSound.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // A fresh data source is created on each click to read the current account.
                UserDataSource uds = new UserDataSource(getActivity());

                // Animate
                Animation rotateAnimation = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.rotate_play_sound_bg);
                // The background ring animation starts before playback.
                playSoundBg.startAnimation(rotateAnimation);

                // Get user id
                String uid = String.format("%09d", Integer.parseInt(uds.getUserAccount().getUserId()));

                // first stop listening
                ((BaseActivity) getActivity().getApplicationContext()).getSoundUtils().doListen(false);

                // Change play icon to playing
                playSound.setImageResource(R.drawable.ic_playing_sound);

                // Now play the encoded sound string
                NotifyingThread playSoundThread = ((BaseActivity) getActivity().getApplicationContext()).getSoundUtils()
                        .playEncodedString(uid);

                // The hosting activity must implement IThreadCompleteListener, since it is cast to
                // that type here; it is registered before start().
                playSoundThread.addListener((IThreadCompleteListener) getActivity());
                playSoundThread.start();
            }
        });

        // Load user data
        loadUserData();

        // Load user images
        loadUserImages();

        return rootView;
    }

    /**
     * A default blurred background is set first, then the same view is passed to
     * SlidUtils.loadUserBlurredBackground. Position, company and city are each shown only when
     * their string is non-empty, otherwise hidden with GONE.
     */
    private void loadUserData() {

        // Get new connection
        UserDataSource uds = new UserDataSource(getActivity());

        // Get profile
        UserProfile userProfile = uds.getUserProfile();

        // Assign default blurred background
        blurredBackground.setImageBitmap(BaseActivity.getDefaultBlurredBg());

        // Load user blurred background
        SlidUtils.loadUserBlurredBackground(blurredBackground);

        // Assign the name
        name.setText(userProfile.getUserName());
        name2.setText(userProfile.getUserName());
        // The avatar placeholder text is the first character of the name, which requires a
        // non-empty name.
        avatarText.setText(userProfile.getUserName().substring(0, 1));

        // Assign position
        if (!userProfile.getUserPosition().equals("")) {
            // GONE, unlike INVISIBLE, also frees the line's space in the layout.
            job.setText(userProfile.getUserPosition());
        } else {
            job.setVisibility(View.GONE);
        }

        // Assign company
        if (!userProfile.getUserCompany().equals("")) {
            company.setText(userProfile.getUserCompany());
        } else {
            company.setVisibility(View.GONE);
        }

        // Assign city
        if (!userProfile.getUserCity().equals("")) {
            city.setText(userProfile.getUserCity());
        } else {
            city.setVisibility(View.GONE);
        }
    }

    /**
     * Both blobs come from the stored user images, and each one is used only when it is non-null
     * and non-empty.
     */
    private void loadUserImages() {
        byte[] image;
        byte[] bg;

        // Get new connection
        UserDataSource uds = new UserDataSource(getActivity());

        // Get BLOBS
        image = uds.getUserImages().getUserAvatar();
        bg = uds.getUserImages().getUserBg();

        // Load user avatar
        if (image != null && image.length > 0) {
            // Assign avatar
            avatar.setVisibility(View.VISIBLE);
            // With an avatar, the initial letter is made INVISIBLE; without one, the letter stays
            // and the image view keeps its layout state.
            avatarText.setVisibility(View.INVISIBLE);
            // Decoded down-sampled toward 100 by 100.
            avatar.setImageBitmap(SlidUtils.decodeSampledBitmapByteArray(image, 100, 100));
        }

        // Load background
        if (bg != null && bg.length > 0) {
            // Decoded down-sampled toward the screen width and a height of 250.
            background.setImageBitmap(SlidUtils.decodeSampledBitmapByteArray(bg, BaseActivity.screenWidth, 250));
        }
    }

    /**
     * Posts the icon change to the UI thread, so it can be called from any thread, such as the one
     * that finished playback.
     */
    public void restorePlayIcon() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Change play icon avatar to play
                playSound.setImageResource(R.drawable.ic_play_sound);
            }
        });
    }
}
