/*
 * Keeps string preferences in a java.util.Properties file on macOS, read once when the object is
 * built and rewritten in full on every set. Unless forceUser is set, the constructor tries to
 * write a throwaway file in /Library/Preferences and, if that works, uses the system-wide folder;
 * otherwise it uses Library/Preferences under the user's home. Either way the file is
 * domain/appKey.properties. get only reads the in-memory copy, so changes other processes make to
 * the file afterwards are not seen.
 */
package com.galdalix.activation.preferences.impl;

import com.galdalix.activation.preferences.IAppPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

public class OSAppPreferencesMac implements IAppPreferences
{
   public OSAppPreferencesMac(String domain, String appKey, boolean forceUser)
   {
      this.domain = domain;
      this.appKey = appKey;
      this.forceUser = forceUser;
      init();
   }
   
   public final String get(String key)
   {
      // Returns null when the key was never set or loaded.
      return properties.getProperty(key);
   }
   
   public final boolean set(String key, String value)
   {
      // Properties rejects a null key or value with a NullPointerException, before anything is
      // written.
      properties.setProperty(key, value);
      flush();
      // Returns true whatever the outcome of the write, since flush swallows IOException.
      return true;
   }
   
   private Properties properties = new Properties();
   private File location;
   private String domain;
   private String appKey;
   private boolean forceUser;
   
   private void init()
   {
      boolean admin = false;
      if (!forceUser)
      {
         // A random name keeps the probe from clashing with, and then deleting, an existing
         // preferences file.
         UUID uuid = UUID.randomUUID();
         
         // Probe whether the system-wide preferences folder is writable
         File f = new File("/Library/Preferences/" + uuid.toString());
         try
         {
            FileOutputStream fo = new FileOutputStream(f);
            fo.write(1);
            fo.close();
            
            f.delete();
            
            // Reached only if open, write and close all succeeded.
            admin = true;
         }
         catch (IOException e)
         {
            // Ignore
         }
      }
      
      String base = appKey + ".properties";
      
      if (admin)
      {
         location = new File("/Library/Preferences/" + domain + "/" + base);
      }
      else
      {
         location = new File(System.getProperty("user.home") + "/Library/Preferences/" + domain + "/" + base);
      }
      
      try
      {
         // With no file, properties stays empty and every get returns null until a set.
         if (location.exists())
         {
            FileInputStream fi = new FileInputStream(location);
            properties.load(fi);
            fi.close();
         }
      }
      catch (IOException e)
      {
         // Ignore
      }
   }
   
   private void flush()
   {
      try
      {
         // Creates the domain folder on the first write; its result is not checked, and a failure
         // shows up as an IOException from the next line.
         location.getParentFile().mkdirs();
         FileOutputStream fo = new FileOutputStream(location);
         try
         {
            properties.store(fo, appKey + " Settings");
         }
         finally
         {
            fo.close();
         }
      }
      catch (IOException e)
      {
         // Ignore
      }
   }
}
