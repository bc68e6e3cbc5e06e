/*
 * Lists HistoryItem entries passed in the "history" argument, framed by a header and a footer
 * whose close button removes this fragment. onActivityCreated fills a HistoryAdapter and styles
 * the ListView; onClose tells the BladeActivity host to resume rendering and then removes the
 * fragment in a posted transaction.
 */
package jp.co.evbelio.wol.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.resource.R;
import jp.co.tordalix.sdk.storage.HistoryAdapter;
import jp.co.tordalix.sdk.storage.HistoryItem;

public class BladeHistoryFragment extends ListFragment
{
	public static final String TAG = "FragmentHistory";

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// 引数からパラメータを取得
		Bundle args = getArguments();
		// A missing "history" entry yields null, which leaves the list empty.
		ArrayList<HistoryItem> items = ( ArrayList<HistoryItem>)args.getSerializable("history");

		// Listアダプタの生成
		HistoryAdapter adapter = new HistoryAdapter(getActivity());
		// 引数ArrayListを先頭から順次Listアダプタに登録する
		if(items != null) {
			for(int i = 0; i < items.size(); i ++) {
				adapter.add( items.get(i));
			}
		}

		// Listアダプタを生成してセット
		final float scale = getResources().getDisplayMetrics().density;
		// Converts 8 dp to pixels: at density 2.0 this gives 16 px of side padding, and the cast
		// drops any fraction.
		int pad = (int)(8 * scale);
		ListView lv = getListView();
		lv.setPadding(pad, 0, pad, 0);
		lv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		lv.setDivider(null);

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View head = inflater.inflate(R.layout.fragment_list_header, lv, false);
		View footer = inflater.inflate(R.layout.fragment_list_footer, lv, false);
		// Header and footer are not selectable and are added before setListAdapter, which older
		// ListView versions require.
		lv.addHeaderView(head, null, false);
		lv.addFooterView(footer, null, false);

		setListAdapter(adapter);

		// 「閉じる」を押したらスタックから除去する
		Button closeBtn = (Button)footer.findViewById(R.id.history_close);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClose();
			}
		});
	}

	/**
	 * 閉じるボタン押下処理
	 */
	public void onClose()
	{
		((BladeActivity)getActivity()).setRenderingSettings( true );
		final BladeHistoryFragment fragment = this;
		Handler handler = new Handler();
		// Posting defers the removal until after the click callback returns; addToBackStack lets
		// back undo the removal and show the list again.
		handler.post(new Runnable() {
			@Override
			public void run() {
				FragmentTransaction t = getFragmentManager().beginTransaction();
				t.remove(fragment);
				t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
				t.addToBackStack(null);
				t.commit();
			}
		});
	}
}
