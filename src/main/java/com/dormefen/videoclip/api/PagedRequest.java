/*
 * Common type for feeds that are loaded page by page through one fetchPage call.
 */
package com.dormefen.videoclip.api;

import com.dormefen.videoclip.net.JsonCallback;

public abstract class PagedRequest extends BaseRequest {

    public abstract void fetchPage(int currentPage, int requestCode, JsonCallback callback);
}
