/*
 * Stores preferences through java.util.prefs, looking up a node on every call: the user node for
 * this class's package when forceUser is set, otherwise the system node. set writes and flushes
 * straight away and always returns true.
 */
package com.galdalix.activation.preferences.impl;

import com.galdalix.activation.preferences.IAppPreferences;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class OSAppPreferencesOther implements IAppPreferences
{
   public OSAppPreferencesOther(String domain, String appKey, boolean forceUser)
   {
      this.domain = domain;
      this.appKey = appKey;
      this.forceUser = forceUser;
   }
   
   public final String get(String key)
   {
      Preferences p = getPreferences();
      // Returns null when the key is absent from the node.
      return p.get(key, null);
   }
   
   public final boolean set(String key, String value)
   {
      Preferences p = getPreferences();
      try
      {
         p.put(key, value);
         // Forces the value out to the backing store now; a BackingStoreException is ignored and
         // set still reports true.
         p.flush();
      }
      catch (BackingStoreException e)
      {
         // Ignore!
      }
      return true;
   }
   
   private String domain;
   private String appKey;
   private boolean forceUser;
   
   private Preferences getPreferences()
   {
      if (forceUser)
      {
         return Preferences.userNodeForPackage(OSAppPreferencesOther.class);
      }
      else
      {
         return Preferences.systemNodeForPackage(OSAppPreferencesOther.class);
      }
   }
}
