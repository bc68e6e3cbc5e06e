/*
 * Hosts a RotationMenuView inside the inflated layout and forwards its open or close touches to a
 * registered TouchViewListener, but only while the touch flag is true. onCreateView inflates the
 * layout, and onViewCreated builds the menu view, adds it to the LinearLayout and wires its
 * callback. mRotationView stays null until onViewCreated runs, so closeMenu must only be called
 * after that.
 */
package jp.co.evbelio.wol.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import jp.co.evbelio.wol.resource.R;
import jp.co.evbelio.wol.views.RotationMenuView;

/**
 * 「回転メニュー」専用Fragmentクラス.
 */
public class BladeRotationMenuFragment extends Fragment {
    /** 回転メニューView */
    private RotationMenuView mRotationView;
    /** 処理を割り付けたリスナー */
    private TouchViewListener mViewListener;
    /** タッチ指定 */
    private boolean mIsTouchEnabled = true;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rotationmenu, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each call to onViewCreated builds a new RotationMenuView for the view just inflated, so
        // a recreated view gets its own menu instance.
        mRotationView = new RotationMenuView(view.getContext());
        LinearLayout layout = view.findViewById(R.id.fragment_rotationmenu_layout);
        layout.addView(mRotationView);
        mRotationView.setTouchedListener(new RotationMenuView.TouchedRotationMenuListener() {
            @Override
            public void onTouched(boolean isOpen) {
                // 有効のみ処理する
                if(mIsTouchEnabled) {
                    // The listener is optional, so a touch that arrives before setViewListener is
                    // called is dropped rather than queued.
                    if(mViewListener != null) {
                        mViewListener.openSubMenu(isOpen);
                    }
                }
            }
        });
    }

    /**
     * タッチ状態設定.<br>
     * タッチ設定を行う.
     *
     * @param isEnabled タッチ状態<p>
     *                  true：有効
     *                  false：無効
     */
    public void onTouchEnabled(boolean isEnabled) {
        // The callback reads this flag at each touch, so a change applies from the next touch on;
        // it does not close a menu that is already open.
        mIsTouchEnabled = isEnabled;
    }
    /**
     * メニューを閉じる.
     */
    public void closeMenu() { mRotationView.closeMenu(); }

    /**
     * メニューを開く/閉じる状態をリスナーに設定する.<p>
     * メニューを開く/閉じる
     */
    public interface TouchViewListener {
        /**
         * メニュー表示/非表示設定.
         * @param isOpen true：表示/false：非表示
         */
        void openSubMenu(boolean isOpen);
    }

    /**
     * リスナー設定.
     *
     * @param listener リスナー.
     */
    public void setViewListener(TouchViewListener listener) {
        // The callback reads this field at touch time, so it may be set before or after the view
        // exists; passing null stops forwarding.
        mViewListener = listener;
    }
}
