/*
 * Serializable holder of an alert string and a tips string; only alert can be changed, as tips has
 * a getter alone.
 */
package com.teltatro.alley.data;

import java.io.Serializable;

public class AccountSpot implements Serializable {
    private String alert;
    private String tips;

    public String getAlert() {
        return alert;
    }

    public String getTips() {
        return tips;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }
}
