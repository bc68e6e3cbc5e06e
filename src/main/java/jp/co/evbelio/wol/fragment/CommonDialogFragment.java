/*
 * Builds AlertDialog dialogs whose options all live in the fragment arguments, which the framework
 * restores when it recreates the fragment. Builder collects the options, and create() writes them
 * into an arguments Bundle. For each text, a resource id wins over a plain string, and -1 means
 * unset. onCreateDialog reads the same keys back into an AlertDialog.Builder and wires every
 * button and list to listeners that forward to Callbacks. Every callback carries the fragment tag
 * and the optional params Bundle, so one receiver can tell several dialogs apart.
 */
package jp.co.evbelio.wol.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Dialogを表示するための共通Fragment
 *
 */
public class CommonDialogFragment extends DialogFragment {
	/**
	 * アイコン
	 */
	private final static String PARAM_ICON = "icon";

	/**
	 * タイトル(リソース)
	 */
	private final static String PARAM_TITLE_ID = "title_id";

	/**
	 * タイトル(文字)
	 */
	private final static String PARAM_TITLE = "title";

	/**
	 * 選択リスト(リソース)
	 */
	private final static String PARAM_ITEMS_ID = "items_id";

	/**
	 * 選択リスト
	 */
	private final static String PARAM_ITEMS = "items";

	/**
	 * チェック済み項目
	 */
	private final static String PARAM_CHECKED_ITEM = "checked_item";

	/**
	 * チェック済み項目
	 */
	private final static String PARAM_CHECKED_ITEMS = "checked_items";

	/**
	 * メッセージ(リソース)
	 */
	private final static String PARAM_MESSAGE_ID = "message_id";

	/**
	 * メッセージ(文字)
	 */
	private final static String PARAM_MESSAGE = "message";

	/**
	 * プラス側のボタンの表示
	 */
	private final static String PARAM_POSITIVE_TEXT_ID = "positive_text_id";

	/**
	 * プラス側のボタンの表示
	 */
	private final static String PARAM_POSITIVE_TEXT = "positive_text";

	/**
	 * マイナス側のボタンの表示
	 */
	private final static String PARAM_NEGATIVE_TEXT_ID = "negative_text_id";

	/**
	 * マイナス側のボタンの表示
	 */
	private final static String PARAM_NEGATIVE_TEXT = "negative_text";

	/**
	 * ニュートラル側のボタンの表示
	 */
	private final static String PARAM_NEUTRAL_TEXT_ID = "neutral_text_id";

	/**
	 * ニュートラル側のボタンの表示
	 */
	private final static String PARAM_NEUTRAL_TEXT = "neutral_text";

	/**
	 * コールバック
	 */
	public interface Callbacks {
		/**
		 * ダイアログの入力が終了時
		 *
		 * @param tag
		 * @param params
		 * @param which
		 * @param isChecked
		 */
		void onDialogClicked(String tag, Bundle params, int which, boolean isChecked);

		/**
		 * ダイアログのフレーム以外をタップした時
		 */
		void onDialogCancelled(String tag, Bundle params);
	}

	/**
	 * 引き渡されたコールバック
	 */
	private Callbacks mCallbacks;

	/**
	 * Builder
	 *
	 */
	public static class Builder {
		/**
		 * タイトル
		 */
		private String mTitle;

		/**
		 * メッセージ
		 */
		private String mMessage;

		/**
		 * 選択項目
		 */
		private String[] mItems;

		/**
		 * チェック済み項目
		 */
		private boolean[] mCheckedItems;

		/**
		 * パラメタ
		 */
		private Bundle mParams;

		/**
		 * アイコン
		 */
		private int mIcon = -1;

		/**
		 * プラス側のボタンの表示
		 */
		private String mPositiveText;

		/**
		 * マイナス側のボタンの表示
		 */
		private String mNegativeText;

		/**
		 * ニュートラル側のボタンの表示
		 */
		private String mNeutralText;

		/**
		 * コントローラ指定
		 */
		private Fragment mTargetFragment;

		/**
		 * リクエスト
		 */
		private int mRequestCode;

		/**
		 * チェック済み項目(単一選択)
		 */
		private int mCheckedItem = -1;

		/**
		 * タイトル(リソース)
		 */
		private int mTitleId = -1;

		/**
		 * メッセージ(リソース)
		 */
		private int mMessageId = -1;

