/*
 * Carries a member check reply as a BaseResponse whose items list holds Result entries, each
 * pairing an int mergeable status with a string result.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class MemberCheckResponse extends BaseResponse {
    protected ArrayList<Result> items;

    public ArrayList<Result> getItems() {
        return items;
    }

    public void setItems(ArrayList<Result> items) {
        this.items = items;
    }

    /***
     * 會員狀態類別
     */
    public class Result {
        /**
         * Result is a non-static inner class, so each instance keeps a reference to its enclosing
         * MemberCheckResponse and cannot be created without one.
         */
        private int mergeable;
        private String result;

        /*** 可合併狀況 */
        public int getMergeable() {
            return mergeable;
        }

        /*** 合併的結果 */
        public String getResult() {
            return result;
        }

        public void setMergeable(int mergeable) {
            this.mergeable = mergeable;
        }

        public void setResult(String result) {
            this.result = result;
        }
    }
}
