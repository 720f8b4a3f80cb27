/*
 * Fetches application-map vertices from an APM REST endpoint and prints selected attributes of
 * each one. main sends a GET through the shared static client, reads the whole body with
 * getResonseBody, maps it onto Vertex with Jackson, and walks the embedded vertex array.
 * patchAttributes sends one custom attribute for a node as a PATCH to the same URL. Every request
 * carries the same bearer Authorization header, built from the static token.
 */
package com.ca.apm.fieldpacks.sampletests;

import com.ca.apm.fieldpacks.appmap.data.schema.get.Vertex;
import com.ca.apm.fieldpacks.appmap.data.schema.get.VertexElement;
import com.ca.apm.fieldpacks.appmap.data.schema.patch.Attributes;
import com.ca.apm.fieldpacks.appmap.data.schema.patch.CustomAttributes;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import org.apache.commons.httpclient.methods.PostMethod;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class ConnecttoAPM {
	


	static final String accessToken = "YOUR_ACCESS_TOKEN";
	/**
	 * Sent as the Authorization header by the GET in main, by patchAttributes and by createPost.
	 */
	static final String authorizationString = "Bearer "+accessToken;
	/**
	 * Taken from the appmap.url system property, with a built-in default used when the property is
	 * unset; the GET and the PATCH both target this URL.
	 */
	static final String urlString = System.getProperty("appmap.url", "https://apm-server.example:8443/apm/appmap/vertex");
	
	/**
	 * Shared client used by main's GET; patchAttributes creates its own client for each call
	 * instead.
	 */
	static final HttpClient httpclient = new DefaultHttpClient();
	
	public static void main(String[] args) throws Exception, IOException    {
		String fullPath = new String("Frontends|Microservices|docker-host01|/pensive_ritchie");
		
		String[] okDirs;
		String s=new String("abc|cde");
		// split takes a regular expression, so the pipe must be escaped; "abc|cde" yields "abc"
		// and "cde", which the loop prints on separate lines.
		okDirs=s.split("\\|") ;
		for (String retval: okDirs){
			System.out.println(retval);
		}
		
		HttpGet httpget = new HttpGet(urlString);
		httpget.addHeader("Authorization", authorizationString);
		HttpResponse res=httpclient.execute(httpget);
		System.out.println(res.getStatusLine().getStatusCode());
		// The body has to be read in full here because the mapper below parses the whole string.
		String respBody = getResonseBody(res);
		
		System.out.println(respBody);
		ObjectMapper mapper = new ObjectMapper();
		// With this off, JSON fields that Vertex does not declare are skipped rather than making
		// readValue throw.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		Vertex vertex = mapper.readValue(respBody,Vertex.class);
		// Array clone gives a shallow copy: a new array that holds the same element objects.
		VertexElement ve[] = vertex.get_embedded().getVertex().clone();
		System.out.println("No of Vertex: "+ ve.length);
		String searchPath = "Docker|docker-host01|/tomcat1";
		for (VertexElement obj: ve){
			System.out.println("ID : " + obj.getId());
			System.out.println("Application Name : "+ obj.getAttributes().getApplicationName());
			System.out.println("Name : "+ obj.getAttributes().getName());
			System.out.println("Hostname : "+ obj.getAttributes().getHostname());
			// Case-insensitive match on the vertex name; the matching vertex is printed before the
			// loop stops, and if nothing matches every vertex is printed. A null name makes
			// equalsIgnoreCase return false.
			if (searchPath.equalsIgnoreCase(obj.getAttributes().getName())){
				break;
			}
			
		}
		
		System.out.println("Read completely");
		
	}
	
	private static PostMethod createPost(String uri)  { 
		PostMethod post = new PostMethod(uri);
	    post.setRequestHeader("Authorization", authorizationString);
	    return post;
	}
	
	/**
	 * Builds a CustomAttributes object holding nodeId and a single key/value attribute,
	 * pretty-prints it as JSON, and PATCHes it to urlString, printing the JSON and the status
	 * code.
	 */
	private static void patchAttributes(String nodeId,String key,String value) throws Exception{
		ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();

		CustomAttributes ca=new CustomAttributes();
		ca.setId(nodeId);
		Attributes attrib = new Attributes();
		attrib.setAdditionalProperty(key, value);
		
		ca.setAttributes(attrib);
		String json = ow.writeValueAsString(ca);
		System.out.println(json);
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPatch httpPatch = new HttpPatch(urlString);
		httpPatch.setHeader("Authorization", authorizationString);
		
		// The object is wrapped in brackets, so the body is a one-element JSON array, for example
		// [{...}].
		StringEntity entity = new StringEntity("["+json+"]");
		entity.setContentType("application/json");
		httpPatch.setEntity(entity);
		HttpResponse response = httpClient.execute(httpPatch);
		System.out.println("Patch Status Code =" + response.getStatusLine().getStatusCode());
		
	}
	/**
	 * Reads the whole response entity into a String, then releases the content through
	 * consumeContent in the finally block, even if reading throws.
	 */
	private static String getResonseBody(HttpResponse response) throws Exception {
        HttpEntity entity = response.getEntity();
        
        BufferedReader reader = null;
        Boolean readfully = true;
        InputStream in = entity.getContent();
        InputStreamReader inr = new InputStreamReader(in);
        try {
            reader = new BufferedReader(inr);
            // readfully is set to true just above, so the single-line return is skipped and the
            // loop below reads everything.
            if (!readfully) {
                return reader.readLine();
            }
            StringBuffer buffer = new StringBuffer();
            char[] chars = new char[1024];
            int read;
            // read returns -1 at end of stream; only the count actually read is appended, so a
            // 2500-char body is added as 1024, 1024 and 452 chars.
            while ((read = reader.read(chars)) != -1) {
                buffer.append(chars, 0, read);
            }
            return buffer.toString();
        } finally {
            // release the underlying connection once the body has been read
            if (reader != null && null != entity) {
                entity.consumeContent();
            }
        }
    }

}
