package com.prirevia.wisuki.community.parsers;

import android.content.Context;

import java.lang.ref.WeakReference;

import rx.Observable;

/**
 * Default Parser whose {@link #parse()} returns null; meant to be overridden.
 */
public class ParserImpl<T> extends Parser<T> {

	public ParserImpl(Context ctx) {
        this.mContext = new WeakReference<>(ctx);
	}
	
	/**
	 * Leaves mContext null, so getContext() cannot be used on this instance.
	 */
	public ParserImpl(){}

	@Override
	public Observable<T> parse() {
		return null;
	}
}
