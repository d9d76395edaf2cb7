/*
 * Asks a remote check-code service whether a demo code is valid and turns the answer into a
 * ResponseCode. checkCode appends the trimmed code to CHECK_CODE_URL, sends a GET through a client
 * built by createHttpClient, and takes the text between <value> and </value> from a 200 response.
 * That text is looked up with ResponseCode.getResponseType. Non-200 statuses, bodies without the
 * tags and caught exceptions each map to a fixed error code instead of being thrown.
 */
package com.fenlatro.mobile.tripjournal.menu;

import android.os.Build;
import android.util.Log;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;

import java.io.ByteArrayOutputStream;
import java.net.SocketException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * The class that checks if the demo code is valid.
 */
public class AuthorizationChecker 
{
	/**
	 * The code is appended without encoding. A code with characters not allowed in a URI makes the
	 * HttpGet constructor throw IllegalArgumentException, which checkCode turns into
	 * INVALID_REQUEST.
	 */
	private static final String CHECK_CODE_URL = "http://checkcode-server.example/support/checkCode?application=TripJournal&code=";
	
	/**
	 * Enum of possible response codes.
	 */
	enum ResponseCode
	{
		//Use enum with implementation
		SUCCESS
		{
			@Override
			public String message()
			{
				return "OK";
			}
			
			// toString returns the digit the server sends for this outcome. getResponseType
			// matches on these digits, because valueOf works on constant names and cannot parse
			// server replies.
			@Override
			public String toString()
			{
				return "0";
			}
		},
		INVALID_DEMO_CODE
		{
			@Override
			public String message()
			{
				return "Code is invalid";
			}
			
			@Override
			public String toString()
			{
				return "1";
			}
		},
		CODE_ALREADY_USED
		{
			@Override
			public String message()
			{
				return "Code is already used";
			}
			
			@Override
			public String toString()
			{
				return "2";
			}
		},
		VALIDITY_EXPIRED
		{
			@Override
			public String message()
			{
				return "Code has expired";
			}
			@Override
			public String toString()
			{
				return "3";
			}
		},
		SERVER_ERROR
		{
			@Override
			public String message()
			{
				return "An error has occured, please try again.";
			}
			
			@Override
			public String toString()
			{
				return "4";
			}
		},
		INVALID_REQUEST
		{
			@Override
			public String message()
			{
				return "Invalid request";
			}

			@Override
			public String toString()
			{
				return "5";
			}
		},
		CONNECTION_ERROR
		{
			@Override
			public String message()
			{
				return "Can not connect to server. Please check your internet connection.";
			}

			@Override
			public String toString()
			{
				return "6";
			}
		};

		/**
		 * Builds the lookup map on each call, keyed by the toString digits. Only the values
		 * entered below are recognised; any other string, including null, falls back to
		 * INVALID_REQUEST. For example, "2" gives CODE_ALREADY_USED.
		 */
		public static ResponseCode getResponseType(String responsValue)
		{
			ResponseCode result = INVALID_REQUEST;
			
			Map<String, ResponseCode> knownValues = new HashMap<String, AuthorizationChecker.ResponseCode>();
			knownValues.put(SUCCESS.toString(), SUCCESS);
			knownValues.put(INVALID_DEMO_CODE.toString(), INVALID_DEMO_CODE);
			knownValues.put(INVALID_REQUEST.toString(), INVALID_REQUEST);
			knownValues.put(SERVER_ERROR.toString(), SERVER_ERROR);
			knownValues.put(CODE_ALREADY_USED.toString(), CODE_ALREADY_USED);
			
			if(knownValues.containsKey(responsValue))
			{
				result = knownValues.get(responsValue);
			}
			
			return result;
		}
		
		abstract String message();	
	}

