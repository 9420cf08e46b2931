/*
 * Lets addEvent take any event; the id getValue returns becomes the stored eventid.
 */
package com.zoho.zanalytics;

/**
 * An analytics event. getValue gives the id the analytics service knows the event by; each group
 * in ZAEvents implements this, so any constant can be passed where an event is expected.
 */
public interface ZAEventProtocol {
    long getValue();
}
