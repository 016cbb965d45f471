/*
 * Shows the advertisers of one issue as a list. onCreate reads the issue and page ids from the
 * intent extras, works out the orientation from the display size and starts an
 * AdvertisersDownloader with this activity as listener. When loading completes, the list for the
 * current orientation is chosen, each advertiser's page number is mapped to a row id of the local
 * pages table, and an AdvertiserAdapter is set on the ListView. The page navigator decides where
 * the back key goes and is shown again after a short tap. The options menu hides the audio, video,
 * wishlist and publisher items per issue.
 */
package com.galtero;

import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.solvilor.hotelmanagement.R;
import com.galtero.downloader.AdvertisersDownloader;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.downloader.IssueOrientationDB;
import com.galtero.downloader.MediaLinksDownloader;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.AdvertisersServerPresentation;
import com.galtero.structure.Advertiser;
import com.galtero.ui.OptionMenuAction;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.adapter.AdvertiserAdapter;

import java.util.List;

/**
 * Advertisers list activity
 *
 */
public class AdvertisersActivity extends ManagedActivity implements AdvertisersDownloader.IAdvertisersListener{

	public static final String ISSUEID_KEY = "issueId";
	public static final String PAGEID_KEY = "pageId";

    private final String LOG_TAG = getClass().getName();

