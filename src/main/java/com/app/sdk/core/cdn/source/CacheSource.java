/*
 * Callers walk groups, then children, then variants to reach each URL and key; release drops the
 * data.
 */
package com.app.sdk.core.cdn.source;

/**
 * Groups of children, each child a URL cached under one key per variant.
 */
public interface CacheSource {

  int getGroupCount();

  int getChildCount(int group);

  String getUrl(int group, int child);

  String getKey(int group, int child, int variant);

  void release();
}
