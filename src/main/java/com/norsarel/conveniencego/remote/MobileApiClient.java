/*
 * Calls the mobile HTTP service with plain GET requests and turns each reply into a domain value
 * or a ServiceException. Each public method checks its required arguments, builds a query URL with
 * buildUrl, sends it through executeRequest, and rejects any status other than 200. getCompanyInfo
 * reads the whole body into a string and hands it to the JSON parser. getMenuConfiguration and
 * getContent hand back the open response stream, so the caller must read and close it. Failures
 * other than ServiceException are wrapped with ErrorCode.SERVICE_ERROR, so callers catch a single
 * exception type.
 */
package com.norsarel.conveniencego.remote;

import com.norsarel.conveniencego.core.error.ErrorCode;
import com.norsarel.conveniencego.core.error.ServiceException;
import com.norsarel.conveniencego.core.model.CompanyInfo;
import com.norsarel.conveniencego.core.parser.CompanyInfoParser;
import com.norsarel.conveniencego.core.parser.JsonCompanyInfoParser;
import com.norsarel.conveniencego.session.DiagnosticLogger;

import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class MobileApiClient implements MobileApi {

    private DiagnosticLogger logger = DiagnosticLogger.getInstance();

	private String baseUrl;
	/**
	 * Default segment placed between baseUrl and the operation name. The value is concatenated
	 * with no separator added, so a replacement passed to the constructor must carry its own
	 * leading and trailing slashes.
	 */
	private String servicePath = "/api/Mobile/";
    private CompanyInfoParser parser;
    /**
     * When set, it is sent as an explicit Host header on every request, so the server sees this
     * host name even when baseUrl names a different address.
     */
    private String hostHeader;
    private final String tag = MobileApiClient.class.getName();

    /**
     * Uses the default service path and no Host override. The parser created here is reused by
     * every getCompanyInfo call on this client.
     */
    public MobileApiClient(String url)
	{
		this.baseUrl = url;
		parser = new JsonCompanyInfoParser();
	}

	public MobileApiClient(String url, String servicePath)
	{
		this(url);
		this.servicePath = servicePath;
	}

	/**
	 * Each constructor delegates to the shorter one, so baseUrl and the parser are set before the
	 * extra field is assigned.
	 */
	public MobileApiClient(String url, String servicePath, String hostHeader) {
		this(url, servicePath);
		this.hostHeader = hostHeader;
	}

    /**
     * Concatenates baseUrl, servicePath and path, then appends the params form-encoded as UTF-8.
     * For baseUrl B, the default servicePath and path GetContent, with Company "a b" and
     * ContentKey "k", the result is B + "/api/Mobile/GetContent?Company=a+b&ContentKey=k". When
     * params is null or empty, only baseUrl is returned, without the service path or operation
     * name.
     */
    private String buildUrl(String path, List<NameValuePair> params) {
        String url = baseUrl;
        if (params != null && !params.isEmpty()) {
            String paramString = URLEncodedUtils.format(params, "utf-8");
            url = baseUrl+servicePath+path+"?"+paramString;
        }
        return url;
    }

    /**
     * Adds content-negotiation headers, builds a fresh client and runs the request. json=true both
     * asks for JSON and declares a JSON body; json=false only asks for XML.
     */
    private HttpResponse executeRequest(HttpUriRequest request, String userAgent, boolean json) throws IOException {
        if (json) {
            request.addHeader("Accept", "application/json");
            request.addHeader("Content-type", "application/json");
        } else {
            request.addHeader("Accept", "application/xml");
        }
        // no-cache asks any cache on the way for a fresh copy instead of a stored reply.
        request.addHeader("Cache-Control", "no-cache");

        if (hostHeader != null) {
            request.addHeader("Host", hostHeader);
        }

        // Both timeouts are in milliseconds. 30000 allows thirty seconds to open the connection
        // and thirty seconds of silence between reads.
        BasicHttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 30000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 30000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        // A new DefaultHttpClient per call means connections and cookies are never shared between
        // requests.
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        // The caller's version string is put in front of the platform's http.agent system property
        // to form the User-Agent.
        httpClient.getParams().setParameter("http.useragent", userAgent+System.getProperty("http.agent"));

        return httpClient.execute(request);
    }

    @Override
    public InputStream getMenuConfiguration(String CompanyCode, String versionString, String sequenceNumber)
    {
        // Only null is rejected here. An empty code still reaches the server, unlike the company
        // checks in the other two methods.
        if (CompanyCode == null) {
            throw new ServiceException("Required params: storeKey");
        }

        try
        {
            // The company code is sent under the name StoreKey. The list order fixes the parameter
            // order in the query string.
            List<NameValuePair> queryParams = new LinkedList<NameValuePair>();
            queryParams.add(new BasicNameValuePair("StoreKey", CompanyCode));
            queryParams.add(new BasicNameValuePair("SequenceNumber", sequenceNumber));

            String url = buildUrl("GetMenuConfiguration", queryParams);

            HttpGet request = new HttpGet(url);

            HttpResponse httpResponse = executeRequest(request, versionString, false);

            // Any status other than 200, including other 2xx codes, becomes a ServiceException
            // that carries the status line.
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new ServiceException("HTTP error: "+httpResponse.getStatusLine().toString());
            }

            if (httpResponse != null && httpResponse.getEntity() != null) {
                // Returns the live entity stream unread. Nothing here closes it, so the caller
                // must.
                return httpResponse.getEntity().getContent();
            } else {
                throw new ServiceException("HttpResponse or entity ended up being null");
            }

        }
        catch (ServiceException e) {
            // Rethrown unchanged so that its specific message is not wrapped a second time by the
            // generic handler below.
            throw e;
        }
        catch (Exception e)
        {
            // Any other failure, such as a timeout or I/O error from executeRequest, is wrapped
            // with ErrorCode.SERVICE_ERROR and passes the caught exception along.
            throw new ServiceException(e, ErrorCode.SERVICE_ERROR);
        }
    }

	@Override
	public CompanyInfo getCompanyInfo(String company, String appID, String Platform, String ApplicationVersion, String SDKVersion, String versionString, String sequenceNumber)
    {
        logger.warn(tag);

        // Null and empty company codes are both rejected before any network call is made.
        if ((company == null) || company.equals(""))
		{
			throw new ServiceException("Required params: companyCode");
		}

        try
        {
            // Each argument is sent under a fixed query name; AppVersion carries
            // ApplicationVersion. versionString is not a query parameter: it goes into the
            // User-Agent.
            List<NameValuePair> queryParams = new LinkedList<NameValuePair>();
            queryParams.add(new BasicNameValuePair("Company", company));
            queryParams.add(new BasicNameValuePair("AppID", appID));
            queryParams.add(new BasicNameValuePair("Platform", Platform));
            queryParams.add(new BasicNameValuePair("AppVersion", ApplicationVersion));
            queryParams.add(new BasicNameValuePair("SDKVersion", SDKVersion));
            queryParams.add(new BasicNameValuePair("SequenceNumber", sequenceNumber));

            String url = buildUrl("GetCompanyInfo", queryParams);

            HttpGet request = new HttpGet(url);
            logger.error(tag, "url: "+baseUrl);
            logger.error(tag, "uri: "+servicePath);
            logger.error(tag, "serviceURL: "+url);

            // Passes true so the request asks for JSON, which is what the JSON parser below reads.
            HttpResponse httpResponse = executeRequest(request, versionString, true);

            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new ServiceException("HTTP error: "+httpResponse.getStatusLine().toString());
            }

            // Parsing
            String response = EntityUtils.toString(httpResponse.getEntity());
            // The body has already been read fully into a string, so parsing works on text rather
            // than on the open connection.
            CompanyInfo companyInfo = this.parser.parse(response);
            // The requested company code is stored on the result, whatever the body contained.
            companyInfo.setCompanyCode(company);
            return companyInfo;
        }
		catch (ServiceException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ServiceException(e, ErrorCode.SERVICE_ERROR);
		}
        finally
        {
            logger.info(tag);
        }
    }

	@Override
	public ContentResult getContent(String company, String contentKey, String versionString, String sequenceNumber)
    {
        logger.warn(tag);
        logger.warn(tag, "company = "+company+", suffix = "+contentKey+", versionString = "+versionString+", sequenceNumber = "+sequenceNumber);

        // company and contentKey must both be non-null and non-empty. Either failed check throws
        // before any request is built.
        if ((company == null) || company.equals("") || (contentKey == null) || contentKey.equals(""))
		{
			throw new ServiceException("Required params: companyCode, contentKey");
		}

        try
        {
            List<NameValuePair> queryParams = new LinkedList<NameValuePair>();
            queryParams.add(new BasicNameValuePair("Company", company));
            // The contentKey argument, which the interface calls suffix, is sent as ContentKey.
            queryParams.add(new BasicNameValuePair("ContentKey", contentKey));
            queryParams.add(new BasicNameValuePair("SequenceNumber", sequenceNumber));

            String url = buildUrl("GetContent", queryParams);
            logger.error(tag, "URL = "+url);

            HttpGet request = new HttpGet(url);

            // Content is requested as XML. Headers are captured before the status check so they
            // can be logged even for error replies.
            HttpResponse httpResponse = executeRequest(request, versionString, false);
            Header[] headers = httpResponse.getAllHeaders();
            logger.error(tag, "httpResponse = "+httpResponse.getStatusLine());
            logger.error(tag, "headers = "+org.apache.commons.lang3.builder.ReflectionToStringBuilder.toString(headers));

            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
            {
                throw new ServiceException("HTTP error: "+httpResponse.getStatusLine().toString());
            }

            // A 200 reply with no entity is reported as an error instead of returning a result
            // with a null stream.
            HttpEntity entity = httpResponse.getEntity();
            if (entity == null) {
                throw new ServiceException("Null Entity", ErrorCode.SERVICE_ERROR);
            }

            //Parsing
            ContentResult result = new ContentResult();
            // The stream is handed over unread, and the caller takes charge of closing it.
            result.setStream(entity.getContent());

            //Check for Last Modified Header
            if ((headers != null) && (headers.length > 0))
            {
                logger.error(tag, "Attepting to find Last-Modified Header");
                // The comparison is case-sensitive and exact, so a header sent as "last-modified"
                // is not recognised and lastModified stays null.
                for (Header header:headers)
                {
                    if (StringUtils.equals(header.getName(), "Last-Modified"))
                    {
                        logger.error(tag, "Found Last-Modified header: "+header.getValue());
                        try
                        {
                            // ContentResult parses the value with the pattern "EEE, dd MMM yyyy
                            // HH:mm:ss z" in the US locale. Any other shape throws; that is logged
                            // and ignored, so the content is still returned, with a null date.
                            result.setLastModified(header.getValue());
                        }
                        catch (Exception e)
                        {
                            //If parse fails for whatever reason, it doesn't matter
                            logger.info(tag, "Error parsing date", e);
                        }
                        // Stops at the first match, so any later Last-Modified header is never
                        // examined.
                        break;
                    }
                }
            }
            logger.error(tag, "metaData = "+org.apache.commons.lang3.builder.ReflectionToStringBuilder.toString(result));
            return result;

        }
		catch (ServiceException e)
		{
            // Logged and then rethrown unchanged, so validation and HTTP-status errors keep their
            // own messages.
            logger.info(tag, "Error", e);
			throw e;
		}
		catch (Exception e)
		{
            logger.info(tag, "Error", e);
			// Any other failure is wrapped with ErrorCode.SERVICE_ERROR after being logged.
			throw new ServiceException(e, ErrorCode.SERVICE_ERROR);
		}
        finally
        {
            logger.info(tag);
        }
	}
}
