/*
 * Searches raw segment bytes for a private ID3 text tag on a dedicated looper thread and reports
 * the result to a listener. The constructor starts the thread, and that thread's run method
 * creates the Handler that extractID3Tags posts to. Each posted task scans its buffer and passes
 * the tag list, or null when nothing is found, to the listener's getID3TagData.
 */
package com.torvetia.mpx.id3extractor;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torvetia.mpx.constants.Constants;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ID3Extractor {

	private final String TAG = ID3Extractor.class.getSimpleName();
	
	private ExtractorPipeline id3Thread;
	/**
	 * Null until the pipeline thread has prepared its looper and created it there, so posting
	 * depends on that having happened.
	 */
	private Handler handler;
	private ID3TAGEventListener listener;
	
	
	public ID3Extractor(ID3TAGEventListener l) {
	
		listener = l;
		/* Start the thread */
		id3Thread = new ExtractorPipeline();
		id3Thread.start();
	}
	
	/**
	 * 
	 * @param rawData byte array from data stream
	 */
	public void extractID3Tags(byte[] rawData) {
		
		handler.post(new TAGExtractor(rawData));
		
	}
	
	private class ExtractorPipeline extends Thread {

		@Override
		public void run() {
			
			try {
				
				Looper.prepare();

				handler = new Handler();

				Looper.loop();
			} catch (Throwable t) {
				
				Log.e(TAG, " ID3 extractor halted due to an error", t);

			}
			
		}

	}
	
	private class TAGExtractor implements Runnable {

		private byte[] buffer;
		private ArrayList<String> privateTags;
		
		public TAGExtractor(byte[] rawData) {
			buffer = rawData;
		}
		
		@Override
		public void run() {

			/* Send tags to the listener */			
			listener.getID3TagData(getPrivateID3());
			
		}
		
		
		private ArrayList<String> getPrivateID3 () {
			
		
			privateTags = new ArrayList<String> ();
			
			StringBuffer id3tag = new StringBuffer();
			StringBuffer id3tagFirstSegment = new StringBuffer();
			
			int id3End = -1;
			int id3Start = -1;
			
			// Decoded with the platform default charset, so indexes below are character positions
			// in this string.
			String inputByteString = new String(buffer);
		
			id3Start = inputByteString.indexOf("www.nielsen");
			
			/* Find the position of the last numeric path marker */
			Pattern regex = Pattern.compile("/(\\d+){3}/"); 
			Matcher matcher = regex.matcher(inputByteString);
			
			
			while(matcher.find()) {
				
				id3End = matcher.start();

			}
			
			if(id3Start !=-1  && id3End != -1) {
			
				byte[] tempBuffer = inputByteString.substring(id3Start).getBytes();
			
				/* Build first segment to append */
				for(int i =0; (tempBuffer[i]>32 && tempBuffer[i]<127); i++) {
					
					id3tagFirstSegment.append((char)tempBuffer[i]);	
				}
				/* remove G */
				if(id3tagFirstSegment.charAt(id3tagFirstSegment.length()-1)=='G') {
					id3tagFirstSegment.deleteCharAt(id3tagFirstSegment.length()-1);
				}
				
				id3tag.append(id3tagFirstSegment);
				
				// With a 40-character first segment this is 249 - 15 - 40 = 194, so 194 characters
				// before id3End and 15 from it give 249 characters in all when enough data exists.
				int secondPartStart = Constants.ID3_PAYLOAD -Constants.LAST_SEGMENT_LENGTH-id3tagFirstSegment.length();
				
				/* Append next part of payload */
				
				id3tag.append(inputByteString.substring(Math.max(0, id3End-secondPartStart),id3End));
				
				id3tag.append(inputByteString.substring(id3End, Math.min(inputByteString.length(), id3End+Constants.LAST_SEGMENT_LENGTH)));
				
				// Removes everything except line feed, carriage return and printable ASCII.
				privateTags.add(id3tag.toString().replaceAll("[^\\x0A\\x0D\\x20-\\x7E]", ""));
				
				
				return privateTags;
				
			}
			
			return null;
		}
		
		

	}
}
