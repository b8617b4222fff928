/*
 * Static helpers that check form input and normalize URL and email strings. They keep no state,
 * and validState hands off to the States singleton. The checks test length and character shape
 * rather than the full grammar of each format.
 */
package com.peldaria.qummute.model;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormCheck {

	public static boolean validURLString(String urlStr) {
		boolean valid = true;
		
		try {
			URL url = new URL(urlStr);
			// A URL needs both a nonempty protocol and a nonempty host; a malformed or null string
			// throws and yields false.
			if(url.getHost() == null || url.getHost().length() == 0 || url.getProtocol() == null || url.getProtocol().length() == 0) {
				valid = false;
			}
		} catch (Exception e) {
			valid = false;
		}
		
		return valid;
	}
	
	public static boolean validEmail(String emailStr) {
		boolean isEmail = true;
		
		// emailStr must be non-null, because trim is called on it before any check.
		String emailTrimmed = emailStr.trim();
		if (emailTrimmed.length() < 253) {
			int indexOfAmp = emailTrimmed.indexOf("@");
			if (indexOfAmp > 0) {
				int indexOfLastDot = emailTrimmed.lastIndexOf(".");
				if (indexOfLastDot > 0
						&& indexOfLastDot - indexOfAmp > 1
						&& (emailTrimmed.length() - indexOfLastDot) >= 3) {
					isEmail = true;
				}
				else {
					isEmail = false;
				}
			}
			else {
				isEmail = false;
			}
		}
		else {
			isEmail = false;
		}
		
		return isEmail;
	}
	
	public static boolean validPassword(String password) {
		// Accepts 8 to 128 characters containing at least one ASCII digit and one ASCII letter;
		// other characters are allowed.
		if(password == null || password.length() < 8 || password.length() > 128) {
			return false;
		}
		
		Pattern numbers = Pattern.compile("([0-9])");
		Matcher m = numbers.matcher(password);
		boolean hasNumbers = m.find();
		
		Pattern letters = Pattern.compile("([A-Za-z])");
		m = letters.matcher(password);
		boolean hasLetters = m.find();
		
		return hasNumbers && hasLetters;
	}
	
	public static boolean validPhoneNumber(String phone) {
		// Only the length is checked, not that the characters are digits.
		return phone != null && phone.length() == 10;
	}
	
	public static boolean validState(String state) {
		return States.get().validState(state);
	}
	
	public static boolean validZip(String zip) {
		return zip != null && zip.length() == 5;
	}
	
	public static String checkUrlStringForQummuteServer(String urlStr) {
		if(urlStr != null) {
			// A server-relative path starting with / gets the current server prefix; any other
			// string is returned as it is.
			if(urlStr.startsWith("/")) {
				return Server.get().getServer() + urlStr;
			}
		}
		
		return urlStr;
	}
	
	public static String checkUrlStringForHTTP(String urlStr) {
		// Any string starting with http, https included, is left unchanged.
		if(urlStr != null && !urlStr.startsWith("http")) {
			return "http://" + urlStr;
		}
		
		return urlStr;
	}
	
	public static String checkEmailForMailTo(String emailStr) {
		if(emailStr != null && !emailStr.startsWith("mailto:")) {
			return "mailto:" + emailStr;
		}
		
		return emailStr;
	}
	
	public static String removeHTTPFromUrlString(String urlStr) {
		if(urlStr == null) {
			return null;
		}
		
		if(urlStr.startsWith("https://")) {
			urlStr = urlStr.substring(8);
		}
		else if(urlStr.startsWith("http://")) {
			urlStr = urlStr.substring(7);
		}
		
		return urlStr;
	}
}
