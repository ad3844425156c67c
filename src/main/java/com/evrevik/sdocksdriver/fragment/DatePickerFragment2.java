package com.evrevik.sdocksdriver.fragment;

/**
 * The date picker for the delivery date; behaves as DatePickerFragment.
 */
public class DatePickerFragment2 extends DatePickerFragment {
}
