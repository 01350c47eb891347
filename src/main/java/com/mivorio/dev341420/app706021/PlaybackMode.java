package com.mivorio.dev341420.app706021;

/**
 * How remote tracks are played: streamed from their URL, or downloaded first.
 */
public enum PlaybackMode { STREAM, DOWNLOAD }
