/*
 * Parses an XML file at a file-system path into a DOM document once, in the constructor, and later
 * reads the android:versionName and android:versionCode attributes of its first manifest element.
 * Every parse or I/O failure is only logged and leaves the document null. Both version getters
 * test for that and throw SAXParseException, so a failed load surfaces only when a version is
 * first requested. The two-argument constructor runs the same parsing, then keeps a listener and
 * zeroes max.
 */
package com.lanriro.ebookreader.checktools;

import android.util.Log;

import com.lanriro.ebookreader.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XMLParser {
	/**
	 * Read once per instance; when false the getters skip their verbose log calls but return the
	 * same values.
	 */
	final boolean debugging = Logger.getEnabled();
	
	DocumentBuilderFactory dbf;
	DocumentBuilder db;
	Document doc;
	XMLLoaderListener loader;
	int max;
	
	final String TAG = "XMLParser";
	
	public XMLParser(String xmlLocation) {
		// Try-with-resources closes the stream whether parsing succeeds or throws.
		try (FileInputStream xmlFileis = new FileInputStream(new File(xmlLocation))) {
			dbf = DocumentBuilderFactory.newInstance();
			db = dbf.newDocumentBuilder();
			doc = db.parse(new InputSource(xmlFileis));
			
			// Merges adjacent text nodes under the root and drops empty ones, so later DOM reads
			// see each text run as one node.
			doc.getDocumentElement().normalize();
		} catch (MalformedURLException mue) {
			Log.e(TAG, "Exception: " + mue.toString());
		} catch (SAXException se) {
			Log.e(TAG, "Exception: " + se.toString());
		} catch (IOException ioe) {
			Log.e(TAG, "Exception: " + ioe.toString());
		} catch (ParserConfigurationException pce) {
			Log.e(TAG, "Exception: " + pce.toString());
		}
	}
	
	public XMLParser(String xmlLocation, XMLLoaderListener loader) {
		try (FileInputStream xmlFileis = new FileInputStream(new File(xmlLocation))) {
			dbf = DocumentBuilderFactory.newInstance();
			db = dbf.newDocumentBuilder();
			doc = db.parse(new InputSource(xmlFileis));
			
			doc.getDocumentElement().normalize();
		} catch (MalformedURLException mue) {
			Log.e(TAG, "Exception: " + mue.toString());
		} catch (SAXException se) {
			Log.e(TAG, "Exception: " + se.toString());
		} catch (IOException ioe) {
			Log.e(TAG, "Exception: " + ioe.toString());
		} catch (ParserConfigurationException pce) {
			Log.e(TAG, "Exception: " + pce.toString());
		}
		// Assigned after the try block, so the listener and the zeroed max are kept even when
		// parsing failed.
		this.loader = loader;
		max = 0;
	}
	
	public boolean checkNodeExists(Node node){
		if (node == null) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Both version getters throw SAXParseException when the file could not be read or parsed.
	 */
	public String getVersionName() throws SAXParseException {
		Node n;
		String _result = "";
		
		if (doc == null)
			throw new SAXParseException("No manifest was parsed", null);
		NodeList nl = doc.getElementsByTagName("manifest");
		// Only the first manifest element is consulted; any later ones are ignored.
		n = nl.item(0);
		if (debugging) Log.v(TAG, "Version Name: " + n.getAttributes().getNamedItem("android:versionName").getNodeValue());
		_result = n.getAttributes().getNamedItem("android:versionName").getNodeValue();
		
		return _result;
	}
	
	public int getVersionCode() throws SAXParseException {
		Node n;
		String _result = "";
		
		if (doc == null)
			throw new SAXParseException("No manifest was parsed", null);
		NodeList nl = doc.getElementsByTagName("manifest");
		n = nl.item(0);
		
		if (debugging) Log.v(TAG, "Version Code: " + n.getAttributes().getNamedItem("android:versionCode").getNodeValue());
		_result = n.getAttributes().getNamedItem("android:versionCode").getNodeValue();
		
		// A non-numeric attribute makes parseInt throw NumberFormatException; an attribute of "12"
		// returns 12.
		return Integer.parseInt(_result);
	}
}
