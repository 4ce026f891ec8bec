package com.peltetro.slid_android_app.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

/**
 * Loads the list that buildList makes off the main thread, keeps it, and hands it to the
 * fragment's LoaderManager.
 */
public abstract class AbstractDataLoader extends AsyncTaskLoader<List> {

	private List mList;

	public AbstractDataLoader(Context context) {
		super(context);
	}

	protected abstract List buildList();

	@Override
	public List loadInBackground() {
		return buildList();
	}

	@Override
	public void deliverResult(List list) {
		if (isReset())
			return;
		mList = list;
		if (isStarted())
			super.deliverResult(list);
	}

	@Override
	protected void onStartLoading() {
		if (mList != null)
			deliverResult(mList);
		if (takeContentChanged() || mList == null)
			forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		mList = null;
	}
}
