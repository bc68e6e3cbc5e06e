/*
 * Shows the in-app purchase screen as a fragment over the activity's game web view. It lists
 * products from ResourceManager, optionally headed by a campaign notice row, and each row's buy
 * button hands its product to PurchaseManager. Outcomes come back through
 * mPurchaseFinishedListener, which either reopens the screen through BladeActivity or posts a
 * numeric error code to a configured URL on a background task and shows an error dialog. The
 * "points" and "callback" arguments are shown on screen and passed back to BladeActivity on close
 * or reshow. An offer-wall button appears only when CertifyManager reports a valid reward, and it
 * and a legal-notice button depend on which package name the app runs under.
 */
package jp.co.evbelio.wol.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.tapjoy.TapjoyConnect;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.CAReward_Ack.a;
import jp.co.CAReward_Media.c;
import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.api.BladeApiClient;
import jp.co.evbelio.wol.api.BladeApiException;
import jp.co.evbelio.wol.events.BladeMovieStatusListener;
import jp.co.evbelio.wol.manager.CertifyManager;
import jp.co.evbelio.wol.manager.DialogManager;
import jp.co.evbelio.wol.manager.PurchaseManager;
import jp.co.evbelio.wol.manager.ResourceManager;
import jp.co.evbelio.wol.manager.UuidManager;
import jp.co.evbelio.wol.purchase.PurchaseItem;
import jp.co.evbelio.wol.resource.R;
import jp.co.tordalix.util.Trace;
import jp.co.cyberagent.adteck.b;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class BladePurchaseFragment extends Fragment {
    public static final int FRAGMENT_ID = 2;
    /**
     * Set as the tag of the fragment's root view in onCreateView.
     */
    public static final String TAG = "FragmentPurchase";

    /**
     * Codes posted as the error parameter to the purchase error URL, one per PurchaseManager
     * outcome; for example RESULT_NOT_SUPPORTED is reported as 82, and any result not matched by
     * the listener is reported as 80.
     */
    public static final int PURCHASE_RESULT_FAILED = 80;
    public static final int PURCHASE_RESULT_NOT_INITIALIZED = 81;
    public static final int PURCHASE_RESULT_NOT_SUPPORTED = 82;
    public static final int PURCHASE_RESULT_RUNNING = 83;
    public static final int PURCHASE_RESULT_ACCEPT = 84;
    public static final int PURCHASE_RESULT_OUT_OF_TERM = 85;

    private WebView mWebView;
    private BladeMovieStatusListener mMovieListener;
    /**
     * Re-enabled and cleared in onResume whenever it is non-null.
     */
    private View mClickPurchaseButton = null;
    private Button mCloseButton;
    private Button mOfferWallButton;
    private Button mShowLawButton;
    private ListView mPurchaseListView;
    private TextView mPointText;
    /**
     * Both are replaced in onCreateView by the "callback" and "points" arguments; jsCallback goes
     * back to BladeActivity on close and on every reshow, and mChargePoints fills the jewel text
     * and is reused when an out-of-term failure reopens the screen.
     */
    private String jsCallback = "";
    private String mChargePoints = "";
    private a mCARAdIdManager = null;

    /**
     * Header row data for a running campaign: the info text and its end text, both taken from
     * PurchaseManager and shown with the purchase_info_item layout.
     */
    class PurchaseInfoItem {
        private String mInfo;
        private String mUntil;

        public PurchaseInfoItem(String info, String until) {
            mInfo = info;
            mUntil = until;
        }

        public String getInfo() {
            return mInfo;
        }

        public String getUntil() {
            return mUntil;
        }
    }

    /**
     * Binds a mixed list in which row 0 may be a PurchaseInfoItem and the other rows are
     * PurchaseItem objects, choosing one of three layouts per row; each buy button forwards its
     * own item to PurchaseManager together with the fragment's finish listener.
     */
    class PurchaseAdapter extends ArrayAdapter<Object> {
        private List mProducts;

        public PurchaseAdapter(Context context, int textViewResourceId, List objects) {
            super(context, textViewResourceId, objects);
            mProducts = objects;
        }

        /**
         * Campaign info rows and campaign products share type 0 and plain products type 1, so a
         * view from either type-0 layout can be recycled into any type-0 row; getView checks the
         * holder class in the tag for that reason.
         */
        public int getItemViewType(int position) {
            final Object item = mProducts.get(position);
            if(item instanceof PurchaseInfoItem) {
                return 0;
            }
            if(((PurchaseItem) item).getIsCampaign()) {
                return 0;
            }
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @SuppressLint("InflateParams")
        public View getView(int position, View convertView , ViewGroup parent) {
            View view = convertView;
            final Object item = mProducts.get(position);
            if(item instanceof PurchaseInfoItem) {
                PurchaseInfoViewHolder viewHolder;
                PurchaseInfoItem i = (PurchaseInfoItem) item;
                if(view == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService((Context.LAYOUT_INFLATER_SERVICE));
                    view = inflater.inflate(R.layout.purchase_info_item, null);
                    viewHolder = new PurchaseInfoViewHolder(view);
                    view.setTag(viewHolder);
                }
                else if(!(view.getTag() instanceof PurchaseInfoViewHolder)) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService((Context.LAYOUT_INFLATER_SERVICE));
                    view = inflater.inflate(R.layout.purchase_info_item, null);
                    viewHolder = new PurchaseInfoViewHolder(view);
                    view.setTag(viewHolder);
                }
                else {
                    viewHolder = (PurchaseInfoViewHolder) view.getTag();
                }
                viewHolder.getInfoTextView().setText(i.getInfo());
                viewHolder.getDateTextView().setText(i.getUntil());
            }
            else {
                PurchaseItem i = (PurchaseItem) item;
                if (i == null) {
                    return view;
                }
                if (i.getIsCampaign()) {
                    PurchaseCampaignItemViewHolder viewHolder;
                    if (view == null) {
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService((Context.LAYOUT_INFLATER_SERVICE));
                        view = inflater.inflate(R.layout.purchase_campaign_item, null);
                        viewHolder = new PurchaseCampaignItemViewHolder(view);
                        view.setTag(viewHolder);
                    } else if (!(view.getTag() instanceof PurchaseCampaignItemViewHolder)) {
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService((Context.LAYOUT_INFLATER_SERVICE));
                        view = inflater.inflate(R.layout.purchase_campaign_item, null);
                        viewHolder = new PurchaseCampaignItemViewHolder(view);
                        view.setTag(viewHolder);
                    } else {
                        viewHolder = (PurchaseCampaignItemViewHolder) view.getTag();
                    }
                    // The before text fills the __JEWEL__ slot of a string resource with the base
                    // charge point, while the after text shows the total as is; with charge point
                    // 100 and total 120, 100 goes into the template and 120 stands beside it.
                    String beforeText = getString(R.string.purchase_jewel_before);
                    beforeText = beforeText.replace("__JEWEL__", i.getChargePoint());
                    viewHolder.getBeforeTextView().setText(beforeText);
                    viewHolder.getAfterTextView().setText(i.getTotalChargePoint());
                    viewHolder.getDetailTextView().setText(i.getDetail());
                    viewHolder.getHotView().setVisibility(i.getIsHot() ? View.VISIBLE : View.GONE);
                    // The label fills __PRICE__ in the format resource with the item's amount
                    // string; a template "Buy __PRICE__" with amount "120" would read "Buy 120".
                    String title = getString(R.string.purchase_button_format);
                    title = title.replace("__PRICE__", i.getAmount());
                    viewHolder.getButton().setText(title);
                    // The listener is set again on every bind, because a recycled button would
                    // otherwise keep a closure over the item it showed before.
                    viewHolder.getButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (((BladeActivity) getActivity()).getSoundPlayer() != null) {
                                ((BladeActivity) getActivity()).getSoundPlayer().awaitSound("se_click", true);
                            }
                            // notifyRequestPurchase returns false while a purchase is already in
                            // progress, and then the tap is only logged; otherwise the outcome
                            // arrives later through mPurchaseFinishedListener.
                            if (!PurchaseManager.getInstance().notifyRequestPurchase(getActivity(), i, mPurchaseFinishedListener)) {
                                Trace.log(Log.DEBUG, "purchase is already running ...");
                            }
                        }
                    });
                }
                else {
                    PurchaseItemViewHolder viewHolder;
                    if (view == null) {
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService((Context.LAYOUT_INFLATER_SERVICE));
                        view = inflater.inflate(R.layout.purchase_item, null);
                        viewHolder = new PurchaseItemViewHolder(view);
                        view.setTag(viewHolder);
                    } else if (!(view.getTag() instanceof PurchaseItemViewHolder)) {
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService((Context.LAYOUT_INFLATER_SERVICE));
                        view = inflater.inflate(R.layout.purchase_item, null);
                        viewHolder = new PurchaseItemViewHolder(view);
                        view.setTag(viewHolder);
                    } else {
                        viewHolder = (PurchaseItemViewHolder) view.getTag();
                    }
                    // Plain products show only the total charge point as their name, with no
                    // before and after split.
                    viewHolder.getNameTextView().setText(i.getTotalChargePoint());
                    viewHolder.getDetailTextView().setText(i.getDetail());
                    viewHolder.getHotView().setVisibility(i.getIsHot() ? View.VISIBLE : View.GONE);
                    String title = getString(R.string.purchase_button_format);
                    title = title.replace("__PRICE__", i.getAmount());
                    viewHolder.getButton().setText(title);
                    viewHolder.getButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (((BladeActivity) getActivity()).getSoundPlayer() != null) {
                                ((BladeActivity) getActivity()).getSoundPlayer().awaitSound("se_click", true);
                            }
                            if (!PurchaseManager.getInstance().notifyRequestPurchase(getActivity(), i, mPurchaseFinishedListener)) {
                                Trace.log(Log.DEBUG, "purchase is already running ...");
                            }
                        }
                    });
                }
            }
            return view;
        }
        /**
         * Each holder looks up its child views once at inflation and is stored in the view's tag,
         * and its class also marks which layout the view was inflated from.
         */
        private class PurchaseItemViewHolder {
            private TextView mNameTextView;
            private TextView mDetailTextView;
            private ImageView mHotView;
            private Button mButton;
            public PurchaseItemViewHolder(View view) {
                mNameTextView = (TextView) view.findViewById(R.id.purchase_item_name);
                mDetailTextView = (TextView) view.findViewById(R.id.purchase_detail);
                mHotView = (ImageView) view.findViewById(R.id.purchase_hot);
                mButton = (Button) view.findViewById(R.id.purchase_button);
            }
            public Button getButton() {
                return mButton;
            }
            public TextView getDetailTextView() {
                return mDetailTextView;
            }
            public ImageView getHotView() {
                return mHotView;
            }
            public TextView getNameTextView() {
                return mNameTextView;
            }
        }
        private class PurchaseCampaignItemViewHolder {
            private TextView mBeforeTextView;
            private TextView mAfterTextView;
            private TextView mDetailTextView;
            private ImageView mHotView;
            private Button mButton;
            public PurchaseCampaignItemViewHolder(View view) {
                mBeforeTextView = (TextView) view.findViewById(R.id.purchase_item_name_before);
                mAfterTextView = (TextView) view.findViewById(R.id.purchase_item_name_after);
                mDetailTextView = (TextView) view.findViewById(R.id.purchase_detail);
                mHotView = (ImageView) view.findViewById(R.id.purchase_hot);
                mButton = (Button) view.findViewById(R.id.purchase_button);
            }
            public TextView getAfterTextView() {
                return mAfterTextView;
            }
            public TextView getBeforeTextView() {
                return mBeforeTextView;
            }
            public Button getButton() {
                return mButton;
            }
            public TextView getDetailTextView() {
                return mDetailTextView;
            }
            public ImageView getHotView() {
                return mHotView;
            }
        }
        private class PurchaseInfoViewHolder {
            private TextView mInfoTextView;
            private TextView mDateTextView;
            public PurchaseInfoViewHolder(View view) {
                mInfoTextView = (TextView) view.findViewById(R.id.notice_text);
                mDateTextView = (TextView) view.findViewById(R.id.notice_date);
            }
            public TextView getDateTextView() {
                return mDateTextView;
            }
            public TextView getInfoTextView() {
                return mInfoTextView;
            }
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim;
        if (enter) {
            anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_enter);
        } else {
            anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_exit);
        }
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mMovieListener != null) {
                    mMovieListener.setVideoStatus(true);
                }
            }
        });
        return anim;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	final View view = inflater.inflate(R.layout.fragment_purchase, container, false);

        view.setTag(TAG);

        // The arguments must carry "points" and "callback" before the fragment is shown; a missing
        // bundle throws here, and a missing key leaves the field null.
        mChargePoints = getArguments().getString("points");
        jsCallback = getArguments().getString("callback");

        // Returning null gives the fragment no view, so onViewCreated is not called and none of
        // its setup runs.
        if (!ResourceManager.isInitialize()) {
            return null;
        }

        // Only products whose direct flag is "0" are listed on this screen.
        List<PurchaseItem> items = ResourceManager.getInstance().getPurchaseItemsByIsDirect("0");
        // With nothing to sell, a dialog is shown, the top back-stack entry is popped, and no view
        // is created.
        if (items == null || items.size() == 0) {
            DialogManager.getInstance().showDialog(getString(R.string.purchase_alert_title),
                    getString(R.string.purchase_no_products));
            getFragmentManager().popBackStack();
            return null;
        }

        List<Object> list = new ArrayList<Object>();
        list.addAll(items);

        PurchaseManager manager = PurchaseManager.getInstance();
        // During a campaign the header row is inserted at index 0, ahead of the products; with
        // three products the list then holds four rows and row 0 uses the info layout.
        if(manager.getIsCampaign()) {
            PurchaseInfoItem item = new PurchaseInfoItem(manager.getCampaignInfo(), manager.getCampaignUntil());
            list.add(0, item);
        }

        mPurchaseListView = (ListView) view.findViewById(R.id.purchase_list);
        mPurchaseListView.setScrollingCacheEnabled(false);
        // The layout id given here only satisfies the ArrayAdapter constructor; getView inflates
        // its own layouts for every row.
        mPurchaseListView.setAdapter(new PurchaseAdapter(getActivity(),
                R.layout.purchase_item, list));

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mClickPurchaseButton != null) {
            mClickPurchaseButton.setEnabled(true);
            mClickPurchaseButton = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Returning true for every touch keeps taps on empty parts of this fragment from falling
        // through to the views beneath it.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consume touch.
                return true;
            }
        });

        TextView jewelTextView = (TextView) view.findViewById(R.id.jewel);
        jewelTextView.setText(mChargePoints);
        mPointText = jewelTextView;

    	TextView noticeTitleTextView = (TextView)view.findViewById(R.id.purchase_notice);
    	noticeTitleTextView.setText(ResourceManager.getInstance().getPurchaseNotice("purchaseNoticeTitle"));

        String message;
        PurchaseManager purchase = PurchaseManager.getInstance();
        if(purchase.getIsCampaign()) {
            // Campaign notices carry HTML line breaks that a TextView would show literally, so
            // each "<br />" becomes a newline; "A<br />B" prints on two lines.
            message = purchase.getCampaignNotice().replaceAll("<br />", "\n");
        }
        else {
            message = ResourceManager.getInstance().getPurchaseNotice("purchaseNoticeMessage");
        }
    	TextView noticeMessageTextView = (TextView)view.findViewById(R.id.purchase_notice_message);
    	noticeMessageTextView.setText(message);

    	mCloseButton = (Button) view.findViewById(R.id.purchase_close);
    	mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((BladeActivity) getActivity()).getSoundPlayer() != null) {
                    ((BladeActivity) getActivity()).getSoundPlayer().awaitSound("se_cancel", true);
                }
                onClickCloseButton();
            }
        });

        // Has to run after mCloseButton is assigned above, because enabling the offer wall adjusts
        // the close button's margin.
        enableOfferwallButton(view);

        final Context context = getActivity().getApplicationContext();
        final String packageName = context.getPackageName();
        // The web view belongs to the activity's layout rather than this fragment's, so it is
        // looked up through the activity and stays after this screen closes.
        mWebView = (WebView) getActivity().findViewById(R.id.game_browser);

        mShowLawButton = (Button) view.findViewById(R.id.purchase_display_law);
        mShowLawButton.setVisibility(View.GONE);

        // The legal notice button starts hidden and is only shown, with its listener, when the
        // running package matches the package_name_ja resource.
        if (context.getString(R.string.package_name_ja).equals(packageName)) {
            mShowLawButton.setVisibility(View.VISIBLE);
            mShowLawButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((BladeActivity) getActivity()).getSoundPlayer() != null) {
                        ((BladeActivity) getActivity()).getSoundPlayer().awaitSound("se_cancel", true);
                    }
                    final String url = ResourceManager.getInstance().getUrl("purchase_help_law_url");
                    // The fragment is popped before the page loads, so the legal page opens in the
                    // game browser with this screen gone.
                    getFragmentManager().popBackStack();
                    mWebView.loadUrl(url);
                }
            });
        }

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getActivity().getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Below KitKat the title bitmap is decoded at 16 bits per pixel instead of the default 32,
        // halving its memory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            options.inPreferredConfig = Bitmap.Config.ARGB_4444;
        }

        try {
            InputStream stream = getResources().getAssets().open("android_shp_title.png");
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
            stream.close();

            // The title image is scaled to the screen width with its aspect ratio kept: on a
            // 1080-pixel-wide screen a 720x200 bitmap gets scale 1.5 and a 1080x300 layout.
            float scale = (float) metrics.widthPixels / (float) bitmap.getWidth();
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams((int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale));
            layoutParams.gravity = Gravity.CENTER;

            ImageView imageView = (ImageView) view.findViewById(R.id.purchase_title);
            imageView.setLayoutParams(layoutParams);

            // The matrix uses the same scale as the layout size so the image fills the enlarged
            // view; an image matrix only takes effect when the view's scale type is MATRIX.
            Matrix imageMatrix = imageView.getImageMatrix();
            imageMatrix.reset();
            imageMatrix.postScale(scale, scale);
            imageView.setImageMatrix(imageMatrix);

            imageView.setImageBitmap(bitmap);
        } catch (IOException e) {
            Trace.log(Log.ERROR, "", e);
        }
    }

    /**
     * The listener is used by the animation callbacks and by the close path, and may stay null.
     */
    public void setPurchaseFragmentListener(BladeMovieStatusListener listener) {
        mMovieListener = listener;
    }

    /**
     * Shows the offer-wall button only when CertifyManager exists and reports a valid reward;
     * otherwise the button keeps its layout visibility and gets no listener.
     */
    private void enableOfferwallButton(View rootView) {
        mOfferWallButton = (Button) rootView.findViewById(R.id.free_jewel_button);
        CertifyManager certifyManager = CertifyManager.getInstance();
        if (certifyManager != null) {
            if (certifyManager.getValidReward()) {
                if (mCloseButton != null) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mCloseButton.getLayoutParams();
                    // Margins are in pixels, so the 30 is not scaled for screen density; the close
                    // button's params must be LinearLayout params or this cast throws.
                    layoutParams.rightMargin = 30;
                    mCloseButton.setLayoutParams(layoutParams);
                }

                Activity activity = getActivity();
                if (activity != null) {
                    final Context context = activity.getApplicationContext();
                    final String packageName = context.getPackageName();

                    if (context.getString(R.string.package_name_ja).equals(packageName)) {
                        // setTextSize with a bare number uses scaled pixels, so the offer-wall
                        // label becomes 10sp under the package_name_ja package.
                        mOfferWallButton.setTextSize(10);
                    }
                }

                mOfferWallButton.setVisibility(View.VISIBLE);
                mOfferWallButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The activity is read again at click time, since the fragment may have
                        // been detached after the button was set up.
                        final Activity activity = getActivity();
                        if (activity != null) {
                            final Context context = activity.getApplicationContext();
                            final String packageName = context.getPackageName();

                            // The provider depends on the package: package_name_ja starts an
                            // intent built inside the setup callback with the user's UUID and
                            // string resources, package_name_en hands the UUID to TapjoyConnect
                            // and opens its offers, and any other package does nothing.
                            if (context.getString(R.string.package_name_ja).equals(packageName)) {
                                mCARAdIdManager = a.c(context, new b() {
                                    @Override
                                    public void onSDKReady() {
                                        // This intent is started when the callback fires, not
                                        // directly on the click.
                                        Intent intent = new Intent(activity, c.class);
                                        intent.putExtra("m_id", context.getString(R.string.careward_id));
                                        intent.putExtra("m_owner_id", context.getString(R.string.careward_owner_id));
                                        intent.putExtra("user_id", UuidManager.getInstance().getUUID(context));
                                        intent.putExtra("url", context.getString(R.string.careward_url));
                                        intent.putExtra("api_key", context.getString(R.string.careward_api_key));
                                        intent.putExtra("app_key", context.getString(R.string.careward_public_key));
                                        intent.putExtra("loading_msg", "Now Loading...");
                                        intent.putExtra("show_button", true);
                                        startActivity(intent);
                                    }
                                });
                                mCARAdIdManager.g();
                            } else if (context.getString(R.string.package_name_en).equals(packageName)) {
                                TapjoyConnect.getTapjoyConnectInstance().setUserID(UuidManager.getInstance().getUUID(context));
                                TapjoyConnect.getTapjoyConnectInstance().showOffers();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Posts error parameters to a URL off the main thread; being a static class, it keeps no
     * reference to the fragment while it runs.
     */
    public static class PurchaseResultAsync extends AsyncTask<Void, Void, String> {
        BladeApiClient mClient;
        ArrayList<NameValuePair> mParams;
        String mUrl = null;
        public PurchaseResultAsync(Context context) {
            mClient = new BladeApiClient(context);
        }
        /**
         * Both the parameters and the URL must be set before execute; with no URL the task makes
         * no request and returns null.
         */
        public void setParams(ArrayList<NameValuePair> params) {
            mParams = params;
        }
        public void setUrl(String url) {
            mUrl = url;
        }
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected String doInBackground(Void... params) {
            // The result stays null when the URL is unset, the client returns no response, or the
            // request or body read fails; otherwise it is the response body decoded as UTF-8.
            String result = null;
            try {
                if(mUrl != null) {
                    final HttpResponse response = mClient.post(mUrl, mParams);
                    if(response == null) {
                        return null;
                    }

                    result = EntityUtils.toString(response.getEntity(), "UTF-8");
                    Trace.log(Log.DEBUG, "result = " + result);
                }
            } catch (BladeApiException e) {
                Trace.log(Log.ERROR, "", e);
            } catch (IOException e) {
                Trace.log(Log.ERROR, "", e);
            } finally {
                // The client is shut down and cleared however the request ends, so each task
                // instance can post only once.
                if (mClient != null) {
                    mClient.shutdownHttpAPI();
                    mClient = null;
                }
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            if (mClient != null) {
                mClient.shutdownHttpAPI();
            }
        }
    }

    /**
     * Receives PurchaseManager outcomes for the buy buttons; each callback uses getActivity, so
     * the fragment has to be attached when a result arrives.
     */
    public PurchaseManager.OnFinishedListener mPurchaseFinishedListener = new PurchaseManager.OnFinishedListener() {
        @Override
        public void purchaseSuccess(String content) {
            // A null content string ends the success path without reopening the screen; otherwise
            // content is passed where the points string goes.
            if(content != null) {
                ((BladeActivity)getActivity()).reshowPurchaseFragment(content, jsCallback);
            }
        }
        @Override
        public void purchaseFailed(int result, String message) {
            String title;
            int errorCode;
            String errorMessage;
            DialogInterface.OnClickListener onClickListener = null;
            // Only the out-of-term result keeps the message from PurchaseManager and reopens the
            // screen on dismissal with the original points and callback; every other result shows
            // the generic error text and reports 80.
            if (result == PurchaseManager.RESULT_OUT_OF_TERM) {
                // Out of term: show the given message and reopen the purchase screen on dismissal
                errorCode = PURCHASE_RESULT_OUT_OF_TERM;
                title = getString(R.string.purchase_alert_title);
                errorMessage = message;
                onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((BladeActivity) getActivity()).reshowPurchaseFragment(mChargePoints, jsCallback);
                    }
                };
            } else {
                errorCode = PURCHASE_RESULT_FAILED;
                title = getString(R.string.purchase_alert_title);
                errorMessage = getString(R.string.purchase_error_message);
            }

            // The report is sent only when purchase_error_url is configured, and the dialog shows
            // at once without waiting for it; an out-of-term failure, for example, posts error=85.
            String url = ResourceManager.getInstance().getUrl("purchase_error_url");
            if (url != null) {
                //購入時のエラー発生をサーバーへ通知
                PurchaseResultAsync purchaseTask = new PurchaseResultAsync(getActivity().getApplicationContext());
                purchaseTask.setUrl(url);
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                NameValuePair chargePoints = new BasicNameValuePair("error", Integer.toString(errorCode));
                params.add(chargePoints);

                purchaseTask.setParams(params);
                purchaseTask.execute();
            }
            DialogManager.getInstance().showDialog(title, errorMessage, onClickListener);
        }
        @Override
        public void purchaseFailed(int result) {
            String title;
            int errorCode;
            String errorMessage;
            // Maps each result to its text and code: RESULT_ACCEPT gives 84, RESULT_RUNNING gives
            // 83 with the alert message, RESULT_NOT_SUPPORTED gives 82 with the
            // billing-unavailable texts, RESULT_NOT_INITIALIZED gives 81, and anything else gives
            // 80.
            if (result == PurchaseManager.RESULT_ACCEPT) {
                title = getString(R.string.purchase_alert_title);
                errorMessage = getString(R.string.purchase_error_message);
                errorCode = PURCHASE_RESULT_ACCEPT;
            } else if (result == PurchaseManager.RESULT_RUNNING) {
                title = getString(R.string.purchase_alert_title);
                errorMessage = getString(R.string.purchase_alert_message);
                errorCode = PURCHASE_RESULT_RUNNING;
            } else if (result == PurchaseManager.RESULT_NOT_SUPPORTED) {
                title = getString(R.string.purchase_market_billing_unavailable_title);
                errorMessage = getString(R.string.purchase_market_billing_unavailable_message);
                errorCode = PURCHASE_RESULT_NOT_SUPPORTED;
            } else if (result == PurchaseManager.RESULT_NOT_INITIALIZED) {
                title = getString(R.string.purchase_alert_title);
                errorMessage = getString(R.string.purchase_error_message);
                errorCode = PURCHASE_RESULT_NOT_INITIALIZED;
            } else {
                title = getString(R.string.purchase_alert_title);
                errorMessage = getString(R.string.purchase_error_message);
                errorCode = PURCHASE_RESULT_FAILED;
            }

            String url = ResourceManager.getInstance().getUrl("purchase_error_url");
            if(url != null) {
                //購入時のエラー発生をサーバーへ通知
                PurchaseResultAsync purchaseTask = new PurchaseResultAsync(getActivity().getApplicationContext());
                purchaseTask.setUrl(url);
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                NameValuePair chargePoints = new BasicNameValuePair("error", Integer.toString(errorCode));
                params.add(chargePoints);

                purchaseTask.setParams(params);
                purchaseTask.execute();
            }
            // Unlike the two-argument variant, no dismissal listener is passed here, so the screen
            // is not reopened afterwards.
            DialogManager.getInstance().showDialog(title, errorMessage);
        }
    };

    private void onClickCloseButton() {
        // A second close while the removal is under way, such as a double tap, returns here
        // instead of committing another removal and callback.
        if (isRemoving()) {
            return;
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
        transaction.remove(this);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        // The removal is recorded on the back stack, so popping that entry puts this fragment
        // back.
        transaction.addToBackStack(null);
        transaction.commit();
        // BladeActivity is told about the close only while it is not finishing.
        if (!getActivity().isFinishing()) {
            ((BladeActivity) getActivity()).callbackPurchaseClose(jsCallback);
        }
        if (mMovieListener != null) {
            mMovieListener.setVideoStatus(false);
        }
    }

    /**
     * Lets code outside the fragment run the same close path as the close button, including its
     * isRemoving guard.
     */
    public void onClose() {
        onClickCloseButton();
    }
}
