/*
 * Hands the PDF document, an empty XML element named "array" and the remaining arguments to
 * AnnotationManager.get, then prints every attribute of each child of that element to standard
 * output as name = value lines. All of this runs in the constructor, and an exception from get is
 * printed before the loop still runs.
 */
package com.galdalix.pdf;

import de.intarsys.pdf.pd.PDDocument;

import java.util.Enumeration;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLElement;

/** Just a loader that prints stuff. 
 */
public class AnnotationLoader {

	public AnnotationLoader(PDDocument doc, String fileName, String password,String permissions){
		AnnotationManager manager = new AnnotationManager();
		IXMLElement xml = new XMLElement("array");
		try {
			manager.get(doc,fileName,fileName,password,permissions,xml,true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		for(Enumeration annoEnum =  xml.enumerateChildren();annoEnum.hasMoreElements();){
			XMLElement elem = (XMLElement) annoEnum.nextElement();
			for(Enumeration  attribEnum = elem.enumerateAttributeNames();attribEnum.hasMoreElements();){
				String name = (String) attribEnum.nextElement();
				String value = elem.getAttribute(name,"");
				System.out.println(name + " = " + value);
			}
		}
	}
}
