/*
 * Shows the user's contacts as a swipe-to-delete list, with a search bar as its header, loaded
 * through a LoaderManager loader. onCreateView wraps the AgendaTabContactsAdapter in a
 * ContextualUndoAdapter and starts ContactsDataLoader. onLoadFinished refills the adapter and
 * switches to an empty state when there are no contacts. For more than 20 contacts, it also shows
 * the search bar with a filter watcher. The list reloads on pause, and on resume when the
 * application flags it as stale. Tapping a row opens ContactCardActivity for that contact.
 */
package com.peltetro.slid_android_app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.contextualundo.ContextualUndoAdapter;
import com.peltetro.slid_android_app.adapters.AgendaTabContactsAdapter;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.database.entities.Contacts;
import com.peltetro.slid_android_app.loaders.ContactsDataLoader;
import com.peltetro.slid_android_app.util.SlidUtils;

import java.util.List;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class AgendaFragment extends Fragment implements LoaderManager.LoaderCallbacks<List>, ContextualUndoAdapter.DeleteItemCallback{

	/**
	 * Holds the contacts themselves. undoAdapter wraps it and is the adapter the list actually
	 * shows.
	 */
	private AgendaTabContactsAdapter agendaTabContactsAdapter;
    private ListView listViewSlidCards;
    private ContextualUndoAdapter undoAdapter;
    private EditText searchContact;
    private TextWatcher searchWatcher;
    private RelativeLayout mainLayoutAgenda;
    private Button emptyText;
    
    private final String TAG = "AgendaTab";
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.tab_agenda, container, false);
	   	View headerView = inflater.inflate(R.layout.search_bar, null);
	   	
	   	listViewSlidCards = (ListView)rootView.findViewById(R.id.listViewAgenda);
	   	mainLayoutAgenda = (RelativeLayout)rootView.findViewById(R.id.mainLayoutAgenda);
	   	emptyText = (Button)rootView.findViewById(R.id.empty_text);
	   	
	   	searchContact = (EditText) headerView.findViewById(R.id.agenda_search);	 
	   	// The search bar is a list header, so list positions are offset from adapter positions by
	   	// the header count.
	   	listViewSlidCards.addHeaderView(headerView);
        agendaTabContactsAdapter = new AgendaTabContactsAdapter(getActivity());
        listViewSlidCards.setOnItemClickListener(agendaUserClickedHandler);
        listViewSlidCards.setAdapter(agendaTabContactsAdapter);
        listViewSlidCards.setVisibility(View.VISIBLE);
        
        undoAdapter = new ContextualUndoAdapter(agendaTabContactsAdapter, R.layout.undo_row_card,R.id.undo_row_undobutton,this);
        undoAdapter.setAbsListView(listViewSlidCards);
        // Replaces the plain adapter set above. From here on, a swiped row is removed through the
        // deleteItem callback.
        listViewSlidCards.setAdapter(undoAdapter);
        // Initiate agenda panel
        UserDataSource user = new UserDataSource(getActivity());
		user.getUserProfile().setUserCard("3");
		user.saveProfile();
        
        getLoaderManager().initLoader(0, null, this);
        
        return rootView;
	}
	@Override
	public void deleteItem(int position) {
		// After the removal, setting the plain adapter and then the undo adapter again rebinds the
		// list, so it shows the shortened data.
		agendaTabContactsAdapter.deleteContact(position);
		listViewSlidCards.setAdapter(agendaTabContactsAdapter);
		listViewSlidCards.setAdapter(undoAdapter);	
	}
	
	@Override
	public void onPause() {		
		super.onPause();
		// Settles any row still waiting for undo and reloads the list before leaving, so the next
		// visit starts from stored data.
		undoAdapter.removePendingItem();
		refreshList();
		try {
			SlidUtils.hideKeyboard(searchContact);	
		} catch (Exception e) {
			
			
		}		
	}
	@Override
	public void onResume() {
		super.onResume();
		// Clearing the search text also runs any attached watcher, which resets the filter and
		// re-checks fast scroll.
		searchContact.setText("");
		// The application object holds a flag that requests a reload. The flag is cleared once the
		// loader has been restarted.
		if(((BaseActivity)getActivity().getApplication()).isRefreshContactsList()){			
			refreshList();
			((BaseActivity) getActivity().getApplication()).setRefreshContactsList(false);
		}
			
		
	}

	@Override
	public Loader<java.util.List> onCreateLoader(int id, Bundle args) {
		ContactsDataLoader loader = new ContactsDataLoader(getActivity());
		return loader;		
	}

	@Override
	public void onLoadFinished(Loader<java.util.List> loader,	java.util.List data) {
		agendaTabContactsAdapter.clear();
		for(int i=0;i<data.size();i++) {			
			agendaTabContactsAdapter.add((Contacts)data.get(i));
		}
		
		if(agendaTabContactsAdapter.getCount() == 0) {
			mainLayoutAgenda.setBackgroundResource(R.drawable.bgcontactsempty);
			emptyText.setVisibility(View.VISIBLE);
		}
		else {
			mainLayoutAgenda.setBackgroundResource(0);
			emptyText.setVisibility(View.GONE);
		}
		
		
		enableFastScroll(data.size());

		// The search bar needs more than 20 contacts, while fast scroll is considered from 20, so
		// exactly 20 contacts can get fast scroll without search.
		if(data.size() > 20){
			searchContact.setVisibility(View.VISIBLE);
			
			// One watcher at a time: the one an earlier load added goes first.
			searchContact.removeTextChangedListener(searchWatcher);
	   		searchWatcher = new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
					// Typing any text turns fast scroll off. Emptying the box turns it back on if
					// the adapter's current count still qualifies.
					if(s.length() == 0)
						enableFastScroll(agendaTabContactsAdapter.getCount());
					else
						disableFastScroll();
					
					agendaTabContactsAdapter.getFilter().filter(s);
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
				}
			};
	   		searchContact.addTextChangedListener(searchWatcher);
		}
		else
			searchContact.setVisibility(View.GONE);
	}

	@Override
	public void onLoaderReset(Loader<java.util.List> loader) {
		agendaTabContactsAdapter.clear();		
	}
	public void refreshList(){
		// restartLoader drops the current load and runs ContactsDataLoader again, which ends in
		// onLoadFinished.
		getLoaderManager().restartLoader(0, null, this);
	}
	
		
	private AdapterView.OnItemClickListener agendaUserClickedHandler= new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Removes the header rows from the list position. With the one search header, list
			// position 1 is adapter item 0.
			position = position - listViewSlidCards.getHeaderViewsCount();
			Contacts c = (Contacts)agendaTabContactsAdapter.getItem(position);
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("id_user", c.getId_user());
				jsonObject.put("id_user_him",c.getId_user_him());
				jsonObject.put("type",c.getI_type());
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
	            Intent intent = new Intent(
	            		getActivity(),
	            		Class.forName("com.peltetro.slid_android_app.ContactCardActivity"));
	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            intent.putExtra("nonFromSignUp","nonFromSignUp");
	            intent.putExtra("FROM_VIEW", "Agenda");
	            if(jsonObject != null)
	             intent.putExtra("extraJson", jsonObject.toString());
	            getActivity().startActivity(intent);
	            getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			} catch (ClassNotFoundException e) {
				
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Turns on always-visible fast scroll only when mayShowSearchControls agrees. Otherwise the
	 * current scroll settings are left unchanged.
	 */
	private void enableFastScroll(int size){
		if(mayShowSearchControls(size)){
			listViewSlidCards.setFastScrollEnabled(true);
			listViewSlidCards.setFastScrollAlwaysVisible(true);
			listViewSlidCards.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
		}
	}
	
	private void disableFastScroll(){
		listViewSlidCards.setFastScrollEnabled(false);
		listViewSlidCards.setFastScrollAlwaysVisible(false);
		listViewSlidCards.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	}
	
	/**
	 * Estimates whether the list is long enough for fast scroll: it needs at least 20 items, and
	 * 60 dp per item must exceed six list heights. With density 2, each item counts 120 px. For a
	 * 500 px list, 30 items make 3600 px, which beats 3000 px, so the result is true. 24 items
	 * make 2880 px, so the result is false.
	 */
	private boolean mayShowSearchControls(int size){
		
		if(size >= 20){
			int listHeight = listViewSlidCards.getHeight();
			float displayDensity = getResources().getDisplayMetrics().density;
			float estimatedContentsMaxHeight = 60 * displayDensity;
			
			if(size*estimatedContentsMaxHeight > listHeight*6)
				return true;
		}
		
		return false;
	}
}
