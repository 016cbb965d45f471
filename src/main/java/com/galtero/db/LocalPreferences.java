/*
 * Keeps a few persistent app flags in a private SharedPreferences file named from a fixed prefix
 * plus the magazine id string resource: help-screen suppression, a one-time performance test with
 * its PDF rendering result, the storage choice, and whether the gallery was opened from the issue
 * list. A lazily created singleton holds the preferences object and one shared editor. init must
 * run before any getter or setter, because both fields stay null until then. Every setter commits
 * synchronously before returning.
 */
package com.galtero.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvilor.hotelmanagement.R;

public class LocalPreferences {

	public final static String PREFEX_NAME = "SolviLorPub_";
	public final static String ARCHIVEXML_DATA = "archiveXmlData";
	public static final String STORAGE_ON_SD = "storageLocation";
	public final static String STORAGE_SELECTED = "storageSelected";
	public final static String DOWNLOAD_ISSUE_ID = "downloadIssueId";
    public static final String DOWNLOAD_ISSUE_WITH_MEDIA = "downloadWithMedia";

    public static final String HELP_IS_VIEW = "DontShowHelp";

    public final static String AMAZON_APPSTORE_OFFSET = "amazonappstoreoffset";
    
    public final static String PDF_RENDERING_CAPABLE = "pdfRenderingAllowed";
    public final static String PERFORMANCE_TEST_EXECUTED = "performanceMeasured";

    public final static String GALLERYOPENEDFROMISSUELIST = "metric13reporton";
    
    private static LocalPreferences instance;
    
	private SharedPreferences.Editor editor;
	private SharedPreferences prefs;
	
    private LocalPreferences() {

    }
    
    public  static LocalPreferences getInstance() {
		if(instance == null) {
			instance = new LocalPreferences();
		}
		return instance;
    }
    
    /**
     * Must be called before any other method; calling it again rebinds both fields to the file for
     * the given context's magazine id.
     */
    public void init(Context ctx){
		final String magId = ctx.getString(R.string.magazine_id);
		prefs = ctx.getSharedPreferences(PREFEX_NAME + magId,Context.MODE_PRIVATE);
	    editor = prefs.edit();
    }

    public void putHelpDontNextShow(boolean nextDontShow){
	    editor.putBoolean(HELP_IS_VIEW, nextDontShow);
	    editor.commit();
    }

    public boolean getHelpDontNextShow(){
	    return prefs.getBoolean(HELP_IS_VIEW, false);
    }
    
    public boolean isPerformanceTestExecuted() {
		boolean ret = false;
		// Only the presence of the key matters, not its stored value.
		if(prefs.contains(PERFORMANCE_TEST_EXECUTED)) {
			ret = true;
		}
		return ret;
	}
	
    /**
     * Both keys go out in one commit, so once this has run isPdfRenderingAllowed reports the
     * measured capability.
     */
    public void putPerformanceTestExecuted(boolean isPdfCapable) {
    	editor.putBoolean(PERFORMANCE_TEST_EXECUTED, true);
    	editor.putBoolean(PDF_RENDERING_CAPABLE, isPdfCapable);
    	editor.commit();
    }    

    public boolean isPdfRenderingAllowed() {
		// Stays false until putPerformanceTestExecuted has stored a result.
		boolean ret = false;
		if(prefs.contains(PDF_RENDERING_CAPABLE)) {
			ret = prefs.getBoolean(PDF_RENDERING_CAPABLE, false);
		}
		return ret;
    }    
	
	public void putStorageUseData(boolean useSDCard){
	    // STORAGE_SELECTED records that a choice was made, separately from which storage was
	    // chosen.
	    editor.putBoolean(STORAGE_SELECTED, true);
	    editor.putBoolean(STORAGE_ON_SD, useSDCard);
	    editor.commit();
    }

	public boolean isStorageSelected(){
		return prefs.getBoolean(STORAGE_SELECTED, false);
	}

	public boolean isSDCardUsed(){
		// Defaults to true, so before any choice the SD card is reported as used; use
		// isStorageSelected to tell a real choice from this default.
		return prefs.getBoolean(STORAGE_ON_SD, true);
	}

	public void setGalleryOpenFromIssueList(boolean value) {
		editor.putBoolean(GALLERYOPENEDFROMISSUELIST, value);
		editor.commit();
	}
	
	public boolean isGalleryOpenFromIssueList() {
		return  prefs.getBoolean(GALLERYOPENEDFROMISSUELIST, false);
	}
}
