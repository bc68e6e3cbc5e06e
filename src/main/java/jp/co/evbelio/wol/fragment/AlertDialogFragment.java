/*
 * Shows a titled alert whose text comes from the "message" argument; both buttons end the host
 * activity, and the run button also opens BladeActivity.
 */
package jp.co.evbelio.wol.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.resource.R;

public class AlertDialogFragment extends DialogFragment {

	// Android API
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// 引数からメッセージを取得
		Bundle args = getArguments();
		// Callers must supply an arguments Bundle; without one getArguments() returns null and
		// this line throws.
		String message = args.getString("message");

		// AlertDialogの生成
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.app_name));
	    builder.setMessage(message);
	    builder.setIcon(R.drawable.ic_launcher);
	    // 実行ボタンのラベルおよびイベントを指定
	    builder.setPositiveButton(getString(R.string.button_run), new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int whichButton) {
	    		// The host is finished before BladeActivity starts, so going back from
	    		// BladeActivity does not return to it.
	    		getActivity().finish();
	    		Intent intent = new Intent(getActivity().getApplicationContext(), BladeActivity.class);
				startActivity(intent);
	    	}
	    });
	    // Closeボタンのラベルおよびイベントを指定
	    builder.setNegativeButton(getString(R.string.button_close), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	// Closing only finishes the host; nothing else is started.
	        	getActivity().finish();
	        }
	    });
	    
	    return builder.create();
	}

}
