/*
 * A serializable pair of a display name and a language id, fixed at construction with no setters.
 */
package com.peldaria.qummute.model;

import java.io.Serializable;

public class Language implements Serializable {

    private String mName;
    private String mLanguageId;

    public Language(String name, String languageId) {
        mName = name;
        mLanguageId = languageId;
    }

    public String getName() {
        return mName;
    }

    public String getLanguageId() {
        return mLanguageId;
    }
}
