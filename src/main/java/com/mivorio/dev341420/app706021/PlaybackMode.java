package com.mivorio.dev341420.app706021;

/**
 * How remote tracks are played: streamed from their URL.
 */
public enum PlaybackMode { STREAM }
