package com.zallatia.bo;

/**
 * An entry of a study plan's event list. The list is carried but no member is read.
 */
public class CalendarEvent {

}
