package com.lanrilor.privacy.ui;

/**
 * One row of the app-permissions list. The image id is a drawable resource.
 */
public class AppPermissionDetails {

    private String title;
    private String summary;
    private int imageId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }
}
