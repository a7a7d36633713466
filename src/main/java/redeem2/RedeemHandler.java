package redeem2;

import com.teltatro.alley.data.BundleKey;

/**
 * Handles the codes of one redeem type in {@link com.teltatro.alley.QRCodeRedeemActivity}.
 */
public abstract class RedeemHandler implements BundleKey {

    /**
     * Something scanned >> here
     * @param code something scanned >> usually some number/string code
     */
    public abstract void onScan(String code);

    /**
     * User request to input some codes manually >> here
     */
    public abstract void showInputDialog();
}
