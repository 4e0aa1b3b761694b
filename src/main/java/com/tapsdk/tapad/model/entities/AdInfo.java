/*
 * Carries one ad between screens as a Parcelable, along with its material, app, logo, style,
 * interaction and tracker objects. The Parcel constructor reads back exactly what writeToParcel
 * writes, field by field and in the same order, so adding or moving a field means changing both.
 * Nested objects go through Java serialization, the URL lists go as string lists, and the three
 * switches go as ints, with 1 for true.
 */
package com.tapsdk.tapad.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.tapsdk.tapad.internal.tracker.TapADTrackerObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One ad as the ad screens get it in the intent's "data" extra. The monitor URL lists are
 * requested when the ad is seen, clicked and its video plays, with the matching headers. The
 * bubble appears bubbleWaitTime seconds before the end, once, while isFirstPassiveTransfer holds.
 */
public class AdInfo implements Parcelable {
    public String trackId;
    public String btnName;
    public MaterialInfo materialInfo = new MaterialInfo();
    public AppInfo appInfo = new AppInfo();
    public LogoInfo logoInfo = new LogoInfo();
    public RenderStyles renderStyles = new RenderStyles();
    public InteractionInfo btnInteractionInfo = new InteractionInfo();
    /**
     * Unlike btnInteractionInfo, this field has no default and may be null; a null value comes
     * back through the parcel as null.
     */
    public InteractionInfo viewInteractionInfo;
    public TapADTrackerObject tapADTrackerObject;
    public List<String> viewMonitorUrls = new ArrayList<>();
    public List<String> clickMonitorUrls = new ArrayList<>();
    public List<String> videoViewMonitorUrls = new ArrayList<>();
    public HashMap<String, String> viewMonitorHeaders = new HashMap<>();
    public HashMap<String, String> clickMonitorHeaders = new HashMap<>();
    public HashMap<String, String> videoViewMonitorHeaders = new HashMap<>();
    public int bubbleWaitTime;
    public String bubbleContent;
    public boolean isFirstPassiveTransfer;
    public boolean isAutoWaitTransferEnable;
    public boolean isCloseTransferEnable;

    public AdInfo() {
    }

    /**
     * The unchecked warning comes from casting the deserialized header maps back to
     * HashMap<String, String>.
     */
    @SuppressWarnings("unchecked")
    protected AdInfo(Parcel in) {
        trackId = in.readString();
        btnName = in.readString();
        // Each nested object comes back as a freshly deserialized copy, so the receiving screen
        // holds objects separate from the sender's.
        materialInfo = (MaterialInfo) in.readSerializable();
        appInfo = (AppInfo) in.readSerializable();
        logoInfo = (LogoInfo) in.readSerializable();
        renderStyles = (RenderStyles) in.readSerializable();
        btnInteractionInfo = (InteractionInfo) in.readSerializable();
        viewInteractionInfo = (InteractionInfo) in.readSerializable();
        tapADTrackerObject = (TapADTrackerObject) in.readSerializable();
        // A list written as null reads back as null here, not as the empty default.
        viewMonitorUrls = in.createStringArrayList();
        clickMonitorUrls = in.createStringArrayList();
        videoViewMonitorUrls = in.createStringArrayList();
        viewMonitorHeaders = (HashMap<String, String>) in.readSerializable();
        clickMonitorHeaders = (HashMap<String, String>) in.readSerializable();
        videoViewMonitorHeaders = (HashMap<String, String>) in.readSerializable();
        bubbleWaitTime = in.readInt();
        bubbleContent = in.readString();
        // Only 1 reads as true, which matches the 1 or 0 that writeToParcel writes.
        isFirstPassiveTransfer = in.readInt() == 1;
        isAutoWaitTransferEnable = in.readInt() == 1;
        isCloseTransferEnable = in.readInt() == 1;
    }

    /**
     * Writes in the same order that the Parcel constructor reads; the flags argument is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(trackId);
        dest.writeString(btnName);
        dest.writeSerializable(materialInfo);
        dest.writeSerializable(appInfo);
        dest.writeSerializable(logoInfo);
        dest.writeSerializable(renderStyles);
        dest.writeSerializable(btnInteractionInfo);
        dest.writeSerializable(viewInteractionInfo);
        dest.writeSerializable(tapADTrackerObject);
        dest.writeStringList(viewMonitorUrls);
        dest.writeStringList(clickMonitorUrls);
        dest.writeStringList(videoViewMonitorUrls);
        dest.writeSerializable(viewMonitorHeaders);
        dest.writeSerializable(clickMonitorHeaders);
        dest.writeSerializable(videoViewMonitorHeaders);
        dest.writeInt(bubbleWaitTime);
        dest.writeString(bubbleContent);
        dest.writeInt(isFirstPassiveTransfer ? 1 : 0);
        dest.writeInt(isAutoWaitTransferEnable ? 1 : 0);
        dest.writeInt(isCloseTransferEnable ? 1 : 0);
    }

    /**
     * Returns the stored map itself, so a caller's changes show up in this ad; the click and video
     * view header getters behave the same way.
     */
    public Map<String, String> getViewMonitorHeaderListWrapper() {
        return viewMonitorHeaders;
    }

    public Map<String, String> getClickMonitorHeaderListWrapper() {
        return clickMonitorHeaders;
    }

    public Map<String, String> getVideoViewMonitorHeaderListWrapper() {
        return videoViewMonitorHeaders;
    }

    /**
     * Returns 0 because nothing in the parcel is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds an ad from the parcel, which is what getParcelableExtra relies on in the install
     * screen.
     */
    public static final Creator<AdInfo> CREATOR = new Creator<AdInfo>() {
        @Override
        public AdInfo createFromParcel(Parcel in) {
            return new AdInfo(in);
        }

        @Override
        public AdInfo[] newArray(int size) {
            return new AdInfo[size];
        }
    };
}
