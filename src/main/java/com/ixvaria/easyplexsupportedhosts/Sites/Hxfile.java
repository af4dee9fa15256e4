/*
 * Gson fills the private fields by reflection from the JSON answer, so there are no setters. A
 * missing "result" key leaves getResult() returning null.
 */
package com.ixvaria.easyplexsupportedhosts.Sites;

/**
 * The OpenSubs server's answer for an hxfile id: {"result":{"url":...}}.
 */
public class Hxfile {

    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {

        private String url;

        public String getUrl() {
            return url;
        }
    }
}
