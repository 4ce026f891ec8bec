package com.peltetro.slid_android_app;

import android.app.Activity;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.util.SlidUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Fragment that handles the edit image, background and name
 */
public class CardMainSlideFragment extends Fragment implements
		View.OnClickListener {

	//identifier for the idUser on the Bundle
	private static final String ID_USER   = "id_user";
	//identifier for the card info saved on the Bundle
	private static final String INFO_CARD = "info_card";
	//identifier for the is contact boolean on the bundle
	private static final String IS_CONTACT = "is_contact";

	//the user id
	private int idUser;

	//Image for user profile or contact profile (on card)
	ImageView cardImage;
	//Image for TextView to display user name's initial on card
	TextView userImageText;
	//Image for user's or contact's card background display
	ImageView background;
	//Image for contact's note icon
	private ImageView contactNote;

	//Callback for contact's note click action
	onContactNoteClickListener mCallback;

	/**
	 * Method that creates a new instance of CardMainSlideFragment
	 * @param idUser - user identifier
	 * @param infoCard - array of string containing the info for the user name, job, company and city
	 * @return CardMainSlideFragment instance
	 */
	public static final CardMainSlideFragment newInstance(int idUser, ArrayList<String> infoCard) {
		CardMainSlideFragment f = new CardMainSlideFragment();
		// No IS_CONTACT entry is stored. onCreateView treats a bundle of two or fewer entries as a
		// contact and makes the note icon clickable.
		Bundle b = new Bundle(2);
		b.putInt(ID_USER, idUser);
		b.putStringArrayList(INFO_CARD, infoCard);
		f.setArguments(b);
		return f;
	}

	public static final CardMainSlideFragment newInstance(int idUser, ArrayList<String> infoCard, boolean isContact) {
		CardMainSlideFragment f = new CardMainSlideFragment();
		Bundle b = new Bundle(3);
		b.putInt(ID_USER, idUser);
		b.putStringArrayList(INFO_CARD, infoCard);
		b.putBoolean(IS_CONTACT, isContact);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//get array of string containing the info for the user name, job, company and city saved on the Bundle
		ArrayList<String> infoContact = this.getArguments().getStringArrayList(INFO_CARD);
		idUser = this.getArguments().getInt(ID_USER);

		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.card_main_slide, container, false);

		//instantiate name, job, company and city info and set them
		TextView contactName = (TextView) rootView.findViewById(R.id.contact_name);
		TextView contactJob = (TextView) rootView.findViewById(R.id.contact_job);
		TextView contactCompany = (TextView) rootView.findViewById(R.id.contact_company);
		TextView contactCity = (TextView) rootView.findViewById(R.id.contact_city);
		cardImage = (ImageView) rootView.findViewById(R.id.contact_image);
		contactNote = (ImageView) rootView.findViewById(R.id.contact_card_note);
		userImageText = (TextView) rootView.findViewById(R.id.contact_image_text);
		ImageView editImage = (ImageView) rootView.findViewById(R.id.edit_user_image);
		ImageView editBackground = (ImageView) rootView.findViewById(R.id.edit_user_background);
		background = (ImageView) rootView.findViewById(R.id.main_slide_background);

		// infoCard must hold name, job, company and city at indexes 0–3. Inside
		// ContactCardActivity, index 4 must also hold the image cache id, or get() throws.
		contactName.setText(infoContact.get(0));
		contactJob.setText(infoContact.get(1));
		// append keeps any text these views already carry from the layout instead of replacing it.
		contactCompany.append(infoContact.get(2));
		contactCity.append(infoContact.get(3));
		try {
			// substring throws on an empty or null name. The exception is swallowed and the
			// initial stays unset.
			userImageText.setText(infoContact.get(0).substring(0, 1));
		} catch (Exception e) {}

		if (getActivity() instanceof ContactCardActivity) {
			//if is contact card activity loads the contact images using the image cache id
			loadContactImages(infoContact.get(4));
			// Only an explicit IS_CONTACT of false hides the note icon.
			if (this.getArguments().size() <= 2 || this.getArguments().getBoolean(IS_CONTACT))
				contactNote.setOnClickListener(this);
			else
				contactNote.setVisibility(View.GONE);
		} else if (getActivity() instanceof MainActivity) {
			// The user's own card: the note is hidden, and the image and background become
			// tappable editors.
			contactNote.setVisibility(View.GONE);
			this.loadUserImages();
			editImage.setVisibility(View.VISIBLE);
			editBackground.setVisibility(View.VISIBLE);
			RelativeLayout imageLayout = (RelativeLayout) rootView.findViewById(R.id.contact_image_container);
			imageLayout.setOnClickListener(this);
			background.setOnClickListener(this);
		}
		return rootView;
	}

	// Container Activity must implement this interface
	public interface onContactNoteClickListener {
		public void onContactNoteClick();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// Every host, MainActivity included, must implement the listener, or attaching fails.
			mCallback = (onContactNoteClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement onContactNoteClickListener");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_slide_background:
			//open dialog
			chooseImageOrCameraDialog backgroundDialog = new chooseImageOrCameraDialog(R.array.background_picker, BaseActivity.SELECT_BACKGROUND_REQUEST);
			backgroundDialog.show(getChildFragmentManager(), "Background");
			break;

		case R.id.contact_image_container:
			//open dialog
			chooseImageOrCameraDialog imageDialog = new chooseImageOrCameraDialog(R.array.image_picker, BaseActivity.SELECT_AVATAR_REQUEST);
			imageDialog.show(getChildFragmentManager(), "Slid");
			break;
		case R.id.contact_card_note:
			//notify the container activity
			mCallback.onContactNoteClick();
			break;
		}
	}

	/**
	 * Method that loads contact image and background from network using the image cache id given
	 * @param imageCacheId - cache id of the image that will be loaded
	 */
	private void loadContactImages(String imageCacheId) {
		// Segment 1 is the card image and segment 3 the background. Both use the same cache id.
		String thumbnailURL = SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL + SlidProperties.CONTROLLERS_HOST +
				SlidProperties.CONTROLLERS_ENDPOINT + SlidUtils.getLocale() +
				"/getimage/" + idUser + "/1?cache=" + imageCacheId;
		Picasso pic = Picasso.with(getActivity());
		pic.load(thumbnailURL).into(cardImage, new Callback() {

			@Override
			public void onSuccess() {
				// The initial letter is hidden only once the image has loaded. On error it stays
				// visible.
				cardImage.setVisibility(ImageView.VISIBLE);
				userImageText.setVisibility(TextView.INVISIBLE);
			}

			@Override
			public void onError() {
			}
		});
		thumbnailURL = SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL + SlidProperties.CONTROLLERS_HOST +
				SlidProperties.CONTROLLERS_ENDPOINT + SlidUtils.getLocale() +
				"/getimage/" + idUser + "/3?cache=" + imageCacheId;
		Picasso back = Picasso.with(getActivity());
		back.load(thumbnailURL).resize(640, 440).into(background, new Callback() {

			@Override
			public void onSuccess() {
			}

			@Override
			public void onError() {
			}
		});

	}

	/**
	 * Method that loads the user image and background from the local database
	 */
	private void loadUserImages() {
		UserDataSource uds = new UserDataSource(getActivity());
		byte[] image = uds.getUserImages().getUserAvatar();
		byte[] bg = uds.getUserImages().getUserBg();
		// Null or empty arrays leave the initial letter and the layout's background in place. The
		// avatar is decoded at about 100x100.
		if (image != null && image.length > 0) {
			cardImage.setVisibility(ImageView.VISIBLE);
			userImageText.setVisibility(TextView.INVISIBLE);
			cardImage.setImageBitmap(SlidUtils.decodeSampledBitmapByteArray(image, 100, 100));
		}
		if (bg != null && bg.length > 0) {
			// The background is decoded to screen width by 250 to keep the bitmap small.
			background.setImageBitmap(SlidUtils.decodeSampledBitmapByteArray(bg, BaseActivity.screenWidth, 250));
		}
	}

	/**
	 * Method that displays the info icon on the card.
	 */
	public void showInfoIcon() {
		// Also wires the click, since the MainActivity path hides the icon without a listener.
		contactNote.setVisibility(View.VISIBLE);
		contactNote.setOnClickListener(this);
	}

	public void setWhiteInfoIcon() {
		contactNote.setImageResource(R.drawable.ic_info);
	}

	/**
	 * Works through the cardImage, userImageText and background views of the fragment that shows
	 * it. Items: 0 camera, 1 gallery, 2 remove. The items and the request code are kept in the
	 * arguments, so a dialog that the system shows again after a restart keeps them.
	 */
	public static class chooseImageOrCameraDialog extends DialogFragment {
		int requestType;
		private int itemsResourceId;

		public chooseImageOrCameraDialog() {
		}

		public chooseImageOrCameraDialog(int resourceId, int requestType) {
			Bundle b = new Bundle(2);
			b.putInt("items", resourceId);
			b.putInt("request_type", requestType);
			setArguments(b);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			itemsResourceId = getArguments().getInt("items");
			requestType = getArguments().getInt("request_type");
			final CardMainSlideFragment card = (CardMainSlideFragment) getParentFragment();
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.choose_image_from)
			.setItems(itemsResourceId, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						try {
							Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							takePicture.putExtra(MediaStore.EXTRA_OUTPUT, SlidUtils.getOutputImageFile(getActivity()));
							getActivity().startActivityForResult( takePicture, requestType);
						} catch (Exception e) { }
						break;
					case 1:
						Intent pickPhoto = new Intent(Intent.ACTION_PICK);
						pickPhoto.setType("image/*");
						getActivity().startActivityForResult(pickPhoto, requestType);
						break;
					case 2:
						// The avatar's request code clears the avatar; any other code clears the
						// background.
						if (requestType == BaseActivity.SELECT_AVATAR_REQUEST) {
							UserDataSource user = new UserDataSource(getActivity());
							// The old avatar is kept in EditCardFragment before the stored one is
							// nulled and saved.
							EditCardFragment.originalAvatar = user.getUserImages().getUserAvatar();
							user.getUserImages().setUserAvatar(null);
							user.saveImages();
							// INVISIBLE keeps the image's space so the initial letter can sit in
							// its place.
							card.cardImage.setVisibility(ImageView.INVISIBLE);
							card.userImageText.setVisibility(TextView.VISIBLE);
						} else {
							UserDataSource user = new UserDataSource(getActivity());
							EditCardFragment.originalBackground = user.getUserImages().getUserBg();
							user.getUserImages().setUserBg(null);
							user.saveImages();
							card.background.setImageDrawable(null);
						}
						break;
					} 
				}
			});
			return builder.create();
		}

	}


}
