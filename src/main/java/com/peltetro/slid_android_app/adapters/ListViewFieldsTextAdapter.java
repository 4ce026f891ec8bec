package com.peltetro.slid_android_app.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltetro.slid_android_app.R;
import com.peltetro.slid_android_app.database.entities.Field;

import java.util.ArrayList;

/**
 * 
 * Create a list view with static text that can be clicked on 
 * order to trigger an activity given by a specific field
 * 
 * full description on class field
 *
 */
public class ListViewFieldsTextAdapter extends BaseAdapter {
	/**
	 * This is the caller's list, not a copy, so getUserUpdatedData returns that same list.
	 */
	private	ArrayList<Field> myItems;
	private LayoutInflater mInflater;
	private Activity mContext;
	private boolean mAllowClicks = false; 
	
	public ListViewFieldsTextAdapter(ArrayList<Field> items, Activity context, boolean allowClicks) {
		mContext = context;
		mInflater = mContext.getLayoutInflater();
		myItems = items;
		mAllowClicks = allowClicks;
	}
	
    /*
     * 	Method
     * 		getUserUpdatedData
     * 			returns information's list appropriately formated
     */
    public ArrayList<Field> getUserUpdatedData() {
        return myItems;
    }

	
	@Override
	public int getCount() {
		return myItems.size();
	}

	@Override
	public Object getItem(int position) {
		return myItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}
	
	@Override
	public View getView(int position, View recycledView, ViewGroup parent) {
		ViewHolder holder;
		
		if (recycledView == null) {
			//use custom adapter field's
			holder = new ViewHolder();
			recycledView = mInflater.inflate(R.layout.contact_info_row, null);
			holder.rowImage = (ImageView) recycledView.findViewById(R.id.img_field);
			holder.rowText  = (TextView) recycledView.findViewById(R.id.lbl_field_text);
			recycledView.setTag(holder);
		} else {
			holder = (ViewHolder) recycledView.getTag();
		}

		final Field myField = myItems.get(position);
		final int fieldId = myField.getId();

		holder.rowText.setMaxLines(1);
		holder.rowText.setSingleLine(true);
		holder.rowImage.setImageResource(myField.getResourceId(fieldId));
		
		// mAllowClicks is fixed at construction, so every row uses the same mode. Clickable rows
		// show the field's action text and its listener; other rows show the raw data.
		if(mAllowClicks){
			holder.rowText.setOnClickListener(myField.getClickListener(mContext));
			holder.rowText.setText(myField.getFieldActionText(mContext, fieldId));
		}else{
			holder.rowText.setText(myField.getData());	
		}	
		
		return recycledView;
	}

	/*	
	 * 	Describe ViewHolder
	 * 		Set of variables to be populated with each cell
	 */
	private class ViewHolder {
		ImageView rowImage;
		TextView  rowText;
	}

}
