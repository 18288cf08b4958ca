package com.soldario.announcermobilelegendsmp3;

/**
 * How the player gets its tracks; streaming is the only mode.
 */
public enum PlayerMode { STREAM }
