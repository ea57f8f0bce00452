/*
 * Fetches the device's public IP in two HTTP POSTs, both carrying the platform and app-name
 * parameters. The first reply lists data URLs, and the first of them is then posted to. The first
 * field of the second reply is stored in owner.publicIp. A reply counts only if it ends with the
 * ten-character terminator and does not start with err_ or errquit_; otherwise publicIp is left
 * unchanged and nothing is reported. Exceptions go to owner.sendError. owner.onFinished runs after
 * the try/catch, so it is called on success, on rejection and on failure.
 */
package com.seldetra.sshserver;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

final class PublicIpFetcher implements Runnable {

	final DynDnsUpdater owner;

	PublicIpFetcher(DynDnsUpdater dynDnsUpdater) {
		owner = dynDnsUpdater;
	}

	public final void run() {
		try {

			List<NameValuePair> params = new ArrayList<NameValuePair>(2);
			params.add(new BasicNameValuePair("platform", "android"));
			params.add(new BasicNameValuePair("app", owner.context.getResources().getString(R.string.app_name)));

			DefaultHttpClient httpClient = new DefaultHttpClient();
			String data_url = HttpPoster.post(params, "http://www.appvendor.example/ext_api/android/" + owner.context.getResources().getString(R.string.web_unique) + "/data_locations.html",httpClient);
			if (data_url.endsWith("!()()()()!")) {
				// This strips the ten-character terminator. For example, "a@####@b" followed by
				// the terminator becomes "a@####@b".
				data_url = data_url.substring(0,data_url.length()-10);
				if (!data_url.startsWith("err_") && !data_url.startsWith("errquit_")) {

					String[] data_url_list = ServerUtils.split(data_url, "@####@");

					// now get the data...
					DefaultHttpClient httpClient_new = new DefaultHttpClient();
					// A fresh client is used, with the same parameter list as the first request.
					String public_ip = HttpPoster.post(params, data_url_list[0],httpClient_new);

					if (public_ip.endsWith("!()()()()!")) {
						public_ip = public_ip.substring(0,public_ip.length()-10);
						if (!public_ip.startsWith("err_") && !public_ip.startsWith("errquit_")) {

							String[] data_ip_list = ServerUtils.split(public_ip, "@####@");

							owner.publicIp = data_ip_list[0];
						}
					}

				}
			}
		} catch (Exception e) {
			owner.sendError("Error getting public IP: "+e.getMessage(),"");
		}
		owner.onFinished();
	}
}
