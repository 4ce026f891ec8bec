/*
 * Shows the saved contacts as a swipeable card list that a LoaderManager loader with id 0 fills,
 * and that restarting that loader reloads. onCreateView wraps the list adapter in an undo adapter,
 * reads the NEW_CONTACT_ID argument and starts the loader. onLoadFinished refills the adapter,
 * switches between the list and the empty message, and scrolls to the new contact if the data
 * holds it. Swipe deletes, an application-level refresh flag seen in onResume, and refreshList all
 * reload the list; tapping a card opens the contact card screen with a JSON extra naming the
 * contact.
 */
package com.peltetro.slid_android_app;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.contextualundo.ContextualUndoAdapter;
import com.peltetro.slid_android_app.adapters.CardCollectionListAdapter;
import com.peltetro.slid_android_app.database.entities.Contacts;
import com.peltetro.slid_android_app.loaders.ContactsDataLoader;
import com.peltetro.slid_android_app.util.SlidUtils;

import java.util.List;

import org.json.JSONObject;

public class CardCollectionFragment extends Fragment implements ContextualUndoAdapter.DeleteItemCallback, LoaderManager.LoaderCallbacks<List> {
	private LinearLayout mEmptyMessageContainer;
	private ListView cardCollectionList;
	private CardCollectionListAdapter cardCollectionAdapter;
	private ContextualUndoAdapter undoAdapter;
	private ImageView blurredBackground;

	/**
	 * -1 means no contact to scroll to; onCreateView overwrites it with the NEW_CONTACT_ID
	 * argument.
	 */
	private int mNewContactId = -1;
	/**
	 * Handed from onLoadFinished to the delayed scroll, which sets it back to -1 once it has used
	 * it.
	 */
	private int mNewContactPosition = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_card_collection, container, false);

		cardCollectionList = (ListView) rootView.findViewById(R.id.card_collection_list);
		blurredBackground = (ImageView) rootView.findViewById(R.id.blurred_background);
		mEmptyMessageContainer = (LinearLayout) rootView.findViewById(R.id.card_collection_empty);

		cardCollectionAdapter = new CardCollectionListAdapter(getActivity());
		cardCollectionList.setOnItemClickListener(agendaUserClickedHandler);
		cardCollectionList.setAdapter(cardCollectionAdapter);
		// The undo adapter wraps the list adapter and then takes its place on the list, so a
		// confirmed swipe reaches deleteItem below with the row index.
		undoAdapter = new ContextualUndoAdapter(cardCollectionAdapter, R.layout.undo_row_card, R.id.undo_row_undobutton, this);
		undoAdapter.setAbsListView(cardCollectionList);
		cardCollectionList.setAdapter(undoAdapter);

		blurredBackground.setImageBitmap(BaseActivity.getDefaultBlurredBg());
		SlidUtils.loadUserBlurredBackground(blurredBackground);

		mNewContactId = getArguments().getInt("NEW_CONTACT_ID");

		getLoaderManager().initLoader(0, null, this);
		setHasOptionsMenu(true);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reload the contacts if a refresh was requested
		if (((BaseActivity) getActivity().getApplication()).isRefreshContactsList()) {
			refreshList();
			((BaseActivity) getActivity().getApplication()).setRefreshContactsList(false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		undoAdapter.removePendingItem();
	}


	private AdapterView.OnItemClickListener agendaUserClickedHandler = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// ListView positions count header rows, and the adapter's do not; with one header, a
			// tap at position 3 reads adapter item 2.
			position -= cardCollectionList.getHeaderViewsCount();

			Contacts contact = (Contacts) cardCollectionAdapter.getItem(position);
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("id_user", contact.getId_user());
				jsonObject.put("id_user_him", contact.getId_user_him());
				jsonObject.put("type", contact.getI_type() );
			} catch (Exception e) { e.printStackTrace(); }


			try {
				// CLEAR_TOP reuses an existing contact card screen in the task instead of stacking
				// another one on top of it.
				Intent intent = new Intent(getActivity(), Class.forName("com.peltetro.slid_android_app.ContactCardActivity"));
				// clear the activities on top of an existing instance
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("nonFromSignUp", "nonFromSignUp");
				intent.putExtra("FROM_VIEW", "Agenda");
				if (jsonObject != null)
					intent.putExtra("extraJson", jsonObject.toString());
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

	};

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Filter the card list with the SearchView query
		MenuItem searchItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String s) {
				// A submitted query runs the same filter as typing. Returning false leaves the
				// SearchView's own submit handling in place.
				onQueryTextChange(s);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				// Each change filters the inner list adapter, not the undo wrapper set on the
				// list.
				if (cardCollectionAdapter != null )
					cardCollectionAdapter.getFilter().filter(s);
				return false;
			}
		});

		searchItem.setVisible(true);
		menu.findItem(R.id.action_favorites).setVisible(true);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void deleteItem(int index) {
		// The adapter drops the contact first, then the loader restarts so the list is rebuilt
		// from the data source.
		cardCollectionAdapter.removeContact(index);
		refreshList();
	}

	@Override
	public Loader<List> onCreateLoader(int id, Bundle args) {
		ContactsDataLoader loader = new ContactsDataLoader(getActivity());
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<List> loader, List data) {
		// Clearing first keeps a restarted loader from adding its rows a second time.
		cardCollectionAdapter.clear();

		int position = -1; // Position of the newly added contact, if any
		for (int i=0; i< data.size(); i++) {
			// If contact 42 is new and sits at index 3, position becomes 3; if several rows match,
			// the last one wins.
			if (mNewContactId != -1 && ((Contacts)data.get(i)).getId_user_him() == mNewContactId)
				position = i;
			cardCollectionAdapter.add((Contacts)data.get(i));
		}

		cardCollectionAdapter.notifyDataSetChanged();
		// "" given to the filter so there is no filtering
		cardCollectionAdapter.getFilter().filter("");

		// The full loaded count decides visibility, not the count left after any search filter.
		checkCardListVisibility(data.size());

		// The scroll happens only when the new contact was found in this load.
		if (position != -1) {
			mNewContactPosition = position;
			positionListAtNewContact();
		}
	}

	@Override
	public void onLoaderReset(Loader<List> loader) {
		cardCollectionAdapter.clear();
	}

	private void checkCardListVisibility(int items) {
		if (items == 0) {
			mEmptyMessageContainer.setVisibility(View.VISIBLE);
			cardCollectionList.setVisibility(View.GONE);
		} else {
			mEmptyMessageContainer.setVisibility(View.GONE);
			cardCollectionList.setVisibility(View.VISIBLE);			
		}
	}

	/**
	 * Positions the listView at the newly added contact's position.
	 */
	private void positionListAtNewContact() {
		// The scroll runs 500 ms after the load finishes. It reads the field when it runs and then
		// resets it, so a later load does not scroll again.
		cardCollectionList.postDelayed(new Runnable() {

			@Override
			public void run() {
				cardCollectionList.smoothScrollToPosition(mNewContactPosition);
				mNewContactPosition = -1;
			}
		}, 500);
	}

	public void refreshList() {

		// restartLoader drops the old loader and builds a new one through onCreateLoader. Its data
		// comes back in onLoadFinished.
		getLoaderManager().restartLoader(0, null, this);
	}

}
