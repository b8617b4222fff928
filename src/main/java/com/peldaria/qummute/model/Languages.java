/*
 * Holds a fixed list of Language entries, each a display name and an id, in one lazily created
 * shared instance, and looks them up by id. The list is built once in the constructor in
 * alphabetical order of display name, and every lookup scans it in that order.
 */
package com.peldaria.qummute.model;

import java.util.ArrayList;
import java.util.List;

public class Languages
{
    private static Languages sLanguages;
    private List<Language> mLanguages;
    /**
     * The id of the English entry, kept so callers can get the default language through
     * getEnglishLanguageId.
     */
    private String mEnglishLanguageId;
    
    public static Languages get()
    {
        if(sLanguages == null)
        {
            sLanguages = new Languages();
        }
        return sLanguages;
    }
    
    private
    Languages()
    {
        mEnglishLanguageId = "English";
        
        mLanguages = new ArrayList<Language>();
        
        // The first argument is the display name and the second is the id; they differ for ASL and
        // Hindi.
        mLanguages.add(new Language("American Sign Language", "ASL"));
        mLanguages.add(new Language("Arabic", "Arabic"));
        mLanguages.add(new Language("Chinese", "Chinese"));
        mLanguages.add(new Language("English", mEnglishLanguageId));
        mLanguages.add(new Language("French", "French"));
        mLanguages.add(new Language("German", "German"));
        mLanguages.add(new Language("Greek", "Greek"));
        mLanguages.add(new Language("Hindi (Urdu)", "Hindi"));
        mLanguages.add(new Language("Italian", "Italian"));
        mLanguages.add(new Language("Japanese", "Japanese"));
        mLanguages.add(new Language("Korean", "Korean"));
        mLanguages.add(new Language("Polish", "Polish"));
        mLanguages.add(new Language("Portuguese", "Portuguese"));
        mLanguages.add(new Language("Russian", "Russian"));
        mLanguages.add(new Language("Spanish", "Spanish"));
        mLanguages.add(new Language("Tagalog", "Tagalog"));
        mLanguages.add(new Language("Vietnamese", "Vietnamese"));
    }
    
    //get methods
    public
    String nameForLanguageWithId(String languageId)
    {
        // Linear scan that compares ids with equals. The first match wins, and null is returned
        // when nothing matches.
        for(Language language: mLanguages)
        {
            if(language.getLanguageId().equals(languageId))
            {
                return language.getName();
            }
        }
        return null;
    }
    
    public
    Language languageWithId(String languageId)
    {
        // Same scan as nameForLanguageWithId, but returns the Language object itself, or null when
        // no id matches.
        for(Language language: mLanguages)
        {
            if(language.getLanguageId().equals(languageId))
            {
                return language;
            }
        }
        return null;
    }
    
    public
    List<Language> getLanguages()
    {
        // Returns the internal list itself, so any change a caller makes alters the shared list.
        return mLanguages;
    }
    
    public
    String getEnglishLanguageId()
    {
        return mEnglishLanguageId;
    }

}
