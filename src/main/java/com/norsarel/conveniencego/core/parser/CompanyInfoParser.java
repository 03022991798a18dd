/*
 * Turns a GetCompanyInfo reply body into a CompanyInfo; an implementation may throw any exception
 * when the input is bad.
 */
package com.norsarel.conveniencego.core.parser;

import com.norsarel.conveniencego.core.model.CompanyInfo;

/**
 * Turns the body of a GetCompanyInfo reply into a CompanyInfo.
 */
public interface CompanyInfoParser {

    CompanyInfo parse(String response) throws Exception;
}
