/*
 * Checks the in-app shop that the game page opens through its JavaScript bridge. Purchases go
 * through the billing client and the game server. openShop calls showPurchaseFragment with the
 * player's points and a callback name, then waits for the product list or a dialog. row and text
 * read the list and its labels. serverSees looks only at server requests logged after a given
 * count, so requests made before an action cannot satisfy a check. GameServer.setMode changes the
 * server's answers, and the one test that changes it resets the mode to normal in finally.
 */
package jp.co.evbelio.wol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import gameserver.GameServer;
import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.jsinterface.BladeJavascriptInterface;
import jp.co.evbelio.wol.resource.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(AppTestRunner.class)
public class ShopTest {

	/** Opens the shop as the game page does, with the player's points and its close callback. */
	public static BladeActivity openShop(BladeActivity activity, String points, String callback) throws Exception {
		// The game web view must have the bridge registered under the name "jsinterface", or the
		// cast is done on null and the call fails.
		WebView game = activity.findViewById(R.id.game_browser);
		((BladeJavascriptInterface) shadowOf(game).getJavascriptInterface("jsinterface")).showPurchaseFragment(points, callback);
		// A dialog also ends the wait, because a shop with nothing on sale shows one instead of
		// the list. The result is ignored, so callers check which one appeared.
		Screen.waitFor(() -> activity.findViewById(R.id.purchase_list) != null || Screen.dialogText() != null);
		return activity;
	}

	/** The shop's list row at the position (0 is the campaign row). */
	public static View row(BladeActivity activity, int position) {
		// getChildAt counts the rows laid out on screen, not adapter positions. The two match only
		// while the list is scrolled to its top.
		return ((ListView) activity.findViewById(R.id.purchase_list)).getChildAt(position);
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Waits until the game server has seen the request, counting from the given log size. */
	public static boolean serverSees(int from, String request) throws Exception {
		// For example, with from = 12, only log entries from index 12 up to the current size are
		// searched. from must not exceed the log's size.
		return Screen.waitFor(() -> GameServer.requests().subList(from, GameServer.requests().size()).contains(request));
	}

	@Test
	public void showsProductsWithStorePricesAndReportsAnUnpaidPurchase() throws Exception {
		BladeActivity activity = openShop(AppStartTest.openGame(), "1234", "onShopClosed");

		// The points and the notice are read from views inside the fragment_option container,
		// which the shop also uses.
		assertEquals("1234", text(activity.findViewById(R.id.fragment_option), R.id.jewel));
		assertEquals("Bonus jewels are added to packs marked CAMPAIGN.", text(activity.findViewById(R.id.fragment_option), R.id.purchase_notice_message));
		assertEquals("Spring campaign: bonus jewels on every pack!", text(row(activity, 0), R.id.notice_text));
		// Prices come from the billing client's product details, not from the game server.
		assertEquals("Buy $0.99", text(row(activity, 1), R.id.purchase_button));
		assertEquals(View.GONE, row(activity, 1).findViewById(R.id.purchase_hot).getVisibility());
		assertEquals("500 Jewels", text(row(activity, 2), R.id.purchase_item_name_before));
		assertEquals("550", text(row(activity, 2), R.id.purchase_item_name_after));
		assertEquals("Buy $4.99", text(row(activity, 2), R.id.purchase_button));
		// Only the second product carries the "hot" badge.
		assertEquals(View.VISIBLE, row(activity, 2).findViewById(R.id.purchase_hot).getVisibility());

		// Taking the log size before the click limits both checks below to requests this purchase
		// caused.
		int seen = GameServer.requests().size();
		row(activity, 2).findViewById(R.id.purchase_button).performClick();
		// By default the billing client answers the flow as unpaid, so the app logs a purchase
		// request and then reports an error to the server.
		assertTrue(serverSees(seen, "POST /en/purchase/error"));
		assertTrue(GameServer.requests().subList(seen, GameServer.requests().size()).contains("POST /en/purchase/req"));
		assertTrue(Screen.dialogText().contains("The purchase could not be completed."));
	}

	@Test
	public void aRefusedItemShowsTheServersMessageAndAnEmptyShopItsDialog() throws Exception {
		BladeActivity activity = openShop(AppStartTest.openGame(), "1234", "onShopClosed");
		// The mode belongs to the server, not to this test. Without the finally, every later test
		// would get sold-out answers.
		GameServer.setMode("soldout");
		try {
			int seen = GameServer.requests().size();
			row(activity, 2).findViewById(R.id.purchase_button).performClick();
			assertTrue(serverSees(seen, "POST /en/purchase/error"));
			assertTrue(Screen.dialogText().contains("This item is not on sale."));

			// OK opens the shop again, which now has nothing on sale.
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(Screen.waitFor(() -> Screen.dialogText() != null && Screen.dialogText().contains("No items are on sale right now.")));
			// With no products, the shop shows only the dialog and no list.
			assertNull(activity.findViewById(R.id.purchase_list));
		} finally {
			GameServer.setMode("normal");
		}
	}

	@Test
	public void freeJewelsOpenTheOfferWallAndCloseOrBackCallThePage() throws Exception {
		BladeActivity activity = openShop(AppStartTest.openGame(), "1234", "onShopClosed");
		WebView game = activity.findViewById(R.id.game_browser);

		activity.findViewById(R.id.free_jewel_button).performClick();
		// The offer wall shows up only as exactly one log line under the TapjoyConnect tag.
		assertEquals(1, ShadowLog.getLogsForTag("TapjoyConnect").size());

		activity.findViewById(R.id.purchase_close).performClick();
		assertTrue(Screen.waitFor(() -> activity.findViewById(R.id.purchase_list) == null));
		// Closing loads javascript:<callback>() in the game web view, using the name given to
		// openShop.
		assertEquals("javascript:onShopClosed()", Screen.loadedUrl(game));

		// A second callback name means the back-press check cannot pass on the URL left by the
		// close button.
		openShop(activity, "1234", "onShopLeft");
		activity.onBackPressed();
		assertTrue(Screen.waitFor(() -> activity.findViewById(R.id.purchase_list) == null));
		assertEquals("javascript:onShopLeft()", Screen.loadedUrl(game));
	}
}
