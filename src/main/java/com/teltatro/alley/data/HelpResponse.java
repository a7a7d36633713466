package com.teltatro.alley.data;

import java.util.ArrayList;

/**
 * Help center entries. The list starts empty, so getList is not null when the body has none.
 */
public class HelpResponse extends BaseResponse {
    private ArrayList<Question> items = new ArrayList<>();

    public ArrayList<Question> getList() {
        return items;
    }

    /**
     * An empty url marks a category, whose entries are fetched by its id; otherwise url is the
     * page of the answer.
     */
    public static class Question {
        private String id;
        private String title;
        private String url = "";

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }
    }
}