	/**
	 * Calls the web service.
	 * 
	 * @param code
	 * 		The code to be checked.
	 * 
	 * @return The response code as @see ResponseCode#
	 */
	@SuppressWarnings("boxing")
	public ResponseCode checkCode(String code)
	{
		// Every path through the try block and every catch below reassigns this, so the initial
		// SUCCESS is never returned unchanged.
		ResponseCode responseCode = ResponseCode.SUCCESS;
		// trim runs before the try block, so a null code throws NullPointerException to the caller
		// instead of becoming a ResponseCode.
		String checkCode = code.trim();
		try
		{
			HttpGet httpGet = new HttpGet(CHECK_CODE_URL + checkCode);
			HttpClient httpClient = createHttpClient();
			
			// reading the response string from the server.
			HttpResponse res = httpClient.execute(httpGet);
			// Only status 200 is read. The client does not follow redirects, so a 3xx reply also
			// ends up as INVALID_REQUEST.
			if (res.getStatusLine().getStatusCode() == 200) 
			{
					HttpEntity resEntity = res.getEntity();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					IOUtils.copy(resEntity.getContent(), out);
					String responseString = new String(out.toByteArray());
					Log.d("Demo", "Result: " + responseString);
					
					//parsing the response
					String pattern = "{0}<value>{1}</value>{2}";
					MessageFormat mf = new MessageFormat(pattern);
					// MessageFormat splits the body around the first <value> and </value>. For
					// example, "<r><value>1</value></r>" gives {"<r>", "1", "</r>"}, so element 1
					// holds the code. A body without these tags makes parse throw ParseException,
					// which the final catch reports as SERVER_ERROR.
					Object[] reponseCodeStrings = mf.parse(responseString);
					if(reponseCodeStrings != null && reponseCodeStrings.length > 2)
					{
						//get the response code
						responseCode = ResponseCode.getResponseType((String)reponseCodeStrings[1]);
					}
					else
					{	
						responseCode = ResponseCode.INVALID_REQUEST;
					}
				
			} 
			else 
			{
				responseCode = ResponseCode.INVALID_REQUEST;
			}
		}
		catch(IllegalArgumentException ex)
		{
			// Raised, for example, when the appended code makes the URL invalid. It is caught
			// ahead of the general Exception handler so that it maps to INVALID_REQUEST.
			LoggingUtil.d("Demo", "Illegal argument exception occured", ex);
			responseCode = ResponseCode.INVALID_REQUEST;
		}
		catch (SocketException socketException) 
		{
			LoggingUtil.d("Demo", "Socket exception has occured.", socketException);
			// Only SocketException and its subclasses count as a connection problem. Other I/O
			// failures reach the general handler and become SERVER_ERROR.
			responseCode = ResponseCode.CONNECTION_ERROR;
		} 
		catch (Exception ex) 
		{
			LoggingUtil.d("Demo", "A server error occured", ex);
			responseCode = ResponseCode.SERVER_ERROR;
		}
		
		return responseCode;
		
	}

	/**
	 * Builds a new client per call with 20-second connect and read timeouts (20 * 1000 ms) and no
	 * stale-connection check. Redirects are returned rather than followed, and the user agent
	 * names the device build. Plain HTTP is registered on port 80 and HTTPS on 443.
	 */
	private HttpClient createHttpClient()
	{
		String userAgent = "TripJournal (" + 
			android.os.Build.DEVICE + " " + android.os.Build.ID + ")";       
		HttpParams params = new BasicHttpParams();
		           
		// Turn off stale checking.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);

		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);

	    // Set the default socket timeout (SO_TIMEOUT) 
	    // in milliseconds which is the timeout for waiting for data.
	    HttpConnectionParams.setSoTimeout(params, 20 * 1000);
	    
	    HttpConnectionParams.setSocketBufferSize(params, 8192);
	        
	    // Don't handle redirects -- return them to the caller.
	    HttpClientParams.setRedirecting(params, false);
	        
	    HttpProtocolParams.setUserAgent(params, userAgent);

	    SchemeRegistry schemeRegistry = new SchemeRegistry();
	    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

	    ClientConnectionManager manager = 
	    	 new ThreadSafeClientConnManager(params, schemeRegistry);
	        
	    DefaultHttpClient client = new DefaultHttpClient(manager, params);

	    return client;
	}

}
