/*
 * Holds one lottery result's title, intro, tips, status, money and product order id as strings;
 * there are getters only, so the values are filled from outside this class.
 */
package com.teltatro.alley.data;

public class Lottery {

    private String intro;
    private String money;
    private String productOrderId;
    private String status;
    private String tips;
    private String title;

    public String getIntro() {
        return intro;
    }

    public String getMoney() {
        return money;
    }

    public String getProductOrderId() {
        return productOrderId;
    }

    public String getStatus() {
        return status;
    }

    public String getTips() {
        return tips;
    }

    public String getTitle() {
        return title;
    }

}
