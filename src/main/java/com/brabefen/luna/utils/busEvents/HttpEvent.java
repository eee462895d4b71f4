package com.brabefen.luna.utils.busEvents;

import okhttp3.Request;

/** Posted on the app's bus when a cloud request answered: the request and its HTTP status. */
public class HttpEvent {

    public final Request request;
    public final int statusCode;

    public HttpEvent(Request request, int statusCode) {
        this.request = request;
        this.statusCode = statusCode;
    }
}
