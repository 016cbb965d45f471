/*
 * Shows one article's title, body and optional author line taken from the intent extras, and lets
 * the options menu switch the body between three text sizes derived from its initial size.
 */
package com.galtero;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.solvilor.hotelmanagement.R;

/**
 * Article contents activity
 *
 */
public class ArticleActivity extends ManagedActivity {
	public static final String ARTICLE_TITLE = "articleTitle";
	public static final String ARTICLE_BODY = "articleBody";
	public static final String ARTICLE_AUTHOR = "articleAuthor";
	/*
	* Article text size variations
	*/
	private float defaultTextSize;
	/*
	* Widgets
	*/
	private TextView title;
	private TextView body;
	private TextView mAuthorView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article);

		mAuthorView = (TextView)findViewById(R.id.article_author);
		title = (TextView)findViewById(R.id.article_title);
		body = (TextView) findViewById(R.id.article_body);
		// The size is captured once, in pixels, so each menu choice scales from this base instead
		// of compounding; 24px gives 20px for small and 28.8px for large.
		defaultTextSize = body.getTextSize();

		Bundle b = getIntent().getExtras();
		title.setText(b.getString(ARTICLE_TITLE));
		String text = b.getString(ARTICLE_BODY);
		// A missing body leaves the layout text in place.
		if (text != null) body.setText(text.trim());//remove bounding spaces

		String author = b.getString(ARTICLE_AUTHOR);
		// A missing or empty author leaves the author view as laid out; otherwise the localized
		// by-line prefix and the name are joined with a space.
		if(author != null && !author.equals("")){
			mAuthorView.setText(getResources().getString(R.string.article_by_line)+" "+author);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.font_size_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item){
		final int itemId = item.getItemId();
		if (itemId == R.id.mi_font_size_small){
			// COMPLEX_UNIT_PX matches the pixel value getTextSize returned, so the middle choice
			// restores the exact starting size.
			body.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize / 1.2f );
		}else if(itemId == R.id.mi_font_size_middle){
			body.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
		}else if(itemId == R.id.mi_font_size_large){
			body.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize* 1.2f );
		}
		// Returns true for every item, including ones this menu does not handle.
		return true;
	}

}
