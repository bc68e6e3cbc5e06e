/*
 * Adds one SubMenuView to the inflated layout and passes the integer id of each touched button to
 * a registered TouchSubMenuListener, only while touches are enabled. The twelve public BUTTON_ID
 * constants take each value from 0 to 11 once, so a listener can compare the id it receives
 * against them. m_isInitialized is set once the menu view is added and cleared in onDestroyView,
 * which ties each SubMenuView to one view lifecycle. The listener and the touch flag can be set at
 * any time, because the callback reads both only when a touch arrives.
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
import jp.co.evbelio.wol.views.SubMenuView;

/**
 * 操作メニュー画面部品のFragmentを返すクラス.
 */
public class BladeSubMenuFragment extends Fragment {

    /** 「プロフィール」ボタンのID */
    public static final int BUTTON_ID_PROFILE = 0;
    /** 「図鑑」ボタンのID */
    public static final int BUTTON_ID_COLLECTION = 2;
    /** 「フレンド」ボタンのID */
    public static final int BUTTON_ID_FRIEND = 1;
    /** 「パーティー」ボタンのID */
    public static final int BUTTON_ID_PARTY = 4;
    /** 「強化」ボタンのID */
    public static final int BUTTON_ID_ENHANCE = 5;
    /** 「売却」ボタンのID */
    public static final int BUTTON_ID_SELL = 6;
    /** 「設定」ボタンのID */
    public static final int BUTTON_ID_OPTION = 7;
    /** 「襲撃」ボタンのID */
    public static final int BUTTON_ID_RAID = 8;
    /** 「アイテム」ボタンのID */
    public static final int BUTTON_ID_ITEMS = 9;
    /** 「ランキング」ボタンのID */
    public static final int BUTTON_ID_RANKING = 3;
    /** 「ショップ」ボタンのID */
    public static final int BUTTON_ID_SHOP = 10;
    /** 「ヘルプ」ボタンのID */
    public static final int BUTTON_ID_HELP = 11;
    /**
     * ボタン生成状態フラグ.<br>
     * view生成されているかどうかの判断用
     */
    private boolean m_isInitialized = false;

    /** 処理を割り付けたリスナー */
    private TouchSubMenuListener m_submenuListener;
    /**
     * Gates forwarding in the callback: when false, touches on the sub menu are ignored, and the
     * listener is not called.
     */
    private boolean mIsTouchEnabled = true;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_submenu, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The flag is cleared when the view is destroyed, so each view this instance creates
        // gets one SubMenuView.
        if(!m_isInitialized) {
            SubMenuView subMenuView = new SubMenuView(view.getContext());
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.fragment_submenu_layout);
            layout.addView(subMenuView);
            subMenuView.setTouchedListener(new SubMenuView.TouchedSubMenuListener() {
                @Override
                public void onTouched(int id) {
                    // Both checks run at touch time, so toggling the flag or replacing the
                    // listener affects the next touch without rebuilding the view.
                    if(mIsTouchEnabled) {
                        if(m_submenuListener != null) {
                            // The id is passed on exactly as SubMenuView reports it, with no
                            // mapping, so it should match the BUTTON_ID constants above.
                            m_submenuListener.onTouchedSubMenu(id);
                        }
                    }
                }
            });
            // Set only after the view is added and the callback is wired, so a repeat
            // onViewCreated on the same view adds no second menu.
            m_isInitialized = true;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 次に作られるViewへサブメニューを追加し直す
        m_isInitialized = false;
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
        // With false, touches still reach the callback but stop there, so the menu stays visible
        // and does not report touches.
        mIsTouchEnabled = isEnabled;
    }

    /**
     * リスナー設定.
     *
     * @param listener リスナー.
     */
    public void setSubMenuListener(TouchSubMenuListener listener) {
        // Replaces any earlier listener; with null, touches are accepted but not reported.
        m_submenuListener = listener;
    }

    /**
     * 各処理を返すリスナーインタフェース
     */
    public interface TouchSubMenuListener {
        /**
         * サブメニューのボタンタッチ時処理.
         * @param id ボタンID.
         */
        void onTouchedSubMenu(int id);
    }
}
