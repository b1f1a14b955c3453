// Stand-in for the ads service's request (not served here): only the members MainActivity calls.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            // Builds an empty request; the library's Builder also takes keywords and other
            // options.
            return new AdRequest();
        }
    }
}
