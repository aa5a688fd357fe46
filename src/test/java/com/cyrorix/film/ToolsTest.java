/*
 * Tests the drawer's tool rows: removing ads through the billing answer, opening the more-apps
 * page and showing the about dialog. Removing ads goes from menu row 6 to the first item of the
 * dialog it opens. The billing answer then decides whether the purchase flag is saved and the
 * banner hidden.
 */
package com.cyrorix.film;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import billing.BillingService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import util.StUtils;

public class ToolsTest extends AppTestCase {

	/**
	 * Row 6 must open an AlertDialog whose first list item starts the purchase; the cast fails if
	 * the latest dialog is of another kind.
	 */
	private void removeAds() {
		clickMenuRow(6);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		click(dialog.getListView(), 0);
	}

	@Test
	public void removeAdsIsRefusedByTheUnpaidBillingAnswer() {
		startApp();
		removeAds();
		assertEquals("The purchase did not go through", ShadowToast.getTextOfLatestToast());
		assertFalse(StUtils.getBoolean(activity, MainActivity.IS_PURCHASE, false));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void aPaidAnswerSavesThePurchaseAndStopsTheBanner() {
		startApp();
		// The paid answer is static for the whole process, so the finally sets it back to unpaid.
		// Without that, later tests would inherit a paid answer.
		BillingService.setAnswerPaidForTest(true);
		try {
			removeAds();
		} finally {
			BillingService.setAnswerPaidForTest(false);
		}
		assertTrue(StUtils.getBoolean(activity, MainActivity.IS_PURCHASE, false));
		assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void moreAppsOpensTheMakersStorePage() {
		startApp();
		clickMenuRow(7);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// Row 7 must start a VIEW intent whose data is the url_more_app string.
		assertEquals(activity.getString(R.string.url_more_app), intent.getDataString());
	}

	@Test
	public void aboutUsShowsTheNameAndVersion() {
		startApp();
		clickMenuRow(8);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The title is found by the appcompat alertTitle id because the dialog is the support
		// library's AlertDialog.
		assertEquals("Film", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
		assertEquals("Version 1.0", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}
}
