/*
 * Stand-in for the maker's client SDK: a device (PU) of the platform, or, as its subclass
 * InputVideo, one of its cameras. Its id is the PUID; a camera's id is PUID_IV_index.
 */
package com.melraro.client;

import android.os.Parcel;

import com.melraro.channel.MC;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class PeerUnit extends TSNode {
    public static final String TYPE_ENC = "ENC";
    public static final String TYPE_WENC = "WENC";

    protected String mPuid = "";
    protected String mResType = "SELF";
    protected int mResIdx;
    protected boolean mOnline;
    protected boolean mEnable = true;
    protected String mType = TYPE_ENC;
    protected double mLat;
    protected double mLng;
    public String mDesc = "";

    public PeerUnit() {
    }

    protected PeerUnit(Parcel in) {
        super(in);
        mPuid = in.readString();
        mResType = in.readString();
        mResIdx = in.readInt();
        mOnline = in.readByte() == 1;
        mEnable = in.readByte() == 1;
        mType = in.readString();
        mLat = in.readDouble();
        mLng = in.readDouble();
        mDesc = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mPuid);
        dest.writeString(mResType);
        dest.writeInt(mResIdx);
        dest.writeByte((byte) (mOnline ? 1 : 0));
        dest.writeByte((byte) (mEnable ? 1 : 0));
        dest.writeString(mType);
        dest.writeDouble(mLat);
        dest.writeDouble(mLng);
        dest.writeString(mDesc);
    }

    /** Reads a device element: PUID, Name, Type, Online, Enable, Latitude, Longitude. */
    void readAttributes(Element e) {
        setPuid(e.getAttribute("PUID"));
        mName = e.getAttribute("Name");
        mType = e.getAttribute("Type");
        mOnline = "1".equals(e.getAttribute("Online"));
        mEnable = !"0".equals(e.getAttribute("Enable"));
        mLat = parseDouble(e.getAttribute("Latitude"));
        mLng = parseDouble(e.getAttribute("Longitude"));
    }

    static double parseDouble(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Adds or updates the camera that a resource element describes. */
    InputVideo addResource(Element e) {
        int idx = Integer.parseInt(e.getAttribute("Idx"));
        InputVideo iv = (InputVideo) findById(InputVideo.makeId(mPuid, idx));
        if (iv == null) {
            iv = new InputVideo();
        }
        iv.readResource(e);
        addChild(iv);
        return iv;
    }

    /** Fills this device's cameras from the platform. */
    public int queryPuidRes(MC mc) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        Element[] res = {MCHelper.generateCommonCTLRoot(mc, "C_CAS_QueryPUIDRes", new MCHelper.ResInfo(mPuid, "SELF", 0), 0)};
        TSXMLHelper.createElement(res[0], "Param", "PUID", mPuid, "Offset", 0, "Count", 4000);
        int r = MCHelper.requestCommonResp(res, (byte) 0, null, null, mc);
        if (r == 0) {
            for (Element e = TSXMLHelper.getFirstChildElement(res[0]); e != null; e = TSXMLHelper.getNextSibling(e)) {
                if ("Res".equals(e.getTagName())) {
                    addResource(e);
                }
            }
        }
        return r;
    }

    public String getPuid() {
        return mPuid;
    }

    public void setPuid(String puid) {
        mPuid = puid;
        mID = puid;
    }

    public String getResType() {
        return mResType;
    }

    public int getResIdx() {
        return mResIdx;
    }

    public void setResIdx(int idx) {
        mResIdx = idx;
    }

    public boolean isOnline() {
        return mOnline;
    }

    public void setOnline(boolean online) {
        mOnline = online;
    }

    public boolean isEnable() {
        return mEnable;
    }

    /** A wired encoder. */
    public boolean isENC() {
        return TYPE_ENC.equals(mType);
    }

    /** A wireless encoder. */
    public boolean isWENC() {
        return TYPE_WENC.equals(mType);
    }

    public double getLat() {
        return mLat;
    }

    public double getLng() {
        return mLng;
    }

    public void setLatLng(double lat, double lng) {
        mLat = lat;
        mLng = lng;
    }

    public static final Creator<PeerUnit> CREATOR = new Creator<PeerUnit>() {
        @Override
        public PeerUnit createFromParcel(Parcel in) {
            return new PeerUnit(in);
        }

        @Override
        public PeerUnit[] newArray(int size) {
            return new PeerUnit[size];
        }
    };
}
