/*
 * Checks ArticleActivity's text views and font-size menu under Robolectric, without the publisher
 * server. The body is passed with surrounding spaces to show that it is trimmed. An empty author
 * replaces the "By" byline with a fixed line.
 */
package com.galtero;

import android.content.Intent;
import android.widget.TextView;

import com.solvilor.hotelmanagement.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArticleActivityTest {
	private ArticleActivity open(String author) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
				.putExtra(ArticleActivity.ARTICLE_TITLE, "Harbor life")
				.putExtra(ArticleActivity.ARTICLE_BODY, "  The harbour wakes early.  ")
				.putExtra(ArticleActivity.ARTICLE_AUTHOR, author);
		return Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
	}

	private static String text(ArticleActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTitleTrimmedBodyAndByline() {
		ArticleActivity a = open("Ann Lee");
		assertEquals("Harbor life", text(a, R.id.article_title));
		assertEquals("The harbour wakes early.", text(a, R.id.article_body));
		assertEquals("By Ann Lee", text(a, R.id.article_author));
		assertEquals("Galtero Reader", text(open(""), R.id.article_author));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void fontSizeMenuScalesFromLayoutSize() {
		ArticleActivity a = open("Ann Lee");
		TextView body = (TextView) a.findViewById(R.id.article_body);
		// Sizes are compared to the size read back from the laid-out view, so the expected values
		// follow whatever the density gives.
		float layoutSize = body.getTextSize();
		shadowOf(a).clickMenuItem(R.id.mi_font_size_small);
		// Two taps on small give the same size as one: small is layout size / 1.2, not a repeated
		// shrink. For example, 20 px becomes about 16.67 both times.
		shadowOf(a).clickMenuItem(R.id.mi_font_size_small);
		assertEquals(layoutSize / 1.2f, body.getTextSize(), 0.01f);
		shadowOf(a).clickMenuItem(R.id.mi_font_size_large);
		assertEquals(layoutSize * 1.2f, body.getTextSize(), 0.01f);
		// Middle returns exactly to the layout size.
		shadowOf(a).clickMenuItem(R.id.mi_font_size_middle);
		assertEquals(layoutSize, body.getTextSize(), 0.01f);
	}
}
