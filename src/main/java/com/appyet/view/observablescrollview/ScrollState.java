package com.appyet.view.observablescrollview;

/** Which way the finger moved the content during one touch. */
public enum ScrollState {
    STOP, UP, DOWN
}
