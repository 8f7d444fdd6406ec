/*
 * Opens the store page named by the Market56208_sublink string resource, checking for Amazon
 * first, then Samsung, and otherwise using Google Play. Each branch passes a primary link and a
 * fallback link to MarketHelper.openLink and logs through Tracker. The category is logged and
 * Tracker closed after whichever branch ran.
 */
package com.mirolix.jadida2016;

import android.content.Context;
import android.widget.Toast;

public class Market56208 {
	public void runIntent(Context context) {
		String token = context.getApplicationContext().getResources()
				.getString(R.string.Market56208_sublink);
		if (MarketHelper.isAmazon()) {
			String appId = MarketHelper.getAmazonAppId(token);
			// An empty id means the token gave no Amazon app, so only a toast is shown and no
			// store event is logged.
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
			// A null or empty Samsung link skips opening and logging, with no message to the user.
			if (link != null && !link.equals("")) {
				MarketHelper.openLink(context, link, link);
				Tracker.track("Market", link, null);
				Tracker.trackEvent("Market", "Samsung Apps", null);
				Tracker.finish();
			}
		} else {
			String url = "market://" + token;
			// Tokens starting with "details?" or "developer?" get an extra apps/ segment in the
			// web fallback, so "details?id=x" maps to store/apps/details?id=x while "search?q=x"
			// stays store/search?q=x.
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
