/*
 * Turns a tapped page-menu item into a URL and opens it with an ACTION_VIEW intent. The publisher
 * site comes from the downloaded magazine's issue record, and audio and video links come from
 * MediaLinksDownloader. The issue id is the intent's "issueId" extra passed through
 * IssueOrientationDB. Any other item returns false so the caller can handle it.
 */
package com.galtero.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

import com.galtero.GalteRoApplication;
import com.galtero.downloader.IssueOrientationDB;
import com.galtero.downloader.MediaLinksDownloader;
import com.solvilor.hotelmanagement.R;

/**
 * Actions of the page menu on the activity's issue.
 */
public class OptionMenuAction {
	public static boolean action(Activity activity, MenuItem item) {
		final int itemId = item.getItemId();
		// A missing "issueId" extra hands -1 to the orientation lookup.
		final int issueId = IssueOrientationDB.getIssueIdByOrientation(activity.getIntent().getIntExtra("issueId", -1), activity);
		String url;
		if (itemId == R.id.mi_publisher_website) {
			url = GalteRoApplication.getInstance().getIssueListPartialDownloader().getMagazine()
					.getIssueByID(issueId).getPublicationURL();
		} else if (itemId == R.id.mi_audio) {
			url = MediaLinksDownloader.getLink(issueId, MediaLinksDownloader.AUDIO);
		} else if (itemId == R.id.mi_video) {
			url = MediaLinksDownloader.getLink(issueId, MediaLinksDownloader.VIDEO);
		} else {
			return false;
		}
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		return true;
	}
}
