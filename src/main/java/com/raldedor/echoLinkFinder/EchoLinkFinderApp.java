/*
 * Keeps the running Application in a static field so every activity can reach the one search
 * results list created in onCreate.
 */
package com.raldedor.echoLinkFinder;

import android.app.Application;

import java.util.ArrayList;

public class EchoLinkFinderApp extends Application {
	private static EchoLinkFinderApp singleton;

	public static EchoLinkFinderApp get() {
		return singleton;
	}

	public final void onCreate() {
		super.onCreate();
		singleton = this;
		nodes = new ArrayList<EchoLinkNode>();
	}
	
	public ArrayList<EchoLinkNode> nodes;
}
