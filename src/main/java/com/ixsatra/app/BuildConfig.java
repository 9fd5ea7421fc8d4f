package com.ixsatra.app;

public final class BuildConfig {}
