/*
 * Checks that ID3Extractor rebuilds tag text laid across 188-byte TS packets and still works after
 * segments with the marker text at their very start or end. Results arrive through the listener
 * into a blocking queue, and each poll waits up to five seconds for one delivery.
 */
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
		// The tag is 16 + 218 + 15 = 249 characters long.
		String tag = "www.nielsen.com/" + "y".repeat(218) + "/456/klmnopqrst";
		byte[] first = tag.substring(0, 120).getBytes(US_ASCII);
		byte[] rest = tag.substring(120).getBytes(US_ASCII);
		byte[] data = new byte[376];
		// The first 120 characters end the first packet at offsets 68 to 187, since 188 - 120 =
		// 68.
		System.arraycopy(first, 0, data, 188 - first.length, first.length);
		// A sync byte and header bytes at 188 to 191 start the second packet, and the remaining
		// 129 characters follow at 192; the expected value shows that the header is not part of
		// the tag.
		data[188] = 'G';
		data[189] = 0x01;
		System.arraycopy(rest, 0, data, 192, rest.length);
		final LinkedBlockingQueue<ArrayList<String>> received = new LinkedBlockingQueue<ArrayList<String>>();
		ID3Extractor extractor = new ID3Extractor(tags -> received.add(tags));
		Thread.sleep(500);

		extractor.extractID3Tags(data);

		assertEquals(Collections.singletonList(tag), received.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void markerAtEitherEndOfASegmentLeavesTheExtractorRunning() throws Exception {
		byte[] markerFirst = new byte[376];
		byte[] markerLast = new byte[376];
		// One marker sits at offset 0 of a segment; the other ends exactly at its last byte,
		// offset 371 + 5 = 376.
		System.arraycopy("/123/www.nielsen".getBytes(US_ASCII), 0, markerFirst, 0, 16);
		System.arraycopy("www.nielsen".getBytes(US_ASCII), 0, markerLast, 0, 11);
		System.arraycopy("/789/".getBytes(US_ASCII), 0, markerLast, 371, 5);
		String tag = "www.nielsen.com/" + "z".repeat(218) + "/321/uvwxyzabcd";
		byte[] good = new byte[376];
		System.arraycopy(tag.getBytes(US_ASCII), 0, good, 100, 80);
		// The first 80 characters fill 100 to 179, the zero byte at 180 stays, and the other 169
		// fill 181 to 349; the expected tag has no gap.
		System.arraycopy(tag.substring(80).getBytes(US_ASCII), 0, good, 181, tag.length() - 80);
		final LinkedBlockingQueue<ArrayList<String>> received = new LinkedBlockingQueue<ArrayList<String>>();
		ID3Extractor extractor = new ID3Extractor(tags -> received.add(tags));
		Thread.sleep(500);

		extractor.extractID3Tags(markerFirst);
		extractor.extractID3Tags(markerLast);
		extractor.extractID3Tags(good);

		// The results for the two marker segments are discarded unchecked; only the third delivery
		// must equal the tag.
		received.poll(5, TimeUnit.SECONDS);
		received.poll(5, TimeUnit.SECONDS);
		assertEquals(Collections.singletonList(tag), received.poll(5, TimeUnit.SECONDS));
	}
}
