/*
 * Mutable pair of an Info and a Result object, with plain getters and setters and no checks.
 */
package com.teltatro.alley.data;

public class CampaignRedeem {
    private Info info;
    private Result result;

    public Info getInfo() {
        return info;
    }

    public Result getResult() {
        return result;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public void setResult(Result result) {
        this.result = result;
    }
}
