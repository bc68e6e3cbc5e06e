/*
 * Hosts the main menu: a MainMenuView is created in code, added to the inflated layout, and its
 * button touches are forwarded to a TouchMenuListener. Touches pass only while mIsTouchEnabled is
 * true and a listener is set. m_isInitialized keeps the view from being added twice to one layout
 * and is reset in onDestroyView.
 */
package jp.co.evbelio.wol.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import jp.co.evbelio.wol.resource.R;
import jp.co.evbelio.wol.views.MainMenuView;

public class BladeMenuFragment extends Fragment {
    /*	本クラス用途
       プレイヤーに対する行動を促すユーザーインターフェイス制御
     */

    public static final int BUTTON_ID_HOME   	= 0;
    /**
     * Consecutive ids from 0 to 4, one per menu entry.
     */
    public static final int BUTTON_ID_MISSION 	= 1;
    public static final int BUTTON_ID_SUMMON	= 2;
    public static final int BUTTON_ID_GUILD	    = 3;
    public static final int BUTTON_ID_BATTLE	= 4;

    /**
     * MenuFragment のタッチイベントをMainへ返すためのインターフェース
     *
     */
    public interface TouchMenuListener
    {
        public void onTouchedMenu( int buttonID );
    }

    /**
     * Menuで選択された選択肢を通知するためのListener
     *
     */
    private TouchMenuListener m_menuListener;
    private boolean	m_isInitialized = false;
    private boolean mIsTouchEnabled = true; // タッチ入力を受け付けるかどうか

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    /**
     * タッチ可否を設定する
     */
    public void onTouchEnabled( boolean isTouchEnabled )
    {
        // This only gates forwarding; MainMenuView still receives the touches themselves.
        mIsTouchEnabled = isTouchEnabled;
    }

    /**
     * fragmentでいうところのonCreate
     */
    public void onViewCreated( View view, Bundle savedInstanceState )
    {
        super.onViewCreated(view, savedInstanceState);

        // The flag is cleared when the view is destroyed, so the menu view is added once to each
        // layout this instance creates.
        if( m_isInitialized == false )
        {
            // カスタムViewの生成
            MainMenuView menuView = new MainMenuView( view.getContext() );

            // レイアウトの中に追加
            LinearLayout parent = view.findViewById(R.id.fragment_menu_layout);
            parent.addView( menuView );

            // Listenerを設定
            menuView.setTouchedListener(new MainMenuView.TouchedMainMenuListener() {
                @Override
                public void onTouched(int buttonId) {
                    // Touches arriving while disabled or before setMenuListener are dropped, not
                    // queued.
                    if( mIsTouchEnabled )
                    {
                        if( m_menuListener != null )
                        {
                            m_menuListener.onTouchedMenu( buttonId );
                        }
                    }
                }
            });

            // 初期化済のフラグを設定
            m_isInitialized = true;
            // Each fresh layout starts with touch enabled, overriding an earlier
            // onTouchEnabled(false).
            mIsTouchEnabled = true;
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // 次に作られるレイアウトへメニューを追加し直す
        m_isInitialized = false;
    }

    /**
     * Menuを選んだ時に呼ばれるListenerを設定する
     * @param listener
     */
    public void setMenuListener( TouchMenuListener listener )
    {
        // Can be set before or after the view exists, since the touch callback reads the field at
        // touch time; passing null silences the menu.
        m_menuListener = listener;
    }
}
