/*
 * Replaces XML character and entity references in a string with the plain characters. It wraps the
 * string in a single element, runs a SAX parser over it, and collects the text the parser reports.
 * If parsing fails, either through fatalError or through a thrown exception, the original string
 * is returned unchanged.
 */
package com.solrotix.droid.sftc.util;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class StreakEntityConverter {
	/*
	 *  Provide a method to convert entities in a String with XML entities into normal chars
	 *  Ex: "T&#252;bingen" -> "Tübingen"
	 */
	public String convertEntitiesInString( String out ) {
		try {
			if( out != null ) {
				ParserHandler handler = new ParserHandler();
				SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
				// The wrapper element makes plain text a well-formed document. A bare "&" or "<"
				// in the input still breaks parsing, and then the input comes back as it was.
				InputSource src = new InputSource( new StringReader( "<b>"+out+"</b>" ) );
				
				parser.parse( src, handler );
				
				if( handler.getSuccess() ) {
					out = handler.getResult();
				}
			}
		}
		catch( Exception ex ) {
			/* ignore and return the original string */
		}
		
		return out;
	}
	
	
	class ParserHandler extends DefaultHandler {
		/**
		 * The buffer is cleared on every startElement, so the result holds only the text that
		 * follows the last opening tag.
		 */
		StringBuffer mCharBuffer = new StringBuffer();	
		boolean mSuccess = true;
		
		public String getResult() { return mCharBuffer.toString(); }
		public boolean getSuccess() { return mSuccess; }
		
		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
			mCharBuffer.setLength(0);
		}
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			mCharBuffer.append( ch, start, length );
		}
		
		@Override
		public void fatalError (SAXParseException exception) {
			// Records the failure so that the result is not used. An exception thrown from parse
			// is handled by the catch block, which likewise keeps the original string.
			mSuccess = false;
		}
	}
}
