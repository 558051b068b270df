/*
 * Picks how a video URI is played and reports the outcome through the abstract onUriResolved. A
 * URI containing ".mpd" is used directly as the manifest, and a file URI passes through
 * unresolved. Any other URI is mapped to its hashed CDN manifest URL and checked by a
 * CdnProbeTask, which later resolves to either the manifest or the original URI.
 */
package com.a.a.a.cdn;

import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class MediaSource {
    public Uri infoUri;
    public Uri manifestUri;
    public Uri originalUri;
    private CdnProbeTask probeTask;

    public abstract void onUriResolved(Uri uri, boolean fromCdn);

    /**
     * All exceptions are swallowed, so a malformed info URL or another failure ends without any
     * onUriResolved call.
     */
    public void open(Uri videoUri) {
        try {
            if (videoUri.toString().contains(".mpd")) {
                this.manifestUri = videoUri;
                this.infoUri = Uri.parse(UrlHasher.infoUrl(this.manifestUri.toString()));
                onUriResolved(videoUri, true);
            } else if ("file".equals(videoUri.getScheme())) {
                onUriResolved(videoUri, false);
            } else {
                this.manifestUri = Uri.parse(UrlHasher.buildManifestUrl(videoUri));
                this.infoUri = Uri.parse(UrlHasher.infoUrl(this.manifestUri.toString()));
                this.originalUri = videoUri;
                try {
                    URL infoURL = new URL(this.infoUri.toString());
                    // An AsyncTask runs once, so each video gets its own probe.
                    this.probeTask = new CdnProbeTask(this, this.manifestUri, this.originalUri);
                    this.probeTask.execute(infoURL);
                } catch (MalformedURLException e) {
                }
            }
        } catch (Exception e) {
        }
    }
}
