/*
 * Stand-in for the maker's client SDK: a camera group of the platform, or a node inside one.
 * Its cameras and sub-nodes come from the custom (type 0x03) C_CAS_QueryPUGroup* requests.
 */
package com.melraro.client;

import android.os.Parcel;

import com.melraro.channel.MC;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class PUGroup extends TSNode {
    protected int mIndex;
    protected int mNodeIndex;

    public PUGroup() {
    }

    PUGroup(int index, int nodeIndex, String name) {
        mIndex = index;
        mNodeIndex = nodeIndex;
        mName = name;
        mID = "G" + index + "_" + nodeIndex;
    }

    protected PUGroup(Parcel in) {
        super(in);
        mIndex = in.readInt();
        mNodeIndex = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mIndex);
        dest.writeInt(mNodeIndex);
    }

    public int getIndex() {
        return mIndex;
    }

    /** A node of a group's tree (the group itself is its node 0) can hold cameras. */
    public boolean isPUGroupNode() {
        return mNodeIndex >= 0;
    }

    private Element query(MC mc, String optId, int[] error) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        Element c = MCHelper.generateCustomRoot("C", optId);
        TSXMLHelper.createElement(c, "PUGroup", "Index", mIndex, "NodeIndex", mNodeIndex, "Offset", 0, "Count", 10000);
        String[] body = {TSXMLHelper.node2string(c.getOwnerDocument())};
        Element[] out = new Element[1];
        error[0] = mc.requestWithResponse((byte) 0x03, null, body);
        if (error[0] == 0) {
            error[0] = MCHelper.parseCustomResp(body[0], optId, out);
        }
        return out[0];
    }

    /** Fills the cameras of this group node. */
    public int queryPUGroupRes(MC mc) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        int[] error = new int[1];
        Element c = query(mc, "C_CAS_QueryPUGroupResource", error);
        if (error[0] == 0) {
            for (Element e = TSXMLHelper.getFirstChildElement(c); e != null; e = TSXMLHelper.getNextSibling(e)) {
                if ("Res".equals(e.getTagName())) {
                    InputVideo iv = new InputVideo();
                    iv.readResource(e);
                    addChild(iv);
                }
            }
        }
        return error[0];
    }

    /** Fills the sub-nodes of this group node. */
    public int queryPUGroupNode(MC mc) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        int[] error = new int[1];
        Element c = query(mc, "C_CAS_QueryPUGroupNode", error);
        if (error[0] == 0) {
            for (Element e = TSXMLHelper.getFirstChildElement(c); e != null; e = TSXMLHelper.getNextSibling(e)) {
                if ("Node".equals(e.getTagName())) {
                    addChild(new PUGroup(mIndex, Integer.parseInt(e.getAttribute("Index")), e.getAttribute("Name")));
                }
            }
        }
        return error[0];
    }

    public static final Creator<PUGroup> CREATOR = new Creator<PUGroup>() {
        @Override
        public PUGroup createFromParcel(Parcel in) {
            return new PUGroup(in);
        }

        @Override
        public PUGroup[] newArray(int size) {
            return new PUGroup[size];
        }
    };
}
