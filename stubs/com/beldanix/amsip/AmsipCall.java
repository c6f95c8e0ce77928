/*
 * Stand-in for the outside SIP/media SDK (not available): one call, updated by AmsipTask as its
 * SIP dialog goes on. Status: 0 dialing, 1 ringing, 2 established, 3 and above ended.
 */
package com.beldanix.amsip;

public class AmsipCall {
    int cid;
    int did;
    volatile int status;
    boolean incoming;
    String remoteUri;
    String description = "";
    long establishedDate;
    /** epoch milliseconds of creation, establishment (0 while never established) and end */
    long startTime;
    long establishedTime;
    boolean muted;
    boolean onHold;
    boolean videoStarted;
    boolean openVideoGUI;
    boolean autoExit;
    private String mDisplayName;
    public String mContactPhotoUri;

    AmsipCall(int cid, boolean incoming, String remoteUri) {
        this.cid = cid;
        this.incoming = incoming;
        this.remoteUri = remoteUri;
        this.startTime = System.currentTimeMillis();
    }

    public int getCid() {
        return cid;
    }

    public int getDid() {
        return did;
    }

    public int getStatus() {
        return status;
    }

    public boolean isIncomingCall() {
        return incoming;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    /** In the SystemClock.elapsedRealtime() time base. */
    public long getEstablishedDate() {
        return establishedDate;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isOnHold() {
        return onHold;
    }

    public boolean isVideoStarted() {
        return videoStarted;
    }

    public boolean isOpenVideoGUI() {
        return openVideoGUI;
    }

    public void setOpenVideoGUI(boolean openVideoGUI) {
        this.openVideoGUI = openVideoGUI;
    }
}
