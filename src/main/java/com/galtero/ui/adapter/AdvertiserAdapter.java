/*
 * Lists advertisers by name in the platform's one-line row layout. A tap ends the hosting activity
 * through PageNavigator.backToPages with the issue id and the page id at the same position in the
 * page-id array. The state map carries the issue and starting page in the keys that backToPages
 * reads.
 */
package com.galtero.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galtero.structure.Advertiser;
import com.galtero.ui.PageNavigator;

import java.util.HashMap;
import java.util.List;

/**
 * A row per advertiser; a tap goes back to the pages at the advertiser's page.
 */
public class AdvertiserAdapter extends ArrayAdapter<Advertiser> {
	private final HashMap<String, Object> mState = new HashMap<String, Object>();
	/**
	 * Parallel to the advertiser list: index i is the page id for row i, so it must be at least as
	 * long as the list.
	 */
	private final int[] mPageIds;

	public AdvertiserAdapter(Context context, int issueId, int pageId, List<Advertiser> advertisers, int[] pageIds) {
		super(context, android.R.layout.simple_list_item_1, advertisers);
		mState.put("issueId", issueId);
		mState.put("pageId", pageId);
		mPageIds = pageIds;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		row.setText(getItem(position).getName());
		row.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				PageNavigator.backToPages((Activity) getContext(), mState, false, mPageIds[position]);
			}
		});
		return row;
	}
}
