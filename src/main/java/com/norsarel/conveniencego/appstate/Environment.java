/*
 * Lists the deployment environments and looks one up by its exact constant name.
 */
package com.norsarel.conveniencego.appstate;

public enum Environment {
	DEV, QA, PREPROD, RELEASE;

	public static Environment fromString(String env){
        Environment[] eType = values();
        for(Environment currEType: eType){
            if(currEType.toString().equals(env)){
                return currEType;
            }
        }
		// Unknown, differently cased or null input yields null, not an exception.
		return null;
	}
}
