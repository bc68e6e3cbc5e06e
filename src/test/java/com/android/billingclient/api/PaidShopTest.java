package com.android.billingclient.api;

import static org.junit.Assert.assertTrue;

import gameserver.GameServer;
import jp.co.evbelio.wol.AppStartTest;
import jp.co.evbelio.wol.AppTestRunner;
import jp.co.evbelio.wol.Screen;
import jp.co.evbelio.wol.ShopTest;
import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.resource.R;

import org.junit.Test;
import org.junit.runner.RunWith;

/** In the billing client's package, as only a test here may set the store stand-in to paid. */
@RunWith(AppTestRunner.class)
public class PaidShopTest {

	@Test
	public void aPaidPurchaseIsVerifiedConsumedAndTheShopShowsTheNewPoints() throws Exception {
		BladeActivity activity = ShopTest.openShop(AppStartTest.openGame(), "1234", "onShopClosed");
		int seen = GameServer.requests().size();
		BillingClient.sPaid = true;
		try {
			ShopTest.row(activity, 2).findViewById(R.id.purchase_button).performClick();
			assertTrue(ShopTest.serverSees(seen, "POST /en/purchase/iap"));
			// The server's charge point for the 550-jewel pack, the first paid purchase it has seen.
			assertTrue(Screen.waitFor(() -> activity.findViewById(R.id.jewel) != null
					&& "550".equals(ShopTest.text(activity.findViewById(R.id.fragment_option), R.id.jewel))));
		} finally {
			BillingClient.sPaid = false;
		}
	}
}
