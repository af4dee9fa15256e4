/*
 * Helpers for building and ordering result lists. putModel appends a model and skips empty links.
 * sortMe reorders the same list in place by the first number in each quality label and returns it.
 */
package com.ixvaria.easyplexsupportedhosts.Utils;

import com.ixvaria.easyplexsupportedhosts.Model.IxvaRiaSupportedHostsModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Only the first digit run is used, so "1080p60" counts as 1080.
     */
    private static final Pattern RESOLUTION = Pattern.compile("(\\d+)");

    /**
     * Adds url with its quality label to the list. A null or empty url adds nothing.
     */
    public static void putModel(String url, String quality, ArrayList<IxvaRiaSupportedHostsModel> models) {
        if (url == null || url.isEmpty()) {
            return;
        }
        IxvaRiaSupportedHostsModel model = new IxvaRiaSupportedHostsModel();
        model.setQuality(quality);
        model.setUrl(url);
        models.add(model);
    }

    /**
     * Orders the list by the resolution that each quality label names, highest first. Labels
     * without a number come after them, in the order they had.
     */
    public static ArrayList<IxvaRiaSupportedHostsModel> sortMe(ArrayList<IxvaRiaSupportedHostsModel> models) {
        // Negating the key gives descending order. Labels without a number get -1, which becomes
        // key 1, placing them after every real resolution. List.sort is stable, so ties keep their
        // order.
        models.sort(Comparator.comparingLong(model -> -resolution(model.getQuality())));
        return models;
    }

    private static long resolution(String quality) {
        Matcher matcher = RESOLUTION.matcher(quality == null ? "" : quality);
        // Null or numberless labels give -1, and "720p" gives 720.
        return matcher.find() ? Long.parseLong(matcher.group(1)) : -1;
    }
}
