/*
 * Wraps a single AssistStructure, fixed at construction and kept in a final field.
 */
package com.garmenix.hackenaiapp.autofillservice;

import android.app.assist.AssistStructure;

class StructureParser {

    private final AssistStructure structure;

    StructureParser(AssistStructure structure) {
        this.structure = structure;
    }
}
