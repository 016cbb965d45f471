/*
 * Drives SubscriptionActivity under Robolectric against the publisher server. It checks the
 * subscription rows, the questionnaire dialog with its required-field and country/state rules,
 * buying with and without the dialog, and the outcomes that end the activity with a toast. open()
 * sets the installer package before building, then waits until rows appear, the activity finishes
 * or a new toast shows.
 */
package com.galtero;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.galtero.downloader.AuthorizationDB2;
import com.solvilor.hotelmanagement.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest extends AppTestSupport {
	static SubscriptionActivity open(int issueId, String installer) throws Exception {
		// Set before the activity is built so it is already in place during setup; most tests pass
		// null.
		app().getPackageManager().setInstallerPackageName(app().getPackageName(), installer);
		final int toasts = ShadowToast.shownToastCount();
		final SubscriptionActivity a = Robolectric.buildActivity(SubscriptionActivity.class,
				new Intent(app(), SubscriptionActivity.class).putExtra("issueId", issueId)).setup().get();
		// Any of three outcomes ends the wait: rows shown, the activity finishing, or a toast
		// newer than the count taken before building.
		waitFor(() -> a.findViewById(R.id.subscriptions_container) != null || a.isFinishing() || ShadowToast.shownToastCount() > toasts);
		return a;
	}

	static Button button(SubscriptionActivity a, int row) {
		ViewGroup rows = (ViewGroup) a.findViewById(R.id.subscriptions_container);
		// Each subscription is one child row of the container, and the subscribe button is looked
		// up inside that row.
		return (Button) rows.getChildAt(row).findViewById(R.id.subscription_btnlayout_subscribe);
	}

	static LinearLayout fields(Dialog d) {
		return (LinearLayout) d.findViewById(R.id.questionnaire_variablefields);
	}

	static Dialog openQuestionnaire(SubscriptionActivity a) {
		// Tapping the first row's button opens the questionnaire, and the latest dialog is the one
		// it showed.
		button(a, 0).performClick();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void showsAButtonPerSubscriptionItem() throws Exception {
		SubscriptionActivity a = open(-1, null);
		ViewGroup rows = (ViewGroup) a.findViewById(R.id.subscriptions_container);
		assertEquals(2, rows.getChildCount());
		assertEquals("Galtero Travel - Monthly", ((TextView) rows.getChildAt(0).findViewById(R.id.subscription_btnlayout_issuename)).getText().toString());
		assertEquals("Every issue for a month", ((TextView) rows.getChildAt(0).findViewById(R.id.subscription_btnlayout_description)).getText().toString());
		assertEquals("$4.99", button(a, 0).getText().toString());
		assertEquals("$39.99", button(a, 1).getText().toString());
	}

	@Test
	public void questionnaireHasAnInputPerField() throws Exception {
		Dialog d = openQuestionnaire(open(-1, null));
		assertTrue(d.isShowing());
		LinearLayout f = fields(d);
		// Five inputs: three text fields followed by the country and state spinners.
		assertEquals(5, f.getChildCount());
		assertEquals("E-mail *", ((EditText) f.getChildAt(0)).getHint().toString());
		assertEquals("Password *", ((EditText) f.getChildAt(1)).getHint().toString());
		assertEquals("Company", ((EditText) f.getChildAt(2)).getHint().toString());
		Spinner country = (Spinner) f.getChildAt(3);
		// Position 0 of each spinner is a label. The country spinner holds that label plus four
		// entries.
		assertEquals("Country", ((TextView) country.getAdapter().getView(0, null, country)).getText().toString());
		assertEquals(5, country.getAdapter().getCount());
		Spinner state = (Spinner) f.getChildAt(4);
		assertEquals("State or province", ((TextView) state.getAdapter().getView(0, null, state)).getText().toString());
	}

	@Test
	public void subscribeChecksRequiredFieldsAndStates() throws Exception {
		final SubscriptionActivity a = open(-1, null);
		Dialog d = openQuestionnaire(a);
		LinearLayout f = fields(d);
		// Fields that fail validation get their hint drawn in this red.
		int red = a.getResources().getColor(R.color.bg_red);
		((EditText) f.getChildAt(0)).setText("ann@example.com");
		// With only the e-mail filled, the press keeps the dialog open and marks the empty
		// required password red. The optional company field keeps its colour.
		d.findViewById(R.id.questionnaire_subscribebutton).performClick();
		assertTrue(d.isShowing());
		assertNotEquals(red, ((EditText) f.getChildAt(0)).getCurrentHintTextColor());
		assertEquals(red, ((EditText) f.getChildAt(1)).getCurrentHintTextColor());
		assertNotEquals(red, ((EditText) f.getChildAt(2)).getCurrentHintTextColor());

		((EditText) f.getChildAt(1)).setText("secret");
		d.findViewById(R.id.questionnaire_subscribebutton).performClick();
		assertTrue(d.isShowing()); // no country
		for (int country : new int[] {1, 4}) { // Canada, United States
			((Spinner) f.getChildAt(3)).setSelection(country);
			d.findViewById(R.id.questionnaire_subscribebutton).performClick();
			assertTrue(d.isShowing()); // no state
		}
		((Spinner) f.getChildAt(4)).setSelection(3);
		d.findViewById(R.id.questionnaire_subscribebutton).performClick();
		assertFalse(d.isShowing());
		assertTrue(waitFor(() -> ShadowToast.showedToast(a.getString(R.string.subscription_before_buy))));
	}

	@Test
	public void skipBuysWithoutChecksAndCancelCloses() throws Exception {
		final SubscriptionActivity a = open(-1, null);
		Dialog d = openQuestionnaire(a);
		d.findViewById(R.id.questionnaire_cancelbutton).performClick();
		assertFalse(d.isShowing());
		// Cancel closes the dialog without showing any toast.
		assertEquals(0, ShadowToast.shownToastCount());
		button(a, 0).performClick();
		// Skip closes the dialog and starts buying without checking the empty fields, as the toast
		// shows.
		d.findViewById(R.id.questionnaire_skipbutton).performClick();
		assertFalse(d.isShowing());
		assertTrue(waitFor(() -> ShadowToast.showedToast(a.getString(R.string.subscription_before_buy))));
	}

	@Test
	public void fieldlessSubscriptionBuysAtOnce() throws Exception {
		SubscriptionActivity a = open(-1, "com.amazon.venezia");
		// The second subscription has no questionnaire fields, so no dialog appears. With this
		// installer the buy shows two toasts: the pre-purchase one, then an unsuccessful one with
		// status FAILED.
		button(a, 1).performClick();
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(waitFor(() -> ShadowToast.shownToastCount() == 2));
		assertTrue(ShadowToast.showedToast(a.getString(R.string.subscription_before_buy)));
		assertEquals(a.getString(R.string.subscription_unsuccessful, "FAILED"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void outcomesWithoutOptionsAreShownAndFinish() throws Exception {
		// Issue ids paired with the toast each one must show: 8 free, 9 web required, 10 login
		// required, 6 error. Every case finishes the activity.
		int[][] cases = {{8, R.string.subscription_free}, {9, R.string.subscription_web_required},
				{10, R.string.subscription_login_required}, {6, R.string.subscription_error}};
		for (int[] c : cases) {
			SubscriptionActivity a = open(c[0], null);
			assertEquals(a.getString(c[1]), ShadowToast.getTextOfLatestToast());
			assertTrue(a.isFinishing());
		}
	}

	@Test
	public void alreadyAuthorisedIssueShowsNoOptions() throws Exception {
		// With an authorisation string stored for issue 5, the activity shows the
		// already-subscribed toast and builds no rows. settle() runs first because open() may
		// return as soon as the toast appears.
		AuthorizationDB2.setIssueAuthorizationString(5, "ann", "pw");
		SubscriptionActivity a = open(5, null);
		settle();
		assertEquals(a.getString(R.string.subscription_already_subscribed), ShadowToast.getTextOfLatestToast());
		assertNull(a.findViewById(R.id.subscriptions_container));
	}
}
