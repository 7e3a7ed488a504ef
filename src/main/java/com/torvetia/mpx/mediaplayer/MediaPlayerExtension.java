/*
 * Wraps the platform MediaPlayer so that a path ending in .m3u8, given to setDataSource(String),
 * is swapped for a URL on the device's Wi-Fi address before the base class sees it. An HttpServer,
 * built with this player and its context, is started for that source. The original path is kept
 * and can be read through its getter. Every setDataSource(String) call clears the absolute-URL
 * flag and map, and reset and release stop any server thread before their base calls. ID3 tag
 * lists given to getID3TagData are reposted on a main-looper Handler, and most other overrides
 * only delegate.
 */
package com.torvetia.mpx.mediaplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import com.torvetia.mpx.constants.Constants;
import com.torvetia.mpx.httpServer.HttpServer;
import com.torvetia.mpx.id3extractor.ID3TAGEventListener;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/*
 * Extension of MediaPlayer that reports its version info and forwards ID3 tag
 * data to a listener on the main thread. For .m3u8 sources it starts a local
 * HTTP server and plays the stream through it, keeping a map of absolute URLs.
 */
public class MediaPlayerExtension extends MediaPlayer implements ID3TAGEventListener {
	
	private final String TAG = MediaPlayerExtension.class.getSimpleName();
	
	/**
	 * The four version parts are joined by getVersionInfo in this order, after mPlatform.
	 */
	private final byte  mMajor = 1;
	private final byte  mMinor = 2;
	private final byte  mDrop  = 1;
	private final byte  mBuild = 4;
	
	private final String mPlatform = "mpx";
	
	/**
	 * Null means no listener, so getID3TagData posts nothing.
	 */
	private ID3TAGEventListener id3tagEventListener;
	/**
	 * Bound to the main looper in the constructor, so listener callbacks run on the main thread
	 * whatever thread reports the tags.
	 */
	private Handler tagHandler;
	private Context context;
	
	/**
	 * Built once in the constructor, so a later change of Wi-Fi address is not reflected here.
	 */
	private String localHostURL;
	private String formatedIpAddress;
	private String originalURL;
	private HttpServer httpServer;
	private boolean inAbsoluteURL;
	private HashMap<String,String> absoluteURLMap;
	
	public boolean isInAbsoluteURL() {
		return inAbsoluteURL;
	}

	public void setInAbsoluteURL(boolean inAbsoluteURL) {
		this.inAbsoluteURL = inAbsoluteURL;
	}

	/**
	 * Returns the live map, not a copy, so changes made by the caller are also wiped by the next
	 * setDataSource(String).
	 */
	public HashMap<String,String> getAbsoluteURLMap() {
		return absoluteURLMap;
	}

	/**
	 * Must not be null, because setDataSource(String) calls clear on it.
	 */
	public void setAbsoluteURLMap(HashMap<String,String> absoluteURLMap) {
		this.absoluteURLMap = absoluteURLMap;
	}

	public String getOriginalURL() {
		return originalURL;
	}

	public void setOriginalURL(String originalURL) {
		this.originalURL = originalURL;
	}

	/**
	 * The context is stored first because the Handler and getLocalHostAddress both read it.
	 */
	public MediaPlayerExtension(Context context) {	
		this.context 		= context;
		this.tagHandler 	= new Handler(context.getMainLooper());
		
		this.getLocalHostAddress();
		
		absoluteURLMap = new HashMap<String,String>();
    }
	
	private void getLocalHostAddress(){
		WifiManager wm = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		int ip = wm.getConnectionInfo().getIpAddress();
		// The & 0xff after each shift drops the sign bits that >> copies in when the top octet is
		// 128 or more.
		this.formatedIpAddress = String.format("%d.%d.%d.%d",(ip & 0xff),(ip >> 8 & 0xff),(ip >> 16 & 0xff),(ip >> 24 & 0xff));
    	
    	Log.d(this.TAG, this.formatedIpAddress);
    	
    	this.localHostURL = new StringBuilder()
											.append("http://")
											.append(this.formatedIpAddress)
											.append(":")
											.append(Constants.PORT_NUMBER)
											.append("/")
											.append("prog_index.m3u8")
											.toString();
	}
	
	/**
	 * With the fields above this yields "mpx.1.2.1.4".
	 */
	public String getVersionInfo(){

		return new StringBuilder()
							.append(mPlatform)
							.append(".")
							.append(Integer.toString(mMajor))
							.append(".")
							.append(Integer.toString(mMinor))
							.append(".")
							.append(Integer.toString(mDrop))
							.append(".")
							.append(Integer.toString(mBuild))
							.toString();
		
	}
	
	
	/**
	 * Passing null unregisters the listener; callbacks already posted still run.
	 */
	public void setID3TagListener(ID3TAGEventListener id3Listener){
		this.id3tagEventListener = id3Listener;
	}
	
