/*
 * Hosts a SubscriptionQuestionnaireAndBuyProcessor for one issue id and answers its callbacks. The
 * questionnaire view the processor supplies becomes the screen, and every other event shows a
 * short toast. Terminal events (error, web subscription required, free access, login required and
 * completion) also finish the activity. The other events leave it open so the user can go on.
 */
package com.galtero;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.galtero.downloader.AuthorizationDB2;
import com.galtero.downloader.SubscriptionQuestionnaireAndBuyProcessor;
import com.galtero.downloader.SubscriptionQuestionnaireAndBuyProcessor.ISubscriptionCallback;
import com.galtero.downloader.SubscriptionQuestionnaireAndBuyProcessor.UnsuccessfulPurchaseReason;
import com.galtero.downloader.SubscriptionsDownloader.Subscription;
import com.solvilor.hotelmanagement.R;

import java.util.List;

/**
 * Subscription options of an issue, or of the whole magazine (issue id -1), and their purchase.
 */
public class SubscriptionActivity extends ManagedActivity implements ISubscriptionCallback {
	public static final String ISSUEID_KEY = "issueId";

	private SubscriptionQuestionnaireAndBuyProcessor mProcessor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra gives -1, the magazine-wide case. The activity passes itself as both
		// context and callback, and it sets no layout of its own until onQuestionnaireReceived.
		mProcessor = new SubscriptionQuestionnaireAndBuyProcessor(getIntent().getIntExtra(ISSUEID_KEY, -1), this, this);
	}

	private void say(String text, boolean isFinal) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		// The toast is queued before finish, so it stays visible after the activity closes.
		if (isFinal) finish();
	}

	@Override
	public boolean onSubscriptionParametersReceived(SubscriptionQuestionnaireAndBuyProcessor sender, int issueId, List<Subscription> subscriptions) {
		// Returns false, with a notice, when either this issue or the whole magazine already has
		// an authorization string; it returns true only when both are null.
		if (AuthorizationDB2.getIssueAuthorizationString(issueId) != null || AuthorizationDB2.getMagazineAuthorizationString() != null) {
			say(getString(R.string.subscription_already_subscribed), false);
			return false;
		}
		return true;
	}

	@Override
	public void onQuestionnaireReceived(SubscriptionQuestionnaireAndBuyProcessor sender, int issueId, View v) {
		setContentView(v);
	}

	@Override
	public void onReceiveError(SubscriptionQuestionnaireAndBuyProcessor sender, int issueId) {
		say(getString(R.string.subscription_error), true);
	}

	@Override
	public void onWebSubscriptionRequired(SubscriptionQuestionnaireAndBuyProcessor sender, int issueId) {
		say(getString(R.string.subscription_web_required), true);
	}

	@Override
	public void onFreeAccess(SubscriptionQuestionnaireAndBuyProcessor sender, int issueId) {
		say(getString(R.string.subscription_free), true);
	}

	@Override
	public void onOrdinaryLoginRequired(SubscriptionQuestionnaireAndBuyProcessor sender, int issueId) {
		say(getString(R.string.subscription_login_required), true);
	}

	@Override
	public void onBeforeBuyRequest(SubscriptionQuestionnaireAndBuyProcessor sender, int issueId) {
		say(getString(R.string.subscription_before_buy), false);
	}

	@Override
	public void onSubscriptionComplete(SubscriptionQuestionnaireAndBuyProcessor sender, int issueId) {
		say(getString(R.string.subscription_complete), true);
	}

	@Override
	public void onPurchaseRequestAlreadyPlaced(SubscriptionQuestionnaireAndBuyProcessor sender, int issueId, boolean isMagazineLevelRequest, int subId) {
		say(getString(R.string.subscription_already_placed), false);
	}

	@Override
	public void onPurchaseUnsuccesful(SubscriptionQuestionnaireAndBuyProcessor sender, int issueId, UnsuccessfulPurchaseReason reason) {
		// The reason is passed as a format argument, so its toString text goes into the message.
		say(getString(R.string.subscription_unsuccessful, reason), false);
	}
}
