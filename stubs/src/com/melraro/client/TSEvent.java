/*
 * Stand-in for the maker's client SDK: an event that the platform pushes, parsed from its XML:
 * <M Type="Event"><E ID=".." Time="epoch seconds"><Src ID="puid" Type="IV" Idx="0" Name=".."/>
 * <Desc attribute.../></E></M>
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class TSEvent implements Parcelable {
    public String mID = "";
    public long mTime;
    public Src mSrc = new Src();
    public Desc mDesc = new Desc();

    /** Where the event comes from: the device's PUID and the resource. */
    public static class Src {
        public String mSrcID = "";
        public String mResType = "";
        public String mResIdx = "";
        public String mResName = "";
    }

    /** The event's own attributes; an absent one reads as null. */
    public static class Desc {
        final Map<String, String> mAttrs = new HashMap<>();

        public String getAttribute(String name) {
            return mAttrs.get(name);
        }
    }

    public static TSEvent from(String body) {
        TSEvent event = new TSEvent();
        try {
            Element root = TSXMLHelper.parseXML(body);
            Element e = "E".equals(root.getTagName()) ? root : TSXMLHelper.findElement(root, "E");
            event.mID = e.getAttribute("ID");
            if (!e.getAttribute("Time").isEmpty()) {
                event.mTime = Long.parseLong(e.getAttribute("Time"));
            }
            Element src = TSXMLHelper.findElement(e, "Src");
            if (src != null) {
                event.mSrc.mSrcID = src.getAttribute("ID");
                event.mSrc.mResType = src.getAttribute("Type");
                event.mSrc.mResIdx = src.getAttribute("Idx");
                event.mSrc.mResName = src.getAttribute("Name");
            }
            Element desc = TSXMLHelper.findElement(e, "Desc");
            if (desc != null) {
                NamedNodeMap attrs = desc.getAttributes();
                for (int i = 0; i < attrs.getLength(); i++) {
                    Node a = attrs.item(i);
                    event.mDesc.mAttrs.put(a.getNodeName(), a.getNodeValue());
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("not an event: " + body, e);
        }
        return event;
    }

    protected TSEvent(Parcel in) {
        mID = in.readString();
        mTime = in.readLong();
        mSrc.mSrcID = in.readString();
        mSrc.mResType = in.readString();
        mSrc.mResIdx = in.readString();
        mSrc.mResName = in.readString();
        in.readMap(mDesc.mAttrs, String.class.getClassLoader());
    }

    TSEvent() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mID);
        dest.writeLong(mTime);
        dest.writeString(mSrc.mSrcID);
        dest.writeString(mSrc.mResType);
        dest.writeString(mSrc.mResIdx);
        dest.writeString(mSrc.mResName);
        dest.writeMap(mDesc.mAttrs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TSEvent> CREATOR = new Creator<TSEvent>() {
        @Override
        public TSEvent createFromParcel(Parcel in) {
            return new TSEvent(in);
        }

        @Override
        public TSEvent[] newArray(int size) {
            return new TSEvent[size];
        }
    };
}
