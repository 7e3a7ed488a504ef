package com.torvetia.mpx.id3extractor;

import java.util.ArrayList;

/*
 * Receives the ID3 tag text that ID3Extractor finds in each segment.
 */
public interface ID3TAGEventListener {

	/**
	 * Each entry is one whole tag, even when it spans TS packets.
	 */
	public void getID3TagData(ArrayList<String> id3Tags);
}
