/*
 * Declares the three remote calls the app makes to the mobile service: company details, the menu
 * configuration stream, and a keyed content stream returned with its metadata.
 */
package com.norsarel.conveniencego.remote;

import com.norsarel.conveniencego.core.model.CompanyInfo;

import java.io.InputStream;

public interface MobileApi
{

	public CompanyInfo getCompanyInfo(String company, String AppID, String Platform, String ApplicationVersion, String SDKVersion, String versionString, String sequenceNumber);

	public InputStream getMenuConfiguration(String Company, String versionString, String sequenceNumber);

    public ContentResult getContent(String company, String suffix, String versionString, String sequenceNumber);
}
