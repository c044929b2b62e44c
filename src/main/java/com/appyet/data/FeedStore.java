package com.appyet.data;

public class FeedStore {
}
