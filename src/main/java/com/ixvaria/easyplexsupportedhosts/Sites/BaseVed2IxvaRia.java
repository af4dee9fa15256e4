/*
 * Turns a host page into stream models and hands them to the caller through OnTaskCompleted. Which
 * request is made depends on the test string. A two-part "flag|value" test either posts the page
 * HTML to value as a form endpoint (flag "TRUE") or treats value as a regex. That regex pulls a
 * packed script out of the page, JSUnpacker expands it, and then sitepattern is applied. Any other
 * test fetches urlVideo itself when it equals "TRUE", or api + urlVideo otherwise, and runs
 * sitepattern over the raw HTML. Results and failures reach the caller only through
 * onTaskCompleted or onError, called later from the request listeners.
 */
package com.ixvaria.easyplexsupportedhosts.Sites;

import android.content.Context;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.ixvaria.easyplexsupportedhosts.IxvaRiaSupportedHosts;
import com.ixvaria.easyplexsupportedhosts.Model.IxvaRiaSupportedHostsModel;
import com.ixvaria.easyplexsupportedhosts.Utils.JSUnpacker;
import com.ixvaria.easyplexsupportedhosts.Utils.Utils;

import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseVed2IxvaRia {

    private static final String TAG = "HostManagerbasevide";

    /**
     * Returns at once, and the outcome arrives later through the listener. referer and useragent
     * are sent only on the endpoint path. api is read only on the last path, where it is used as a
     * prefix to urlVideo.
     */
    public static void fetch(final String urlVideo, final String sitepattern, String referer, String test, String api, String useragent, final IxvaRiaSupportedHosts.OnTaskCompleted onTaskCompleted, Context context) {
        // split takes a regex, so the pipe is escaped. String.split also drops trailing empty
        // parts: "TRUE|" gives one part and, not equalling "TRUE", falls through to the api path.
        // "a|b|c" gives three parts and takes the same outer else.
        String[] lines = test.split("\\|");
        if (lines.length == 2) {
            String enabledValue = lines[0];
            final String patterneval = lines[1];
            Log.e(TAG, "enabledValue " + enabledValue);
            Log.e(TAG, "patterneval: " + patterneval);
            // The comparison is case-sensitive, so "true|x" takes the packed-script branch, not
            // the endpoint branch.
            if (Objects.equals(enabledValue, "TRUE")) {
                AndroidNetworking.get(urlVideo)
                        .addHeaders("Referer", referer)
                        .setUserAgent(useragent)
                        .build().getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        // The second part of test is used as the URL of a form POST. The whole
                        // page HTML goes in "content" and the page URL in "url".
                        AndroidNetworking.post(patterneval)
                                .addBodyParameter("content", response) // Pass raw HTML as string
                                .addBodyParameter("url", urlVideo)
                                .addHeaders("Content-Type", "application/x-www-form-urlencoded")
                                .build()
                                .getAsString(new StringRequestListener() {

                                    @Override
                                    public void onError(ANError anError) {
                                        onTaskCompleted.onError();
                                    }

                                    @Override
                                    public void onResponse(String response) {
                                        try {
                                            // Expects a JSON object with "status" and, on success,
                                            // the arrays "Quality" and "filtered_content". A
                                            // non-JSON body or a missing key throws JSONException,
                                            // which the catch below turns into onError.
                                            JSONObject jsonObject = new JSONObject(response);

                                            String status = jsonObject.getString("status");

                                            if ("success".equals(status)) {
                                                JSONArray qualityArray = jsonObject.getJSONArray("Quality");
                                                JSONArray filteredContentArray = jsonObject.getJSONArray("filtered_content");

                                                ArrayList<IxvaRiaSupportedHostsModel> ixvaRiaSupportedHostsModels = new ArrayList<>();

                                                // A single link ignores "Quality", is labelled
                                                // "Normal" by Utils.putModel and is reported with
                                                // false. putModel may leave the list empty, so
                                                // emptiness is checked after it.
                                                if (filteredContentArray.length() == 1) {
                                                    // Handle single link
                                                    String url = filteredContentArray.getString(0);
                                                    Utils.putModel(url, "Normal", ixvaRiaSupportedHostsModels);

                                                    if (ixvaRiaSupportedHostsModels.isEmpty()) {
                                                        onTaskCompleted.onError();
                                                    } else {
                                                        // Call the listener for single link
                                                        onTaskCompleted.onTaskCompleted(ixvaRiaSupportedHostsModels, false);
                                                    }
                                                } else {
                                                    // Handle multiple links
                                                    ArrayList<IxvaRiaSupportedHostsModel> qualityModels = new ArrayList<>();
                                                    // Quality[i] labels filtered_content[i]. If
                                                    // "Quality" is shorter, getString throws
                                                    // JSONException and the whole answer becomes
                                                    // onError. An empty filtered_content also lands in
                                                    // this branch, runs zero iterations and ends in
                                                    // onError.
                                                    for (int i = 0; i < filteredContentArray.length(); i++) {
                                                        String url = filteredContentArray.getString(i);
                                                        String qualityJson = qualityArray.getString(i);
                                                        IxvaRiaSupportedHostsModel ixvaRiaSupportedHostsModel = new IxvaRiaSupportedHostsModel();
                                                        ixvaRiaSupportedHostsModel.setQuality(qualityJson);
                                                        ixvaRiaSupportedHostsModel.setUrl(url);
                                                        qualityModels.add(ixvaRiaSupportedHostsModel);
                                                    }

                                                    // Only this branch sorts with Utils.sortMe and
                                                    // reports true. For filtered_content ["u1","u2"] and
                                                    // Quality ["720p","1080p"], two models are built and
                                                    // passed on in sortMe's order.
                                                    if (!qualityModels.isEmpty()) {
                                                        // Call the listener for multiple links
                                                        onTaskCompleted.onTaskCompleted(Utils.sortMe(qualityModels), true);
                                                    } else {
                                                        onTaskCompleted.onError();
                                                    }
                                                }
                                            } else {
                                                onTaskCompleted.onError();
                                            }
                                        } catch (JSONException e) {
                                            // Handle any JSON parsing errors
                                            onTaskCompleted.onError();
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onError(ANError anError) {
                        onTaskCompleted.onError();
                    }
                });
            } else {
                // No Referer or user agent is sent here. The second part of test is a regex whose
                // group 1 is rebuilt into an eval expression.
                AndroidNetworking.get(urlVideo)
                        .build().getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        // parsePackedVideo returns null for no match and for any exception, so
                        // both end in onError.
                        ArrayList<IxvaRiaSupportedHostsModel> ixvaRiaSupportedHostsModels = parsePackedVideo(response, sitepattern, patterneval);
                        if (ixvaRiaSupportedHostsModels != null && !ixvaRiaSupportedHostsModels.isEmpty()) {
                            onTaskCompleted.onTaskCompleted(ixvaRiaSupportedHostsModels, false);
                        } else {
                            onTaskCompleted.onError();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        onTaskCompleted.onError();
                    }
                });
            }
        } else {
            // With no "|" in test, the whole string is compared: "TRUE" fetches urlVideo as is,
            // and any other value, "FALSE" or "" included, uses the api prefix.
            if (Objects.equals(test, "TRUE")) {
                AndroidNetworking.get(urlVideo)
                        .build()
                        .getAsString(new StringRequestListener() {
                            @Override
                            public void onResponse(String response) {
                                // sitepattern runs on the raw HTML, and group 1 of its first match
                                // becomes the single "Normal" stream.
                                ArrayList<IxvaRiaSupportedHostsModel> ixvaRiaSupportedHostsModels = parseVideo(response, sitepattern);
                                if (ixvaRiaSupportedHostsModels != null && !ixvaRiaSupportedHostsModels.isEmpty()) {
                                    onTaskCompleted.onTaskCompleted(ixvaRiaSupportedHostsModels, false);
                                } else {
                                    onTaskCompleted.onError();
                                }
                            }

                            @Override
                            public void onError(ANError anError) {
                                onTaskCompleted.onError();
                            }
                        });
            } else {
                // api and urlVideo are joined with no separator, so any separator the service
                // needs must already end api.
                AndroidNetworking.get(api + urlVideo)
                        .build()
                        .getAsString(new StringRequestListener() {
                            @Override
                            public void onResponse(String response) {
                                ArrayList<IxvaRiaSupportedHostsModel> ixvaRiaSupportedHostsModels = parseVideo(response, sitepattern);
                                if (ixvaRiaSupportedHostsModels != null && !ixvaRiaSupportedHostsModels.isEmpty()) {
                                    onTaskCompleted.onTaskCompleted(ixvaRiaSupportedHostsModels, false);
                                } else {
                                    onTaskCompleted.onError();
                                }
                            }

                            @Override
                            public void onError(ANError anError) {
                                onTaskCompleted.onError();
                            }
                        });
            }
        }
    }

    /**
     * Takes group 1 of the first regex match and rebuilds a packer call around it as
     * "eval(function" + group + "split('|')))". For a group "(p,a,c,k,e,d){…}('…',10,2,'x|y'." the
     * result is "eval(function(p,a,c,k,e,d){…}('…',10,2,'x|y'.split('|')))". Before wrapping, each
     * "|split|" in the group becomes "|splim|". A bad regex, or one without a group 1, is caught
     * and gives null.
     */
    private static String getEvalCode(String html, String regex) {
        try {
            Log.e(TAG, "debut de eval: " + regex);
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(html);

            if (matcher.find()) {
                // Get the matched group and perform the replacement and concatenation
                String result = matcher.group(1);
                result = result.replace("|split|", "|splim|");
                return "eval(function" + result + "split('|')))";
            } else {
                return null; // Return null if no match is found
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in getEvalCode: " + e.getMessage());
            return null; // Return null if any exception occurs
        }
    }

    /**
     * Returns group 1 of the first match, or null when nothing matches. Unlike getEvalCode it
     * catches nothing. A malformed regex throws PatternSyntaxException, and a regex with no
     * capturing group throws IndexOutOfBoundsException to the caller. group(1) is also null when
     * that group took no part in the match.
     */
    private static String getSrc(String html, String regex) {

        Pattern pattern1 = Pattern.compile(regex);
        Matcher matcher1 = pattern1.matcher(html);

        if (matcher1.find()) {
            // Get the content inside the parentheses
            return matcher1.group(1);
        }

        return null; // Return null if no match is found
    }

    /**
     * Wraps the first sitepattern capture as one "Normal" model via Utils.putModel. A null or
     * empty capture, or a list putModel leaves empty, gives null, and fetch turns null into
     * onError.
     */
    private static ArrayList<IxvaRiaSupportedHostsModel> parseVideo(String html, String seekerRegex) {
        ArrayList<IxvaRiaSupportedHostsModel> ixvaRiaSupportedHostsModels = new ArrayList<>();

        String src = getSrc(html, seekerRegex);
        if (src != null && src.length() > 0) {
            Utils.putModel(src, "Normal", ixvaRiaSupportedHostsModels);
            return ixvaRiaSupportedHostsModels.isEmpty() ? null : ixvaRiaSupportedHostsModels;
        }

        return null; // Return null if source URL is not found
    }

    /**
     * The steps run in a fixed order. patterneval extracts the eval expression, JSUnpacker detects
     * and unpacks it, and sitepattern is then applied to the unpacked script rather than to the
     * page. Any exception along the way, including one from getSrc, is logged and gives null.
     */
    private static ArrayList<IxvaRiaSupportedHostsModel> parsePackedVideo(String html, String sitepattern, String patterneval) {
        try {
            String evalCode = getEvalCode(html, patterneval);
            // evalCode is null when getEvalCode found nothing; it is passed on as it is.
            JSUnpacker jsUnpacker = new JSUnpacker(evalCode);

            // If detect rejects the input, nothing is unpacked and the method falls through to
            // null.
            if (jsUnpacker.detect()) {
                String unpacked = jsUnpacker.unpack();
                String src = getSrc(unpacked, sitepattern);

                if (src != null && !src.isEmpty()) {
                    ArrayList<IxvaRiaSupportedHostsModel> ixvaRiaSupportedHostsModels = new ArrayList<>();
                    Utils.putModel(src, "Normal", ixvaRiaSupportedHostsModels);
                    return ixvaRiaSupportedHostsModels.isEmpty() ? null : ixvaRiaSupportedHostsModels; // Return the list or null if empty
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in parsePackedVideo: " + e.getMessage());
        }
        return null; // Return null if no source is found or an exception occurs
    }
}
