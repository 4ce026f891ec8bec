package com.peltetro.slid_android_app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.peltetro.slid_android_app.adapters.FavoritesListAdapter;
import com.peltetro.slid_android_app.database.datasource.ContactsDataSource;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.database.entities.Contacts;
import com.peltetro.slid_android_app.util.ToastNotification;

import java.util.List;

/**
 * Shows only the user's contacts marked as favorite; tapping one places a call.
 */
public class FavoritesActivity extends FragmentActivity {
	private ListView mFavoritesList;
	private FavoritesListAdapter mFavoritesAdapter;
	
	/* clases para la vista */
	private AdapterView.OnItemClickListener favoritesItemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// If there are both mobile and home numbers, a dialog lets the user choose; with only
			// one, it is called directly; with neither, an error is shown.
			Contacts c = (Contacts)mFavoritesAdapter.getItem(position);
			// Revisa si existe telefono movil y fijo
			if(c.getT_mobilephone() != null && !c.getT_mobilephone().equals("") && c.getT_homephone() != null && !c.getT_homephone().equals("")){
				// Muestra la opcion de elegir numero al usuario
				new chooseCallOption(c.getT_mobilephone(), c.getT_homephone()).show(getSupportFragmentManager(), "chooseCallOption");
			} else {
				// Si unicamente existe un numero se usa
				if(c.getT_mobilephone() != null && !c.getT_mobilephone().equals("")){ // revisa si es movil
					// ACTION_CALL places the call directly instead of opening the dialer, which
					// requires the CALL_PHONE permission.
					Intent mobileIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + c.getT_mobilephone()));
					startActivity(mobileIntent);
				} else if(c.getT_homephone() != null && !c.getT_homephone().equals("")){ // revisa si es fijo
					Intent landlineIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + c.getT_homephone()));
					startActivity(landlineIntent);
				} else {
					// si no hay opcion de numero se manda el mensaje de error
					ToastNotification.showErrorMessage(FavoritesActivity.this, getResources().getString(R.string.no_call_options));
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorites);
		
		mFavoritesList = (ListView)findViewById(R.id.favorites_list);
		
		// The adapter starts empty and is filled by loadListData.
		mFavoritesAdapter = new FavoritesListAdapter(this);
		mFavoritesList.setAdapter(mFavoritesAdapter);
		// Asigna los click listener
		mFavoritesList.setOnItemClickListener(favoritesItemClickListener);
		
		// Carga los datos correspondientes
    	loadListData();
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_r, R.anim.slide_out);
	}
	
	@Override
    protected void onPause() {
        super.onPause();

        BaseActivity.activityPaused();
    }
	
	@Override
	protected void onResume() {
        super.onResume();

        BaseActivity.activityResumed();
    }
	
	/* Dialogo para elegir entre el numero movil y el fijo. The numbers are kept in the arguments,
	 * so a dialog that the system shows again after a restart keeps them. */
	public static class chooseCallOption extends DialogFragment{
		String mobile;
		String landline;
		
		public chooseCallOption(){
		}
		
		public chooseCallOption(String mobile, String landline){
			Bundle numbers = new Bundle(2);
			numbers.putString("mobile", mobile);
			numbers.putString("landline", landline);
			setArguments(numbers);
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState){
			mobile = getArguments().getString("mobile");
			landline = getArguments().getString("landline");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.call_option_title)
				   .setItems(R.array.call_options, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which){
							case 0:
								Intent mobileIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
								startActivity(mobileIntent);
								break;
								
							case 1:
								Intent landlineIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + landline));
								startActivity(landlineIntent);
								break;
							}	
						}
				});
			// Crea el AlertDialog object y regresa
			return builder.create();
		}
	}
	/* procesos del listado de favoritos */
	private void loadListData(){
		ContactsDataSource cds = new ContactsDataSource(this);
    	cds.open();
    	UserDataSource uds = new UserDataSource(this);
    	// The data source is closed before filtering; favorites are picked in memory where
    	// i_favorite_status equals 1.
    	List<Contacts> contacts = cds.getContacts(Integer.parseInt(uds.getUserAccount().getUserId()), 4, "t_fullname");
    	cds.close();
    	/* Solo se agregan los contactos marcados como favoritos */
    	for(int i = 0; i < contacts.size(); i++){
        	Contacts c = contacts.get(i);
        	if(c.getI_favorite_status() == 1){
        		mFavoritesAdapter.add(c);
        	}
        }
    	// The empty filter runs once, after all favorites have been added.
    	mFavoritesAdapter.getFilter().filter("");
	}
}