	/**
	 * The listener is read when the tags are posted, so clearing it after posting still lets an already
	 * queued callback run with the old listener. The same list object is passed on, so the caller
	 * should not change it after reporting.
	 */
	@Override
	public void getID3TagData (final ArrayList<String> id3Tags) {
		final ID3TAGEventListener listener = this.id3tagEventListener;
		if(listener != null){
			// The post only queues the callback, so this method returns before the listener runs.
			tagHandler.post(new Runnable( ) {
				@Override
				public void run() { 
					listener.getID3TagData(id3Tags);
			    }
			});
		}
	}
	@Override
	public void attachAuxEffect(int arg0) {
		super.attachAuxEffect(arg0);
	}

	@Override
	protected void finalize() {
		super.finalize();
	}

	@Override
	public int getAudioSessionId() {
		return super.getAudioSessionId();
	}

	@Override
	public int getCurrentPosition() {
		return super.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		return super.getDuration();
	}

	@Override
	public int getVideoHeight() {
		return super.getVideoHeight();
	}

	@Override
	public int getVideoWidth() {
		return super.getVideoWidth();
	}

	@Override
	public boolean isLooping() {
		return super.isLooping();
	}

	@Override
	public boolean isPlaying() {
		return super.isPlaying();
	}

	@Override
	public void pause() throws IllegalStateException {
		super.pause();
	}

	@Override
	public void prepare() throws IOException, IllegalStateException {		
		super.prepare();
	}

	@Override
	public void prepareAsync() throws IllegalStateException {
		super.prepareAsync();
	}

	@Override
	public void release() {
		// Stops the server thread, if one was ever started, before the base release. httpServer is
		// not cleared, so a later reset or release calls stopThread on the same object again.
		if( null != this.httpServer){
			this.httpServer.stopThread();
		}
		super.release();
	}

	@Override
	public void reset() {
		// Same server stop as in release, done before the base reset.
		if( null != this.httpServer){
			this.httpServer.stopThread();
		}
		
		super.reset();
	}

	@Override
	public void seekTo(int msec) throws IllegalStateException {
		super.seekTo(msec);
	}

	@Override
	public void setAudioSessionId(int sessionId)
			throws IllegalArgumentException, IllegalStateException {
		super.setAudioSessionId(sessionId);
	}

	@Override
	public void setAudioStreamType(int streamtype) {
		super.setAudioStreamType(streamtype);
	}

	@Override
	public void setAuxEffectSendLevel(float level) {
		super.setAuxEffectSendLevel(level);
	}

	/**
	 * This and the FileDescriptor overloads skip the .m3u8 swap and leave the absolute-URL flag
	 * and map untouched.
	 */
	@Override
	public void setDataSource(Context context, Uri uri) throws IOException,
			IllegalArgumentException, SecurityException, IllegalStateException {
		super.setDataSource(context, uri);
	}

	@Override
	public void setDataSource(FileDescriptor fd, long offset, long length)
			throws IOException, IllegalArgumentException, IllegalStateException {
		super.setDataSource(fd, offset, length);
	}

	@Override
	public void setDataSource(FileDescriptor fd) throws IOException,
			IllegalArgumentException, IllegalStateException {
		super.setDataSource(fd);
	}

	@Override
	public void setDataSource(String path) throws IOException,
			IllegalArgumentException, IllegalStateException {
		// Plain case-sensitive suffix test: ".M3U8" or "list.m3u8?a=1" does not match and goes
		// straight to the base class. A null path throws NullPointerException here.
		if( path.endsWith(".m3u8") ){
			// The caller's path is saved before it is overwritten with the local URL.
			this.setOriginalURL(path);
			
			path = this.localHostURL;

			// The server is built and started before the base class is given the local URL.
			this.httpServer = new HttpServer(this.context,this);
			this.httpServer.startThread();
		}
		// Runs for every path, not only .m3u8, so state from a previous source is always reset.
		this.setInAbsoluteURL(false);
		this.absoluteURLMap.clear();
		// Receives either the caller's unchanged path or localHostURL.
		super.setDataSource(path);
	}

	@Override
	public void setDisplay(SurfaceHolder sh) {
		super.setDisplay(sh);
	}

	@Override
	public void setLooping(boolean looping) {
		super.setLooping(looping);
	}

	@Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		super.setOnBufferingUpdateListener(listener);
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		super.setOnCompletionListener(listener);
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		super.setOnErrorListener(listener);
	}

	@Override
	public void setOnInfoListener(OnInfoListener listener) {
		super.setOnInfoListener(listener);
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		super.setOnPreparedListener(listener);
	}

	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		super.setOnSeekCompleteListener(listener);
	}

	@Override
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		super.setOnVideoSizeChangedListener(listener);
	}

	@Override
	public void setScreenOnWhilePlaying(boolean screenOn) {
		super.setScreenOnWhilePlaying(screenOn);
	}

	@Override
	public void setVolume(float leftVolume, float rightVolume) {
		super.setVolume(leftVolume, rightVolume);
	}

	@Override
	public void setWakeMode(Context context, int mode) {
		super.setWakeMode(context, mode);
	}

	@Override
	public void start() throws IllegalStateException {
		super.start();
	}

	@Override
	public void stop() throws IllegalStateException {
		super.stop();
	}
}