		/**
		 * プラス側のボタンの表示(リソース)
		 */
		private int mPositiveTextId = -1;

		/**
		 * マイナス側のボタンの表示(リソース)
		 */
		private int mNegativeTextId = -1;

		/**
		 * ニュートラル側のボタンの表示(リソース)
		 */
		private int mNeutralTextId = -1;

		/**
		 * 選択項目(リソース)
		 */
		private int mItemsId = -1;

		/**
		 * キャンセル
		 */
		private boolean mCancelable = true;


		/**
		 * Every int field starts at -1, which create() treats as unset, so -1 cannot be passed as
		 * an icon, a resource id or a checked index.
		 */
		public Builder() {
		}

		/**
		 * onCreateDialog prefers the target fragment over the activity as the callback receiver,
		 * but only when the fragment implements Callbacks.
		 */
		public Builder setTargetFragment(Fragment fragment, int requestCode) {
			mTargetFragment = fragment;
			mRequestCode = requestCode;
			return this;
		}

		/**
		 * パラメタを設定
		 *
		 * @param params
		 */
		public Builder setParams(Bundle params) {
			// The Bundle copy constructor copies the mappings, so later puts or removes on the
			// caller's Bundle do not reach the dialog; this copy is what every callback receives
			// as params.
			mParams = new Bundle(params);
			return this;
		}

		/**
		 * アイコンを設定
		 *
		 * @param icon
		 * @return this
		 */
		public Builder setIcon(int icon) {
			mIcon = icon;
			return this;
		}

		/**
		 * タイトルを設定
		 *
		 * @param titleId
		 * @return this
		 */
		public Builder setTitle(int titleId) {
			// A title resource id set here takes precedence over any string title in create(),
			// whatever the call order.
			mTitleId = titleId;
			return this;
		}

		/**
		 * タイトルを設定
		 *
		 * @param title
		 * @return this
		 */
		public Builder setTitle(String title) {
			// A null title leaves the dialog without one, but an empty string is still stored,
			// unlike the button texts.
			mTitle = title;
			return this;
		}

		/**
		 * メッセージを設定
		 *
		 * @param messageId
		 * @return this
		 */
		public Builder setMessage(int messageId) {
			mMessageId = messageId;
			return this;
		}

		/**
		 * メッセージを設定
		 *
		 * @param message
		 * @return this
		 */
		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}

		/**
		 * 項目を設定
		 *
		 * @param items
		 * @return this
		 */
		public Builder setItems(String[] items) {
			// Plain list: a tap reports the row index as which and closes the dialog.
			mItems = items;
			return this;
		}

		/**
		 * 項目を設定
		 *
		 * @param itemId
		 * @return this
		 */
		public Builder setItems(int itemId) {
			// A resource id here wins over any string array in create(), which then stores no
			// PARAM_ITEMS entry.
			mItemsId = itemId;
			return this;
		}

		/**
		 * 単一選択の項目
		 *
		 * @param items
		 * @param checkedItem
		 * @return this
		 */
		public Builder setSingleChoiceItems(String[] items, int checkedItem) {
			// Overwrites any items set earlier; a checkedItem of -1 is not stored, so
			// setSingleChoiceItems(items, -1) ends in a plain builder.setItems list.
			mItems = items;
			mCheckedItem = checkedItem;
			return this;
		}

		/**
		 * 複数選択の項目
		 *
		 * @param items
		 * @param checkedItems
		 * @return this
		 */
		public Builder setMultiChoiceItems(String[] items, boolean[] checkedItems) {
			// Overwrites any items set earlier; if single- and multi-choice were both set, the
			// dialog shows the multi-choice list because onCreateDialog checks PARAM_CHECKED_ITEMS
			// first.
			mItems = items;
			mCheckedItems = checkedItems;
			return this;
		}

		/**
		 * プラス側のボタン表示を指定
		 *
		 * @param positiveTextId
		 * @return this
		 */
		public Builder setPositiveText(int positiveTextId) {
			// A button is shown only if its text was set; the resource id wins over the string,
			// and a null or empty string counts as unset.
			mPositiveTextId = positiveTextId;
			return this;
		}

		/**
		 * プラス側のボタン表示を指定
		 *
		 * @param positiveText
		 * @return this
		 */
		public Builder setPositiveText(String positiveText) {
			mPositiveText = positiveText;
			return this;
		}

