/*
 * Callback through which an activity hands a chosen AutoFillEntry back for filling.
 */
package com.garmenix.hackenaiapp;

import com.garmenix.hackenaiapp.autofillservice.AutoFillEntry;

public interface AutofillActivityCustomInterface {
    void sendDataToAutofill(AutoFillEntry entry);
}
