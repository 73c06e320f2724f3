package jp.co.obranix.consumer.ifilter.service;

import android.telecom.CallRedirectionService;

/**
 * The app's call redirection service; CallCanceller and CallPlacer answer a redirection through its
 * cancelCall() and placeCallUnmodified().
 */
public abstract class CallService extends CallRedirectionService {}
