/*
 * Stand-in for the maker's client SDK: a domain of the platform. The root domain has the empty id.
 */
package com.melraro.client;

import android.os.Parcel;

import com.melraro.channel.MC;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class DomainNode extends TSNode {
    public DomainNode() {
    }

    DomainNode(String id, String name) {
        mID = id;
        mName = name;
    }

    protected DomainNode(Parcel in) {
        super(in);
    }

    /**
     * Pages the devices of this domain into it. count[0] goes in as the page size and comes out
     * as the number returned; buffer receives them.
     */
    public int queryPUIDSets(MC mc, int start, int[] count, PeerUnit[] buffer) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        Element[] res = {MCHelper.generateCommonCTLRoot(mc, "C_CAS_QueryPUIDSets", new MCHelper.ResInfo("", "CAS", 0), 0)};
        TSXMLHelper.createElement(res[0], "Param", "DomainID", mID, "Offset", start, "Count", count[0]);
        int r = MCHelper.requestCommonResp(res, (byte) 0, null, null, mc);
        if (r != 0) {
            return r;
        }
        int n = 0;
        for (Element e = TSXMLHelper.getFirstChildElement(res[0]); e != null && n < count[0]; e = TSXMLHelper.getNextSibling(e)) {
            if (!"PU".equals(e.getTagName())) {
                continue;
            }
            PeerUnit pu = (PeerUnit) findById(e.getAttribute("PUID"));
            if (pu == null) {
                pu = new PeerUnit();
            }
            pu.readAttributes(e);
            addChild(pu);
            if (buffer != null && n < buffer.length) {
                buffer[n] = pu;
            }
            n++;
        }
        count[0] = n;
        return 0;
    }

    /** Pages the cameras of this domain's devices into them, with the same count contract. */
    public int queryPUIDRes(MC mc, int start, int[] count) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        Element[] res = {MCHelper.generateCommonCTLRoot(mc, "C_CAS_QueryPUIDRes", new MCHelper.ResInfo("", "CAS", 0), 0)};
        TSXMLHelper.createElement(res[0], "Param", "DomainID", mID, "Offset", start, "Count", count[0]);
        int r = MCHelper.requestCommonResp(res, (byte) 0, null, null, mc);
        if (r != 0) {
            return r;
        }
        int n = 0;
        for (Element e = TSXMLHelper.getFirstChildElement(res[0]); e != null; e = TSXMLHelper.getNextSibling(e)) {
            if (!"Res".equals(e.getTagName())) {
                continue;
            }
            n++;
            TSNode pu = findById(e.getAttribute("PUID"));
            if (pu instanceof PeerUnit) {
                ((PeerUnit) pu).addResource(e);
            }
        }
        count[0] = n;
        return 0;
    }

    public static final Creator<DomainNode> CREATOR = new Creator<DomainNode>() {
        @Override
        public DomainNode createFromParcel(Parcel in) {
            return new DomainNode(in);
        }

        @Override
        public DomainNode[] newArray(int size) {
            return new DomainNode[size];
        }
    };
}
