/*
 * Keeps the QuickStamp entries as a name-sorted list mirrored in stamps.dat under .deskpdf/stamps
 * in the user's home directory. The constructor loads the file, and every method that changes the
 * list writes the whole file again through save. Both load and save ignore I/O errors.
 */
package com.galdalix.deskpdf.edit.annotations;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class QuickStamps 
{
    public QuickStamps() 
    {
        this.load();
    }
    
    public final int size() 
    {
        return this.quickstamps.size();
    }
    
    public final boolean isEmpty() 
    {
        return this.quickstamps.isEmpty();
    }
    
    public final QuickStamp get(int index)
    {
        return this.quickstamps.get(index);
    }
    
    public final int indexOf(QuickStamp q) 
    {
        return this.quickstamps.indexOf(q);
    }
    
    /**
     * Replaces rather than duplicates: q itself is removed first, then the first stamp whose name
     * matches ignoring case is dropped and its delete is called. Sorting is case-sensitive, so
     * Zeta orders before alpha.
     */
    public final void add(QuickStamp q)
    {
        quickstamps.remove(q);
        
        for (int i = 0; i < this.size(); i++)
        {
            QuickStamp stamp = this.get(i);
            if (q.getName().equalsIgnoreCase(stamp.getName())) 
            {
                quickstamps.remove(stamp);
                stamp.delete();
                break;
            }
        }
        
        quickstamps.add(q);
        Collections.sort(quickstamps, COMPARATOR);
        save();
    }
    
    /**
     * Unlike delete, this drops the entry from the list without calling the stamp's own delete.
     */
    public final void remove(QuickStamp q) 
    {
        quickstamps.remove(q);
        save();
    }
    
    public final void load() 
    {
        File loc = new File(QUICKSTAMPS_DIR, "stamps.dat");
        loc.getParentFile().mkdirs();

        // Cleared before reading, so a missing or unreadable file leaves an empty list.
        this.quickstamps.clear();

        try (BufferedReader rdr = new BufferedReader(new FileReader(loc)))
        {
            String line;
            
            while ((line = rdr.readLine()) != null) 
            {
                // Fields 0 to 2 go to the QuickStamp constructor and fields 3 and 4 are its width
                // and height; a line with fewer than five fields or a non-numeric size throws and
                // is skipped, as is a stamp that isValid rejects.
                String[] fields = line.split("\\|");
                
                try
                {
                    Dimension d = new Dimension(Integer.parseInt(fields[3]), Integer.parseInt(fields[4]));
                    QuickStamp q = new QuickStamp(fields[0], fields[1], fields[2], d);
                    if (q.isValid()) this.quickstamps.add(q);
                }
                catch (RuntimeException e)
                {
                    // skip this line
                }
            }
        } 
        catch (IOException | RuntimeException e) 
        {
            // do nothing
        }
    }
    
    /**
     * Truncates and rewrites stamps.dat with one toMemento line per stamp in list order; a write
     * error is ignored.
     */
    public final void save() 
    {
        File loc = new File(QUICKSTAMPS_DIR, "stamps.dat");
        loc.getParentFile().mkdirs();
        
        try 
        {
            PrintWriter pw = new PrintWriter(new FileWriter(loc));
            
            for (QuickStamp q : this.quickstamps)
                pw.println(q.toMemento());
            
            pw.close();
        } 
        catch (IOException e) 
        {
            // do nothing
        }
    }
    
    public final void delete(QuickStamp q) 
    {
        this.quickstamps.remove(q);
        q.delete();
        this.save();
    }
    
    public final void deleteAll() 
    {
        for (QuickStamp q : this.quickstamps) 
            q.delete();

        quickstamps.clear();
        save();
    }

    /**
     * A stamp whose changePassword returns false (its file could not be read) is left as it was;
     * the stored password changes with the stamps that did change, so they stay readable.
     */
    public final void changePassword(String newPassword) 
    {
        for (QuickStamp q : this.quickstamps) 
        {
            q.changePassword(newPassword);
        }
        
        QuickStamp.setPassword(newPassword);
    }
    
    private static final File QUICKSTAMPS_DIR = new File(new File(System.getProperty("user.home")), ".deskpdf/stamps");
    
    private static File toFile(String path)
    {
        return new File(QUICKSTAMPS_DIR, path);
    }
    
    /**
     * Orders by String.compareTo on names, which puts upper-case letters before lower-case ones.
     */
    private static final Comparator<QuickStamp> COMPARATOR = new Comparator<QuickStamp>()
    {
        public final int compare(QuickStamp lhs, QuickStamp rhs)
        {
            return lhs.getName().compareTo(rhs.getName());
        }
    };
    
    private List<QuickStamp> quickstamps = new ArrayList<QuickStamp>();
}
