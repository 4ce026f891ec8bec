package com.peltetro.slid_android_app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.util.SlidUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * Fragment that handles the edit logo functionality
 */
public class CardLogoSlideFragment extends Fragment implements
		View.OnClickListener {

	//identifier for the idUser on the Bundle
	private static final String ID_USER     = "ID_USER";
	//identifier for the logo byte array on the Bundle
	private static final String LOGO        = "LOGO";
	//identifier for the logo cache id on the Bundle (contact logo)
	private static final String IMAGE_CACHE_ID = "image_cache_id";

	//the user id
	private int idUser;
	//logo byte array (user logo)
	private byte[] logo;
	//logo ImageView
	ImageView logoImage;
	//add logo TextView
	TextView addLogo;

	/**
	 * Method that creates a new instance of the CardLogoSlideFragment with an user logo
	 * @param idUser - user identifier
	 * @param logo - user logo byte array
	 * @return CardLogoSlideFragment instance
	 */
	public static final CardLogoSlideFragment newInstance(int idUser, byte[] logo) {
		CardLogoSlideFragment f = new CardLogoSlideFragment();
		// Only one of LOGO or IMAGE_CACHE_ID is ever stored; the size is just a capacity hint.
		Bundle b = new Bundle(2);
		b.putInt(ID_USER, idUser);
		b.putByteArray(LOGO, logo);
		f.setArguments(b);
		return f;
	}

	/**
	 * Method that creates a new instance of the CardLogoSlideFragment with a contact logo (cache id)
	 * @param idUser - user identifier
	 * @param imageCacheId - contact logo cache id
	 * @return CardLogoSlideFragment instance
	 */
	public static final CardLogoSlideFragment newInstance(int idUser, String imageCacheId) {
		CardLogoSlideFragment f = new CardLogoSlideFragment();
		Bundle b = new Bundle(2);
		b.putInt(ID_USER, idUser);
		b.putString(IMAGE_CACHE_ID, imageCacheId);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//get user identifier saved on the Bundle
		idUser = getArguments().getInt(ID_USER);

		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.card_logo_slide, container, false);

		logoImage = (ImageView) rootView.findViewById(R.id.contact_logo);
		addLogo = (TextView) rootView.findViewById(R.id.add_logo);

		// Behaviour depends on the host: MainActivity edits the user's own logo,
		// ContactCardActivity shows a contact's logo, and any other host shows nothing.
		if (getActivity() instanceof MainActivity) {
			UserDataSource user = new UserDataSource(getActivity());
			logo = user.getUserImages().getUserLogo();
			// A null or zero-length logo counts as "no logo" and shows the add-logo text instead.
			if (logo != null && logo.length != 0) {
				loadUserLogo();
				logoImage.setOnClickListener(this);
			} else {
				addLogo.setVisibility(TextView.VISIBLE);
				addLogo.setOnClickListener(this);
			} 
		} else if (getActivity() instanceof ContactCardActivity) {
			//if is contact card activity loads the contact logo using the image cache id
			loadContactLogo(getArguments().getString(IMAGE_CACHE_ID));
		}
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contact_logo:
		case R.id.add_logo:
			chooseImageOrCameraDialog dialog = new chooseImageOrCameraDialog();
			dialog.show(getChildFragmentManager(), "Slid");
			break;
		default:
			break;
		}

	}

	/**
	 * Method that loads the user logo passed by arguments.
	 */
	private void loadUserLogo() {
		// The database bytes only choose the branch above; the bitmap shown comes from the LOGO
		// argument. If that argument is absent, getByteArray returns null.
		logo = this.getArguments().getByteArray(LOGO);
		logoImage.setImageBitmap(SlidUtils.decodeSampledBitmapByteArray(logo, BaseActivity.screenWidth, 250));
	}
	
	/**
	 * Method that loads the contact logo passed by arguments
	 * @param imageCacheId - contact image cache id
	 */
	private void loadContactLogo(String imageCacheId) {
		// The cache id is part of the URL, so Picasso treats a new id as a new image. Path segment
		// 2 is used for the logo; the main slide uses 1 and 3.
		String thumbnailURL = SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL + SlidProperties.CONTROLLERS_HOST +
				SlidProperties.CONTROLLERS_ENDPOINT + SlidUtils.getLocale() +
				"/getimage/" + idUser + "/2?cache=" + imageCacheId;
		Picasso pic = Picasso.with(getActivity());
		// The callbacks are empty, so a failed download leaves the view as it was.
		pic.load(thumbnailURL).resize(640, 440).into(logoImage, new Callback() {

			@Override
			public void onSuccess() {
			}

			@Override
			public void onError() {
			}
		});
		
	}

	/**
	 * Acts on the logoImage and addLogo views of the fragment that shows it. Picker results go to
	 * the activity with request code SELECT_LOGO_REQUEST.
	 */
	public static class chooseImageOrCameraDialog extends DialogFragment {

		public chooseImageOrCameraDialog() {
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.choose_image_from)
			.setItems(R.array.logo_picker, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						try {

							Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// Any failure starting the camera, such as no camera app, is swallowed
							// and nothing happens.
							takePicture.putExtra(MediaStore.EXTRA_OUTPUT, SlidUtils.getOutputImageFile(getActivity()));
							getActivity().startActivityForResult( takePicture, BaseActivity.SELECT_LOGO_REQUEST);
						} catch (Exception e) { }
						break;
					case 1:
						Intent pickPhoto = new Intent(Intent.ACTION_PICK);
						pickPhoto.setType("image/*");
						getActivity().startActivityForResult(pickPhoto, BaseActivity.SELECT_LOGO_REQUEST);
						break;
					case 2:
						UserDataSource user = new UserDataSource(getActivity());
						// The previous bytes are copied to a static field of EditCardFragment
						// before the stored logo is nulled and saved.
						EditCardFragment.originalLogo = user.getUserImages().getUserLogo();
						user.getUserImages().setUserLogo(null);
						user.saveImages();
						CardLogoSlideFragment card = (CardLogoSlideFragment) getParentFragment();
						card.logoImage.setImageDrawable(null);
						card.addLogo.setVisibility(TextView.VISIBLE);
						// The add-logo text now offers a new logo.
						card.addLogo.setOnClickListener(card);
						break;
					} 
				}
			});
			return builder.create();
		}

	}
}