	private List<Advertiser> advertisers;
	private ListView lv;
	private int issueId;
	private int orientation;
	private int pageId;
	private PageNavigator pageNavigator;
	private int motionCounter;
	/*
	* Cached values 
	*/
	private Drawable mAndroidDefaultOptionsMenuMoreIcon;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advertisers);

		mAndroidDefaultOptionsMenuMoreIcon = getResources().getDrawable( android.R.drawable.ic_menu_more);

		DisplayHelper dh = DisplayHelper.getInstance();
		dh.init(this);

		// Orientation comes from the current display size, not from the configuration; a square
		// display, with equal height and width, counts as landscape.
		orientation = (dh.getDisplayHeight() > dh.getDisplayWidth())? 
				Configuration.ORIENTATION_PORTRAIT: Configuration.ORIENTATION_LANDSCAPE;

		// The navigator is animated only when the autohide integer for the current orientation is
		// above 100; a portrait value of exactly 100 leaves it static.
		boolean isAnimated = (orientation == Configuration.ORIENTATION_PORTRAIT &&
				getResources().getInteger(R.integer.portrait_menu_autohide) > 100) 
				|| (orientation == Configuration.ORIENTATION_LANDSCAPE && 
						getResources().getInteger(R.integer.landscape_menu_autohide) > 100);

		lv = (ListView) findViewById(R.id.advertiser_list);


		Bundle b = getIntent().getExtras();
		// The stored issueId is the value IssueOrientationDB returns for the extra, and that value
		// is what the download, the pages query and the menu checks use.
		issueId = IssueOrientationDB.getIssueIdByOrientation(b.getInt(ISSUEID_KEY), this);
		pageId = b.getInt(PAGEID_KEY);
		
		pageNavigator = (PageNavigator) findViewById(R.id.advertisers_buttons);	
		pageNavigator.setAnimated(orientation, isAnimated);

		advertisers = null;

		// The downloader is not kept; the list gets its adapter only in
		// onAdvertisersLoadCompleted.
		new AdvertisersDownloader(issueId, this);
	}

	/**
	 * A failed load does nothing, so the list stays without an adapter.
	 */
	@Override
	public void onAdvertisersLoadFail() {
	}

	@Override
	public void onAdvertisersLoadCompleted(SparseArray<AdvertisersServerPresentation> advs, 
			SparseArray<List<Advertiser>> advsList) {
		// A null or empty result leaves the list empty; the advs argument is never read.
		if ( advsList == null || advsList.size() == 0) return;

		/**
		 * There are two lists in array, depening on device orientation
		 * 	(portrait / landscape) and it's current rotation - we must
		 * 	get appropriate list.
		 */
		if (advsList != null) {
			// Index 0 is the default; index 1 is used only in landscape and only when exactly two
			// lists arrived, so a landscape device given one list still shows index 0.
			advertisers = advsList.get(0);
			if(orientation == Configuration.ORIENTATION_LANDSCAPE && advsList.size() == 2){
				advertisers = advsList.get(1);
			}
			verifyIssueDataAndAdvertisersListLoading();
		}
	}

	private void verifyIssueDataAndAdvertisersListLoading(){
		// getPageIds is only reached with at least one advertiser, so the IN clause it builds is
		// never empty.
		if (advertisers != null && advertisers.size() > 0) {
		      			
			int[] advPageIds = getPageIds( advertisers);
			
			AdvertiserAdapter adapter =
				new AdvertiserAdapter(this, issueId, pageId, advertisers, advPageIds );
			lv.setAdapter(adapter);

			/// send report te usage Stats system
			GalteRoApplication.getStatsCollectorInstance().reportAdvertisersMenuOpen(pageId);
       }
	}

	
	/**
	 * Returns an array parallel to advList holding the pages-table id for each advertiser's page
	 * number, found with a single query limited to this magazine and issue; page numbers 3 and 7
	 * build the clause sequential_page IN ( 3,7 ).
	 */
	private int[] getPageIds(final List<Advertiser> advList){
		
		StringBuilder sb = new StringBuilder();
		final int j = advList.size();
		final SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		
		final String magazineId = getResources().getString(R.string.magazine_id);
		int i=0;
		int pn=0;
		
		for (i =0;i<j;i++){
			pn = advList.get(i).getPageNumber();
			
			
			sb.append(pn);
			
			if (i <j-1) sb.append(',');
			
		}

		Cursor c = db.query( "pages",
				new String[]  {"sequential_page","id"},
				"mid="+magazineId+" AND iid="+issueId+" AND sequential_page IN ( "+sb.toString()+" )",				
				null, null, null, null);

		
		int pid = 0; 
		// With no matching row the do/while is skipped and every page id stays 0.
		final boolean hasRows = c.moveToFirst();
		
		int[] rt = new int[j];
		
		// Each returned row is compared with every advertiser, so advertisers that share a page
		// number all get that row's id, and an advertiser whose page has no row keeps 0.
		if (hasRows) do{
			
			pn = c.getInt(0);
			pid = c.getInt(1);
		
		// loop over advertisers and bind page_id	
		for ( i = 0; i<j;i++){
			if (pn == advList.get(i).getPageNumber()){
				rt[i] = pid;
			
			}
		}
		}while (c.moveToNext());
		
		c.close();
		return rt;

	}

	@Override
	public void onBackPressed(){
		// A non-null issueId in the navigator state sends back to the pages view with that state;
		// otherwise the superclass handles the back key.
		Object oIssueId = pageNavigator.getState().get("issueId");
		if (oIssueId != null){
			PageNavigator.backToPages(this, pageNavigator.getState(), false, null);
		}else{
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.page_menu, menu);
		
		final MenuItem moreItem = menu.findItem(R.id.mi_moreactions);
		// The more-actions item gets the platform's default more icon, which onCreate loads once.
		moreItem.setIcon(mAndroidDefaultOptionsMenuMoreIcon);	 

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		final boolean rt = super.onPrepareOptionsMenu(menu);

		//audio:
		MenuItem mi = menu.findItem(R.id.mi_audio);
		// The audio and video items are visible only when MediaLinksDownloader reports that kind
		// of media for this issue.
		mi.setVisible(MediaLinksDownloader.hasAudio(issueId));
		//video:
		mi = menu.findItem(R.id.mi_video);
		mi.setVisible(MediaLinksDownloader.hasVideo(issueId));

		// update WISHLIST Menu Item visibility state.
		mi = menu.findItem(R.id.global_wishlist);
		// The inflated menu may lack the wishlist item, so it is changed only when found.
		if(mi != null){
			mi.setVisible( GalteRoApplication.getInstance().
						getIssueWishlistFlags().getFlag(issueId));
		}
		// Update Publisher Menu Item visibility state
		final IssueListPartialDownloader.Magazine.Issue localIssue = GalteRoApplication.getInstance().getIssueListPartialDownloader().getMagazine().getIssueByID(issueId);
		final String publisherSite = localIssue.getPublicationURL();
		// This method only ever hides the publisher item, for a null or empty publication URL; it
		// never makes it visible again.
		if(publisherSite == null || publisherSite.equals("") )
			menu.findItem(R.id.mi_publisher_website).setVisible(false);
				
		return rt;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item){
		return OptionMenuAction.action( this, item ); 
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    // The event is dispatched first, so child views get it no matter how the counting turns
	    // out.
	    boolean ret = super.dispatchTouchEvent(ev);
	    // ACTION_DOWN restarts the count and each ACTION_MOVE adds one, so a gesture that ends
	    // after four moves or fewer shows the navigator again.
	    if (ev.getAction() == MotionEvent.ACTION_DOWN){
			motionCounter = 0;
	    }
	    if (ev.getAction() == MotionEvent.ACTION_MOVE){
			motionCounter++;
	    }
	    // a tap without much movement shows the navigator again
	    if (ev.getAction() == MotionEvent.ACTION_UP && motionCounter < 5){
	    	pageNavigator.setVisibility(View.VISIBLE);
	    }
	    return ret;
    }
	
}
