package com.appyet.manager;

public class SyncManager {
}
