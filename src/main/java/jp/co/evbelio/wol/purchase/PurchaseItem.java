package jp.co.evbelio.wol.purchase;

/**
 * Value holder for one purchasable item. Price and points are kept as strings as passed in, and
 * only the price can change after construction.
 */
public class PurchaseItem {

    private String mProductId;
    private String mProductName;
    private String mAmount;
    private String mChargePoint;
    private String mTotalChargePoint;
    private String mDetail;
    /** 商品種別 */
    private int mType;
    private boolean mIsHot;
    /** キャンペーン対象フラグ */
    private boolean mIsCampaign;
    /** ダイレクト購入フラグ */
    private String mIsDirect;

    /**
     * コンストラクタ
     *
     * @param productId 商品ID
     * @param productName 商品名
     * @param amount 価格
     * @param chargePoint チャージポイント
     * @param totalChargePoint 合計チャージポイント
     * @param isHot おすすめフラグ
     * @param detail 商品説明
     * @param type 商品種別
     * @param isCampaign キャンペーン対象フラグ
     * @param isDirect ダイレクト購入フラグ
     */
    public PurchaseItem(String productId, String productName, String amount, String chargePoint, String totalChargePoint, boolean isHot, String detail, int type, boolean isCampaign, String isDirect) {
        mProductId = productId;
        mProductName = productName;
        mAmount = amount;
        mChargePoint = chargePoint;
        mTotalChargePoint = totalChargePoint;
        mIsHot = isHot;
        mDetail = detail;
        mType = type;
        mIsCampaign = isCampaign;
        mIsDirect = isDirect;
    }

    /** 価格の取得 */
    public String getAmount() {
        return mAmount;
    }

    /** チャージポイントの取得 */
    public String getChargePoint() {
        return mChargePoint;
    }

    /**
     * アイテム説明(商品説明)の取得
     *
     * @return Detail
     */
    public String getDetail() {
        return mDetail;
    }

    /**
     * キャンペーンフラグの取得
     *
     * @return IsCampaign
     */
    public boolean getIsCampaign() {
        return mIsCampaign;
    }

    /**
     * ダイレクト購入フラグの取得
     *
     * @return IsDirect
     */
    public String getIsDirect() {
        return mIsDirect;
    }

    /**
     * おすすめフラグの取得
     *
     * @return IsHot
     */
    public boolean getIsHot() {
        return mIsHot;
    }

    /** 商品IDの取得 */
    public String getProductId() {
        return mProductId;
    }

    /** 商品名の取得 */
    public String getProductName() {
        return mProductName;
    }

    /** 合計チャージポイントの取得 */
    public String getTotalChargePoint() {
        return mTotalChargePoint;
    }

    /**
     * 商品種別の取得<br>
     * @return Type
     */
    public int getType() {
        return mType;
    }

    /** 価格の設定 */
    public void setAmount(String amount) {
        // A null price is ignored so the previous value stays; any non-null string, including an
        // empty one, replaces it.
        if (amount != null) {
            mAmount = amount;
        }
    }
}
