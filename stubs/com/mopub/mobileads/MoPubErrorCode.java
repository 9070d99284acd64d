// Stand-in for the MoPub SDK, which no registry reachable here serves (see README).
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL;

    public int getIntCode() {
        return ordinal();
    }
}
