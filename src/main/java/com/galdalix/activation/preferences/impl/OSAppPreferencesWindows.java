/*
 * Reads and writes string values in the Windows registry through WinRegistry, under PREFS_PATH
 * followed by appKey. Unless forceUser is set, get looks in the local-machine hive first and falls
 * back to the current-user hive, while set writes to both. Every registry error is swallowed, so
 * get gives null and set still gives true.
 */
package com.galdalix.activation.preferences.impl;

import com.galdalix.activation.preferences.IAppPreferences;

public class OSAppPreferencesWindows implements IAppPreferences
{
   public OSAppPreferencesWindows(String domain, String appKey, boolean forceUser)
   {
      this.domain = domain;
      this.appKey = appKey;
      this.forceUser = forceUser;
   }
   
   public final String get(String key)
   {
      String rval = null;
      if (!forceUser)
      {
         try
         {
            rval = WinRegistry.readString(HKEY_LOCAL_MACHINE, PREFS_PATH + appKey, key);
         }
         catch (Exception e)
         {
            // Ignore!
         }
      }
      // Reached when forceUser is set, when the machine read threw, or when it found nothing.
      if (rval == null)
      {
         try
         {
            rval = WinRegistry.readString(HKEY_CURRENT_USER, PREFS_PATH + appKey, key);
         }
         catch (Exception e)
         {
            // Ignore!
         }
      }
      // A blank or whitespace-only value is reported the same as a missing one, as null.
      if (rval != null && rval.trim().isEmpty())
      {
         rval = null;
      }
      return rval;
   }
   
   public final boolean set(String key, String value)
   {
      if (!forceUser)
      {
         try
         {
            // Creating the key and writing the value sit in separate try blocks, so a failed
            // create does not stop the write attempt.
            WinRegistry.createKey(HKEY_LOCAL_MACHINE, PREFS_PATH + appKey);
         }
         catch (Exception e)
         {
            // Ignore!
         }
         try
         {
            WinRegistry.writeStringValue(HKEY_LOCAL_MACHINE, PREFS_PATH + appKey, key, value);
         }
         catch (Exception ee)
         {
            // Ignore!
         }
      }
      
      try
      {
         WinRegistry.createKey(HKEY_CURRENT_USER, PREFS_PATH + appKey);
      }
      catch (Exception e)
      {
         // Ignore!
      }
      try
      {
         // The user hive is written even after a machine write succeeds, so the value is still
         // found there when the machine hive cannot be read or forceUser is set.
         WinRegistry.writeStringValue(HKEY_CURRENT_USER, PREFS_PATH + appKey, key, value);
      }
      catch (Exception ee)
      {
         // Ignore!
      }
      return true;
   }
   
   /**
    * appKey is appended with no separator, so the key path is this prefix followed directly by
    * appKey.
    */
   private static final String PREFS_PATH = "Software\\Docudesk\\";
   
   // Windows registry root handles
   private static final int HKEY_CURRENT_USER = -2147483647;
   private static final int HKEY_LOCAL_MACHINE = -2147483646;
   
   private String domain;
   private String appKey;
   private boolean forceUser;
}
