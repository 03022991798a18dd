/*
 * The last of the six middle digits picks how the other five split into a five-digit manufacturer
 * and a five-digit product code. The number system and check digit are kept at either end.
 */
package com.solbetor.finder.util;

public abstract class BarcodeUtils
{
	/**
	 * Expands an 8-digit UPC-E value (number system, six digits, check digit) to the 12-digit
	 * UPC-A form printed on cards, for example "04252614" gives "042100005264". Any other value is
	 * returned unchanged.
	 */
	public static String toDisplayFormat(String upcE)
	{
		// Null, a length other than 8, and any non-digit character all return the input as it is.
		if (upcE == null || upcE.length() != 8 || !upcE.matches("[0-9]+"))
		{
			return upcE;
		}

		char numberSystem = upcE.charAt(0);
		String d = upcE.substring(1, 7);
		char check = upcE.charAt(7);
		String manufacturer;
		String product;

		// For last digits 0 to 2 that digit becomes the third manufacturer digit.
		switch (d.charAt(5))
		{
			case '0':
			case '1':
			case '2':
				manufacturer = d.substring(0, 2) + d.charAt(5) + "00";
				product = "00" + d.substring(2, 5);
				break;
			// "01234534": d is "123453", giving manufacturer "12300", product "00045" and result
			// "012300000454".
			case '3':
				manufacturer = d.substring(0, 3) + "00";
				product = "000" + d.substring(3, 5);
				break;
			// "01234544": d is "123454", giving "12340" and "00005".
			case '4':
				manufacturer = d.substring(0, 4) + "0";
				product = "0000" + d.charAt(4);
				break;
			// Last digits 5 to 9: "01234564" gives "12345" and "00006"; the last digit itself ends
			// the product.
			default:
				manufacturer = d.substring(0, 5);
				product = "0000" + d.charAt(5);
				break;
		}

		// The char is joined to a String, so this is text concatenation. The check digit is copied
		// and not recomputed.
		return numberSystem + manufacturer + product + check;
	}
}