		/**
		 * マイナス側のボタン表示を指定
		 *
		 * @param negativeTextId
		 * @return this
		 */
		public Builder setNegativeText(int negativeTextId) {
			mNegativeTextId = negativeTextId;
			return this;
		}

		/**
		 * マイナス側のボタン表示を指定
		 *
		 * @param negativeText
		 * @return this
		 */
		public Builder setNegativeText(String negativeText) {
			mNegativeText = negativeText;
			return this;
		}

		/**
		 * ニュートラル側のボタン表示を指定
		 *
		 * @param neutralTextId
		 * @return this
		 */
		public Builder setNeutralText(int neutralTextId) {
			mNeutralTextId = neutralTextId;
			return this;
		}

		/**
		 * ニュートラル側のボタン表示を指定
		 *
		 * @param neutralText
		 * @return this
		 */
		public Builder setNeutralText(String neutralText) {
			mNeutralText = neutralText;
			return this;
		}

		/**
		 * Cancelable
		 *
		 * @param cancelable
		 * @return this
		 */
		public Builder setCancelable(boolean cancelable) {
			// When false, back presses and outside taps do not cancel the dialog, so
			// onDialogCancelled is not called.
			mCancelable = cancelable;
			return this;
		}

		/**
		 * CommonDialogFragmentを作成
		 *
		 * @return CommonDialogFragment
		 */
		public CommonDialogFragment create() {
			final CommonDialogFragment f = new CommonDialogFragment();

			if (mTargetFragment != null) {
				f.setTargetFragment(mTargetFragment, mRequestCode);
			}

			final Bundle args = new Bundle();

			if (mIcon != -1) {
				args.putInt(PARAM_ICON, mIcon);
			}
			if (mTitleId != -1) {
				args.putInt(PARAM_TITLE_ID, mTitleId);
			} else if (mTitle != null) {
				args.putString(PARAM_TITLE, mTitle);
			}

			if (mMessageId != -1) {
				args.putInt(PARAM_MESSAGE_ID, mMessageId);
			} else if (mMessage != null) {
				args.putString(PARAM_MESSAGE, mMessage);
			}

			if (mPositiveTextId != -1) {
				args.putInt(PARAM_POSITIVE_TEXT_ID, mPositiveTextId);
			} else if (!TextUtils.isEmpty(mPositiveText)) {
				args.putString(PARAM_POSITIVE_TEXT, mPositiveText);
			}

			if (mNegativeTextId != -1) {
				args.putInt(PARAM_NEGATIVE_TEXT_ID, mNegativeTextId);
			} else if (!TextUtils.isEmpty(mNegativeText)) {
				args.putString(PARAM_NEGATIVE_TEXT, mNegativeText);
			}

			if (mNeutralTextId != -1) {
				args.putInt(PARAM_NEUTRAL_TEXT_ID, mNeutralTextId);
			} else if (!TextUtils.isEmpty(mNeutralText)) {
				args.putString(PARAM_NEUTRAL_TEXT, mNeutralText);
			}

			if (mItemsId != -1) {
				args.putInt(PARAM_ITEMS_ID, mItemsId);
			} else if (mItems != null) {
				args.putStringArray(PARAM_ITEMS, mItems);
			}

			if (mCheckedItem != -1) {
				args.putInt(PARAM_CHECKED_ITEM, mCheckedItem);
			}

			if (mCheckedItems != null) {
				args.putBooleanArray(PARAM_CHECKED_ITEMS, mCheckedItems);
			}

			// Stored under the literal key "params", which both listeners and onCancel read back
			// for the callbacks.
			if (mParams != null) {
				args.putBundle("params", mParams);
			}

			// Set on the fragment, whose flag DialogFragment applies to the dialog it shows.
			f.setCancelable(mCancelable);

			f.setArguments(args);

			return f;
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		// Resolved on every creation, so after recreation the callbacks reach the new target
		// fragment or activity instance.
		if (getTargetFragment() != null && getTargetFragment() instanceof Callbacks) {
			mCallbacks = (Callbacks) getTargetFragment();
		} else if (getActivity() instanceof Callbacks) {
			mCallbacks = (Callbacks) getActivity();
		} else {
			// The no-op fallback lets the listeners and onCancel call mCallbacks without null
			// checks when neither host implements Callbacks.
			mCallbacks = new Callbacks() {

				@Override
				public void onDialogClicked(String tag, Bundle params, int which, boolean isChecked) {
				}

				@Override
				public void onDialogCancelled(String tag, Bundle params) {
				}
			};
		}

		// Reports which as the toggled row index and isChecked as its new state; the dialog stays
		// open.
		final DialogInterface.OnMultiChoiceClickListener multiChoiceListener =
				new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						mCallbacks.onDialogClicked(getTag(), getArguments().getBundle("params"), which, isChecked);
					}
				};

		// Shared by all three buttons and by single and plain lists: which is BUTTON_POSITIVE
		// (-1), BUTTON_NEGATIVE (-2) or BUTTON_NEUTRAL (-3) for buttons and the row index from 0
		// for list rows, and isChecked is always false.
		final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mCallbacks.onDialogClicked(getTag(), getArguments().getBundle("params"), which, false);
			}
		};


		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// getArguments() is read without a null check, so the fragment needs the Bundle that
		// create() sets.
		final Bundle param = getArguments();
		if (param.containsKey(PARAM_ICON)) {
			builder.setIcon(param.getInt(PARAM_ICON));
		}
		// Each pair checks the resource-id key first, matching the precedence create() applied.
		if (param.containsKey(PARAM_TITLE_ID)) {
			builder.setTitle(param.getInt(PARAM_TITLE_ID));
		} else if (param.containsKey(PARAM_TITLE)) {
			builder.setTitle(param.getString(PARAM_TITLE));
		}
		if (param.containsKey(PARAM_MESSAGE_ID)) {
			builder.setMessage(param.getInt(PARAM_MESSAGE_ID));
		} else if (param.containsKey(PARAM_MESSAGE)) {
			builder.setMessage(param.getString(PARAM_MESSAGE));
		}
		if (param.containsKey(PARAM_POSITIVE_TEXT_ID)) {
			builder.setPositiveButton(param.getInt(PARAM_POSITIVE_TEXT_ID), clickListener);
		} else if (param.containsKey(PARAM_POSITIVE_TEXT)) {
			builder.setPositiveButton(param.getString(PARAM_POSITIVE_TEXT), clickListener);
		}
		if (param.containsKey(PARAM_NEGATIVE_TEXT_ID)) {
			builder.setNegativeButton(param.getInt(PARAM_NEGATIVE_TEXT_ID), clickListener);
		} else if (param.containsKey(PARAM_NEGATIVE_TEXT)) {
			builder.setNegativeButton(param.getString(PARAM_NEGATIVE_TEXT), clickListener);
		}
		if (param.containsKey(PARAM_NEUTRAL_TEXT_ID)) {
			builder.setNeutralButton(param.getInt(PARAM_NEUTRAL_TEXT_ID), clickListener);
		} else if (param.containsKey(PARAM_NEUTRAL_TEXT)) {
			builder.setNeutralButton(param.getString(PARAM_NEUTRAL_TEXT), clickListener);
		}

		// Order decides the list kind: multi-choice, then single-choice, then resource list, then
		// string list. Both choice modes take their labels from PARAM_ITEMS, not from a resource
		// id.
		if (param.containsKey(PARAM_CHECKED_ITEMS)) {
			builder.setMultiChoiceItems(param.getStringArray(PARAM_ITEMS), param.getBooleanArray(PARAM_CHECKED_ITEMS), multiChoiceListener);
		} else if (param.containsKey(PARAM_CHECKED_ITEM)) {
			builder.setSingleChoiceItems(param.getStringArray(PARAM_ITEMS), param.getInt(PARAM_CHECKED_ITEM), clickListener);
		} else if (param.containsKey(PARAM_ITEMS_ID)) {
			builder.setItems(param.getInt(PARAM_ITEMS_ID), clickListener);
		} else if (param.containsKey(PARAM_ITEMS)) {
			builder.setItems(param.getStringArray(PARAM_ITEMS), clickListener);
		}

		return builder.create();
	}

	@Override
	public void onCancel(@NonNull DialogInterface dialog) {
		// Runs on a cancel by back press or outside tap, not when a button dismisses the dialog.
		mCallbacks.onDialogCancelled(getTag(), getArguments().getBundle("params"));
	}
}
