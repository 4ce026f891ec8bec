/*
 * Holds a list of editable profile fields, each row an icon plus an EditText set up with the
 * field's input type, hint and current data. Edited text is written back into the Field object
 * when its EditText loses focus, and getUserUpdatedData then collects those same Field objects.
 * Text in a row that still has focus is not yet saved. The address field is not edited inline:
 * tapping it starts AddAddressActivity for a result.
 */
package com.peltetro.slid_android_app.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.nhaarman.listviewanimations.ArrayAdapter;
import com.peltetro.slid_android_app.AddAddressActivity;
import com.peltetro.slid_android_app.BaseActivity;
import com.peltetro.slid_android_app.R;
import com.peltetro.slid_android_app.database.entities.Field;

import java.util.ArrayList;

public class ListViewEditTextAdapter extends ArrayAdapter<Field> {
	private LayoutInflater mInflater;
	private Activity mContext;

	/**
	 * The Field objects themselves are shared with the caller, so edits saved on focus loss show
	 * up in the caller's instances too.
	 */
	public ListViewEditTextAdapter(ArrayList<Field> items, Activity context) {
		super();
		mContext = context;
		mInflater = mContext.getLayoutInflater();
		
		// Copy all data items to the ArrayAdapter container
		// Don't copy the data pointer
		for(int i = 0; i < items.size(); i++){
			add(items.get(i));
		}
	}
	
    /*
     * 	Method
     * 		getUserUpdatedData
     * 			returns information's list appropriately formated
     */
    public ArrayList<Field> getUserUpdatedData(){
    	// Returns a new list, in adapter order, holding the same Field instances rather than
    	// copies.
    	ArrayList<Field> items = new ArrayList<Field>();

        for (int i = 0; i < getCount(); ++i) {
        	items.add(get(i));
        }

        return items;
    }
    
    /**
     * A linear search by field id that returns the first match, or null when no field has that
     * type.
     */
    public Field getItemByType(int fieldType){
    	for (int i = 0; i < getCount(); ++i){
    		if(get(i).getId() == fieldType){
    			return get(i);
    		}
    	}
    	
    	
    	return null;
    }
    
    @Override
    public Field remove(int position){
    	// The data is cleared before removal so a caller still holding the Field sees it empty;
    	// removal then goes by object, not by index.
    	Field field = this.get(position);
    	field.setData("");
    	remove(field);
		return field;
    }
	
	@Override
	public View getView(int position, View recycledView, ViewGroup parent) {
		ViewHolder holder;
		if (recycledView == null) {
			//use custom adapter field's
			holder = new ViewHolder();
			recycledView = mInflater.inflate(R.layout.user_info_row, null);
			holder.rowImage = (ImageView) recycledView.findViewById(R.id.img_field);
			holder.rowText  = (EditText) recycledView.findViewById(R.id.lbl_field_edit);
			recycledView.setTag(holder);
		} else {
			holder = (ViewHolder) recycledView.getTag();
		}

		final Field myField = get(position);
		final int fieldId = myField.getId();

		// These properties are set again on each bind because a recycled row may last have shown
		// the address field, with two lines and no focus.
		holder.rowText.setMaxLines(1);
		holder.rowText.setSingleLine(true);
		holder.rowText.setInputType(myField.getFieldInputType(fieldId));
		holder.rowText.setFocusable(true);
		holder.rowText.setClickable(false);
		holder.rowImage.setImageResource(myField.getResourceId(fieldId));
		holder.rowText.setText(myField.getData());
		holder.rowText.setHint(myField.getFieldHint(fieldId));
		
		// address field opens its own editor activity instead of inline editing
		if (fieldId == Field.FIELD_ADDRESS) {
			holder.rowText.setMaxLines(2);
			holder.rowText.setSingleLine(false);
			holder.rowText.setFocusable(false);
			holder.rowText.setClickable(true);
			holder.rowText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				  Intent intent = new Intent(mContext, AddAddressActivity.class);
				  
				  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				  // The result comes back to mContext's onActivityResult with this request code.
				  mContext.startActivityForResult(intent, BaseActivity.ADDRESS_ACTIVITY_REQUEST);
			      mContext.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			     }		
			});
		}
		
		// Replaced on every bind so the listener captures the Field this row now shows; a recycled
		// row therefore never writes into the field it showed before.
		holder.rowText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText editText = (EditText) v;

				if (!hasFocus) {
					myField.setData(editText.getText().toString());
				} else {
					// Gaining focus puts the cursor after the existing text, at index 5 for
					// "Paris".
					editText.setSelection(editText.getText().length());
				}
			}
		});
		
		return recycledView;
	   }
	
	/*	
	 * 	Describe ViewHolder
	 * 		Set of variables to be populated with each cell
	 */
	private class ViewHolder {
		ImageView rowImage;
		EditText  rowText;
	}
}
