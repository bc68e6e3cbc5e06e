/*
 * Shows a full-screen, untitled custom dialog with a message and three buttons, and forwards
 * presses to a BladeDialogFragmentListener. newInstance packs the title and message into the
 * arguments, onCreateDialog reads the message back and wires the buttons, and setDialogListener
 * and removeDialogListener control who receives the callbacks. The cancel and close buttons and
 * any dismissal all report onNegativeClick.
 */
package jp.co.evbelio.wol.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import jp.co.evbelio.wol.events.BladeDialogFragmentListener;
import jp.co.evbelio.wol.resource.R;

public class BladeDialogFragment extends DialogFragment {
	/*
		本クラスの用途
		ダイアログを表示し、ボタン操作をリスナーへ通知する
		 
	 */

	private BladeDialogFragmentListener mListener = null;
	
	/**
	 * Create a new instance of BladeDialogFragment, providing "title"
	 * and "message" as arguments.
	 */
	public static BladeDialogFragment newInstance(String title, String message) {
		BladeDialogFragment f = new BladeDialogFragment();

		Bundle args = new Bundle();
		args.putString("title", title);
	    args.putString("message", message);
	    f.setArguments(args);

		return f;
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// 引数からメッセージを取得
		Bundle args = getArguments();
		String message = args.getString("message");
		
		Dialog dialog = new Dialog(getActivity());
		// requestFeature has to run before setContentView, otherwise the window rejects it.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// レイアウトを設定し、背景を透明にする。
		dialog.setContentView(R.layout.fragment_customdialog);
		// Back press and outside touch dismiss the dialog, which reaches onDismiss and so
		// onNegativeClick.
		dialog.setCancelable(true);
		// The transparent window background lets the layout's own shape show without the default
		// dialog frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		TextView text = (TextView) dialog.findViewById(R.id.dialog_message);
		text.setText(message);

		// OKボタン
		dialog.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener != null) {
					mListener.onPositiveClick();
				}
			}
		});

		// CANCELボタン
		dialog.findViewById(R.id.nagative_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener != null) {
					mListener.onNegativeClick();
				}
			}
		});

		// 閉じるボタン
		dialog.findViewById(R.id.dialog_closebutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener != null) {
					mListener.onNegativeClick();
				}
			}
		});

		return dialog;
	}

	
	public void setDialogListener(BladeDialogFragmentListener listener)
	{
		this.mListener = listener;
	}

	public void removeDialogListener()
	{
		this.mListener = null;
	}
	
    @Override
    public void onDismiss(DialogInterface dialog) {
        // フラグメントも外す
        super.onDismiss(dialog);
        if(mListener != null) {
        	mListener.onNegativeClick();
        }
    }

}
