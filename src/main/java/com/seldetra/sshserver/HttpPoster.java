/*
 * Sends one form POST through an HTTP client the caller supplies and returns the reply text; any
 * failure is thrown to the caller.
 */
package com.seldetra.sshserver;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

final class HttpPoster {

	/**
	 * Posts the form parameters to url and returns the reply body as text.
	 */
	static String post(List<NameValuePair> params, String url, DefaultHttpClient httpClient) throws Exception {
		HttpPost post = new HttpPost(url);
		// Parameters are form-encoded as UTF-8, and the reply body is decoded as UTF-8 as well.
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		HttpResponse response = httpClient.execute(post);
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}
}
