package com.brabefen.luna.commons.qrscanner;

public final class R { }
