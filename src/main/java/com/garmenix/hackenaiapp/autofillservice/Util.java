/*
 * Intent extra keys that HAIAutoFillService writes and AutofillActivity reads in onCreate; the
 * node keys carry AutofillIds and the value keys carry CharSequences.
 */
package com.garmenix.hackenaiapp.autofillservice;

public final class Util {
    public static final String HAI_EXTRA_ENTRY_PATH = "HAI_EXTRA_ENTRY_PATH";
    public static final String HAI_EXTRA_USERNAME_NODE = "HAI_EXTRA_USERNAME_NODE";
    public static final String HAI_EXTRA_PASS_NODE = "HAI_EXTRA_PASS_NODE";
    public static final String HAI_EXTRA_USERNAME_VALUE = "HAI_EXTRA_USERNAME_VALUE";
    public static final String HAI_EXTRA_PASS_VALUE = "HAI_EXTRA_PASS_VALUE";
}
