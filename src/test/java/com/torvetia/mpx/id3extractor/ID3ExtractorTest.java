package com.torvetia.mpx.id3extractor;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ID3ExtractorTest {

	@Test
	public void tagSplitAcrossTsPacketsDropsTheNextSyncByte() throws Exception {
		String tag = "www.nielsen.com/" + "y".repeat(218) + "/456/klmnopqrst";
		byte[] first = tag.substring(0, 120).getBytes(US_ASCII);
		byte[] rest = tag.substring(120).getBytes(US_ASCII);
		byte[] data = new byte[376];
		System.arraycopy(first, 0, data, 188 - first.length, first.length);
		data[188] = 'G';
		data[189] = 0x01;
		System.arraycopy(rest, 0, data, 192, rest.length);
		final LinkedBlockingQueue<ArrayList<String>> received = new LinkedBlockingQueue<ArrayList<String>>();
		ID3Extractor extractor = new ID3Extractor(tags -> received.add(tags));
		Thread.sleep(500);

		extractor.extractID3Tags(data);

		assertEquals(Collections.singletonList(tag), received.poll(5, TimeUnit.SECONDS));
	}
}
