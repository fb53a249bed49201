/*
 * Stand-in for the maker's client SDK: builds the platform's requests, sends them over a channel
 * and reads the answers. Common requests are
 * <M Type="ComReq"><C Type="C" EPID=".."><Res Type=".." ObjID="puid" Idx=".." OptID=".."/></C></M>,
 * answered by the same form with Type="ComRsp" and an Error attribute on Res; custom (type 0x03)
 * requests are <M Type="CustomReq"><C OptID=".."/></M>, answered with Error on C.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

import com.melraro.channel.MC;
import com.melraro.channel.TSChannel;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class MCHelper {
    /** A resource of a device: its PUID, type ("IV" for a camera) and index. */
    public static class ResInfo implements Parcelable {
        private final String mPuid;
        private final String mType;
        private final int mIdx;

        public ResInfo(String puid, String type, int idx) {
            mPuid = puid;
            mType = type;
            mIdx = idx;
        }

        public ResInfo(PeerUnit pu) {
            this(pu.getPuid(), pu.getResType(), pu.getResIdx());
        }

        protected ResInfo(Parcel in) {
            this(in.readString(), in.readString(), in.readInt());
        }

        public String getPuid() {
            return mPuid;
        }

        public String getType() {
            return mType;
        }

        public int getIdx() {
            return mIdx;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mPuid);
            dest.writeString(mType);
            dest.writeInt(mIdx);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ResInfo> CREATOR = new Creator<ResInfo>() {
            @Override
            public ResInfo createFromParcel(Parcel in) {
                return new ResInfo(in);
            }

            @Override
            public ResInfo[] newArray(int size) {
                return new ResInfo[size];
            }
        };
    }

    /** Where a stream is fetched: address, port and the token to present. */
    public static class StreamInfo {
        public String mToken;
        public String mIP;
        public int mPort;
    }

    public static void startUp() {
    }

    /** The Res element of a new common request. */
    public static Element generateCommonCTLRoot(TSChannel mc, String optId, ResInfo res, int streamIdx) throws ParserConfigurationException, IOException {
        Element m = TSXMLHelper.createElement(null, "M", "Type", "ComReq");
        Element c = TSXMLHelper.createElement(m, "C", "Type", "C", "EPID", mc == null ? "" : mc.getEPID());
        return TSXMLHelper.createElement(c, "Res", "Type", res.getType(), "ObjID", res.getPuid(), "Idx", res.getIdx(), "OptID", optId);
    }

    /**
     * Sends the document of inOut[0]; on an answer inOut[0] becomes the answer's Res element.
     * Returns the platform's Error code, or the channel's.
     */
    public static int requestCommonResp(Element[] inOut, byte type, String dstName, Object reserved, TSChannel mc) throws InterruptedException, IOException, SAXException, ParserConfigurationException {
        if (mc == null) {
            return MC.ERR_NOT_LOGIN;
        }
        String[] body = {TSXMLHelper.node2string(inOut[0].getOwnerDocument())};
        int r = mc.requestWithResponse(type, dstName, body);
        if (r != 0) {
            return r;
        }
        Element res = TSXMLHelper.findElement(TSXMLHelper.parseXML(body[0]), "Res");
        inOut[0] = res;
        return Integer.parseInt(res.getAttribute("Error"));
    }

    /** Sends the XML text of xmlInOut[0]; on an answer it holds the answer's text. */
    public static int requestRawResp(String[] xmlInOut, byte type, String dstName, TSChannel mc) throws InterruptedException, IOException, SAXException, ParserConfigurationException {
        if (mc == null) {
            return MC.ERR_NOT_LOGIN;
        }
        int r = mc.requestWithResponse(type, dstName, xmlInOut);
        if (r != 0) {
            return r;
        }
        Element res = TSXMLHelper.findElement(TSXMLHelper.parseXML(xmlInOut[0]), "Res");
        return res == null ? 0 : Integer.parseInt(res.getAttribute("Error"));
    }

    /** The C element of a new custom request. */
    public static Element generateCustomRoot(String name, String optId) throws ParserConfigurationException {
        Element m = TSXMLHelper.createElement(null, "M", "Type", "CustomReq");
        return TSXMLHelper.createElement(m, name, "OptID", optId);
    }

    public static int parseCustomResp(String response, String expectedOptId, Element[] out) throws ParserConfigurationException, IOException, SAXException {
        String[] optId = new String[1];
        int r = parseCustomResp(response, optId, out);
        if (r == 0 && !expectedOptId.equals(optId[0])) {
            throw new SAXException("answer to " + optId[0] + ", not " + expectedOptId);
        }
        return r;
    }

    public static int parseCustomResp(String response, String[] outOptId, Element[] out) throws ParserConfigurationException, IOException, SAXException {
        Element c = TSXMLHelper.findElement(TSXMLHelper.parseXML(response), "C");
        outOptId[0] = c.getAttribute("OptID");
        out[0] = c;
        return Integer.parseInt(c.getAttribute("Error"));
    }

    /** For a channel to a single device: reads that device into pu. */
    public static int initPUID(PeerUnit pu, MC mc) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        Element[] res = {generateCommonCTLRoot(mc, "C_PU_GetInfo", new ResInfo("", "SELF", 0), 0)};
        int r = requestCommonResp(res, (byte) 0, null, null, mc);
        if (r == 0) {
            pu.readAttributes(TSXMLHelper.findElement(res[0], "PU"));
        }
        return r;
    }

    public static int initPURes(PeerUnit pu, MC mc) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        return pu.queryPuidRes(mc);
    }

    public static int getDomainRoad(MC mc, DomainRoadSets sets) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        Element[] res = {generateCommonCTLRoot(mc, "C_CAS_QueryDomainRoad", new ResInfo("", "CAS", 0), 0)};
        int r = requestCommonResp(res, (byte) 0, null, null, mc);
        if (r == 0) {
            for (Element e = TSXMLHelper.getFirstChildElement(res[0]); e != null; e = TSXMLHelper.getNextSibling(e)) {
                if ("Domain".equals(e.getTagName())) {
                    sets.add(e.getAttribute("ID"), e.getAttribute("Name"),
                            e.hasAttribute("ParentID") ? e.getAttribute("ParentID") : null);
                }
            }
        }
        return r;
    }

    public static int queryPUGroupInfo(MC mc, List<PUGroup> out) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        String optId = "C_CAS_QueryPUGroupInfo";
        String[] body = {TSXMLHelper.node2string(generateCustomRoot("C", optId).getOwnerDocument())};
        int r = mc.requestWithResponse((byte) 0x03, null, body);
        if (r != 0) {
            return r;
        }
        Element[] c = new Element[1];
        r = parseCustomResp(body[0], optId, c);
        if (r == 0) {
            for (Element e = TSXMLHelper.getFirstChildElement(c[0]); e != null; e = TSXMLHelper.getNextSibling(e)) {
                if ("PUGroup".equals(e.getTagName())) {
                    out.add(new PUGroup(Integer.parseInt(e.getAttribute("Index")), 0, e.getAttribute("Name")));
                }
            }
        }
        return r;
    }

    /** Sends an SMS command (optId C_ES_SendOnlineSMS or C_ES_SendOfflineSMS) to a device. */
    public static int sendlineSMS(MC mc, PeerUnit pu, String optId) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        Element[] res = {generateCommonCTLRoot(mc, optId, new ResInfo(pu.getPuid(), "SELF", 0), 0)};
        return requestCommonResp(res, (byte) 0, null, null, mc);
    }

    private static int ptz(TSChannel ch, String puid, int idx, String optId, Object... params) throws ParserConfigurationException {
        try {
            Element[] res = {generateCommonCTLRoot(ch, optId, new ResInfo(puid, "PTZ", idx), 0)};
            if (params.length > 0) {
                TSXMLHelper.createElement(res[0], "Param", params);
            }
            return requestCommonResp(res, (byte) 0, null, null, ch);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -2;
        } catch (IOException e) {
            return -3;
        } catch (SAXException e) {
            return -1;
        }
    }

    /** A PTZ command (C_PTZ_StartTurnUp, C_PTZ_StopTurn, C_PTZ_ZoomInPicture, ...). */
    public static int turnPTZ(TSChannel ch, String puid, int idx, String cmd) {
        try {
            return ptz(ch, puid, idx, cmd);
        } catch (ParserConfigurationException e) {
            return -4;
        }
    }

    public static int setPTZPosition(TSChannel ch, String puid, int idx, int preset) throws ParserConfigurationException {
        return ptz(ch, puid, idx, "C_PTZ_SetPresetPosition", "Preset", preset);
    }

    public static int movePTZ2Position(TSChannel ch, String puid, int idx, int preset) {
        try {
            return ptz(ch, puid, idx, "C_PTZ_MoveToPresetPosition", "Preset", preset);
        } catch (ParserConfigurationException e) {
            return -4;
        }
    }
}
