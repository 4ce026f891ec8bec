/*
 * One intro page whose image and captions depend on a page number passed in through the fragment
 * arguments: create stores the number, onCreate reads it back, and onCreateView picks the content
 * from it.
 */
package com.peltetro.slid_android_app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WelcomeSlideFragment extends Fragment {

    public static final String ARG_PAGE = "page";
    private int mPageNumber;

    private TextView text0, text1;

    public static WelcomeSlideFragment create(int pageNumber) {
        WelcomeSlideFragment fragment = new WelcomeSlideFragment();

        Bundle args = new Bundle();
        // Keeping the number in the arguments bundle rather than only in a field lets onCreate
        // read it again when the framework recreates the fragment.
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPageNumber = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(
                R.layout.fragment_welcome_slide_item, container, false);

        ImageView image = (ImageView) rootView.findViewById(R.id.welcome_image);

        text0 = (TextView) rootView.findViewById(R.id.welcome_text_0);
        text1 = (TextView) rootView.findViewById(R.id.welcome_text_1);

        assert rootView != null;

        // Page 1 shows the second image and both captions; any other number, such as 0, falls to
        // default and shows the first image with both captions hidden.
        switch (mPageNumber) {
            default:
                image.setImageResource(R.drawable.welcome_img_01);
                text0.setVisibility(View.GONE);
                text1.setVisibility(View.GONE);
                break;
            case 1:
                image.setImageResource(R.drawable.welcome_img_02);
                text1.setVisibility(View.VISIBLE);
                text0.setVisibility(View.VISIBLE);
                break;
        }

        return rootView;
    }

    public int getPageNumber() {
        return mPageNumber;
    }
}
