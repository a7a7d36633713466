/*
 * Plain serializable holder of a picture's url, title and story; only url can be set after
 * construction, and the no-argument constructor leaves all three null.
 */
package com.teltatro.alley.data;

import java.io.Serializable;

/**
 * A store picture with its title and story.
 */
public class Image implements Serializable {
    private String url;
    private String title;
    private String story;

    public Image() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getStory() {
        return story;
    }
}
