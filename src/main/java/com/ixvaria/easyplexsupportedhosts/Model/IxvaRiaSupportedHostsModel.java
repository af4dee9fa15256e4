/*
 * Plain holder for one resolved link and its quality label, filled through the setters by
 * Utils.putModel. Both fields start null.
 */
package com.ixvaria.easyplexsupportedhosts.Model;

/**
 * One resolved stream link and the quality it is labelled with.
 */
public class IxvaRiaSupportedHostsModel {

    private String quality;
    private String url;

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
