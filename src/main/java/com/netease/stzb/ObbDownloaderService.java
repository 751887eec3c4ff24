package com.netease.stzb;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The service that ObbUtil hands to the downloader. It holds no public key or salt, so the
 * licence check stays in force.
 */
public class ObbDownloaderService extends DownloaderService {
}
