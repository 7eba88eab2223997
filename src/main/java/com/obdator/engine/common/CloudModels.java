/*
 * Plain data holders for cloud scan requests and replies. Each Gson @SerializedName tag fixes a
 * JSON key, so renaming a Java field leaves the wire format unchanged.
 */
package com.obdator.engine.common;

import com.google.gson.annotations.SerializedName;

public class CloudModels {

	/**
	 * Every field is text or a text array, including the file size, so callers must format numbers
	 * as strings before sending.
	 */
	public static class FileScanInfo {
		@SerializedName("fileSize")
		public String fileSize;
		@SerializedName("sha256")
		public String sha256;
		@SerializedName("installerPackage")
		public String installerPackage;
		@SerializedName("md5")
		public String md5;
		@SerializedName("packageName")
		public String packageName;
		@SerializedName("manifest")
		public String manifest;
		@SerializedName("filePath")
		public String filePath;
		@SerializedName("applicationName")
		public String applicationName;
		@SerializedName("base64certs")
		public String[] base64certs;
		@SerializedName("certChecksums")
		public String[] certChecksums;
	}

	public static class MalwareResult {
		/**
		 * Primitive int, so a reply that omits this key deserializes as 0.
		 */
		@SerializedName("malwareType")
		public int malwareType;
		@SerializedName("md5")
		public String md5;
		@SerializedName("malwareName")
		public String malwareName;
		@SerializedName("customType")
		public String customType;
		@SerializedName("partnerId")
		public String partnerId;
	}

	public static class ScanResponse {
		/**
		 * Either array stays null when the reply omits its key, so check before iterating.
		 */
		@SerializedName("unknownMd5s")
		public String unknownMd5s[];
		@SerializedName("appDetails")
		public MalwareResult appDetails[];
	}
}
