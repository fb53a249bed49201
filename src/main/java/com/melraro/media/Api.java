/*
 * Builds the platform's XML requests for recorded video, sends them through a Channel and reads
 * the answers. Each public call builds a common request with request and adds a Param element
 * under its Res. It then hands a one-element array to send, which swaps the request's Res for the
 * answer's, so the caller reads its results from the same slot. Results are written into the
 * caller's objects only when the answer's Error is 0.
 */
package com.melraro.media;

import com.melraro.client.TSXMLHelper;
import com.melraro.media.bean.ResInfo;
import com.melraro.media.bean.StreamInfo;
import com.melraro.media.bean.VodFileFilter;
import com.melraro.media.bean.VodFileInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The platform requests of recorded video. Each returns 0, the platform's error code, the
 * channel's, or -1 (unreadable answer), -3 (I/O), -4 (parser configuration).
 */
public class Api {
    /** The recordings of camera camIdx on the device's storage (res). */
    public static int queryVodFiles(Channel ch, ResInfo res, VodFileFilter filter, List<VodFileInfo> out, int camIdx) {
        return queryFiles(ch, "C_SG_QueryVodFiles", res, filter, out, camIdx);
    }

    /** The device's recordings on the cloud storage. */
    public static int queryCSSVodFiles(Channel ch, ResInfo res, VodFileFilter filter, List<VodFileInfo> out) {
        // Camera index -1 leaves the CameraIdx attribute out of the query.
        return queryFiles(ch, "C_CSS_QueryVodFiles", res, filter, out, -1);
    }

    /** Where the file of camera res is streamed from, starting offsetMs into it. */
    public static int startVodStream(Channel ch, ResInfo res, VodFileInfo file, int offsetMs, StreamInfo out) {
        try {
            Element[] rsp = {request(ch, "C_IV_StartVodStream", res)};
            // Offset is the start position in ms; VodFileMediaPlayer passes VodFileInfo.mStartTime
            // here.
            XMLHelper.createElement(rsp[0], "Param", "Name", file.mName, "Offset", offsetMs);
            int r = send(ch, rsp);
            if (r == 0) {
                // Only the first Param of the answer is read, and Port must be decimal text for
                // parseInt.
                Element param = (Element) rsp[0].getElementsByTagName("Param").item(0);
                out.mIP = param.getAttribute("IP");
                out.mPort = Integer.parseInt(param.getAttribute("Port"));
                out.mToken = param.getAttribute("Token");
            }
            return r;
        } catch (ParserConfigurationException | SAXException | IOException e) {
            return error(e);
        }
    }

    private static int queryFiles(Channel ch, String optId, ResInfo res, VodFileFilter filter, List<VodFileInfo> out, int camIdx) {
        try {
            Element[] rsp = {request(ch, optId, res)};
            Element param = XMLHelper.createElement(rsp[0], "Param", "Offset", filter.mOffset, "Count", filter.mCount,
                    "Begin", filter.mBegin, "End", filter.mEnd, "Type", filter.mType);
            if (camIdx >= 0) {
                param.setAttribute("CameraIdx", String.valueOf(camIdx));
            }
            int r = send(ch, rsp);
            if (r == 0) {
                // Files are gathered in a separate list and appended at the end, so out gets
                // nothing unless every File element was read. out is appended to and never
                // cleared, so pages fetched with mOffset can fill one list over several calls.
                List<VodFileInfo> files = new ArrayList<>();
                NodeList list = rsp[0].getElementsByTagName("File");
                for (int i = 0; i < list.getLength(); i++) {
                    Element e = (Element) list.item(i);
                    VodFileInfo file = new VodFileInfo();
                    file.mName = e.getAttribute("Name");
                    file.mBegin = Long.parseLong(e.getAttribute("Begin"));
                    file.mEnd = Long.parseLong(e.getAttribute("End"));
                    files.add(file);
                }
                out.addAll(files);
            }
            return r;
        } catch (ParserConfigurationException | SAXException | IOException e) {
            return error(e);
        }
    }

    private static int error(Exception e) {
        // SAXException is the remaining case, so a malformed answer gives -1, an I/O failure -3
        // and a parser set-up failure -4.
        return e instanceof ParserConfigurationException ? -4 : e instanceof IOException ? -3 : -1;
    }

    /** The Res element of a new common request. */
    private static Element request(Channel ch, String optId, ResInfo res) throws ParserConfigurationException {
        // The request nests as M (ComReq), then C with the channel's EPID, then a Res naming the
        // resource and the operation. The Res is returned so callers hang their Param under it.
        Element c = XMLHelper.createElement(XMLHelper.createElement(null, "M", "Type", "ComReq"),
                "C", "Type", "C", "EPID", ch.getEPID());
        return XMLHelper.createElement(c, "Res", "Type", res.mType, "ObjID", res.mPuid, "Idx", res.mIdx, "OptID", optId);
    }

    /** Sends the document of inOut[0]; on an answer inOut[0] becomes its Res element. */
    private static int send(Channel ch, Element[] inOut) throws ParserConfigurationException, IOException, SAXException {
        // The whole owner document is sent, not just the Res, so the M and C wrappers go with it.
        // body is the in/out slot that the channel overwrites with the answer.
        String[] body = {TSXMLHelper.node2string(inOut[0].getOwnerDocument())};
        int r = ch.requestWithResponse(0, null, body);
        // A channel failure is returned as it is, before any answer is parsed.
        if (r != 0) {
            return r;
        }
        // The first Res of the answer replaces the request element in the caller's array.
        inOut[0] = (Element) XMLHelper.parseXML(body[0]).getElementsByTagName("Res").item(0);
        return Integer.parseInt(inOut[0].getAttribute("Error"));
    }
}
