package com.appyet.manager;

public class Preferences {
}
