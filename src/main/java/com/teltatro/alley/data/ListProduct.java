/*
 * A serializable product-listing entry whose prices, quantities and rebate points are strings.
 * Three methods derive numbers from them: the remaining stock and two discount figures that share
 * one mixed scale.
 */
package com.teltatro.alley.data;

import java.io.Serializable;
import java.util.ArrayList;

import app.checkout.NumberUtils;

public class ListProduct implements Serializable {
    private String attention;
    private String distance;
    private String displayType;
    private String mediumImage;
    private String originImage;
    private String originPrice;
    private String productId;
    private String productName;
    private String profitId;
    private String quantity;
    private String rebatePercent;
    private String rebatePoint;
    private String salePrice;
    private String score;
    private String soldQuantity;
    private String storeName;
    private String type;
    /**
     * filter and click are the only int fields; every other scalar is a string.
     */
    private int filter;
    private int click;
    private ArrayList<String> featureTag;
    private ArrayList<GiftProduct> giftProduct;
    private String scoreLevelValues;
    private String verticalMediumImage;
    private String shortName;

    public String getAttention() {
        return attention;
    }

    public int getClick() {
        return click;
    }

    public String getDisplayType() {
        return displayType;
    }

    public String getDistance() {
        return distance;
    }

    public ArrayList<String> getFeatureTag() {
        return featureTag;
    }

    public int getFilter() {
        return filter;
    }

    public ArrayList<GiftProduct> getGiftProduct() {
        return giftProduct;
    }

    public String getMediumImage() {
        return mediumImage;
    }

    public String getOriginImage() {
        return originImage;
    }

    public String getOriginPrice() {
        return originPrice;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getProfitId() {
        return profitId;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getRebatePercent() {
        return rebatePercent;
    }

    public String getRebatePoint() {
        return rebatePoint;
    }

    /**
     * Parses quantity and soldQuantity and subtracts them, so "10" and "3" give 7. A null or
     * non-numeric value throws inside the try; the trace is printed and 0 is returned. The result
     * can be negative when sold exceeds quantity.
     */
    public int getRemainingQuantity() {
        int remainingQuantity = 0;
        try {
            remainingQuantity = Integer.valueOf(getQuantity()) - Integer.valueOf(getSoldQuantity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return remainingQuantity;
    }

    public String getSalePrice() {
        return salePrice;
    }

    /**
     * Rounds salePrice over originPrice to a whole percent, then maps it: 100 gives 0, multiples
     * of 10 are divided by 10, and anything else is returned as is. For example, sale 80 and
     * origin 100 give 80, returned as 8, while sale 75 and origin 100 give 75.
     */
    public int getSalePriceDiscount() {
        int price = NumberUtils.parseInt(salePrice);
        int originPrice = NumberUtils.parseInt(this.originPrice);
        int originPoint = price;

        // Both operands are doubles, so an origin price of 0 divides without an
        // ArithmeticException.
        int discount = (int) Math.round((double) originPoint / (double) originPrice * 100);

        if (discount == 100) {
            return 0;
        } else if (discount % 10 == 0) {
            return discount / 10;
        } else {
            return discount;
        }
    }

    public String getScore() {
        return score;
    }

    public String getScoreLevelValues() {
        return scoreLevelValues;
    }

    public void setScoreLevelValues(String scoreLevelValues) {
        this.scoreLevelValues = scoreLevelValues;
    }

    public String getShortName() {
        return shortName;
    }

    public String getSoldQuantity() {
        return soldQuantity;
    }

    public String getStoreName() {
        return storeName;
    }

    /**
     * Uses the same mapping as getSalePriceDiscount, but on the price after subtracting
     * rebatePoint. Sale 100, rebate 20 and origin 200 give 80/200 = 40 percent, returned as 4;
     * sale 100, rebate 10 and origin 100 give 90, returned as 9.
     */
    public int getTotalDiscount() {
        int price = NumberUtils.parseInt(salePrice);
        int originPrice = NumberUtils.parseInt(this.originPrice);
        int rebatePoint = NumberUtils.parseInt(this.rebatePoint);
        int originPoint = price - rebatePoint;

        int deduction = (int) Math.round((double) originPoint / (double) originPrice * 100);

        if (deduction == 100) {
            return 0;
        } else if (deduction % 10 == 0) {
            return deduction / 10;
        } else {
            return deduction;
        }
    }

    public String getType() {
        return type;
    }

    public String getVerticalMediumImage() {
        return verticalMediumImage;
    }
}
