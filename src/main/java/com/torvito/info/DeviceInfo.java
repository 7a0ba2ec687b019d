package com.torvito.info;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * What AdUtils learns about the device. toArray gives the fields as URL-encoded "key=value" query
 * parts: "ad" for an ad request, "track" for the install tracking body. Null fields are left out.
 */
public class DeviceInfo {
	public String advertisingId;
	public String osv;
	public String appId;
	public String imei;
	public String referrer;
	public String udid;
	public List<String> apps;

	public String[] toArray(String purpose) {
		List<String> list = new ArrayList<>();
		add(list, "advertising_id", advertisingId);
		add(list, "osv", osv);
		add(list, "app_id", appId);
		add(list, "udid", udid);
		if ("track".equals(purpose)) {
			add(list, "imei", imei);
			add(list, "referrer", referrer);
			if (apps != null) {
				StringBuilder sb = new StringBuilder();
				for (String app : apps) {
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append(app);
				}
				add(list, "apps", sb.toString());
			}
		}
		return list.toArray(new String[list.size()]);
	}

	private static void add(List<String> list, String key, String value) {
		if (value == null) {
			return;
		}
		try {
			list.add(key + "=" + URLEncoder.encode(value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
		}
	}
}
