/*
 * Sends the user to the store entry named by the Market56209_sublink resource, in Amazon's store
 * or Samsung's if MarketHelper detects either, else Google Play. The chosen branch opens a primary
 * link with a fallback and logs the store through Tracker. Category logging and Tracker.close
 * follow every branch.
 */
package com.mirolix.jadida2016;

import android.content.Context;
import android.widget.Toast;

public class Market56209 {
	public void runIntent(Context context) {
		String token = context.getApplicationContext().getResources()
				.getString(R.string.Market56209_sublink);
		if (MarketHelper.isAmazon()) {
			String appId = MarketHelper.getAmazonAppId(token);
			// An empty Amazon id leaves nothing to open, so a short toast replaces the launch and
			// its tracking.
			if (appId.length() > 0) {
				String altUrl = "amzn://apps/" + appId;
				MarketHelper.openLink(context, altUrl, "http://www.amazon.com/gp/mas/dl/" + appId);
				Tracker.track("Market", altUrl, null);
				Tracker.trackEvent("Market", "Amazon", null);
				Tracker.finish();
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketHelper.isSamsung()) {
			String link = MarketHelper.getSamsungAppId(context, token);
			// When no Samsung link comes back, nothing is opened and the user gets no feedback.
			if (link != null && !link.equals("")) {
				MarketHelper.openLink(context, link, link);
				Tracker.track("Market", link, null);
				Tracker.trackEvent("Market", "Samsung Apps", null);
				Tracker.finish();
			}
		} else {
			String url = "market://" + token;
			String altUrl = token.startsWith("details?") || token.startsWith("developer?") ? "http://play.google.com/store/apps/" + token : "http://play.google.com/store/" + token;
			MarketHelper.openLink(context, url, altUrl);
			Tracker.track("Market", url, null);
			Tracker.trackEvent("Market", "Google Play", null);
			Tracker.finish();
		}
		Tracker.trackCategory("Market");
		Tracker.close();
	}
}
