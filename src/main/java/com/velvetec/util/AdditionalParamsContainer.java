/*
 * Stores string name/value attributes in one static map behind a lazily created singleton. The map
 * is created only in getInstance, so that must be called before any other method is used.
 */
package com.velvetec.util;

import java.util.HashMap;
import java.util.Set;

public class AdditionalParamsContainer
{

    private static HashMap<String, String> contatiner;

    private static AdditionalParamsContainer instance;

    private AdditionalParamsContainer() {}

    public static AdditionalParamsContainer getInstance()
    {
        if (instance == null)
        {
            instance = new AdditionalParamsContainer();
            contatiner = new HashMap<String, String> ();
        }

        return instance;
    }

    public void addNewAttribute(String atrName, String atrValue)
    {
        contatiner.put(atrName, atrValue);
    }
    
    public Set<String> getAttributeNames()
    {
        // The key set is a live view of the map, so later adds or clearContatiner change what a
        // caller already holds.
        return contatiner.keySet();
    }
        
    public String getAttributeValue(String antrName)
    {
        // Returns null for a name that was never added.
        return contatiner.get(antrName);
    }
    
    /** The live map, as the engine request reads the custom fields. */
    public HashMap<String, String> getCustomFields()
    {
        return contatiner;
    }

    public int getAmount()
    {
        return contatiner.size();
    }
    
    public void clearContatiner()
    {
        contatiner.clear();
    }

}
