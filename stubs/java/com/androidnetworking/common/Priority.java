/*
 * Stand-in for Fast Android Networking's com.androidnetworking.common.Priority, which no registry
 * here serves. Only the member that the site classes call.
 */
package com.androidnetworking.common;

public enum Priority {
    /**
     * The library's Priority also has LOW, HIGH and IMMEDIATE.
     */
    MEDIUM
}
