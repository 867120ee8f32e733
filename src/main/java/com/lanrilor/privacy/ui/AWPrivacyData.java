package com.lanrilor.privacy.ui;

import android.graphics.Typeface;

/**
 * One row of the landing and settings lists: its texts, the screen it opens and, for web rows,
 * the page and its header.
 */
public class AWPrivacyData {

    private String title;
    private String summary;
    private AWPrivacyFragmentsType fragment;
    private String url;
    private Typeface typeface;
    private String webTitle;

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

    public AWPrivacyFragmentsType getFragment() {
        return fragment;
    }

    public void setFragment(AWPrivacyFragmentsType fragment) {
        this.fragment = fragment;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public String getWebTitle() {
        return webTitle;
    }

    public void setWebTitle(String webTitle) {
        this.webTitle = webTitle;
    }
}
