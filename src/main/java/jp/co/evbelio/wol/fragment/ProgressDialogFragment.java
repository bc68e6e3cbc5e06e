/*
 * Shows a non-cancelable horizontal progress dialog whose title, message and maximum come from the
 * arguments. Callers push changes through maxProgress, updateMessage and updateProgress. A message
 * or progress sent before the dialog exists is kept in a field and applied when onCreateDialog
 * builds the dialog. A maximum sent then is dropped, and PARAM_MAX is used instead.
 */
package jp.co.evbelio.wol.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * 進捗バー付きDialogのFragment
 *
 */
public class ProgressDialogFragment extends DialogFragment {
	/**
	 * Title
	 */
	public final static String PARAM_TITLE = "title";

	/**
	 * メッセージ
	 */
	public final static String PARAM_MESSAGE = "message";

	/**
	 * 最大
	 */
	public final static String PARAM_MAX = "max";

	/**
	 * 保持する進捗
	 */
	private int mStoredProgress = 0;

	/**
	 * 保持するメッセージ
	 */
	private String mStoredMessage = "";

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		final ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCancelable(false);
		dialog.incrementProgressBy(0);

		// DialogFragment applies the fragment's flag to its dialog, so this flag must also be
		// false for the dialog to stay non-cancelable.
		setCancelable(false);

		final Bundle args = getArguments();
		if (args.containsKey(PARAM_TITLE)) {
			dialog.setTitle(args.getString(PARAM_TITLE));
		}

		if (args.containsKey(PARAM_MESSAGE)) {
			// A message in the arguments overrides one stored earlier through updateMessage.
			mStoredMessage = getArguments().getString(PARAM_MESSAGE);
		}
		dialog.setMessage(mStoredMessage);

		// A missing PARAM_MAX reads as 0.
		dialog.setMax(args.getInt(PARAM_MAX));
		dialog.setProgress(mStoredProgress);

		return dialog;
	}

	/**
	 * 最大値のセット
	 *
	 * @param max
	 */
	public void maxProgress(int max) {
		final Dialog dialog = getDialog();
		if (dialog != null) {
			((ProgressDialog) dialog).setMax(max);
		}
	}

	/**
	 * メッセージアップデートを表示
	 *
	 * @param message
	 *            メッセージ
	 */
	public void updateMessage(String message) {
		final Dialog dialog = getDialog();
		if (dialog != null) {
			((ProgressDialog) dialog).setMessage(message);
		} else {
			mStoredMessage = message;
		}
	}

	/**
	 * 進捗の表示
	 *
	 * @param progress
	 *            進捗値
	 */
	public void updateProgress(int progress) {
		final Dialog dialog = getDialog();
		if (dialog != null) {
			((ProgressDialog) dialog).setProgress(progress);
		} else {
			// Kept for onCreateDialog, which applies it to the new dialog.
			mStoredProgress = progress;
		}
	}
}
