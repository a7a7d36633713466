/*
 * Picks the RedeemHandler for QRCodeRedeemActivity from its "redeem_type" int extra; a missing
 * extra counts as 0, which gives AlleyPay, and any value outside 0 to 6 returns null, which
 * callers must handle.
 */
package redeem2;

import com.teltatro.alley.QRCodeRedeemActivity;

public class RedeemHandlerFactory {
    public static RedeemHandler create(QRCodeRedeemActivity activity) {
        int redeemType = activity.getIntent().getIntExtra(
                "redeem_type",
                0
        );

        // Each call builds a new handler.
        switch (redeemType) {
            case 0:
                return new AlleyPayRedeemHandler(activity);
            case 1:
                return new ProductRedeemHandler(activity);
            case 2:
                return new CampaignRedeemHandler(activity);
            case 3:
                return new RedeemPresenter(activity);
            case 4:
                return new CouponRedeemHandler(activity);
            case 5:
                return new PrepayRedeemPresenter(activity);
            case 6:
                return new StorePrepayRedeemHandler(activity);
            default:
                return null;
        }
    }
}
