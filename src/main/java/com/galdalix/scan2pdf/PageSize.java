/*
 * Loads a catalogue of named page sizes once, when the class initialises, from a pipe-separated
 * classpath resource. The catalogue is exposed both as an ordered read-only list and as a
 * case-insensitive lookup by name. Equality and hashing use only width and height, so two sizes
 * with different names but the same dimensions are equal.
 */
package com.galdalix.scan2pdf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PageSize {
  
  /*
   * Static
   */
  
  private static final List<PageSize> PAGE_SIZES = new ArrayList<PageSize>();
  
  private static final Map<String, PageSize> PAGE_SIZES_BY_NAME = new HashMap<String, PageSize>();
  
  static {
    try {
      // Blank lines are skipped. A read error is printed and keeps any sizes loaded before it.
      BufferedReader rdr = new BufferedReader(new InputStreamReader(PageSize.class.getResourceAsStream("/paper_sizes.dat")));
      String line;
      while ((line = rdr.readLine()) != null) {
        line = line.trim();
        if (line.isEmpty()) continue;
        String[] fields = line.split("\\|");
        // Field order is name, height, width: the second field becomes the height and the third
        // the width.
        PageSize ps = new PageSize(fields[0], Integer.parseInt(fields[2]), Integer.parseInt(fields[1]));
        PAGE_SIZES.add(ps);
        // Keys are lower-cased, so a later line whose name differs only in case replaces the
        // earlier map entry, while both stay in the list.
        PAGE_SIZES_BY_NAME.put(ps.getName().toLowerCase(), ps);
      }
      rdr.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  public static List<PageSize> getPageSizes() {
    return Collections.unmodifiableList(PAGE_SIZES);
  }
  
  /**
   * Lower-cases the query to match the stored keys, so any casing of a loaded name finds it; an
   * unknown name returns null.
   */
  public static PageSize find(String name) {
    return PAGE_SIZES_BY_NAME.get(name.toLowerCase());
  }
  
  /*
   * Instance
   */
  
  private String name;
  
  private int width;
  
  private int height;
  
  public PageSize(String name, int width, int height) {
    this.name = name;
    this.width = width;
    this.height = height;
  }
  
  public final String getName() {
    return name;
  }
  
  public final int getWidth() {
    return width;
  }
  
  public final int getHeight() {
    return height;
  }
  
  @Override
  public final String toString() {
    return "[PageSize name:" + name + ", width:" + width + ", height:" + height + "]";
  }
  
  @Override
  public final boolean equals(Object o) {
    if (!(o instanceof PageSize)) {
      return false;
    }
    
    PageSize rhs = (PageSize) o;
    return (width == rhs.width) && (height == rhs.height);
  }
  
  @Override
  public final int hashCode() {
    return 31 * width + height;
  }
  
}
