/*
 * Extends BaseResponse with a list of Result entries, each holding a token and a member type
 * string.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class VerifyResponse extends BaseResponse {
    protected ArrayList<Result> items;

    public ArrayList<Result> getItems() {
        return items;
    }

    public void setItems(ArrayList<Result> items) {
        this.items = items;
    }

    /**
     * A non-static inner class, so each Result instance is bound to an enclosing VerifyResponse
     * and cannot be created without one.
     */
    public class Result {
        private String token;
        private String memberType;

        public String getMemberType() {
            return memberType;
        }
        public String getToken() {
            return token;
        }

        public void setMemberType(String memberType) {
            this.memberType = memberType;
        }
        public void setToken(String token) {
            this.token = token;
        }
    }
}
