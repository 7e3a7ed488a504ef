/*
 * Shared settings: a server port and name, file patterns for playlists and segments, and two
 * lengths that ID3Extractor uses to size the tag text it keeps.
 */
package com.torvetia.mpx.constants;

public class Constants {

	public static final int PORT_NUMBER = 8080;
	public static final String SERVER_NAME = "Nielsen HTTP Server";
	public static final String TS_PATTERN = "*.ts";
	public static final String M3U8_PATTERN = "*m3u8";
	public static final String PATH_CHECK = ".m3u8";
	public static final int ID3_PAYLOAD = 249;
	public static final int LAST_SEGMENT_LENGTH = 15;
}
