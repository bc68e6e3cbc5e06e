/*
 * Adapter that renders HistoryItem rows in a list and styles each row by its type. Type 1 gets the
 * other-history background with right-aligned text; any other type gets the own-history background
 * with start-aligned text. setViewAlpha gives the background 90% opacity on both older and newer
 * Android versions.
 */
package jp.co.tordalix.sdk.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.evbelio.wol.resource.R;

/**
 * 履歴画面用に利用するオリジナル ArrayAdapter です。
 */
public class HistoryAdapter extends ArrayAdapter<HistoryItem> {
	
	private LayoutInflater inflater;

	public HistoryAdapter(Context context) {
		// Resource id 0 is passed because getView inflates its own layout.
		super(context, 0);
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Viewの透明度を設定する
	 * @param view
	 * @param alpha
	 */
	@SuppressLint("NewApi")
	public static void setViewAlpha(View view, float alpha) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
			// Start and end alpha are equal and fill-after keeps the result, so the view holds
			// that alpha instead of animating.
			animation.setFillAfter(true);
			view.startAnimation(animation);
		} else {
			view.setAlpha(alpha);
		}
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Inflates only when no recycled view is given, so a reused row keeps every property set
		// for its previous item unless it is set again below.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_history, parent, false);
			view.setTag("FragmentHistory");
		}
		
		HistoryItem item = getItem(position);
		RelativeLayout bgLayout = (RelativeLayout) view.findViewById(R.id.hist_back);
		// Each branch sets the background and, below, the gravity, because a recycled row would
		// otherwise keep the previous item's style.
		if (item.getType() == 1) {
			bgLayout.setBackgroundResource(R.drawable.android_other_history);
		} else {
			bgLayout.setBackgroundResource(R.drawable.android_own_history);
		}
		setViewAlpha(bgLayout, 0.9f);
		bgLayout.requestLayout();
		
		TextView textView = (TextView) view.findViewById(R.id.hist_title);
		textView.setText(item.getTitle());
		if (item.getType() == 1) {
			textView.setGravity(Gravity.RIGHT);
		} else {
			textView.setGravity(Gravity.START);
		}
		textView = (TextView) view.findViewById(R.id.hist_body);
		// Name and message share the body view on two lines; a null part shows as "null".
		textView.setText(item.getName() + "\n" + item.getMessage());
		if (item.getType() == 1) {
			textView.setGravity(Gravity.RIGHT);
		} else {
			textView.setGravity(Gravity.START);
		}
		
		return view;
	}
	
}
